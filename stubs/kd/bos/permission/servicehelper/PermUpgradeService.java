// Stand-in of the hosting platform: base of the permission upgrade steps; gives them the stack trace text
// of an exception.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {
    protected String printMyStatckTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
