// Stand-in of the hosting platform: the plugins and validators registered on entity operations, read
// from registration.json on the classpath ({"entity.key": {"plugins": [...], "validators": [...], "type": ...}}).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Registry {
    private static JSONObject registration;

    public static List<String> plugins(String entity, String key) {
        return names(entity, key, "plugins");
    }

    public static List<String> validators(String entity, String key) {
        return names(entity, key, "validators");
    }

    /** The operation's type (save, submit, audit, delete, or any other key: no own effect); by default its key. */
    public static String type(String entity, String key) {
        names(entity, key, "type");
        JSONObject entry = registration.getJSONObject(entity + "." + key);
        return entry != null && entry.containsKey("type") ? entry.getString("type") : key;
    }

    private static synchronized List<String> names(String entity, String key, String kind) {
        if (registration == null) {
            String json = Host.resource("registration.json");
            registration = json == null ? new JSONObject() : JSON.parseObject(json);
        }
        JSONObject entry = registration.getJSONObject(entity + "." + key);
        List<String> names = new ArrayList<>();
        if (entry != null && entry.get(kind) instanceof List) {
            names.addAll(entry.getJSONArray(kind).toJavaList(String.class));
        }
        return names;
    }

    /** A new instance of the named class (a class of the default package is named without a package). */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
