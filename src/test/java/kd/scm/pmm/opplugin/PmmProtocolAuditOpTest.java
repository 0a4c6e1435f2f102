/*
 * Runs the protocolaudit scenario and checks what auditing leaves in the store: protocol and
 * confirm statuses, supplier audit bills, the supplier's mall fields, purchase plans, and
 * generated goods with their pools. Protocols are read by consecutive ids from 1001 and paired in
 * order with the expected status strings. The second test edits the scenario JSON before the run
 * so that material group 702 sits on rows of both protocols. It expects one refusal message per
 * such row and no goods stored.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PmmProtocolAuditOpTest extends ScenarioTestCase {

    @Test
    public void statusesSupplierAuditAndPurchasePlansFollowTheProtocols() {
        assertTrue(run("protocolaudit").getJSONObject("result").getBooleanValue("success"));
        // inside the dates, issrm, prosource 2, not yet effective, past
        String[] statuses = {"B A", "A B", "B ", "A A", "C A"};
        for (int i = 0; i < statuses.length; i++) {
            DynamicObject protocol = stored("pmm_protocol", 1001 + i);
            assertEquals(statuses[i], protocol.getString("protocolstatus") + " " + protocol.getString("confirmstatus"));
        }
        // Protocol 1002 must be left with no entryentity rows at all.
        assertTrue(stored("pmm_protocol", 1002).getDynamicObjectCollection("entryentity").isEmpty());
        // only supplier 401 was not yet in the mall
        List<DynamicObject> audits = Store.all("pmm_supplieraudit");
        assertEquals(1, audits.size());
        assertEquals(401L, audits.get(0).getDynamicObject("supplier").getLong("id"));
        // the mall supplier is the supplier's own record
        DynamicObject supplier = stored("bd_supplier", 401);
        assertEquals("B Li", supplier.getString("mallstatus") + " " + supplier.getString("linkman"));
        assertEquals("2024-06-15", String.format("%tF", supplier.getDate("malldate")));
        // plan 503 rebuilt for 1001 with its org rows; 1002 gets one with none; regional ones none
        assertNull(stored("pmm_purchaseplan", 503));
        // The asserts treat the first plan Store.all returns as protocol 1001's, so they depend on
        // that order.
        List<DynamicObject> plans = Store.all("pmm_purchaseplan");
        assertEquals(2, plans.size());
        assertEquals(1001L, plans.get(0).getDynamicObject("protocol").getLong("id"));
        assertEquals(3, plans.get(0).getDynamicObjectCollection("entryentity").size());
        assertTrue(plans.get(1).getDynamicObjectCollection("entryentity").isEmpty());
        // generated goods get their pool, protocol link and material mapping
        List<DynamicObject> goods = Store.all("pmm_prodmanage");
        assertEquals(2, goods.size());
        for (DynamicObject prod : goods) {
            long material = prod.getDynamicObject("materiel").getLong("id");
            DynamicObject entry = prod.getDynamicObjectCollection("protocolentry").get(0);
            assertEquals(1001L, entry.getDynamicObject("protocol").getLong("id"));
            DynamicObject pool = entry.getDynamicObject("prodpool");
            // Material 301 must lead to a pool whose protocolentry is 2001, and any other material
            // to 2002.
            assertEquals(material == 301 ? 2001L : 2002L, pool.getDynamicObject("protocolentry").getLong("id"));
            // compareTo is used instead of equals so that prices that differ only in scale, such
            // as 10.0 and 10.00, still match.
            assertEquals(0, prod.getBigDecimal("taxprice").compareTo(pool.getBigDecimal("taxprice")));
            assertEquals(prod.getLong("unit_id"), pool.getLong("unit_id"));
            // orgs 11, 12, 11 of the protocol: one row each
            assertEquals(2, pool.getDynamicObjectCollection("entryentity").size());
            assertEquals(801L, prod.getDynamicObject("category").getLong("id"));
            assertEquals(material, prod.getDynamicObject("prodmatmapping").getDynamicObject("material").getLong("id"));
        }
    }

    @Test
    public void aMaterialGroupWithoutEnabledCategoryIsRefused() {
        JSONObject scenario = scenario("protocolaudit");
        // Row 2 of the first protocol is switched to material group 702.
        scenario.getJSONObject("data").getJSONArray("pmm_protocol").getJSONObject(0).getJSONArray("entryentity1")
                .getJSONObject(1).put("materialgroup", 702);
        // The second protocol gets autogenerategoods true and a single row with group 702, so its
        // rows are checked as well.
        scenario.getJSONObject("data").getJSONArray("pmm_protocol").getJSONObject(1).fluentPut("autogenerategoods", true)
                .put("entryentity1", JSONArray.parse("[{\"material\": 301, \"materialgroup\": 702}]"));
        JSONObject report = run(scenario);
        // The expected order is the first protocol's row 2, then the second protocol's row 1, and
        // both messages say the goods category for the material group is empty.
        assertEquals("[\"第“2”行物料分类对应的商品分类为空。\",\"第“1”行物料分类对应的商品分类为空。\"]", report.getJSONObject("result").getString("messages"));
        assertTrue(Store.all("pmm_prodmanage").isEmpty());
    }
}
