// Stand-in of the hosting platform: the operations called during a run, as "entity.key" in turn.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public class OperationLog {
    private static final List<String> CALLS = new ArrayList<>();

    public static List<String> calls() {
        return CALLS;
    }

    public static void reset() {
        CALLS.clear();
    }
}
