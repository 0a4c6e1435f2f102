// Stand-in of the hosting platform: new ids from the store's one id counter.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
