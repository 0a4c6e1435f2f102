// Stand-in of the hosting platform: the in-memory tables (one per entity, which a view entity shares) holding
// copies of saved records with refs as ids, the one id counter, and the H2 database that the raw SQL runs on.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {
    private static final long FIRST_ID = 100000L;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = FIRST_ID;
    private static Connection sql;

    public static synchronized void reset() {
        TABLES.clear();
        lastId = FIRST_ID;
        OperationLog.reset();
        Host.reset();
        if (sql != null) {
            try {
                sql.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            sql = null;
        }
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static void loadData(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                save(fromJson(Metadata.type(entity), (JSONObject) record));
            }
        }
    }

    /** A new record of the type from JSON (refs as ids or {"id": n}, entries as arrays of rows). */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        return fromJson(new DynamicObject(type), json);
    }

    /** The record with the values of the JSON set (an entry's rows replaced). */
    public static DynamicObject fromJson(DynamicObject record, JSONObject json) {
        for (String key : json.keySet()) {
            Property p = record.getDynamicObjectType().getProperty(key);
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                rows.clear();
                for (Object row : json.getJSONArray(key)) {
                    rows.add(fromJson(p.entryType, (JSONObject) row));
                }
            } else {
                record.set(key, json.get(key));
            }
        }
        return record;
    }

    /** Stores a copy; the record and its new entry rows get ids where they have none, rows get seq. */
    public static synchronized void save(DynamicObject record) {
        giveIds(record);
        String entity = record.getDynamicObjectType().getName();
        String table = Metadata.table(entity);
        DynamicObject stored = copy(record, false);
        if (!table.equals(entity)) {
            // a view writes its fields onto the record of the table
            DynamicObject base = table(table).get(record.getLong("id"));
            stored = view(table, base == null ? new DynamicObject(Metadata.type(table)) : copy(base, false), stored);
        }
        TABLES.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(record.getLong("id"), stored);
    }

    /** The record as a record of the entity: onto target go the values of the fields the entity has. */
    private static DynamicObject view(String entity, DynamicObject target, DynamicObject record) {
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            if (Metadata.type(entity).getProperty(e.getKey()) != null) {
                target.getValues().put(e.getKey(), e.getValue());
            }
        }
        return target;
    }

    private static void giveIds(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0) {
            record.set("id", newId());
        } else {
            lastId = Math.max(lastId, id);
        }
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            if (((Property) p).isEntry()) {
                int seq = 0;
                for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", ++seq);
                    giveIds(row);
                }
            }
        }
    }

    /** A deep copy with refs as ids; clearIds drops the ids of the record and its entry rows. */
    public static DynamicObject copy(DynamicObject record, boolean clearIds) {
        DynamicObject copy = new DynamicObject(record.getDynamicObjectType());
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, clearIds));
                }
            } else if (!(clearIds && "id".equals(e.getKey()))) {
                long id = v instanceof DynamicObject ? Values.toLong(v) : 0;
                copy.getValues().put(e.getKey(), v instanceof DynamicObject ? (id == 0 ? null : (Object) id)
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return copy;
    }

    /** A copy of a stored record as a record of the entity (a view takes the fields it has). */
    private static DynamicObject copyAs(String entity, DynamicObject record) {
        DynamicObject copy = copy(record, false);
        return Metadata.table(entity).equals(entity) ? copy : view(entity, new DynamicObject(Metadata.type(entity)), copy);
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject record = table(Metadata.table(entity)).get(Values.toLong(id));
        return record == null ? null : copyAs(entity, record);
    }

    public static synchronized void delete(String entity, Object id) {
        table(Metadata.table(entity)).remove(Values.toLong(id));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : table(Metadata.table(entity)).values()) {
            records.add(copyAs(entity, record));
        }
        return records;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            Metadata.type(entity);
            table = new LinkedHashMap<>();
        }
        return table;
    }

    /** The tables as they are, for rollback (a stored record is never changed in place, only replaced). */
    public static synchronized Map<String, Map<Long, DynamicObject>> tables() {
        Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((entity, table) -> tables.put(entity, new LinkedHashMap<>(table)));
        return tables;
    }

    /** Puts the tables back as tables() gave them: a failed operation keeps none of its changes. */
    public static synchronized void rollback(Map<String, Map<Long, DynamicObject>> tables) {
        TABLES.clear();
        TABLES.putAll(tables);
    }

    public static synchronized Map<String, Map<Object, JSONObject>> snapshot() {
        Map<String, Map<Object, JSONObject>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            Map<Object, JSONObject> records = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> e : table.getValue().entrySet()) {
                records.put(e.getKey(), toJson(e.getValue()));
            }
            snapshot.put(table.getKey(), records);
        }
        return snapshot;
    }

    /** The set fields in metadata order: refs as ids, dates as text, entries as arrays (empty ones left out). */
    public static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            Object v = record.getValues().get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows.isEmpty() ? null : rows;
            } else if (v instanceof DynamicObject) {
                v = Values.toLong(v);
            } else if (v instanceof Date) {
                v = Values.format((Date) v);
            } else if (v instanceof BigDecimal) {
                v = new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
            }
            if (v != null) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    /** The H2 database, created with upgrade/ddl.sql from the classpath on first use. */
    public static synchronized Connection sql() {
        if (sql == null) {
            try {
                sql = DriverManager.getConnection("jdbc:h2:mem:");
                String ddls = Host.resource("upgrade/ddl.sql");
                if (ddls != null) {
                    try (Statement st = sql.createStatement()) {
                        for (String ddl : ddls.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                            if (!ddl.trim().isEmpty()) {
                                st.execute(ddl);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return sql;
    }
}
