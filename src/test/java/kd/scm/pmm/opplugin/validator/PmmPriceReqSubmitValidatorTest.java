/*
 * Runs the pricereq scenario and expects only request 1501 to be submitted. The others are refused
 * for sharing goods G2 with another request, for having been disagreed, for being already
 * submitted, or for goods G3 with a pending request.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmPriceReqSubmitValidatorTest extends ScenarioTestCase {

    @Test
    public void onlyFreeUnsubmittedRequestsWithoutPendingOrSharedGoodsAreSubmitted() {
        JSONObject result = run("pricereq").getJSONObject("result");
        assertEquals("[1501]", result.getString("successPkIds"));
        assertEquals("[\"单据“PR-2”和单据“PR-1”有相同的商品“G2”，不能同时提交。\",\"不同意的调价申请不允许再次提交。\","
                + "\"此单据已提交，不允许再次提交。\",\"商品G3有待审批的调价申请，不能再次提起调价申请。\"]", result.getString("messages"));
        // The stored billstatus turns to B only for 1501, and refused 1502 stays at A.
        assertEquals("B", stored("ent_pricerequest", 1501).getString("billstatus"));
        assertEquals("A", stored("ent_pricerequest", 1502).getString("billstatus"));
    }
}
