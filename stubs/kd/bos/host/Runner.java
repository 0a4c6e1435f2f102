// Stand-in of the hosting platform: the host's part of a run: loads a scenario's data into the store,
// runs its one operation, import, event or upgrade, and reports the result, the records created,
// changed and deleted, and the operations called in turn.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Runner {
    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat));
    }

    /** Runs the scenario on an emptied store; answers {"result", "changes": {"created","changed","deleted"}, "operations"}. */
    public static JSONObject run(JSONObject scenario) {
        Store.reset();
        PermissionServiceHelper.appended().clear();
        JSONObject context = scenario.getJSONObject("context");
        if (context != null && context.containsKey("userId")) {
            Host.userId = context.getLongValue("userId");
        }
        if (scenario.containsKey("now")) {
            Host.now = Values.toDate(scenario.getString("now"));
        }
        if (scenario.containsKey("data")) {
            Store.loadData(scenario.getJSONObject("data"));
        }
        Map<String, Map<Object, JSONObject>> before = Store.snapshot();
        JSONObject result;
        try {
            result = call(scenario);
        } catch (RuntimeException e) {
            if (!(e instanceof KDException || e instanceof KDBizException)) {
                throw e;
            }
            result = new JSONObject(true).fluentPut("success", false).fluentPut("message", e.getMessage());
        }
        return new JSONObject(true).fluentPut("result", result)
                .fluentPut("changes", changes(before, Store.snapshot()))
                .fluentPut("operations", new JSONArray(new ArrayList<>(OperationLog.calls())));
    }

    private static JSONObject call(JSONObject scenario) {
        JSONObject op = scenario.getJSONObject("operation");
        if (op != null) {
            String entity = op.getString("entity");
            OperateOption option = OperateOption.create();
            JSONObject given = op.containsKey("option") ? op.getJSONObject("option") : new JSONObject();
            for (String name : given.keySet()) {
                option.setVariableValue(name, given.getString(name));
            }
            OperationResult r;
            if (op.containsKey("records")) {
                List<DynamicObject> records = new ArrayList<>();
                for (Object json : op.getJSONArray("records")) {
                    records.add(Store.fromJson(Metadata.type(entity), (JSONObject) json));
                }
                r = OperationServiceHelper.executeOperate(op.getString("key"), entity, records.toArray(new DynamicObject[0]), option);
            } else {
                r = OperationServiceHelper.executeOperate(op.getString("key"), entity, op.getJSONArray("ids").toArray(), option);
            }
            JSONArray messages = new JSONArray();
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            return new JSONObject(true).fluentPut("success", r.isSuccess()).fluentPut("message", r.getMessage())
                    .fluentPut("messages", messages).fluentPut("successPkIds", r.getSuccessPkIds())
                    .fluentPut("customData", r.getCustomData());
        }
        JSONObject imp = scenario.getJSONObject("import");
        if (imp != null) {
            JSONObject option = imp.containsKey("option") ? imp.getJSONObject("option") : new JSONObject();
            return Importer.run(imp.getString("entity"), imp.getString("plugin"), imp.getJSONArray("rows"), option);
        }
        JSONObject event = scenario.getJSONObject("event");
        if (event != null) {
            Object source = event.get("source");
            IEventServicePlugin plugin = Registry.create(event.getString("plugin"));
            Object answer = plugin.handleEvent(new JsonEvent(event.get("eventId"),
                    source instanceof String ? (String) source : JSON.toJSONString(source)));
            return new JSONObject(true).fluentPut("success", true).fluentPut("eventId", answer);
        }
        JSONObject upgrade = scenario.getJSONObject("upgrade");
        JSONArray sql = upgrade.containsKey("sql") ? upgrade.getJSONArray("sql") : new JSONArray();
        for (int i = 0; i < sql.size(); i++) {
            DB.execute(DBRoute.of("scm"), sql.getString(i));
        }
        IUpgradeService service = Registry.create(upgrade.getString("service"));
        Object beforeSql = JSON.toJSON(service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql"));
        Object afterSql = JSON.toJSON(service.afterExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql"));
        return new JSONObject(true).fluentPut("before", beforeSql).fluentPut("after", afterSql)
                .fluentPut("permItems", PermissionServiceHelper.appended()).fluentPut("tables", tables());
    }

    /** The rows of every table of the SQL database. */
    private static JSONObject tables() {
        JSONObject tables = new JSONObject(true);
        try (Statement st = Store.sql().createStatement()) {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC' order by table_name")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            for (String name : names) {
                JSONArray rows = new JSONArray();
                try (ResultSet rs = st.executeQuery("select * from " + name)) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        JSONObject row = new JSONObject(true);
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                tables.put(name.toLowerCase(), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return tables;
    }

    /** Records in after and not before (created), in both but different (changed, with the fields that differ), in before only (deleted). */
    private static JSONObject changes(Map<String, Map<Object, JSONObject>> before, Map<String, Map<Object, JSONObject>> after) {
        JSONArray created = new JSONArray(), changed = new JSONArray(), deleted = new JSONArray();
        for (Map.Entry<String, Map<Object, JSONObject>> table : after.entrySet()) {
            Map<Object, JSONObject> old = before.get(table.getKey());
            for (Map.Entry<Object, JSONObject> e : table.getValue().entrySet()) {
                JSONObject was = old == null ? null : old.get(e.getKey());
                JSONObject entry = new JSONObject(true).fluentPut("entity", table.getKey()).fluentPut("record", e.getValue());
                if (was == null) {
                    created.add(entry);
                } else if (!was.equals(e.getValue())) {
                    List<String> fields = new ArrayList<>();
                    for (String f : e.getValue().keySet()) {
                        if (!e.getValue().get(f).equals(was.get(f))) {
                            fields.add(f);
                        }
                    }
                    for (String f : was.keySet()) {
                        if (!e.getValue().containsKey(f)) {
                            fields.add(f);
                        }
                    }
                    changed.add(entry.fluentPut("fields", fields));
                }
            }
        }
        for (Map.Entry<String, Map<Object, JSONObject>> table : before.entrySet()) {
            for (Map.Entry<Object, JSONObject> e : table.getValue().entrySet()) {
                Map<Object, JSONObject> now = after.get(table.getKey());
                if (now == null || !now.containsKey(e.getKey())) {
                    deleted.add(new JSONObject(true).fluentPut("entity", table.getKey()).fluentPut("record", e.getValue()));
                }
            }
        }
        return new JSONObject(true).fluentPut("created", created).fluentPut("changed", changed).fluentPut("deleted", deleted);
    }
}
