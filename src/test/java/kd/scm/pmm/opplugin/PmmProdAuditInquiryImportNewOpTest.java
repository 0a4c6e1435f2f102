/*
 * Tests the goods import on the prodimport scenario. The logs map rows 1 to 5 to their refusal
 * messages. The two good rows become goods 100001 and 100002 with their prices and origin set, and
 * new goods trigger no pool operation. With importtype "update", a row whose number already exists
 * updates goods 51 instead of creating a new record, and its sold pool is republished through
 * pmm_prodpool.soldpublish.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmProdAuditInquiryImportNewOpTest extends ScenarioTestCase {

    @Test
    public void goodRowsGetPricesAndOriginAndSoldPoolsArePublished() {
        JSONObject report = run("prodimport");
        assertEquals("{1=税率编码不能为空。, 2=商品分类不能为空。, 3=商品编码重复。, 4=商家不存在。, 5=请填写已入驻商家。}",
                logs(report).toString());
        DynamicObject p5 = stored("pmm_prodmanage", 100001);
        // compareTo is used instead of equals so that the stored scale does not matter: 113.00
        // compared with 113 gives 0, while equals would return false.
        assertEquals(0, new BigDecimal("113").compareTo(p5.getBigDecimal("shopprice")));
        assertEquals(0, new BigDecimal("100").compareTo(p5.getBigDecimal("price")));
        assertEquals("2", p5.getString("origin"));
        DynamicObject p6 = stored("pmm_prodmanage", 100002);
        assertEquals(0, new BigDecimal("44.69").compareTo(p6.getBigDecimal("price")));
        assertEquals("1", p6.getString("origin"));
        // new goods have no pools to republish
        assertEquals("[]", report.getString("operations"));
    }

    @Test
    public void rowsWithoutSupplierOrTaxPriceFailAlone() {
        JSONObject scenario = scenario("prodimport");
        // Rows are 0-based here but logged from 1. Removing the supplier at index 5 and the tax
        // price at index 6 therefore shows up as logs 6 and 7, bringing the count to 7.
        scenario.getJSONObject("import").getJSONArray("rows").getJSONObject(5).remove("supplier");
        scenario.getJSONObject("import").getJSONArray("rows").getJSONObject(6).remove("taxprice");
        JSONObject report = run(scenario);
        assertEquals("商家不存在。", logs(report).get(6));
        assertEquals("含税价不能为空。", logs(report).get(7));
        assertEquals(7, logs(report).size());
    }

    @Test
    public void anExistingNumberUpdatesItsGoodsAndRepublishesItsSoldPoolWhenTheImportTypeIsNotNew() {
        JSONObject scenario = scenario("prodimport");
        scenario.getJSONObject("import").getJSONObject("option").put("importtype", "update");
        JSONObject report = run(scenario);
        assertEquals("[51, 100001, 100002]", report.getJSONObject("result").getString("data"));
        DynamicObject p1 = stored("pmm_prodmanage", 51);
        // stripTrailingZeros with toPlainString prints the price as 100 whatever its stored scale.
        assertEquals("P1 100 61", p1.getString("number") + " " + p1.getBigDecimal("price").stripTrailingZeros().toPlainString() + " " + p1.getLong("category_id"));
        assertEquals("[\"pmm_prodpool.soldpublish\"]", report.getString("operations"));
    }
}
