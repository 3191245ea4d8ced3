// Stand-in for the host platform's data object: a map of values by key.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Reads a value by key, or by a dotted path through references, such as "org.id".
     */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.get(key);
        }
        Object ref = values.get(key.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * 0 when the value is missing.
     */
    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /**
     * An empty collection when absent, which is kept so that rows added to it stay.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
