// Stand-in of the hosting platform: full records from the store (the select-field list is ignored: all fields load).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Reads records as fresh copies from Store or Query, by filter or by id; ids with no stored record
 * are skipped rather than failing.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return loadFromCache(ids, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = Store.load(entity, id);
            if (record != null) {
                records.add(record);
            }
        }
        return byId(records);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byId(Query.load(entity, filters));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return Store.load(entity, id);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }

    /**
     * Does nothing here: no cache is kept, since every load reads the store anew.
     */
    public static void removeCache(DynamicObjectType type) {
    }
}
