// Stand-in of the hosting platform: the context of a run (user, tenant, clock), set by the runner.
package kd.bos.host;

import java.util.Date;

public class Host {
    public static long userId = 1L;
    public static String tenantId = "tenant1";
    /** The clock; null reads the real time. */
    public static Date now;

    public static void reset() {
        userId = 1L;
        tenantId = "tenant1";
        now = null;
    }
}
