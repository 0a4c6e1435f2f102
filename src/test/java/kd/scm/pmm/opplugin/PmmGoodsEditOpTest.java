/*
 * Exercises the goods editor save on the goodsedit scenario. The first test reads back goods 201
 * and its pools: one pool made from its first protocol entry, pool 402 updated from the editor,
 * and pool 403 deleted. The second test changes the scenario so that several refusals come at
 * once. It then empties the protocol entries and checks that the failed run still leaves pool 403
 * stored.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmGoodsEditOpTest extends ScenarioTestCase {

    /**
     * Appends each row's value followed by ';', so rows with 31 and 32 give "31;32;" and an empty
     * collection gives "". Whole entry lists can then be compared as one string.
     */
    private static String rows(DynamicObject record, String entry, String field) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
            rows.append(row.getString(field)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void editorSaveMakesSyncsAndDeletesPools() {
        run("goodsedit");
        DynamicObject goods = stored("pmm_prodmanage", 201);
        DynamicObject made = goods.getDynamicObjectCollection("protocolentry").get(0).getDynamicObject("prodpool");
        assertTrue(made.getString("number").startsWith("pmm_prodpool"));
        // The ten fields are joined with '|' in the fixed order shown, so one comparison covers
        // both statuses, goods, name, unit, currency, both orgs, price type and region
        // restriction.
        assertEquals("C|F|201|Pen|11|21|31|31|B|2", String.join("|", made.getString("billstatus"), made.getString("mallstatus"),
                made.getString("goods_id"), made.getString("name"), made.getString("unit_id"), made.getString("curr_id"),
                made.getString("createorg_id"), made.getString("auditorg_id"), made.getString("pricetype"), made.getString("regionrestriction")));
        assertEquals("31;32;", rows(made, "entryentity", "orgname_id"));
        assertEquals("71;", rows(made, "addressentry", "address_id"));
        // Zeros before each ';' are stripped so the stored scale of the price does not matter. For
        // example, "9.50;" becomes "9.5;".
        assertEquals("9.5;", rows(made, "priceentry", "ladprice").replaceAll("0+;", ";"));

        DynamicObject synced = stored("pmm_prodpool", 402);
        assertTrue(synced.getBoolean("isgoodvisible"));
        // %tF renders the date as yyyy-MM-dd, so the date, currency and price type are compared as
        // one string.
        assertEquals("2024-07-01|21|A", String.format("%tF|%s|%s", synced.getDate("priceeffectdate"), synced.getString("curr_id"),
                synced.getString("pricetype")));
        assertEquals("32;", rows(synced, "entryentity", "orgname_id"));
        assertEquals("", rows(synced, "priceentry", "ladprice"));
        assertNull(stored("pmm_prodpool", 403));
    }

    @Test
    public void editorSaveRefusesSoldDeletedPoolsOverlapsAndPendingUploads() {
        JSONObject scenario = scenario("goodsedit");
        JSONObject data = scenario.getJSONObject("data");
        // Three changes each add one refusal: pool index 1 gets mall status B, the first audit
        // bill gets confirm status A, and the second protocol entry gets a new price effective
        // date. The three messages are expected together as a JSON array, in this order.
        data.getJSONArray("pmm_prodpool").getJSONObject(1).put("mallstatus", "B");
        data.getJSONArray("pmm_prodaudit").getJSONObject(0).put("cfmstatus", "A");
        JSONObject goods = scenario.getJSONObject("operation").getJSONArray("records").getJSONObject(0);
        goods.getJSONArray("protocolentry").getJSONObject(1).put("entry_priceeffectdate", "2024-06-30");
        assertEquals("[\"已删除的分录行进行过上架操作，无法保存，请重新进入详情编辑。\",\"商品G1的价格有效期、销售范围和销售区域与同一商品的其他商品池重叠，请修改。\","
                + "\"商品存在上架申请单：PA1，无法维护。\"]", run(scenario).getJSONObject("result").getString("messages"));

        // The changed scenario is reused with every protocol entry removed. The expected message
        // is checked by containment because the earlier changes are still in the scenario and can
        // add messages.
        goods.getJSONArray("protocolentry").clear();
        JSONObject report = run(scenario);
        assertTrue(report.getJSONObject("result").getString("messages").contains("请至少维护一行价格及采购范围。"));
        assertFalse(report.getJSONObject("result").getBooleanValue("success"));
        // Pool 403, which a successful save deletes, is still stored with mall status B. This
        // shows the refused save wrote nothing to it.
        assertEquals("B", stored("pmm_prodpool", 403).getString("mallstatus"));
    }
}
