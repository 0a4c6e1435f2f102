// Stand-in of the hosting platform: appends permission items on upgrade and keeps them in memory (the
// runner prints them); a row names the item that grants and the item to append, a repeated row is kept once.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {
    private static final List<List<Object>> APPENDED = new ArrayList<>();

    /** Rows of (entity, permission item, entity, permission item, ...). */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        return append(rows, 4, info);
    }

    /** Host: appends the leading width values of each row; an empty row is skipped, a short one fails the whole call. */
    public static PermResult append(List<Object[]> rows, int width, StringBuilder info) {
        List<List<Object>> items = new ArrayList<>();
        for (Object[] row : rows) {
            if (row.length == 0) {
                continue;
            }
            List<Object> item = Arrays.asList(Arrays.copyOf(row, width));
            if (row.length < width || item.contains(null) || item.contains("")) {
                info.append("incomplete permission row: ").append(Arrays.toString(row)).append('\n');
                return new PermResult(false);
            }
            items.add(item);
        }
        int added = 0;
        for (List<Object> item : items) {
            if (!APPENDED.contains(item)) {
                APPENDED.add(item);
                added++;
            }
        }
        info.append("appended ").append(added).append(" permission items\n");
        return new PermResult(true);
    }

    /** Host: the permission items appended so far (the runner clears it per run). */
    public static List<List<Object>> appended() {
        return APPENDED;
    }
}
