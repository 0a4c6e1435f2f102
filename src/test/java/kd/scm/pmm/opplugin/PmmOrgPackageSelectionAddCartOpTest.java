/*
 * Checks that the addcart scenario adds package goods to user 7's cart. cartOfUser7 reads every
 * mal_cart record, sorts them by goods id, and renders only user 7's rows as goods:qty:source, so
 * the expected string fixes both content and order. With a selection, only goods 7003 is added
 * next to the existing 7001. Without the option, goods 7002 is added as well.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PmmOrgPackageSelectionAddCartOpTest extends ScenarioTestCase {

    /** The cart rows of user 7 as "goods:qty:source" in goods order. */
    private static String cartOfUser7() {
        StringBuilder sb = new StringBuilder();
        List<DynamicObject> rows = Store.all("mal_cart");
        // Sorting happens before filtering, so the result does not depend on the order in which
        // the store returns rows.
        rows.sort((a, b) -> Long.compare(a.getLong("goods.id"), b.getLong("goods.id")));
        for (DynamicObject row : rows) {
            if (row.getLong("user.id") == 7) {
                // qty is printed through intValue, which drops any fraction, so a quantity of 3.00
                // prints as 3.
                sb.append(row.getLong("goods.id")).append(':').append(row.getBigDecimal("qty").intValue()).append(':')
                        .append(row.getString("source")).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void selectedGoodsReachTheUsersCart() {
        run("addcart");
        assertEquals("7001:3:old 7003:5:pkg2", cartOfUser7());
        assertEquals(4, stored("mal_cart", 9902).getBigDecimal("qty").intValue());
    }

    @Test
    public void withoutSelectionAllGoodsRowsAreAdded() {
        JSONObject s = scenario("addcart");
        s.getJSONObject("operation").remove("option");
        run(s);
        assertEquals("7001:3:old 7002:1:pkg 7003:5:pkg2", cartOfUser7());
    }
}
