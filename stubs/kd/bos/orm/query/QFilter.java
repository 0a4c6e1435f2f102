// Stand-in of the hosting platform: a filter "property op value" (=, !=, in, not in) with nested and/or,
// which mutate the receiver. A path may go through refs and entries (an entry path holds when some row
// holds); a ref compares by its id, values compare loosely (kd.bos.host.Values).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record holds, with entries in bound read at the bound row (others: some row). */
    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean result = false;
        for (Object v : Query.values(record, property, bound)) {
            result |= v != null && holds(v);
        }
        for (Object[] nest : nests) {
            result = (Boolean) nest[0] ? result && ((QFilter) nest[1]).test(record, bound)
                    : result || ((QFilter) nest[1]).test(record, bound);
        }
        return result;
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "=": return Values.same(v, value);
            case "!=": case "<>": return !Values.same(v, value);
            case "in": return contains(v);
            case "not in": return !contains(v);
            default: throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private boolean contains(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : null;
        int n = items != null ? items.size() : value != null && value.getClass().isArray() ? Array.getLength(value) : 1;
        Object[] all = items != null ? items.toArray() : null;
        for (int i = 0; i < n; i++) {
            Object item = all != null ? all[i] : value != null && value.getClass().isArray() ? Array.get(value, i) : value;
            if (Values.same(v, item)) {
                return true;
            }
        }
        return false;
    }
}
