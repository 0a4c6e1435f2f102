/*
 * Tests SPU submit on the spusubmit scenario by reading back the sku map rows of SPU 8001.
 * goodsOfRow requires each row to have confirm status B and a skunumber equal to its goods number,
 * then renders the goods through goodsText. With the option, row 0 takes goods 7001 and row 1 gets
 * a new clone. When row 1 is bound to goods 7002, that goods is updated and row 0 is cloned.
 * Without the option, a displayed row without goods is refused and nothing changes.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmProdSpuSubmitOpTest extends ScenarioTestCase {

    /** The goods bound on an SPU row after the run, as "id name number taxrate status spu [attribute=value...]". */
    private static String goodsOfRow(int row) {
        DynamicObject entry = stored("pmm_spu", 8001).getDynamicObjectCollection("spuskumapentry").get(row);
        assertEquals("B", entry.getString("confirmstatus"));
        DynamicObject goods = stored("pmm_prodmanage", entry.getLong("goods.id"));
        assertEquals(goods.getString("number"), entry.getString("skunumber"));
        return goodsText(goods);
    }

    private static String goodsText(DynamicObject goods) {
        // Ids of 100000 or more print as "new", so clone rows compare regardless of the id they
        // receive. taxrate prints through intValue, so 13.00 prints as 13. Attributes are appended
        // in entry order as attribute=value.
        StringBuilder sb = new StringBuilder().append(goods.getLong("id") < 100000 ? goods.getLong("id") : "new").append(' ')
                .append(goods.getString("name")).append(' ').append(goods.getString("number")).append(' ')
                .append(goods.getBigDecimal("taxrate").intValue()).append(' ').append(goods.getString("status")).append(' ')
                .append(goods.getString("spunumber"));
        for (DynamicObject attr : goods.getDynamicObjectCollection("prodattributeentry")) {
            sb.append(' ').append(attr.getLong("prodattribute.id")).append('=').append(attr.getLong("prodattributevalue.id"));
        }
        return sb.toString();
    }

    @Test
    public void firstRowTakesTheCurrentGoodsAndOthersGetAClone() {
        run("spusubmit");
        assertEquals("7001 Pen red PEN 0 C SPU-1 32=43 31=41", goodsOfRow(0));
        assertEquals("new Pen blue PEN-B 13 A SPU-1 32=43 31=42", goodsOfRow(1));
    }

    @Test
    public void boundRowsUpdateTheirGoodsAndUnboundRowsGetAClone() {
        JSONObject s = scenario("spusubmit");
        s.getJSONObject("data").getJSONArray("pmm_prodmanage").add(JSONObject.parseObject("{\"id\": 7002, \"number\": \"B2\", \"status\": \"C\"}"));
        s.getJSONObject("data").getJSONArray("pmm_spu").getJSONObject(0).getJSONArray("spuskumapentry").getJSONObject(1).put("goods", 7002);
        run(s);
        // The clone on row 0 has an empty number, which shows as the double space between "red"
        // and "0".
        assertEquals("new Pen red  0 A SPU-1 32=43 31=41", goodsOfRow(0));
        assertEquals("7002 Pen blue B2 13 C SPU-1 32=43 31=42", goodsOfRow(1));
        // Goods 7001 keeps name Pen, number PEN and status C, with an empty spu number and no
        // attribute rows, shown by the trailing space.
        assertEquals("7001 Pen PEN 0 C ", goodsText(stored("pmm_prodmanage", 7001)));
    }

    @Test
    public void aDisplayedRowWithoutGoodsIsRefusedOtherwise() {
        JSONObject s = scenario("spusubmit");
        s.getJSONObject("operation").remove("option");
        JSONObject result = run(s).getJSONObject("result");
        assertEquals("[\"搜索显示的Spu关联主商品为空。\"]", result.getString("messages"));
        // Row 0 still has no goods and goods 7001 keeps its name, so the refused run changed
        // neither.
        assertEquals(null, stored("pmm_spu", 8001).getDynamicObjectCollection("spuskumapentry").get(0).get("goods"));
        assertEquals("Pen", stored("pmm_prodmanage", 7001).getString("name"));
    }
}
