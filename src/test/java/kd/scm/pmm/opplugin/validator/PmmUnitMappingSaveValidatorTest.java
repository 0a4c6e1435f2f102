package kd.scm.pmm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.pmm.opplugin.ScenarioTestCase;

public class PmmUnitMappingSaveValidatorTest extends ScenarioTestCase {

    @Test
    public void aUnitNameMappedOnThePlatformByAnotherRecordIsRefused() {
        JSONObject report = run("unitmappingsave");
        assertEquals("[\"电商平台：Mall2，已存在名称为“pc”的计量单位，不允许引入。\"]",
                report.getJSONObject("result").getString("messages"));
        assertEquals("[501, 100001]", report.getJSONObject("result").getString("successPkIds"));
        assertEquals("3", stored("pmm_unitmapping", 100001).getString("platform"));
    }
}
