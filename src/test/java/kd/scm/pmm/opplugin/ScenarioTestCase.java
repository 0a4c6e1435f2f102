package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * Runs the scenarios of src/test/resources/scenarios the way the host does: through the runner, which loads
 * the data and calls the operation, import, event or upgrade through the app's registration.
 */
public abstract class ScenarioTestCase {

    /** The scenario file scenarios/{name}.json, to be run as it is or changed first. */
    protected static JSONObject scenario(String name) {
        return JSON.parseObject(Host.resource("scenarios/" + name + ".json"), Feature.OrderedField);
    }

    protected static JSONObject run(String name) {
        return Runner.run(scenario(name));
    }

    protected static JSONObject run(JSONObject scenario) {
        return Runner.run(scenario);
    }

    /** The stored record after the run, or null. */
    protected static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id);
    }

    /** An import report's log messages by row number. */
    protected static java.util.Map<Integer, String> logs(JSONObject report) {
        java.util.Map<Integer, String> logs = new java.util.TreeMap<>();
        for (Object log : report.getJSONObject("result").getJSONArray("logs")) {
            logs.put(((JSONObject) log).getInteger("row"), ((JSONObject) log).getString("message"));
        }
        return logs;
    }
}
