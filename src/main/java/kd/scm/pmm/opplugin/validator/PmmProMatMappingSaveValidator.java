/*
 * On save of a goods mapping, checks that the linked e-commerce goods and the linked goods each
 * have a source equal to the record's platform. Each link is checked on its own, so a record can
 * get two errors.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商品映射验证器
 */
public class PmmProMatMappingSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            String platform = dyn.getString("platform");

            // StringUtils.equals treats two nulls as equal, so a null platform passes only when
            // the source is also null. An empty link is not checked.
            if (dyn.get("ecgoods") != null && !StringUtils.equals(platform, dyn.getString("ecgoods.source"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品“{0}”不属于“{1}”，请修改。",
                        "PmmProMatMappingSaveValidator_0", "scm-pmm-opplugin", dyn.getString("ecgoods.name"),
                        EcPlatformEnum.fromVal(platform).getName()));
            }

            // Same rule as above, applied to the goods link and its name.
            if (dyn.get("goods") != null && !StringUtils.equals(platform, dyn.getString("goods.source"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品“{0}”不属于“{1}”，请修改。",
                        "PmmProMatMappingSaveValidator_0", "scm-pmm-opplugin", dyn.getString("goods.name"),
                        EcPlatformEnum.fromVal(platform).getName()));
            }
        }
    }
}
