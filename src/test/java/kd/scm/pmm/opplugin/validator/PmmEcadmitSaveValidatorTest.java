/*
 * Runs the ecadmit scenario through the save validator of pmm_ecadmit records and inspects the
 * stored entry rows. Passwords are checked with AESUtil.decryptToStringNew. A plain value must be
 * stored encrypted, while a value already encrypted in the scenario must be stored unchanged. The
 * second test adds record 1304 on platform 3 and reorders the operation ids. The third test breaks
 * one field of row 2 at a time and expects a single message each time.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.AESUtil;
import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmEcadmitSaveValidatorTest extends ScenarioTestCase {

    @Test
    public void plainPasswordsAreStoredEncryptedAndJdNeedsAnInvoiceOrgCode() throws Exception {
        JSONObject result = run("ecadmit").getJSONObject("result");
        // 1301 and 1302 are saved, and the remaining record is refused because its invoice org
        // code is empty.
        assertEquals("[1301,1302]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[\"（京东）开票机构码不能为空。\"]", result.getString("messages"));
        DynamicObjectCollection rows = stored("pmm_ecadmit", 1301).getDynamicObjectCollection("entryentity");
        assertNotEquals("plain", rows.get(0).getString("mallpwd"));
        assertEquals("plain", AESUtil.decryptToStringNew(rows.get(0).getString("mallpwd")));
        String encrypted = scenario("ecadmit").getJSONObject("data").getJSONArray("pmm_ecadmit").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(1).getString("mallpwd");
        // Matching the scenario's own encrypted value shows an encrypted password is not encrypted
        // a second time.
        assertEquals(encrypted, rows.get(1).getString("mallpwd"));
        assertEquals("secret", AESUtil.decryptToStringNew(encrypted));
    }

    @Test
    public void recordsAfterASuningRecordOrAFailedRecordAreStillCheckedAndEncrypted() {
        JSONObject s = scenario("ecadmit");
        s.getJSONObject("data").getJSONArray("pmm_ecadmit").add(JSONObject.parseObject("{\"id\": 1304, \"platform\": \"3\", \"entryentity\": [{\"companyorg\": 1}]}"));
        // 1304 comes first and the refused 1303 second, so 1301 must still be checked and
        // encrypted after both of them.
        s.getJSONObject("operation").put("ids", JSONArray.parse("[1304, 1303, 1301]"));
        JSONObject result = run(s).getJSONObject("result");
        assertEquals("[1304,1301]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[\"（京东）开票机构码不能为空。\"]", result.getString("messages"));
        assertNotEquals("plain", stored("pmm_ecadmit", 1301).getDynamicObjectCollection("entryentity").get(0).getString("mallpwd"));
    }

    @Test
    public void entryRowsNeedOrgsDistinctAccountsAndPasswords() {
        // Each case is the field, the value set on row 2, and the expected message: no org, an
        // account equal to row 1's "jd1", and a blank password " ".
        String[][] cases = {{"companyorg", null, "分录2行授权组织不能为空。"}, {"mallaccount", "jd1", "分录1行的账号和分录2行的账号是相同的。"},
                {"mallpwd", " ", "密码不能为空。"}};
        for (String[] c : cases) {
            JSONObject s = scenario("ecadmit");
            JSONArray rows = s.getJSONObject("data").getJSONArray("pmm_ecadmit").getJSONObject(0).getJSONArray("entryentity");
            rows.getJSONObject(1).put(c[0], c[1]);
            // A single refusal is read from "message".
            assertEquals(c[2], run(s).getJSONObject("result").getString("message"));
        }
    }
}
