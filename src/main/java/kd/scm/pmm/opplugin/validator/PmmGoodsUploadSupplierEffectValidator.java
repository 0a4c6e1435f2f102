/*
 * Rejects shelving goods whose supplier is missing, has enable "0", or has mallstatus "C". It adds
 * one error per failed condition on the goods, and preparePropertys loads the three supplier
 * fields these checks read.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品上架校验所属商家【商家存在、未禁用、未冻结】
 */
public class PmmGoodsUploadSupplierEffectValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("supplier.id");
        propertys.add("supplier.enable");
        propertys.add("supplier.mallstatus");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObject supplierDyn = dynamicObject.getDynamicObject("supplier");
            // A missing supplier reference gives one error and skips the field checks, which need
            // the supplier object.
            if (supplierDyn == null) {
                String msg = ResManager.loadKDString("\u627e\u4e0d\u5230\u5546\u54c1\u6240\u5c5e\u5546\u5bb6\uff0c\u5546\u54c1\u65e0\u6cd5\u4e0a\u67b6\u3002",
                        "PmmGoodsUploadSupplierEffectValidator_2", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity,
                        msg);
                continue;
            }
            // The enable and mallstatus checks are not exclusive, so a supplier failing both gives
            // the goods two errors.
            if ("0".equals(supplierDyn.getString("enable"))) {
                String msg = ResManager.loadKDString("\u5546\u54c1\u6240\u5c5e\u5546\u5bb6\u5df2\u7981\u7528\uff0c\u5546\u54c1\u65e0\u6cd5\u4e0a\u67b6\u3002",
                        "PmmGoodsUploadSupplierEffectValidator_0", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity,
                        msg);
            }
            if ("C".equals(supplierDyn.getString("mallstatus"))) {
                String msg = ResManager.loadKDString("\u5546\u54c1\u6240\u5c5e\u5546\u5bb6\u5df2\u51bb\u7ed3\uff0c\u5546\u54c1\u65e0\u6cd5\u4e0a\u67b6\u3002",
                        "PmmGoodsUploadSupplierEffectValidator_1", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity,
                        msg);

            }
        }
    }

}
