// Stand-in for the host platform's query filter: "=", "!=" and "in" over the stored values, joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether a stored object meets this filter and all those joined to it.
     */
    public boolean test(DynamicObject data) {
        String actual = key(data.get(property));
        boolean result;
        if ("in".equals(cp)) {
            result = ((Collection<?>) value).stream().anyMatch(v -> Objects.equals(key(v), actual));
        } else {
            result = Objects.equals(key(value), actual) == "=".equals(cp);
        }
        return result && ands.stream().allMatch(f -> f.test(data));
    }

    /**
     * Compares a reference by its id, and ids or codes whatever their type, as the database does.
     */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}
