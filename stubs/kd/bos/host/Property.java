// Stand-in of the hosting platform: a field of an entity type as the metadata describes it
// (kind text/decimal/integer/long/boolean/date/ref/entry, the target entity of a ref, the row type of an entry).
package kd.bos.host;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Property implements IDataEntityProperty {
    public final String name, kind, entity;
    public final DynamicObjectType entryType;

    public Property(String name, String kind, String entity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.entity = entity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    /** The value an unset field reads as. */
    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "integer": return 0;
            case "long": return 0L;
            default: return null;
        }
    }
}
