/*
 * Runs the supplieraudit scenario three times, with the operation key replaced by save, accept or
 * deny, and compares stored bills and suppliers as space-joined strings. The bill helper reads the
 * named fields of a pmm_supplieraudit record. It prints the id for a reference field and the plain
 * value for any other field. The supplier helper joins mallstatus and malldate of a bd_supplier
 * record.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Save, accept and deny of supplier audit bills, on one scenario with the key changed. */
public class PmmSupplierAuditOpTest extends ScenarioTestCase {

    private static String bill(long id, String... fields) {
        DynamicObject bill = stored("pmm_supplieraudit", id);
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            // A field holding a DynamicObject is read through the dotted field.id path, and a null
            // field prints "null".
            sb.append(bill.get(field) instanceof DynamicObject ? bill.getLong(field + ".id") : bill.get(field)).append(' ');
        }
        // trim drops only the trailing separator.
        return sb.toString().trim();
    }

    private static String supplier(long id) {
        return stored("bd_supplier", id).getString("mallstatus") + " " + stored("bd_supplier", id).get("malldate");
    }

    private static void runKey(String key) {
        JSONObject s = scenario("supplieraudit");
        s.getJSONObject("operation").put("key", key);
        run(s);
    }

    @Test
    public void saveFillsBillNoBasicGroupContactAndPhone() {
        runKey("save");
        assertEquals("1101 501 Li 139", bill(1101, "billno", "group", "linkman", "phone"));
        assertEquals("SA-2 null Wang 138", bill(1102, "billno", "group", "linkman", "phone"));
    }

    @Test
    public void acceptConfirmsTheBillsAndPutsTheSuppliersInTheMall() {
        runKey("accept");
        // cfmdate is taken from the stored bill because the run sets it, and both bills must carry
        // that same date.
        String confirmed = "7 " + stored("pmm_supplieraudit", 1101).get("cfmdate") + " B C";
        assertEquals(confirmed, bill(1101, "cfm", "cfmdate", "cfmstatus", "billstatus"));
        assertEquals(confirmed, bill(1102, "cfm", "cfmdate", "cfmstatus", "billstatus"));
        assertEquals("B " + stored("pmm_supplieraudit", 1101).get("cfmdate"), supplier(301));
        // Supplier 302 must match 301 exactly, in both mall status and date.
        assertEquals(supplier(301), supplier(302));
    }

    @Test
    public void denyReturnsTheBillsAndTakesOnlyNonJoinSuppliersOut() {
        runKey("deny");
        assertEquals("7 D A", bill(1101, "cfm", "cfmstatus", "billstatus"));
        assertEquals("7 D A", bill(1102, "cfm", "cfmstatus", "billstatus"));
        // After deny, 301 keeps status B while 302 has A, and neither has a mall date.
        assertEquals("B null", supplier(301));
        assertEquals("A null", supplier(302));
    }
}
