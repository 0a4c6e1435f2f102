// Stand-in of the hosting platform: the clock (kd.bos.host.Host.now when the run sets it).
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Host;

public class TimeServiceHelper {
    public static Date now() {
        return Host.now == null ? new Date() : new Date(Host.now.getTime());
    }
}
