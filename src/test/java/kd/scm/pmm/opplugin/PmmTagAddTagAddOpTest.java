package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class PmmTagAddTagAddOpTest extends ScenarioTestCase {

    @Test
    public void givenTagTakesTheNameAndIsSubmitted() {
        JSONObject report = run("tagadd");
        assertEquals("7001", report.getJSONObject("result").getJSONObject("customData").getString("successId"));
        assertEquals("Stationery", stored("pmm_scenariotag", 7001).getString("name"));
        assertEquals("B", stored("pmm_scenariotag", 7001).getString("billstatus"));
    }
}
