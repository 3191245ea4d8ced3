// Stand-in for the host platform's database: one in-memory list of data objects an entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject data : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(data))) {
                rows.add(data);
            }
        }
        return rows;
    }

    /**
     * Stores a new object under a new id; a stored one is kept as it now is.
     */
    public static void save(String entity, DynamicObject data) {
        if (data.getPkValue() == null) {
            data.set("id", newId());
        }
        List<DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
        if (table.stream().noneMatch(d -> d == data)) {
            table.add(data);
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = select(entity, filters);
        TABLES.getOrDefault(entity, new ArrayList<>()).removeIf(d -> rows.stream().anyMatch(r -> r == d));
        return rows.size();
    }

    /**
     * The objects each entity holds now, for {@link #restore}.
     */
    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, table) -> copy.put(entity, new ArrayList<>(table)));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static void clear() {
        TABLES.clear();
    }
}
