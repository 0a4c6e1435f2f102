// Stand-in of the hosting platform: the current user (kd.bos.host.Host).
package kd.bos.servicehelper.user;

import kd.bos.host.Host;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Host.userId;
    }
}
