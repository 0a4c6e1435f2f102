/*
 * Each test takes a named scenario, optionally changes it through edit, runs it, and checks the
 * result message or messages, the recorded operations, or the stored records. message and messages
 * each run the scenario again and return the single message or the messages array as text. row
 * reads one entry row of a stored audit bill. Messages are compared as whole strings, so both the
 * wording and the order of refusals matter.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * The goods audit bill operations (save, submit, delete, resubmit of pmm_prodaudit, confirm, mall goods audit), with the
 * pool rules they rest on (unique keys, the conflict check, pool updates on save and delete).
 */
public class PmmProdAuditOpTest extends ScenarioTestCase {

    /** The scenario with each (path, value) set; a value starting with { or [ is JSON. */
    private static JSONObject edit(String name, Object... pathValues) {
        JSONObject s = scenario(name);
        // pathValues alternates path and value, so it must have an even length; an odd count
        // throws ArrayIndexOutOfBoundsException at pathValues[i + 1]. Sets are applied in the
        // order given, so a later path can change what an earlier one set.
        for (int i = 0; i < pathValues.length; i += 2) {
            Object v = pathValues[i + 1];
            // An empty string value would make charAt(0) throw. Non-string values such as 701 or
            // false are set as they are. fastjson's default parser accepts the single quotes and
            // unquoted keys used in the literals, so "[802]" becomes an array and "{goods:102}" an
            // object.
            JSONPath.set(s, (String) pathValues[i], v instanceof String && "{[".indexOf(((String) v).charAt(0)) >= 0 ? JSON.parse((String) v) : v);
        }
        return s;
    }

    /**
     * A passing run returns an empty message, which the overlap tests compare with "".
     */
    private static String message(JSONObject scenario) {
        return run(scenario).getJSONObject("result").getString("message");
    }

    private static String messages(JSONObject scenario) {
        return run(scenario).getJSONObject("result").getString("messages");
    }

    /**
     * Row i is the 0-based entry index. If the bill is not stored, stored returns null and the
     * call throws NullPointerException.
     */
    private static DynamicObject row(long bill, int i) {
        return stored("pmm_prodaudit", bill).getDynamicObjectCollection("entryentity").get(i);
    }

    @Test
    public void saveSetsAnEmptyConfirmStatusAndPutsTheUploadPoolsPending() {
        run("prodauditsave");
        // After the save, bill 801 has confirm status E and bill 802 has A.
        assertEquals("E A", stored("pmm_prodaudit", 801).getString("cfmstatus") + " " + stored("pmm_prodaudit", 802).getString("cfmstatus"));
        assertEquals(501, row(801, 0).getLong("prodpool_id"));
        assertEquals("E", stored("pmm_prodpool", 501).getString("mallstatus"));
        // Row 1 of bill 801 is read through its prodpool reference: a pool of goods 102 with
        // billstatus C and mall status E.
        assertEquals("102 C E", row(801, 1).getLong("prodpool.goods_id") + " " + row(801, 1).getString("prodpool.billstatus") + " "
                + row(801, 1).getString("prodpool.mallstatus"));
        // Pool 503 keeps mall status B, while upload pool 501 moves to E.
        assertEquals("B", stored("pmm_prodpool", 503).getString("mallstatus"));
    }

