// Stand-in of the hosting platform: the context of a run (user, tenant, clock), set by the runner.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Scanner;

public class Host {
    public static long userId = 1L;
    public static String tenantId = "tenant1";
    /** The clock; null reads the real time. */
    public static Date now;

    /** The text of a classpath resource, or null when there is none. */
    public static String resource(String name) {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static void reset() {
        userId = 1L;
        tenantId = "tenant1";
        now = null;
    }
}
