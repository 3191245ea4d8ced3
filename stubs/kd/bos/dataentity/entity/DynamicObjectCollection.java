// Stand-in for the host platform's collection of entry rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.servicehelper.DataStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    /**
     * Adds an entry row, which the store gives an id.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        row.set("id", DataStore.newId());
        add(row);
        return row;
    }
}
