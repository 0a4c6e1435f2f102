/*
 * Runs the tagadd scenario and reads the stored pmm_scenariotag records and the successId returned
 * in customData. With the option kept, tag 7001 takes the name and billstatus B. With the option
 * removed, a new tag is created and returned by id, and tag 7001 keeps its name.
 */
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

    @Test
    public void withoutTagIdANewTagIsSubmittedAndItsIdReturned() {
        JSONObject s = scenario("tagadd");
        s.getJSONObject("operation").remove("option");
        // getLongValue reads successId as a number, while the first test compares it as a string.
        long id = run(s).getJSONObject("result").getJSONObject("customData").getLongValue("successId");
        assertEquals("Stationery 1 B", stored("pmm_scenariotag", id).getString("name") + " " + stored("pmm_scenariotag", id).getString("enable")
                + " " + stored("pmm_scenariotag", id).getString("billstatus"));
        assertEquals("Office", stored("pmm_scenariotag", 7001).getString("name"));
    }
}
