/*
 * Seeds referenced records with one save each. It then saves a sca_checkdatatask with three check
 * item rows and lists the sch_job and sch_schedule records in the store. Next it seeds an org, a
 * cost account, its sca_costparam and the header values of two sca_halfprdstructure bills. It runs
 * save, submit and audit on both bills in that order, then lists the cad_calckeycol records and
 * each bill's billstatus and calckeycol id. run prints every operation's success flag and
 * messages, so refusals show in the output.
 */
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plays the host's part: seeds the records the plug-ins read, then runs operations through the
 * host's operation pipeline and prints what they left in the store.
 */
public class HostExample {

    public static void main(String[] args) {
        DynamicObject item1 = record("sca_checkitem", "number", "CI01");
        DynamicObject item2 = record("sca_checkitem", "number", "CI02");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sca_checkdatatask");
        task.set("number", "T01");
        task.set("name", "Month-end check");
        task.set("description", "Checks before closing");
        task.set("appnum", "sca");
        task.set("status", true);
        // Cycle B gets two rows, one for each item, so the task holds cycles A and B, with two
        // items in B.
        addCheckItem(task, "A", item1);
        addCheckItem(task, "B", item1);
        addCheckItem(task, "B", item2);
        run("save", "sca_checkdatatask", task);
        print("sch_job");
        print("sch_schedule");

        DynamicObject org = record("bos_org", "number", "ORG01");
        // reductkeycols names material and prdorg, and each structure below sets both.
        DynamicObject costaccount = record("bd_costaccount", "appnum", "sca", "reductkeycols", "material,prdorg");
        record("sca_costparam", "org", org, "costaccount", costaccount, "restoredimension", "A", "restoreCalcRange", "purinbill");
        DynamicObject period = record("bd_period", "number", "2026-12");
        DynamicObject material = record("bd_material", "number", "M01");
        DynamicObject prdorg = record("bos_org", "number", "PRD01");
        // Both bills share every header value; only billno and the submaterial of their single
        // entry row differ.
        DynamicObject[] structures = new DynamicObject[2];
        for (int i = 0; i < structures.length; i++) {
            structures[i] = BusinessDataServiceHelper.newDynamicObject("sca_halfprdstructure");
            structures[i].set("billno", "HPS0" + (i + 1));
            structures[i].set("org", org);
            structures[i].set("costaccount", costaccount);
            structures[i].set("period", period);
            structures[i].set("material", material);
            structures[i].set("prdorg", prdorg);
            // With i at 0 and 1 the submaterial numbers are SUB00 and SUB01, each saved as its own
            // bd_material record.
            structures[i].getDynamicObjectCollection("entryentity").addNew().set("submaterial", record("bd_material", "number", "SUB0" + i));
        }
        // All three operations run on the same array in this order, so submit and audit see
        // whatever the earlier operation left on the objects.
        run("save", "sca_halfprdstructure", structures);
        run("submit", "sca_halfprdstructure", structures);
        run("audit", "sca_halfprdstructure", structures);
        print("cad_calckeycol");
        for (DynamicObject structure : structures) {
            // The dotted path reads id through the calckeycol reference; getString gives null when
            // no calckeycol object is set.
            System.out.printf("  %s: billstatus %s, calckeycol %s%n", structure.getString("billno"),
                    structure.getString("billstatus"), structure.getString("calckeycol.id"));
        }
    }

    /**
     * fields is read as key, value pairs, so keys must be Strings and the count even; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static DynamicObject record(String entity, Object... fields) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            data.set((String) fields[i], fields[i + 1]);
        }
        // The save result is not read here, and the object is returned either way.
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{data}, null);
        return data;
    }

    private static void addCheckItem(DynamicObject task, String cycle, DynamicObject checkitem) {
        // addNew gives the row an id from DataStore.newId and keeps it in the task's collection.
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("opcycle", cycle);
        row.set("checkitem", checkitem);
    }

    private static void run(String operation, String entity, DynamicObject... data) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, data, null);
        System.out.printf("%s %s: success %s%n", operation, entity, result.isSuccess());
        result.getAllErrorOrValidateInfo().forEach(info -> System.out.println("  " + info.getMessage()));
    }

    private static void print(String entity) {
        System.out.println(entity + ":");
        // A null filter lists every stored record of the entity, each printed as its map of
        // values.
        DataStore.select(entity, null).forEach(data -> System.out.println("  " + data));
    }
}
