// Stand-in of the hosting platform: copying a record (refs kept as ids; the ids of the copy and its entry rows cleared on request).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrmUtils {
    public static Object clone(DynamicObject record, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return Store.copy(record, clearPrimaryKey);
    }
}
