// Stand-in of the hosting platform: runs an import into an entity with its registered plugin (a batch
// plugin gets all rows, a row-wise plugin each row before it is stored) and stores rows as new records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportLogEntry;

public class Importer {
    /** Imports the rows (numbered from 1); the plugin is the registered "entity.import" one, else the given fallback. */
    public static JSONObject run(String entity, String fallbackPlugin, JSONArray rows, JSONObject option) {
        List<String> registered = Registry.plugins(entity, "import");
        String pluginName = registered.isEmpty() ? fallbackPlugin : registered.get(0);
        Object plugin = pluginName == null ? null : Registry.create(pluginName);
        ImportLogger logger = new ImportLogger();
        JSONObject result = new JSONObject(true);
        if (plugin instanceof BatchImportPlugin) {
            List<ImportBillData> data = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                data.add(new ImportBillData(i + 1, rows.getJSONObject(i)));
            }
            ApiResult saved = ((BatchImportPlugin) plugin).importRows(new ImportContext(entity, option), data, logger);
            result.put("success", saved.getSuccess());
            result.put("data", saved.getData());
        } else {
            List<Object> ids = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                String error = plugin == null || ((IImportPlugin) plugin).beforeImportData(row, option, logs) ? store(entity, row) : "";
                for (ImportLogger.ImportLog log : logs) {
                    logger.log(i + 1, log.message).fail();
                }
                if (error == null) {
                    ids.add(row.get("id"));
                } else if (!error.isEmpty()) {
                    logger.log(i + 1, error).fail();
                }
            }
            result.put("success", ids.size() == rows.size());
            result.put("data", ids);
        }
        JSONArray logs = new JSONArray();
        for (ImportLogEntry e : logger.getEntries()) {
            logs.add(new JSONObject(true).fluentPut("row", e.row).fluentPut("message", e.message).fluentPut("fail", e.isFailed()));
        }
        result.put("logs", logs);
        return result;
    }

    /** Stores the row as a new record and puts its id (Long) into the row; answers null, or why it was not stored. */
    public static String store(String entity, Map<String, Object> row) {
        DynamicObjectType type = Metadata.type(entity);
        JSONObject json = new JSONObject(true);
        String error = resolve(type, row, json);
        if (error != null) {
            return error;
        }
        json.remove("id");
        DynamicObject record = Store.fromJson(type, json);
        Store.save(record);
        row.put("id", record.getLong("id"));
        return null;
    }

    /** Copies the row into json with each ref given by number turned into {"id": ...} of the record found. */
    @SuppressWarnings("unchecked")
    private static String resolve(DynamicObjectType type, Map<String, Object> row, JSONObject json) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Property p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p != null && p.isEntry() && v instanceof List) {
                JSONArray rows = new JSONArray();
                for (Object r : (List<Object>) v) {
                    JSONObject rowJson = new JSONObject(true);
                    String error = resolve(p.entryType, (Map<String, Object>) r, rowJson);
                    if (error != null) {
                        return error;
                    }
                    rows.add(rowJson);
                }
                v = rows;
            } else if (p != null && p.isRef() && v instanceof Map && ((Map<?, ?>) v).get("id") == null) {
                Object number = ((Map<?, ?>) v).get("number");
                v = null;
                for (DynamicObject target : Store.all(p.entity)) {
                    if (number != null && number.toString().equals(target.getString("number"))) {
                        v = target.getPkValue();
                        break;
                    }
                }
                if (v == null && number != null) {
                    return p.entity + " " + number + " not found";
                }
            }
            json.put(e.getKey(), v);
        }
        return null;
    }
}
