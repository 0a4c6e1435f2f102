/*
 * Runs upgrade services through the runner and checks their results. The pools helper concatenates
 * fmallstatus of every t_mal_protocolprodpool row in the result's tables, one character per row.
 * The permRun helper builds a scenario inline from a class name in kd.scm.pmm.opplugin.upgrade. It
 * asserts that the after step succeeded before returning the result.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class UpgradeServicesTest extends ScenarioTestCase {

    /** The pools' mall statuses in id order. */
    private static String pools(JSONObject result) {
        StringBuilder s = new StringBuilder();
        for (Object row : result.getJSONObject("tables").getJSONArray("t_mal_protocolprodpool")) {
            s.append(((JSONObject) row).getString("fmallstatus"));
        }
        return s.toString();
    }

    private static JSONObject permRun(String service) {
        JSONObject result = run(JSON.parseObject("{\"upgrade\":{\"service\":\"kd.scm.pmm.opplugin.upgrade." + service + "\"}}")).getJSONObject("result");
        assertTrue(result.getJSONObject("after").getBooleanValue("success"));
        return result;
    }

    @Test
    public void poolsOfPendingUploadAuditsInOpenStatusesGoToE() {
        JSONObject result = run("upgradepool").getJSONObject("result");
        assertTrue(result.getJSONObject("before").getBooleanValue("success"));
        // Each letter is one pool's status in id order. Compare it with the next test to see which
        // pools the audit bills changed.
        assertEquals("EFEBFFFEE", pools(result));
    }

    @Test
    public void noAuditBillsIsASuccessThatChangesNothing() {
        JSONObject scenario = scenario("upgradepool");
        // Removing the first SQL statement leaves no audit bills, so the string shows the pools
        // untouched.
        scenario.getJSONObject("upgrade").getJSONArray("sql").remove(0);
        JSONObject result = run(scenario).getJSONObject("result");
        assertTrue(result.getJSONObject("before").getBooleanValue("success"));
        assertEquals(" FCBFFF F", pools(result));
    }

    @Test
    public void aFailingStatementFailsTheUpgradeWithTheFiguresSoFar() {
        JSONObject scenario = scenario("upgradepool");
        // A final statement that drops the pool table makes the run fail. The message must still
        // start with the figure reached before the failure, a count of 2 saved or submitted
        // applications.
        scenario.getJSONObject("upgrade").getJSONArray("sql").add("drop table t_mal_protocolprodpool");
        JSONObject result = run(scenario).getJSONObject("result");
        assertEquals(false, result.getBoolean("success"));
        assertTrue(result.getString("message"), result.getString("message").startsWith("保存/提交申请单数量为2。\n"));
    }

    @Test
    public void expensePermissionItemsAreAppendedOnceEach() {
        JSONArray items = permRun("PmmExpensePermItemUpgradeService").getJSONArray("permItems");
        assertEquals(11, items.size());
        // The count of 11 shows the item was appended once, and index 10 is that appended item.
        assertEquals(Arrays.asList("pmm_commentlabel", "47156aff000000ac", "pmm_commentlabel", "4715a0df000000ac"), items.get(10));
    }

    @Test
    public void reportPermissionItemIsAppendedAndTheEmptyRowSkipped() {
        // Exactly one item is expected, so the empty row is not appended.
        assertEquals(Arrays.asList(Arrays.asList("UUPIH+47DAK", "mal_order", "47150e89000000ac", "/FQ504NB63AY", "pmm_multidimamountrpt", "47150e89000000ac")),
                permRun("PmmRptPermItemUpgradeService").getJSONArray("permItems"));
    }
}
