/*
 * Covers uploading and downloading goods pools with the goodsupload and goodsdownload scenarios. A
 * successful run is checked through bill: exactly one audit bill is created, it is in billstatus B
 * with the given biz type ("1" for upload, "2" for download), its rows name the given pools, and
 * the recorded operations end with its save, submit and flowauditaccept. Refusals go through
 * refused, which replaces the operation ids, runs the scenario, and requires failure with nothing
 * created.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PmmGoodsUpDownloadOpTest extends ScenarioTestCase {

    /** Checks the one audit bill the run made (biz type, submitted, its rows' pools) and its save, submit and accept calls. */
    private static JSONObject bill(JSONObject report, String bizType, String pools) {
        JSONArray created = report.getJSONObject("changes").getJSONArray("created");
        assertEquals(1, created.size());
        JSONObject bill = created.getJSONObject(0).getJSONObject("record");
        assertEquals(bizType, bill.getString("biztype"));
        assertEquals("B", bill.getString("billstatus"));
        // Collects each row's prodpool id in entry order, so its text matches a value such as
        // "[401,402]" only when both the ids and their order agree.
        JSONArray rowPools = new JSONArray();
        for (Object row : bill.getJSONArray("entryentity")) {
            rowPools.add(((JSONObject) row).getLong("prodpool"));
        }
        assertEquals(pools, rowPools.toString());
        // Only the tail of the operations list is matched, so earlier operations in the same run
        // do not break the check.
        assertTrue(report.getString("operations").endsWith(
                "\"pmm_prodaudit.save\",\"pmm_prodaudit.submit\",\"pmm_prodaudit.flowauditaccept\"]"));
        return bill;
    }

    private static JSONObject refused(JSONObject scenario, Object... ids) {
        // The given ids replace the scenario's operation ids, which lets each refusal test pick
        // its own goods.
        scenario.getJSONObject("operation").put("ids", ids);
        JSONObject report = run(scenario);
        assertFalse(report.getJSONObject("result").getBooleanValue("success"));
        // An empty created list shows that a refused run leaves no audit bill behind.
        assertEquals("[]", report.getJSONObject("changes").getString("created"));
        return report;
    }

    @Test
    public void directUploadAcceptsOneBillOverThePools() {
        JSONObject report = run("goodsupload");
        assertEquals(101L, bill(report, "1", "[401,402]").getLongValue("supplier"));
        // After the accepted upload, pool 402 has mall status E.
        assertEquals("E", stored("pmm_prodpool", 402).getString("mallstatus"));

        JSONObject selected = scenario("goodsupload");
        // selectedProdPoolIds narrows the upload to pool 402, so the bill gets a single row.
        selected.getJSONObject("operation").getJSONObject("option").put("selectedProdPoolIds", "402");
        bill(run(selected), "1", "[402]");
    }

    @Test
    public void uploadRefusesEachBrokenRule() {
        String messages = refused(scenario("goodsupload"), 203, 204, 205).getJSONObject("result").getString("messages");
        // Ids 203, 204 and 205 produce several refusals in one messages string, so each expected
        // message is checked by containment. The message itself is used as the assertion text.
        for (String message : new String[] {"商品还未审核，不允许上架。", "商品已上架，无需重复上架，请重新勾选。",
                "商品未生效，待生效后自动上架，无需人工处理。", "仅支持生效中的协议或无协议的商品上架。", "商品所属商家已禁用，商品无法上架。",
                "商品所属商家已冻结，商品无法上架。", "商品G5存在未审批的上架审批单：PA1，请先审批通过。",
                "商品G5存在待确认的变更单：CH1，不允许进行上下架。"}) {
            assertTrue(message, messages.contains(message));
        }
        // Pool 405 keeps mall status F, so the refused run did not move it.
        assertEquals("F", stored("pmm_prodpool", 405).getString("mallstatus"));
    }

    @Test
    public void uploadRefusesMissingOrMixedSuppliers() {
        assertEquals("[\"找不到商品所属商家，商品无法上架。\",\"仅支持对同一个供应商的商品进行上架。\"]",
                refused(scenario("goodsupload"), 206, 201).getJSONObject("result").getString("messages"));
    }

    @Test
    public void directUploadFailsWithTheRefusalOfItsNestedSubmit() {
        JSONObject scenario = scenario("goodsupload");
        // Adding a second goods record numbered G1 makes the nested submit refuse. Its single
        // message becomes the run's result message, and no bill is created.
        scenario.getJSONObject("data").getJSONArray("pmm_prodmanage").add(new JSONObject().fluentPut("id", 299).fluentPut("number", "G1"));
        JSONObject report = run(scenario);
        assertFalse(report.getJSONObject("result").getBooleanValue("success"));
        assertEquals("自建商品池存在重复的商品，商品编码为“G1”，请处理。", report.getJSONObject("result").getString("message"));
        assertEquals("[]", report.getJSONObject("changes").getString("created"));
    }

    @Test
    public void directDownloadAcceptsOneBillOverThePools() {
        bill(run("goodsdownload"), "2", "[401,402]");
        // The download leaves goods 201 with mall status D.
        assertEquals("D", stored("pmm_prodmanage", 201).getString("mallstatus"));
    }

    @Test
    public void downloadRefusesPoolsNotOnSaleAndPoolsInAPendingBill() {
        // Id 203 alone produces both refusals, in this order.
        assertEquals("[\"仅支持对待上架/已上架的商品下架。\",\"商品G3存在未审批的下架申请单：PA1，请先审批通过。\"]",
                refused(scenario("goodsdownload"), 203).getJSONObject("result").getString("messages"));
    }
}
