// Stand-in of the hosting platform: bill numbers from the coding rule; here the entity name and the store's counter.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject record, String orgId) {
        return entity + "-" + Store.newId();
    }
}
