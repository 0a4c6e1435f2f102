/*
 * Runs the catmatimport scenario and checks the report it returns. Only record 100001 is stored,
 * and it carries goods category 24. The per-row logs hold exactly eight entries, each containing
 * the fragment expected for that row.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class PmmCategoryMatMappingImportOpTest extends ScenarioTestCase {

    @Test
    public void faultyRowsFailWithTheirMessagesAndTheRestAreStored() {
        JSONObject report = run("catmatimport");
        assertEquals("[100001]", report.getJSONObject("result").getString("data"));
        assertEquals(24L, stored("pmm_categorymatmapping", 100001).getLong("goodscategory_id"));
        Map<Integer, String> logs = logs(report);
        String[] expected = {"请填写“物料分类”", "“S3”已禁用", "“C9”在", "非三级", "“C3”已禁用", "重复", "重复", "“M2”"};
        assertEquals(expected.length, logs.size());
        // Log rows are numbered from 1, so row n is matched against expected[n - 1]. The logged
        // text also serves as the failure message, so a mismatch shows what the row actually got.
        for (int row = 1; row <= expected.length; row++) {
            assertTrue(logs.get(row), logs.get(row).contains(expected[row - 1]));
        }
    }
}
