// Stand-in of the hosting platform: a row-wise import plugin; the host calls beforeImportData for each
// row before storing it and skips the row when it answers false.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
