/*
 * Runs the goodsrulelog scenario through the operation validator and compares the refusal
 * messages. The messages helper reloads the scenario, sets one field on the second log and returns
 * the run's messages, so each call changes exactly one field.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmGoodsRuleLogOperateUpValidatorTest extends ScenarioTestCase {

    private static String messages(String field, Object value) {
        JSONObject s = scenario("goodsrulelog");
        s.getJSONObject("data").getJSONArray("pmm_goodsrulelog").getJSONObject(1).put(field, value);
        return run(s).getJSONObject("result").getString("messages");
    }

    @Test
    public void mallGoodsAlreadyOnSaleAreRefused() {
        JSONObject result = run("goodsrulelog").getJSONObject("result");
        assertEquals("[1402]", result.getString("successPkIds"));
        // Only log 1402 passes, and goods M-1 is refused as already on sale.
        assertEquals("[\"商品M-1已上架，不需要重复上架。\"]", result.getString("messages"));
    }

    @Test
    public void processedLogsAndMixedPlatformsOrSuppliersStopTheBatch() {
        // Each single change on the second log gives one batch-wide message: already processed,
        // more than one platform, or more than one supplier.
        assertEquals("[\"商品M-2已处理，无需重复上架。\"]", messages("dealstatus", "B"));
        assertEquals("[\"不支持多个电商一起上架。\"]", messages("platform", "3"));
        assertEquals("[\"不支持多个供应商一起上架。\"]", messages("supplier", 302));
    }

    @Test
    public void selfPlatformLogsAreCheckedByTheirPool() {
        JSONObject s = scenario("goodsrulelog");
        s.getJSONObject("data").put("pmm_prodpool", JSONArray.parse("[{\"id\": 701, \"mallstatus\": \"B\"}, {\"id\": 702, \"mallstatus\": \"A\"}]"));
        JSONArray logs = s.getJSONObject("data").getJSONArray("pmm_goodsrulelog");
        // Both logs move to platform 1 and point at pools, and the first also loses its goodsid.
        // The second log's pool, 701, has status B, so only M-2 is refused.
        logs.getJSONObject(0).fluentPut("platform", "1").fluentPut("goodsid", "").put("goodspool", 702);
        logs.getJSONObject(1).fluentPut("platform", "1").put("goodspool", 701);
        assertEquals("[\"商品M-2已上架，不需要重复上架。\"]", run(s).getJSONObject("result").getString("messages"));
    }
}