    @Test
    public void saveRefusesBarcodeConflicts() {
        // Record 0 lists goods 101 with two barcodes, and the new record 803 gives goods 101 and
        // 102 the same barcode "9". Three barcode refusals are expected, in this order.
        JSONObject s = edit("prodauditsave", "operation.records[0].entryentity",
                "[{goods:101,barcode:'111'},{goods:101,barcode:'112'},{goods:102,barcode:'333'}]",
                "operation.records[2]", "{id:803,billno:'PA3',biztype:'1',supplier:1,entryentity:[{goods:101,barcode:'9'},{goods:102,barcode:'9'}]}");
        assertEquals("[\"商品G1存在多个分录中，条形码需要一致。\",\"商品条形码“9”存在冲突的商品“G1,G2”。\",\"商品编码“G2”与已有商品“G3”的条形码冲突。\"]", messages(s));
        // Giving goods index 2 status A and origin "1" changes only the wording of the third
        // message, which is read from the messages array by index.
        JSONPath.set(s, "data.pmm_prodmanage[2].status", "A");
        JSONPath.set(s, "data.pmm_prodmanage[2].origin", "1");
        assertEquals("商品编码“G2”与已有供应商端暂存的商品“G3”的条形码冲突。", run(s).getJSONObject("result").getJSONArray("messages").get(2));
        // a download bill of the same supplier is not checked for barcodes
        assertEquals("[]", messages(edit("prodauditsave", "operation.records[1].entryentity[0].barcode", "111")));
    }

    @Test
    public void saveRefusesDownloadOfDelistedOrPendingGoodsAndBillsWithoutGoods() {
        // Pool index 1 set to mall status D, plus a pending download bill PA9, yields two refusals
        // for G3 in this order.
        assertEquals("[\"商品G3已下架。\",\"商品G3正在下架申请中，关联的下架申请单号是PA9。\"]", messages(edit("prodauditsave",
                "data.pmm_prodpool[1].mallstatus", "D",
                "data.pmm_prodaudit", "[{id:809,billno:'PA9',biztype:'2',billstatus:'B',cfmstatus:'A',entryentity:[{goods:103}]}]")));
        // A bill whose only entry is empty counts as having no goods.
        assertEquals("请至少录入一行商品。", message(edit("prodauditsave", "operation.records[1].entryentity", "[{}]")));
        // Bill 801 is still not stored, because the save was refused.
        assertEquals(null, stored("pmm_prodaudit", 801));
    }

    @Test
    public void submitCreatesAPoolPerGoodsAndProtocolEntry() {
        run("prodauditsubmit");
        assertEquals("B B", stored("pmm_prodaudit", 801).getString("billstatus") + " " + stored("pmm_prodaudit", 802).getString("billstatus"));
        // id, number and the address row's id are removed before comparing, so only the remaining
        // pool fields are checked against the expected JSON.
        JSONObject pool = Store.toJson(row(801, 0).getDynamicObject("prodpool"));
        pool.remove("id");
        pool.remove("number");
        pool.getJSONArray("addressentry").getJSONObject(0).remove("id");
        assertEquals("{\"name\":\"\",\"billstatus\":\"C\",\"goods\":101,\"mallstatus\":\"E\",\"isgoodvisible\":true,\"regionrestriction\":\"2\","
                + "\"priceeffectdate\":\"2025-01-01\",\"priceinvaliddate\":\"2025-12-31\",\"addressentry\":[{\"seq\":1,\"address\":12}]}", pool.toJSONString());
        // Row 0 of bill 802 gets a pool of goods 104 tied to protocol entry 9002, with mall status
        // E.
        assertEquals("104 9002 E", row(802, 0).getLong("prodpool.goods_id") + " " + row(802, 0).getLong("prodpool.protocolentry_id") + " "
                + row(802, 0).getString("prodpool.mallstatus"));
    }

    @Test
    public void submitRefusesGoodsTwiceOnSaleUnderAProtocolPendingOrNumberedTwice() {
        // Each assertion changes one thing and expects one refusal: a third row repeating goods
        // 102; bill 802 alone with goods 101 under protocol 701 entry 9001; a pending bill PA9
        // over goods 102; and a fourth goods record numbered G2.
        assertEquals("存在重复录入的商品，请修改：G2。", message(edit("prodauditsubmit", "data.pmm_prodaudit[0].entryentity[2]", "{goods:102}")));
        assertEquals("商品G1已上架，关联的协议为P1。", message(edit("prodauditsubmit", "operation.ids", "[802]",
                "data.pmm_prodaudit[1].entryentity", "[{goods:101,protocol:701,protocolentry:9001}]")));
        assertEquals("商品G2正在上架申请中，关联的上架申请单号是PA9。", message(edit("prodauditsubmit",
                "data.pmm_prodaudit[2]", "{id:809,billno:'PA9',biztype:'1',billstatus:'A',entryentity:[{goods:102}]}")));
        assertEquals("自建商品池存在重复的商品，商品编码为“G2”，请处理。", message(edit("prodauditsubmit", "data.pmm_prodmanage[3]", "{id:105,number:'G2'}")));
    }

