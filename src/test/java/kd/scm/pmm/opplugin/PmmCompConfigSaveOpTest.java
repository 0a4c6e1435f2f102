/*
 * Checks the isonhomepage flags of pmm_compconfig records 5001, 5002 and 5003 after a compconfig
 * run. homePageFlags concatenates the three booleans in id order, so "truefalsefalse" means only
 * 5001 is set.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class PmmCompConfigSaveOpTest extends ScenarioTestCase {

    private static String homePageFlags() {
        return "" + stored("pmm_compconfig", 5001).getBoolean("isonhomepage") + stored("pmm_compconfig", 5002).getBoolean("isonhomepage")
                + stored("pmm_compconfig", 5003).getBoolean("isonhomepage");
    }

    @Test
    public void onlyTheFirstSavedRecordGoesOnTheHomePage() {
        run("compconfig");
        assertEquals("truefalsefalse", homePageFlags());
    }

    @Test
    public void aStoredHomePageRecordKeepsTheSavedOnesOff() {
        JSONObject s = scenario("compconfig");
        // The third record is stored as already on the home page, and the operation id at index 2
        // is dropped. That record is therefore kept but not saved, and "falsefalsetrue" shows that
        // the saved two are then left off.
        s.getJSONObject("data").getJSONArray("pmm_compconfig").getJSONObject(2).put("isonhomepage", true);
        s.getJSONObject("operation").getJSONArray("ids").remove(2);
        run(s);
        assertEquals("falsefalsetrue", homePageFlags());
    }
}
