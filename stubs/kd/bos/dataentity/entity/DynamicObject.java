// Stand-in of the hosting platform: a record (or entry row, or query row) typed by the metadata.
// A ref field holds an id or an object; read as an object it is loaded from the store by id.
// "x_id" reads/sets the id of ref x, dotted paths read through refs; a never-set field answers null to get
// and its type's default to the typed getters (getString, getLong, ...).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Property;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The raw values (a ref as id or object), for the host's store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : read("id", true);
    }

    public Object get(String name) {
        return read(name, false);
    }

    /** The value at name; typed: a never-set field as its type's default. */
    private Object read(String name, boolean typed) {
        Property p = type.getProperty(name);
        if (p == null) {
            Property ref = idOf(name);
            if (ref != null) {
                return Values.toLong(values.get(ref.name));
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                DynamicObject target = getDynamicObject(name.substring(0, dot));
                return target == null ? null : target.read(name.substring(dot + 1), typed);
            }
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        if (p.isRef()) {
            return getDynamicObject(name);
        }
        if (p.isEntry()) {
            return getDynamicObjectCollection(name);
        }
        Object v = values.get(name);
        return v != null || !typed ? v : p.defaultValue();
    }

    public void set(String name, Object value) {
        Property p = type.getProperty(name);
        if (p == null && (p = idOf(name)) == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        if (p.isEntry()) {
            DynamicObjectCollection rows = value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
            rows.type = p.entryType;
            values.put(p.name, rows);
        } else {
            values.put(p.name, Values.convert(p, value));
        }
    }

    /** The ref field x named by "x_id", or null. */
    private Property idOf(String name) {
        Property p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return p != null && p.isRef() ? p : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Property p = type.getProperty(name);
        Object v = p == null ? get(name) : values.get(name);
        if (v == null || v instanceof DynamicObject || p == null || p.entity == null) {
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        long id = Values.toLong(v);
        if (id == 0) {
            return null;
        }
        DynamicObject target = Store.load(p.entity, id);
        if (target == null) {
            target = new DynamicObject(Metadata.type(p.entity));
            target.set("id", id);
        }
        if (p.isRef()) {
            values.put(name, target);
        }
        return target;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Property p = type.getProperty(name);
        if (p == null || !p.isEntry()) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + name);
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
        if (rows == null) {
            set(name, null);
            rows = (DynamicObjectCollection) values.get(name);
        }
        return rows;
    }

    public String getString(String name) {
        Object v = read(name, true);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Property p = type.getProperty(name);
        return Values.toLong(p != null && p.isRef() ? values.get(name) : read(name, true));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(read(name, true));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(read(name, true));
    }

    public Date getDate(String name) {
        return Values.toDate(read(name, true));
    }
}