    /** The bill's G1 (no protocol entry) against pool 501 of G1 under entry 9001: in 2024, region 10, visible to all. */
    @Test
    public void poolsConflictOnlyWhenPeriodsScopesAndRegionsAllMeet() {
        String overlap = "商品G1的价格有效期、销售范围和销售区域与同一商品的其他商品池重叠，请修改。";
        String from = "data.pmm_prodaudit[0].entryentity[0].priceeffectdate";
        String regions = "data.pmm_prodaudit[0].entryentity[0].entryaddressdata_tag";
        // The new effective date makes the bill's period meet pool 501's. Regions and scopes
        // already meet, so the overlap is reported.
        assertEquals(overlap, message(edit("prodauditsubmit", from, "2024-12-01")));
        // The date is the same, but region restriction "2" with only address 20 no longer meets
        // pool 501's region, so the run passes.
        assertEquals("", message(edit("prodauditsubmit", from, "2024-12-01", regions, "{\"regionrestriction\":\"2\",\"addressIds\":[20]}")));
        // pool 502 of the same unique key gives the bill's goods its scope (org 11); pool 501 sells to org 12 only
        Object[] scopes = {from, "2024-12-01", "data.pmm_prodpool[1]", "{id:502,goods:101,mallstatus:'D',isgoodvisible:false,entryentity:[{orgname:11}]}",
            "data.pmm_prodpool[0].isgoodvisible", false, "data.pmm_prodpool[0].entryentity", "[{orgname:12}]"};
        // Pool 501 is hidden and limited to org 12, and pool 502 supplies org 11. The scopes
        // therefore do not meet, and the bill row is tied to pool 502, which moves to mall status
        // E.
        assertEquals("", message(edit("prodauditsubmit", scopes)));
        assertEquals(502, row(801, 0).getLong("prodpool_id"));
        assertEquals("E", stored("pmm_prodpool", 502).getString("mallstatus"));
        JSONObject meet = edit("prodauditsubmit", scopes);
        // Setting pool 501's org to 11 makes the scopes meet again, and the overlap returns.
        JSONPath.set(meet, "data.pmm_prodpool[0].entryentity[0].orgname", 11);
        assertEquals(overlap, message(meet));
    }

    @Test
    public void submitValidatorPassesOnlySavedBills() {
        // With isStrict set to 'false', bill 801 still succeeds while the bill at index 1, set to
        // billstatus B, is refused. Its row 0 keeps pool id 0.
        JSONObject report = run(edit("prodauditsubmit", "data.pmm_prodaudit[1].billstatus", "B", "operation.option", "{isStrict:'false'}"));
        assertEquals("申请单“PA2”不是暂存状态，不能提交。", report.getJSONObject("result").getString("message"));
        assertEquals("[801]", report.getJSONObject("result").getString("successPkIds"));
        assertEquals(0, row(802, 0).getLong("prodpool_id"));
    }

