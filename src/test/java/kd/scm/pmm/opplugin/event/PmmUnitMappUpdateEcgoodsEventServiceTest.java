/*
 * Runs the unitmappevent scenario and reads unitid_id of mall goods 1 to 4 as one space-joined
 * string. The event helper reloads the scenario and sets type and unitmapping on the first payload
 * of event.source, so each call starts from the unchanged scenario. The tests cover type 1, type
 * 2, an empty source, and a mapping for platform 3, which has no default unit.
 */
package kd.scm.pmm.opplugin.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmUnitMappUpdateEcgoodsEventServiceTest extends ScenarioTestCase {

    private static String units() {
        StringBuilder units = new StringBuilder();
        // Ids 1 to 4 are read in order, so each position in the string is one goods id.
        for (long id = 1; id <= 4; id++) {
            units.append(stored("pbd_mallgoods", id).getLong("unitid_id")).append(' ');
        }
        return units.toString().trim();
    }

    private static JSONObject event(String type, String mapping) {
        JSONObject scenario = scenario("unitmappevent");
        JSONObject payload = scenario.getJSONObject("event").getJSONArray("source").getJSONObject(0);
        payload.put("type", type);
        payload.put("unitmapping", mapping);
        return scenario;
    }

    @Test
    public void typeOneSetsTheMappedUnits() {
        assertEquals(77, run("unitmappevent").getJSONObject("result").getIntValue("eventId"));
        assertEquals("702 702 703 701", units());
    }

    @Test
    public void typeTwoRestoresThePlatformDefault() {
        run(event("2", "{\"2_box\": 702}"));
        assertEquals("701 701 701 701", units());
    }

    @Test
    public void anEmptyPayloadChangesNothing() {
        JSONObject scenario = scenario("unitmappevent");
        // source is set to the string "[]", and the run must still report event 77 with an empty
        // changed list.
        scenario.getJSONObject("event").put("source", "[]");
        JSONObject report = run(scenario);
        assertEquals(77, report.getJSONObject("result").getIntValue("eventId"));
        assertEquals("[]", report.getJSONObject("changes").getString("changed"));
        // A type 1 event with a null mapping is expected to leave units 701 702 701 701.
        run(event("1", null));
        assertEquals("701 702 701 701", units());
        // platform 3 has no admitted default unit to restore
        assertEquals(77, run(event("2", "{\"3_box\": 701}")).getJSONObject("result").getIntValue("eventId"));
        assertEquals("701 702 701 701", units());
    }
}
