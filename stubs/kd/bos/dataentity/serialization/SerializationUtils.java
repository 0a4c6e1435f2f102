// Stand-in of the hosting platform: JSON (de)serialization, done with fastjson; whole numbers come back as Long.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONReader;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return com.alibaba.fastjson2.JSON.parseObject(json, type, JSONReader.Feature.UseLongForInts);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
