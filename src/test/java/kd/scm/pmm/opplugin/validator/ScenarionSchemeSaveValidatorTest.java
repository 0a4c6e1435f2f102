/*
 * Runs the scenarioscheme scenario. Scheme 1601 is saved, a tag without goods is warned and
 * ignored with its name kept as "Travel  " including trailing spaces, and another scheme is
 * refused with a request to enter goods codes first.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class ScenarionSchemeSaveValidatorTest extends ScenarioTestCase {

    @Test
    public void tagsWithoutGoodsAreWarnedAndASchemeWithNoCoveredTagIsRefused() {
        JSONObject result = run("scenarioscheme").getJSONObject("result");
        assertEquals("[1601]", result.getString("successPkIds"));
        assertEquals("[\"标签“Travel  ”没有维护商品，将忽略该标签。\",\"请先录入商品编码。\"]", result.getString("messages"));
    }
}
