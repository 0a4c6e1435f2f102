/*
 * Runs the protocoldelete scenario and checks three things. Protocol 1001 is gone. The
 * continueprobillno links pointing at it are cleared only on audited protocols. Plans 501 and 502
 * are deleted with it while plan 503 stays.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PmmProtocolDeleteOpTest extends ScenarioTestCase {

    @Test
    public void auditedSourcesLoseTheLinkAndThePlansOfDeletedProtocolsGo() {
        run("protocoldelete");
        assertNull(stored("pmm_protocol", 1001));
        assertNull(stored("pmm_protocol", 900).getDynamicObject("continueprobillno"));
        // not audited: keeps its link
        assertEquals(1001L, stored("pmm_protocol", 901).getDynamicObject("continueprobillno").getLong("id"));
        assertNull(stored("pmm_purchaseplan", 501));
        assertNull(stored("pmm_purchaseplan", 502));
        assertNotNull(stored("pmm_purchaseplan", 503));
    }
}
