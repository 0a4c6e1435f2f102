/*
 * Runs the samegoodsrule scenario through the save validation of pmm_samegoodsrule records and
 * compares the reported messages, in order, with the expected texts. The later tests edit the
 * first rule or replace the records. They also set the operation ids so that only that record is
 * saved.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PmmSameGoodsRuleSaveOpTest extends ScenarioTestCase {

    @Test
    public void monitorRowsNeedControlTypesAndRangesThatDoNotOverlap() {
        JSONObject result = run("samegoodsrule").getJSONObject("result");
        // Only 6001 passes. The messages name row 1 for a missing control type, and rows 1 and 2,
        // each against the other, for conflicting price ranges.
        assertEquals("[6001]", result.getString("successPkIds"));
        assertEquals("[\"商品信息变动监控规则分录第1行控制方式不能为空。\",\"商品信息变动监控规则分录第1行与第2行存在价格范围冲突。\","
                + "\"商品信息变动监控规则分录第2行与第1行存在价格范围冲突。\"]", result.getString("messages"));
    }

    @Test
    public void sameKindAndCompareRowsNeedRulesThresholdsAndRanges() {
        JSONObject s = scenario("samegoodsrule");
        JSONObject rule = s.getJSONObject("data").getJSONArray("pmm_samegoodsrule").getJSONObject(0);
        rule.getJSONArray("entryentity").getJSONObject(0).put("samerule", new JSONArray());
        JSONArray rows = rule.getJSONArray("samecompareentry");
        rows.getJSONObject(0).remove("samethreshold");
        // An endprice of 100 on the second compare row leaves the upper price at or below the
        // lower price, which gives the third message.
        rows.getJSONObject(1).put("endprice", 100);
        s.getJSONObject("operation").put("ids", new JSONArray().fluentAdd(6001));
        assertEquals("[\"启用同款规则参数时，至少配置一条同款规则。\",\"同款商品比价处理规则分录第1行阙值不能为空。\","
                + "\"同款商品比价处理规则分录第2行价格上限小于等于价格下限。\"]", run(s).getJSONObject("result").getString("messages"));
    }

    @Test
    public void goodsMonitoringWithoutAnyRuleIsRefused() {
        JSONObject s = scenario("samegoodsrule");
        s.getJSONObject("data").put("pmm_samegoodsrule", JSONArray.parse("[{\"id\": 6003, \"isgoodsmonitor\": true}]"));
        s.getJSONObject("operation").put("ids", new JSONArray().fluentAdd(6003));
        // This refusal is read from the single "message" field, not from "messages".
        assertEquals("启用开启商品监控参数后，请至少配置一条监控规则。", run(s).getJSONObject("result").getString("message"));
    }
}
