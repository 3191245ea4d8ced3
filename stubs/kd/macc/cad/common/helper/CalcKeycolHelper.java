// Small working replacement for a class of another application's library, which no registry serves:
// reads the cost account (bd_costaccount) and keeps the calculation key records (cad_calckeycol) in the store.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class CalcKeycolHelper {

    public static String getCostaccountAppnum(Long costaccountId) {
        DynamicObject[] accounts = loadCostaccount(costaccountId);
        return accounts.length == 0 ? null : accounts[0].getString("appnum");
    }

    /**
     * The structure fields that the cost account's reductkeycols names, comma-separated.
     */
    public static Set<String> getCostaccountReductKeyCols(Long orgId, Long costaccountId, String appnum) {
        Set<String> keyCols = new TreeSet<>();
        for (DynamicObject account : loadCostaccount(costaccountId)) {
            String cols = account.getString("reductkeycols");
            for (String col : cols == null ? new String[0] : cols.split(",")) {
                if (!col.isBlank()) {
                    keyCols.add(col.trim());
                }
            }
        }
        return keyCols;
    }

    /**
     * Sets on each structure the calculation key record of its values of the key columns, made when
     * there is none yet.
     */
    public static void halfPrdStructGenKeycol(Long orgId, Long costaccountId, List<Long> ids, String appnum, Set<String> keyCols) {
        DynamicObject[] structures = BusinessDataServiceHelper.load("sca_halfprdstructure", String.join(",", keyCols),
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject structure : structures) {
            StringBuilder keyValue = new StringBuilder();
            for (String col : keyCols) {
                Object value = structure.get(col);
                keyValue.append(col).append('=')
                        .append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append(';');
            }
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costaccountId).and("appnum", "=", appnum).and("keyvalue", "=", keyValue.toString());
            List<DynamicObject> found = DataStore.select("cad_calckeycol", filter.toArray());
            DynamicObject keycol = found.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("cad_calckeycol") : found.get(0);
            if (found.isEmpty()) {
                keycol.set("org", orgId);
                keycol.set("costaccount", costaccountId);
                keycol.set("appnum", appnum);
                keycol.set("keyvalue", keyValue.toString());
                DataStore.save("cad_calckeycol", keycol);
            }
            structure.set("calckeycol", keycol);
            DataStore.save("sca_halfprdstructure", structure);
        }
    }

    private static DynamicObject[] loadCostaccount(Long costaccountId) {
        return BusinessDataServiceHelper.load("bd_costaccount", "appnum,reductkeycols", new QFilter("id", "=", costaccountId).toArray());
    }
}
