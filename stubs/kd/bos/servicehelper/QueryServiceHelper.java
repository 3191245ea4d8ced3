// Stand-in for the host platform's query service: rows of the fields asked, a reference given as its id.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filters the store and copies only the asked fields into new rows; queryDataSet ignores its
 * algoKey and orderBys, so rows come in stored order.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject data : DataStore.select(entityName, filters)) {
            DynamicObject row = new DynamicObject();
            for (String field : selectFields.split(",")) {
                Object value = data.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = new DataSet();
        for (DynamicObject row : query(entityName, selectFields, filters)) {
            dataSet.add(new Row(row));
        }
        return dataSet;
    }
}
