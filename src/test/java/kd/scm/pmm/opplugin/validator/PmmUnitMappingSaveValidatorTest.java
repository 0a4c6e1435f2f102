/*
 * Runs the unitmappingsave scenario twice. The first run, as given, refuses the record whose unit
 * name pc already exists on platform Mall2 through another record, and stores the new record as
 * 100001 on platform 3. The second run turns the first record into a new pc mapping, moves the
 * second record to platform 2 and removes the second stored mapping.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmUnitMappingSaveValidatorTest extends ScenarioTestCase {

    @Test
    public void aUnitNameMappedOnThePlatformByAnotherRecordIsRefused() {
        JSONObject report = run("unitmappingsave");
        assertEquals("[\"电商平台：Mall2，已存在名称为“pc”的计量单位，不允许引入。\"]",
                report.getJSONObject("result").getString("messages"));
        assertEquals("[501, 100001]", report.getJSONObject("result").getString("successPkIds"));
        assertEquals("3", stored("pmm_unitmapping", 100001).getString("platform"));
        // two new mappings of one unit on one platform in the same batch
        JSONObject scenario = scenario("unitmappingsave");
        // Removing id makes the first record a new one, like the second.
        scenario.getJSONObject("operation").getJSONArray("records").getJSONObject(0).fluentPut("ecunit", "pc").remove("id");
        scenario.getJSONObject("operation").getJSONArray("records").getJSONObject(1).put("platform", "2");
        scenario.getJSONObject("data").getJSONArray("pmm_unitmapping").remove(1);
        report = run(scenario);
        assertEquals("[100001]", report.getJSONObject("result").getString("successPkIds"));
        // Only 100001 passes while two messages are reported.
        assertEquals(2, report.getJSONObject("result").getJSONArray("messages").size());
    }
}
