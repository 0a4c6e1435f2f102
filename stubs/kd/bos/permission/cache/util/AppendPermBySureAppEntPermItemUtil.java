// Stand-in of the hosting platform: appends permission items named by app, entity and item; kept in
// memory with PermissionServiceHelper's.
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppendPermBySureAppEntPermItemUtil {
    /** Rows of (app, entity, permission item, app, entity, permission item, ...). */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        return PermissionServiceHelper.append(rows, 6, info);
    }
}
