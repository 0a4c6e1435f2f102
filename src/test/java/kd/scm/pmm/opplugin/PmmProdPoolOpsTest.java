/*
 * Each test runs one scenario (goodscurrupgrade, orgscopeconfirm or prodpoolaudit) and reads back
 * the stored pools and goods. The org scope confirm is followed by pmm_prodpool.salestatusset. A
 * second run gives pool 403 an org, which makes the confirm fail with the overlap message. The
 * pool audit runs audit, delete and sold in that order. entries renders a goods record's protocol
 * entries as "pool/protocol;" in entry order.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Pool operations: goods currency to pools, org scope confirm, pool audit. */
public class PmmProdPoolOpsTest extends ScenarioTestCase {

    @Test
    public void currencyUpgradeGivesEachPoolItsGoodsCurrency() {
        run("goodscurrupgrade");
        // Pools 401 and 402 end with currency 22, and pool 403 with 23.
        assertEquals(22L, stored("pmm_prodpool", 401).getLong("curr_id"));
        assertEquals(22L, stored("pmm_prodpool", 402).getLong("curr_id"));
        assertEquals(23L, stored("pmm_prodpool", 403).getLong("curr_id"));
    }

    @Test
    public void orgScopeConfirmSetsThePoolsUnlessASiblingOverlaps() {
        JSONObject report = run("orgscopeconfirm");
        assertTrue(report.getJSONObject("result").getBooleanValue("success"));
        assertEquals("[\"pmm_orgscopesetting.confirm\",\"pmm_prodpool.salestatusset\"]", report.getString("operations"));
        // After the confirm, pool 402 is hidden and has a single org row for org 31.
        assertFalse(stored("pmm_prodpool", 402).getBoolean("isgoodvisible"));
        assertEquals(1, stored("pmm_prodpool", 402).getDynamicObjectCollection("entryentity").size());
        assertEquals(31L, stored("pmm_prodpool", 402).getDynamicObjectCollection("entryentity").get(0).getLong("orgname_id"));

        JSONObject scenario = scenario("orgscopeconfirm");
        // 403 and 404 sell to no org, so they share none; once 403 sells to 31 it meets the confirmed orgs
        scenario.getJSONObject("data").getJSONArray("pmm_prodpool").getJSONObject(2).put("entryentity", JSON.parseArray("[{\"orgname\": 31}]"));
        report = run(scenario);
        // The refused confirm reports success false and exactly one message.
        assertFalse(report.getJSONObject("result").getBooleanValue("success"));
        assertEquals("[\"商品G1的价格有效期、销售范围和销售区域与同一商品的其他商品池重叠，请修改。\"]",
                report.getJSONObject("result").getString("messages"));
    }

    private static String entries(long goodsId) {
        StringBuilder entries = new StringBuilder();
        for (DynamicObject row : stored("pmm_prodmanage", goodsId).getDynamicObjectCollection("protocolentry")) {
            // A row without a protocol renders its protocol id as 0, as in "404/0;".
            entries.append(row.getLong("prodpool_id")).append('/').append(row.getLong("protocol_id")).append(';');
        }
        return entries.toString();
    }

    @Test
    public void poolAuditKeepsProtocolEntriesAndSellsSoldPools() {
        JSONObject report = run("prodpoolaudit");
        assertEquals("401/301;402/301;", entries(201));
        assertTrue(stored("pmm_prodmanage", 201).getBoolean("isprotocolprod"));
        // Pool 403 is deleted. Goods 201 keeps entries for pools 401 and 402 under protocol 301
        // and is flagged as a protocol goods, while goods 202, whose rows have protocol 0, is not.
        assertNull(stored("pmm_prodpool", 403));
        assertEquals("404/0;405/0;", entries(202));
        assertFalse(stored("pmm_prodmanage", 202).getBoolean("isprotocolprod"));
        assertEquals("C", stored("pmm_prodpool", 402).getString("billstatus"));
        // Pool 402 ends with billstatus C, and the three pmm_prodpool operations run in this
        // order.
        assertEquals("[\"pmm_prodpool.audit\",\"pmm_prodpool.delete\",\"pmm_prodpool.sold\"]", report.getString("operations"));
    }
}
