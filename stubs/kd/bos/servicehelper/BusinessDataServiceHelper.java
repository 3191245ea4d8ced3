// Stand-in for the host platform's data service: new and stored data objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject();
    }

    /**
     * The stored objects, whole, whatever the fields asked.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }
}
