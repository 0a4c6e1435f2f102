/*
 * Requires every goods in the batch to belong to the supplier of the first one. preparePropertys
 * adds supplier.id so it is loaded for that check.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 商品上下架校验供应商，仅支持同一个供应商的商品
 */
public class PmmGoodsUpDownloadSupplierValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("supplier.id");
        return propertys;
    }

    @Override
    public void validate() {
        // The first entity's supplier is the reference, so getDataEntities() must be non-empty
        // here.
        long supplierId =
                getDataEntities()[0].getDataEntity().getLong("supplier.id");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (supplierId != dynamicObject.getLong("supplier.id")) {
                // Throwing ends validation at the first mismatch and fails the whole batch instead
                // of marking single rows with errors.
                throw new KDBizException(ResManager.loadKDString("\u4ec5\u652f\u6301\u5bf9\u540c\u4e00\u4e2a\u4f9b\u5e94\u5546\u7684\u5546\u54c1\u8fdb\u884c\u4e0a\u67b6\u3002",
                        "PmmGoodsUpDownloadSupplierValidator_0", "scm-pmm-opplugin"));
            }
        }
    }

}
