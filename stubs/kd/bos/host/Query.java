// Stand-in of the hosting platform: reading paths through refs and entries, filtering records and
// building the flat rows of a query ("path [alias]" columns, a row per entry row when a column goes
// through an entry, "order by f [desc], ...", a top-N limit).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Query {
    /** The values at a path: several through an unbound entry, the bound row's for a bound one; a ref gives its id. */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(record, path.split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject o, String[] path, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        Property p = o.getDynamicObjectType().getProperty(path[i]);
        boolean last = i == path.length - 1;
        if (p != null && p.isEntry() && !last) {
            if (bound.containsKey(p.name)) {
                walk(bound.get(p.name), path, i + 1, bound, out);
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(p.name)) {
                    walk(row, path, i + 1, bound, out);
                }
            }
        } else if (p != null && p.isRef() && !(last || (i == path.length - 2 && "id".equals(path[i + 1])))) {
            walk(o.getDynamicObject(p.name), path, i + 1, bound, out);
        } else if (last || (p != null && p.isRef())) {
            Object v = p != null && p.isRef() ? (Object) o.getLong(p.name) : o.get(path[i]);
            out.add(v == null && p != null ? p.defaultValue() : v);
        } else {
            throw new IllegalArgumentException(o.getDynamicObjectType().getName() + " has no path " + String.join(".", path));
        }
    }

    /** The stored records (copies) that hold every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            if (test(record, filters, Collections.<String, DynamicObject>emptyMap())) {
                records.add(record);
            }
        }
        return records;
    }

    private static boolean test(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(record, bound)) {
                return false;
            }
        }
        return true;
    }

    /** The type of the query rows: one field per column, typed as the column's leaf (a ref column holds the id). */
    public static DynamicObjectType rowType(String entity, String select) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (Map.Entry<String, String> column : columns(select).entrySet()) {
            DynamicObjectType t = Metadata.type(entity);
            String[] path = column.getValue().split("\\.");
            Property p = null;
            for (String name : path) {
                p = t.getProperty(name);
                if (p == null && name.endsWith("_id") && t.getProperty(name.substring(0, name.length() - 3)) != null) {
                    p = new Property(name, "long", null, null);
                } else if (p == null) {
                    throw new IllegalArgumentException(entity + " has no path " + column.getValue());
                } else if (p.isEntry()) {
                    t = p.entryType;
                } else if (p.isRef()) {
                    t = Metadata.type(p.entity);
                }
            }
            rowType.addProperty(new Property(column.getKey(), p.isRef() ? "long" : p.kind, p.entity, p.entryType));
        }
        return rowType;
    }

    /** alias -> path of "path [as] [alias], ..." */
    private static Map<String, String> columns(String select) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                columns.put(words[words.length - 1], words[0]);
            }
        }
        return columns;
    }

    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Map<String, String> columns = columns(select);
        List<String[]> entries = new ArrayList<>();
        for (String path : columns.values()) {
            DynamicObjectType type = Metadata.type(entity);
            String parent = null;
            for (String name : path.split("\\.")) {
                Property p = type.getProperty(name);
                if (p == null || !p.isEntry()) {
                    break;
                }
                if (entries.stream().noneMatch(e -> e[0].equals(name))) {
                    entries.add(new String[]{name, parent});
                }
                parent = name;
                type = p.entryType;
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            for (Map<String, DynamicObject> bound : bind(record, entries, 0, new HashMap<>())) {
                if (test(record, filters, bound)) {
                    found.add(new Object[]{record, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.split(",");
            found.sort((a, b) -> {
                for (String key : keys) {
                    String[] words = key.trim().split("\\s+");
                    String path = columns.getOrDefault(words[0], words[0]);
                    int c = Values.compare(first(a, path), first(b, path));
                    if (c != 0) {
                        return words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] f : found.subList(0, top >= 0 ? Math.min(top, found.size()) : found.size())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, String> column : columns.entrySet()) {
                row.put(column.getKey(), first(f, column.getValue()));
            }
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] found, String path) {
        List<Object> values = values((DynamicObject) found[0], path, (Map<String, DynamicObject>) found[1]);
        return values.isEmpty() ? null : values.get(0);
    }

    /** One binding per combination of rows of the selected entries (siblings cross, nested ones per
     * parent row); an empty entry binds null (left join). */
    private static List<Map<String, DynamicObject>> bind(DynamicObject record, List<String[]> entries, int i, Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (i == entries.size()) {
            out.add(bound);
            return out;
        }
        String[] entry = entries.get(i);
        DynamicObject owner = entry[1] == null ? record : bound.get(entry[1]);
        List<DynamicObject> rows = owner == null ? new ArrayList<>() : new ArrayList<>(owner.getDynamicObjectCollection(entry[0]));
        if (rows.isEmpty()) {
            rows.add(null);
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> b = new HashMap<>(bound);
            b.put(entry[0], row);
            out.addAll(bind(record, entries, i + 1, b));
        }
        return out;
    }
}
