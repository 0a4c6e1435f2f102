// Stand-in of the hosting platform: stores records directly (no operation plugins run).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }

    public static void save(DynamicObjectType type, DynamicObject[] records) {
        save(records);
    }
}
