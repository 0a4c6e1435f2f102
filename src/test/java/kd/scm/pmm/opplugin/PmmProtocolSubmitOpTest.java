/*
 * Runs the protocolsubmit scenario, once unchanged and then once for each broken rule, and
 * inspects the stored protocols and purchase plans. The first test expects the renewal link to
 * move from protocol 1001 to protocol 900. It also expects row 1 of entryentity1 to have no ladder
 * rows while row 2 keeps two, and plans 501 and 502 to point at 1001 while 503 stays unlinked. The
 * second test maps each expected validator message to one edit of the pmm_protocol JSON array. It
 * reloads the scenario for every edit, so the edits never add up.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PmmProtocolSubmitOpTest extends ScenarioTestCase {

    @Test
    public void renewalLinkTurnsToSourceTypeALaddersGoAndRegionalPlansGetTheProtocol() {
        assertTrue(run("protocolsubmit").getJSONObject("result").getBooleanValue("success"));
        assertNull(stored("pmm_protocol", 1001).getDynamicObject("continueprobillno"));
        assertEquals(1001L, stored("pmm_protocol", 900).getDynamicObject("continueprobillno").getLong("id"));
        DynamicObjectCollection rows = stored("pmm_protocol", 1001).getDynamicObjectCollection("entryentity1");
        assertTrue(rows.get(0).getDynamicObjectCollection("subentryentity").isEmpty());
        assertEquals(2, rows.get(1).getDynamicObjectCollection("subentryentity").size());
        assertEquals(1001L, stored("pmm_purchaseplan", 501).getDynamicObject("protocol").getLong("id"));
        assertEquals(1001L, stored("pmm_purchaseplan", 502).getDynamicObject("protocol").getLong("id"));
        assertNull(stored("pmm_purchaseplan", 503).getDynamicObject("protocol"));
    }

    /** The scenario keeps all six validator rules; each change below breaks one. */
    @Test
    public void eachValidatorRefusesTheBreachOfItsRule() {
        // LinkedHashMap keeps insertion order, so the breaches run in the order they are listed.
        Map<String, Consumer<JSONArray>> breaches = new LinkedHashMap<>();
        // An invaliddate of 2023-12-31 on the second protocol falls before its effective date.
        breaches.put("有效期至不能早于生效日期。", p -> p.getJSONObject(1).put("invaliddate", "2023-12-31"));
        breaches.put("第1行与第2行的供应组织相同。", p -> row(p, 1, "entryentity", 1).put("orgname", 11));
        breaches.put("第1行物料不能为空。", p -> row(p, 1, "entryentity1", 0).remove("material"));
        breaches.put("区域协议第2行采购计划不能为空。", p -> row(p, 1, "entryentity1", 1).remove("purplanid"));
        breaches.put("第1行与第2行的物料和采购组织相同。", p -> row(p, 2, "entryentity1", 1).put("purorg", 11));
        breaches.put("第2行阶梯价格的数量区间重叠。",
                p -> row(p, 1, "entryentity1", 1).getJSONArray("subentryentity").getJSONObject(0).put("qtyto", 11));
        for (Map.Entry<String, Consumer<JSONArray>> breach : breaches.entrySet()) {
            JSONObject scenario = scenario("protocolsubmit");
            breach.getValue().accept(scenario.getJSONObject("data").getJSONArray("pmm_protocol"));
            JSONObject result = run(scenario).getJSONObject("result");
            // Each run must return exactly one message, so an edit that also broke a second rule
            // would fail here.
            assertEquals(Collections.singletonList(breach.getKey()), result.getJSONArray("messages"));
            // After every refused run, protocol 900 must still have no renewal link, which shows
            // nothing of the refused submit was saved.
            assertNull(stored("pmm_protocol", 900).getDynamicObject("continueprobillno"));
        }
    }

    /**
     * Indices start at 0: protocols[protocol], then the named entry array, then its row.
     */
    private static JSONObject row(JSONArray protocols, int protocol, String entry, int row) {
        return protocols.getJSONObject(protocol).getJSONArray(entry).getJSONObject(row);
    }
}
