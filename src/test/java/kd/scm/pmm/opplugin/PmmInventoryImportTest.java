/*
 * Runs the inventoryimport scenario. Rows 1 to 4 are refused and logged, and the two remaining
 * rows are stored as inventory records 100001 and 100002. The stored records take their goods,
 * category, unit and partner ids from the matched goods, and the goods is looked up per supplier,
 * as the second record shows.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmInventoryImportTest extends ScenarioTestCase {

    @Test
    public void refusedRowsAreLoggedAndGoodRowsTakeCategoryUnitAndPartnerFromTheGoods() {
        JSONObject report = run("inventoryimport");
        // The logs print as a map keyed by row number, so this one string fixes both which rows
        // are refused and what each message is.
        assertEquals("{1=商品不存在。, 2=您的公司未注册商品。, 3=本商品已经在库存列表存在，请使用库存调整修改库存量。, "
                + "4=系统中没有该商品或者您的公司未注册该商品，不允许导入库存。}", logs(report).toString());
        assertEquals("[100001, 100002]", report.getJSONObject("result").getString("data"));
        DynamicObject first = stored("pmm_inventory", 100001);
        assertEquals(51L, first.getLong("goods_id"));
        assertEquals(61L, first.getLong("goodsclass_id"));
        assertEquals(71L, first.getLong("unit_id"));
        assertEquals(81L, first.getLong("bizpartner_id"));
        // G3 of SUP2, not the G3 of SUP1
        assertEquals(53L, stored("pmm_inventory", 100002).getLong("goods_id"));
        assertEquals(82L, stored("pmm_inventory", 100002).getLong("bizpartner_id"));
    }
}
