// Stand-in of the hosting platform: runs an import into an entity with its registered plugin (a batch
// plugin gets all rows, a row-wise plugin each row before it is stored) and stores rows as new records, or
// by number onto the records they update; a ref given by number is the record with it whose refs agree with the row.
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
                String error = plugin == null || ((IImportPlugin) plugin).beforeImportData(row, option, logs) ? store(entity, row, option) : "";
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

    /**
     * Stores the row as a new record, or, when the import type is not "new", onto the record with its number,
     * and puts the id (Long) into the row; answers null, or why it was not stored.
     */
    public static String store(String entity, Map<String, Object> row, Map<String, Object> option) {
        DynamicObjectType type = Metadata.type(entity);
        JSONObject json = new JSONObject(true);
        String error = resolve(type, row, json);
        if (error != null) {
            return error;
        }
        json.remove("id");
        DynamicObject record = new DynamicObject(type);
        if (!"new".equals(option.get("importtype")) && type.getProperty("number") != null && row.get("number") != null) {
            List<DynamicObject> found = byNumber(entity, row.get("number"), type, row, "number");
            if (found.size() > 1) {
                return entity + " " + row.get("number") + " is not unique";
            }
            record = found.isEmpty() ? record : found.get(0);
        }
        Store.fromJson(record, json);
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
                if (number != null) {
                    List<DynamicObject> found = byNumber(p.entity, number, type, row, e.getKey());
                    if (found.size() != 1) {
                        return p.entity + " " + number + (found.isEmpty() ? " not found" : " is not unique");
                    }
                    v = found.get(0).getPkValue();
                }
            }
            json.put(e.getKey(), v);
        }
        return null;
    }

    /** The records of the entity with the number; where several share it, those whose refs agree with the row's other refs. */
    private static List<DynamicObject> byNumber(String entity, Object number, DynamicObjectType rowType, Map<String, Object> row, String field) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject target : Store.all(entity)) {
            if (number.toString().equals(target.getString("number"))) {
                found.add(target);
            }
        }
        if (found.size() > 1) {
            found.removeIf(target -> !agrees(target, rowType, row, field));
        }
        return found;
    }

    /** Whether each ref of the row, other than field, that the record has too (same name and entity) names the record's ref. */
    private static boolean agrees(DynamicObject target, DynamicObjectType rowType, Map<String, Object> row, String field) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Property p = rowType.getProperty(e.getKey());
            Property q = target.getDynamicObjectType().getProperty(e.getKey());
            if (e.getKey().equals(field) || p == null || !p.isRef() || q == null || !p.entity.equals(q.entity)
                    || !(e.getValue() instanceof Map)) {
                continue;
            }
            Map<?, ?> ref = (Map<?, ?>) e.getValue();
            boolean same = ref.get("id") != null ? Values.toLong(ref.get("id")) == target.getLong(e.getKey())
                    : String.valueOf(ref.get("number")).equals(target.getString(e.getKey() + ".number"));
            if (!same) {
                return false;
            }
        }
        return true;
    }
}
