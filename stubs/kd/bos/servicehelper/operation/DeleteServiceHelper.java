// Stand-in of the hosting platform: deletes the stored records that hold the filters (no operation plugins run).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        for (DynamicObject record : Query.load(entity, filters)) {
            Store.delete(entity, record.getPkValue());
        }
    }
}
