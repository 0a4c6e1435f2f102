/*
 * Tests the goods-to-material mapping save on the prodmatmapping scenario. Goods get a mapping
 * either by their own id ("prod") or by their category ("category"). Goods taken off a saved bill
 * lose that mapping. Goods of another platform make the save fail with nothing written. Mall goods
 * 302 follow their goods' mapping and material, while 301 gets neither. The save is followed by
 * pmm_prodpool.soldpublish.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmProMatMappingSaveOpTest extends ScenarioTestCase {

    private static String mapping(long goods) {
        DynamicObject prod = stored("pmm_prodmanage", goods);
        // Concatenating with spaces keeps empty parts visible. For example, "100001 prod 71" means
        // mapping 100001 by goods with material 71, and an unmapped goods shows as "0  72": a zero
        // id, an empty type and material 72.
        return prod.getLong("prodmatmapping_id") + " " + prod.getString("prodmatmappingtype") + " " + prod.getLong("materiel_id");
    }

    @Test
    public void goodsTakeTheMappingByGoodsOrCategoryAndMallGoodsFollow() {
        JSONObject report = run("prodmatmapping");
        // Stored mapping 201 ends with an empty platform, while the newly created 100003 gets
        // platform "2".
        assertEquals("", stored("pmm_prodmatmapping", 201).getString("platform"));
        assertEquals("2", stored("pmm_prodmatmapping", 100003).getString("platform"));
        assertEquals("100001 prod 71", mapping(51));
        assertEquals("202 category 72", mapping(52));
        assertEquals("100003 category 0", mapping(54));
        assertEquals("100003 category 0", mapping(55));
        assertEquals("100002 prod 73", mapping(302));
        assertNull(stored("pmm_mallgoods", 301).get("prodmatmapping"));
        assertNull(stored("pmm_mallgoods", 301).get("material"));
        assertEquals(100002L, stored("pmm_mallgoods", 302).getLong("prodmatmapping_id"));
        assertEquals(73L, stored("pmm_mallgoods", 302).getLong("material_id"));
        assertEquals("[\"pmm_prodmatmapping.save\",\"pmm_prodpool.soldpublish\"]", report.getString("operations"));
    }

    @Test
    public void goodsTakenOffABillLoseItsMapping() {
        JSONObject scenario = scenario("prodmatmapping");
        // Record 1 of the bill now names goods 54. Goods 54 then keeps "201 prod 72", and goods 52
        // still maps to 202 by category.
        scenario.getJSONObject("operation").getJSONArray("records").getJSONObject(1).put("goods", 54);
        run(scenario);
        assertEquals("201 prod 72", mapping(54));
        assertEquals("202 category 72", mapping(52));

        scenario = scenario("prodmatmapping");
        // With goods index 1 moved to category 64, goods 52 renders as "0  72": it has lost its
        // mapping id and type but keeps material 72.
        scenario.getJSONObject("data").getJSONArray("pmm_prodmanage").getJSONObject(1).put("category", 64);
        run(scenario);
        assertEquals("0  72", mapping(52));
    }

    @Test
    public void goodsOfAnotherPlatformAreRefused() {
        JSONObject scenario = scenario("prodmatmapping");
        // Platform "3" on the first record makes the save fail with one message. Mapping 201 still
        // points at goods 52, so nothing was written.
        scenario.getJSONObject("operation").getJSONArray("records").getJSONObject(0).put("platform", "3");
        JSONObject result = run(scenario).getJSONObject("result");
        assertFalse(result.getBoolean("success"));
        assertEquals("[\"商品“G1”不属于“苏宁”，请修改。\"]", result.getString("messages"));
        assertEquals(52L, stored("pmm_prodmatmapping", 201).getLong("goods_id"));
    }
}
