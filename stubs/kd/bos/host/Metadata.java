// Stand-in of the hosting platform: entity types read from metadata/<entity>.json on the classpath
// (fields by kind; "id" is implicit on every entity and entry row, "seq" on every entry row; "table" names
// the entity whose records an entity reads and writes, where it is a view of them).
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class Metadata {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> TABLES = new HashMap<>();

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            String json = Host.resource("metadata/" + entity + ".json");
            if (json == null) {
                throw new IllegalArgumentException("unknown entity " + entity);
            }
            type = new MainEntityType(entity);
            JSONObject metadata = JSON.parseObject(json, Feature.OrderedField);
            addFields(type, metadata.getJSONObject("fields"), false);
            TYPES.put(entity, type);
            TABLES.put(entity, metadata.getString("table") == null ? entity : metadata.getString("table"));
        }
        return type;
    }

    /** The entity whose store table holds this entity's records. */
    public static synchronized String table(String entity) {
        type(entity);
        return TABLES.get(entity);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean entry) {
        type.addProperty(new Property("id", "long", null, null));
        if (entry) {
            type.addProperty(new Property("seq", "integer", null, null));
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : null;
            String kind = f == null ? (String) e.getValue() : f.getString("type");
            DynamicObjectType rows = null;
            if ("entry".equals(kind)) {
                rows = new DynamicObjectType(e.getKey());
                addFields(rows, f.getJSONObject("fields"), true);
            }
            type.addProperty(new Property(e.getKey(), kind, f == null ? null : f.getString("entity"), rows));
        }
    }
}
