// Stand-in of the hosting platform: collection checks.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