    @Test
    public void deleteReleasesPendingUploadPoolsAndDeletesGoodsInStatusA() {
        JSONObject report = run("prodauditdelete");
        // After the delete, pools 501, 502 and 503 end as F, B and E. Goods 101 remains, while
        // goods 102 and 103 are removed.
        assertEquals("F B E", stored("pmm_prodpool", 501).getString("mallstatus") + " " + stored("pmm_prodpool", 502).getString("mallstatus") + " "
                + stored("pmm_prodpool", 503).getString("mallstatus"));
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(stored("pmm_prodmanage", 101) != null, stored("pmm_prodmanage", 102) != null,
                stored("pmm_prodmanage", 103) != null));
        // The goods are deleted through a separate pmm_prodmanage.delete that runs after the bill
        // delete.
        assertEquals("[\"pmm_prodaudit.delete\",\"pmm_prodmanage.delete\"]", report.getString("operations"));
    }

    @Test
    public void resubmitPassesABuyerBillToRedo() {
        assertEquals("[801, 802]", run("prodauditresubmit").getJSONObject("result").getString("successPkIds"));
    }

    @Test
    public void resubmitRefusesOtherStatusesSupplierBillsAndGoodsUnderProtocols() {
        String bill = "data.pmm_prodaudit[0].";
        // Each assertion changes the first bill and expects one message in turn: confirm status A;
        // origin "1"; status D on an upload, then on a download; protocol 701 with protocol status
        // C; and protocol 701 with confirm status D.
        assertEquals("仅支持选择一条需“重新修改”的申请单，再次提交申请。", message(edit("prodauditresubmit", bill + "cfmstatus", "A")));
        assertEquals("该数据为供应商端发起，采购端不可操作重新申请。", message(edit("prodauditresubmit", bill + "origin", "1")));
        // status D counts G2 too, whose pool is under a protocol (status C counted only rows with result "0")
        assertEquals("部分商品已关联协议，不支持快速上架，请发起关联协议的上架申请流程。", message(edit("prodauditresubmit", bill + "cfmstatus", "D")));
        assertEquals("部分商品已关联协议，不支持重新申请，请手工新增下架申请单。", message(edit("prodauditresubmit", bill + "cfmstatus", "D", bill + "biztype", "2")));
        assertEquals("商城协议已失效/已终止/已作废，无法快速申请。", message(edit("prodauditresubmit", bill + "protocolid", 701,
                "data.pmm_protocol[0].protocolstatus", "C")));
        assertEquals("部分商品已关联协议并上架，无法快速申请。", message(edit("prodauditresubmit", bill + "protocolid", 701, bill + "cfmstatus", "D")));
    }

    @Test
    public void confirmAcceptsTheSelectedBillsOnResultB() {
        // Result B on the confirm record leads to flowauditaccept after the confirm operation.
        // Result C leads to flowauditdeny in the same position.
        assertEquals("[\"pmm_prodauditcfm.confirm\",\"pmm_prodaudit.flowauditaccept\"]", run("prodauditcfm").getString("operations"));
    }

    @Test
    public void confirmDeniesOnOtherResultsAndFailsOnANonNumericId() {
        assertEquals("pmm_prodaudit.flowauditdeny",
                run(edit("prodauditcfm", "data.pmm_prodauditcfm[0].result", "C")).getJSONArray("operations").get(1));
        // The select option is a comma-separated list of request ids. "x1" is not numeric, so the
        // run fails with a message naming it.
        assertEquals("error requestId:x1", message(edit("prodauditcfm", "operation.option.select", "801,x1")));
    }

    @Test
    public void mallGoodsAuditListsAndDelistsByBizType() {
        JSONObject report = run("ecprodaudit");
        // The operations must appear in exactly this order: audit, mallupload, price save,
        // malldownload. Both bills end with billstatus C.
        assertEquals("[\"pmm_ecprodaudit.audit\",\"pbd_mallgoods_status.mallupload\",\"pbd_mallgoods_price.save\","
                + "\"pbd_mallgoods_status.malldownload\"]", report.getString("operations"));
        assertEquals("C C", stored("pmm_ecprodaudit", 851).getString("billstatus") + " " + stored("pmm_ecprodaudit", 852).getString("billstatus"));
    }

    @Test
    public void mallGoodsWithoutAnUploadableStatusAreNeitherListedNorPriced() {
        // With goods 302 as the first bill's only row, the mallupload and price save steps drop
        // out and malldownload remains.
        assertEquals("[\"pmm_ecprodaudit.audit\",\"pbd_mallgoods_status.malldownload\"]",
                run(edit("ecprodaudit", "data.pmm_ecprodaudit[0].entryentity", "[{goods:302}]")).getString("operations"));
    }
}
