// Stand-in for the host platform's transaction handle: a rollback puts back the objects each entity held in the
// in-memory store when the handle began; changes made to a held object stay.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, List<DynamicObject>> begun = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(begun);
        }
    }
}
