package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品审核单提交校验
 * Rule: a goods audit bill is submitted only with at least one entry row that carries goods.
 */
public class PmmProdAuditSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			boolean hasGoods = false;
			for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
				hasGoods |= row.getDynamicObject("goods") != null;
			}
			if (!hasGoods) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请单没有商品，不能提交。",
						"PmmProdAuditSubmitValidator_0", "scm-pmm-opplugin", new Object[0]));
			}
		}
	}
}
