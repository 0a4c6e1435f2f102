/*
 * Checks a scenario scheme before save by matching its tag rows against its goods rows. Each tag
 * id from the tag entry is removed from a working map once a goods row with goods set points at
 * it. The map therefore ends up holding only the tags that have no goods.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 场景方案
 *
 */
public class ScenarionSchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
            DynamicObjectCollection goodsentrys = info.getDynamicObjectCollection("entryentity");
            Map<Long, String> tagMap = new HashMap<>();
            for (DynamicObject tagentry : tagentrys) {
                DynamicObject tag = tagentry.getDynamicObject("tag");
                if (tag != null) {
                    Long tagid = tag.getLong("id");
                    tagMap.put(tagid, tag.getString("name"));
                }
            }
            // Holds at most one id per tag, because a tag leaves tagMap at its first match; only
            // whether the list is empty is used.
            List goodsList = new ArrayList<>();
            for (DynamicObject goodsentry : goodsentrys) {
                if (goodsentry.getDynamicObject("goods") != null && goodsentry.getDynamicObject("scenariotag") != null) {
                    if (tagMap.containsKey(goodsentry.getLong("scenariotag.id"))) {
                        goodsList.add(goodsentry.getLong("scenariotag.id"));
                        tagMap.remove(goodsentry.getLong("scenariotag.id"));
                    }
                }
            }
            // This error fires when no goods row points at a listed tag, including when the tag
            // entry is empty or the goods rows point only at unlisted tags. It takes precedence
            // over the warning.
            if (goodsList.size() == 0) {
                String msg = ResManager.loadKDString("请先录入商品编码。",
                        "ScenarionSchemeSaveValidator_1",
                        "scm-pmm-opplugin",
                        new Object[]{});
                this.addErrorMessage(extendedDataEntity, msg);
            } else if (tagMap.size() > 0) {
                StringBuilder tagname = new StringBuilder(64);
                Set<Map.Entry<Long, String>> tagSet = tagMap.entrySet();
                for (Map.Entry<Long, String> tag : tagSet) {
                    // Names are joined by two spaces, with a trailing pair, in the map's iteration
                    // order.
                    tagname.append(tag.getValue()).append("  ");
                }
                String msg = ResManager.loadKDString("标签“{0}”没有维护商品，将忽略该标签。", "ScenarionSchemeSaveValidator_0",
                        "scm-pmm-opplugin", new Object[]{tagname.toString()});
                this.addWarningMessage(extendedDataEntity, msg);
            }
        }
    }
}
