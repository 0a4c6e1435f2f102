/*
 * Runs the protocolabandon scenario through the shared runner, then checks the stored protocols,
 * their entryentity1 rows and the pmm_prodpool records. The entry and pool helpers load a record
 * by id and pass it to dates, so every assertion compares a single string. The first test keeps
 * the operation's option. The second test removes it to cover a run with no selection.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PmmProtocolAbandonOpTest extends ScenarioTestCase {

    @Test
    public void selectedEntriesAreAbandonedUpToYesterdayAndAFullyAbandonedProtocolEnds() {
        // The report lists the operations the run invoked, and pmm_prodpool.download must be one
        // of them.
        JSONObject report = run("protocolabandon");
        assertTrue(report.getJSONArray("operations").contains("pmm_prodpool.download"));
        assertEquals("E", stored("pmm_protocol", 1001).getString("protocolstatus"));
        // An entry string is abandonstatus, a space, then the two dates, so an empty abandonstatus
        // gives a leading space, as in row 1 of protocol 1002.
        assertEquals("A 2024-06-14 2024-06-14", entry(1001, 1));
        assertEquals("B", stored("pmm_protocol", 1002).getString("protocolstatus"));
        assertEquals("A 2024-01-01 2024-06-14", entry(1002, 0));
        assertEquals(" 2024-01-01 2024-12-31", entry(1002, 1));
        assertEquals("2024-06-14 2024-06-14", pool(602));
        // 601 is on sale: handed to the download, not saved here; 604 is not selected
        assertEquals("2024-01-01 2024-12-31", pool(601));
        assertEquals("2024-01-01 2024-12-31", pool(604));
    }

    @Test
    public void withoutSelectionEveryEntryIsAbandoned() {
        JSONObject scenario = scenario("protocolabandon");
        // With option removed, the operation gets no selection of entries.
        scenario.getJSONObject("operation").remove("option");
        run(scenario);
        assertEquals("E", stored("pmm_protocol", 1002).getString("protocolstatus"));
        assertEquals("2024-01-01 2024-06-14", pool(604));
        // 1003 has no entries: it ends, and its pool is matched by the protocol
        assertEquals("E", stored("pmm_protocol", 1003).getString("protocolstatus"));
        assertEquals("2024-01-01 2024-06-14", pool(605));
    }

    private static String entry(long protocol, int row) {
        DynamicObject entry = stored("pmm_protocol", protocol).getDynamicObjectCollection("entryentity1").get(row);
        return entry.getString("abandonstatus") + " " + dates(entry);
    }

    private static String pool(long id) {
        return dates(stored("pmm_prodpool", id));
    }

    private static String dates(DynamicObject record) {
        // %tF prints each Date as yyyy-MM-dd, and a null date prints as "null".
        return String.format("%tF %tF", record.getDate("priceeffectdate"), record.getDate("priceinvaliddate"));
    }
}
