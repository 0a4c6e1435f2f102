/*
 * Blocks submitting any bill whose billstatus is not the SAVE value, adding one error per such
 * bill that names its billno.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 商品审核单提交校验
 * Rule: only a saved bill (billstatus SAVE "A") is submitted; PmmProdProtocolValidator already requires goods rows.
 */
public class PmmProdAuditSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject prodAudit = extendedDataEntity.getDataEntity();
			// The enum value is the receiver, so a null status fails the test rather than
			// throwing.
			if (!BillStatusEnum.SAVE.getVal().equals(prodAudit.getString("billstatus"))) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请单“{0}”不是暂存状态，不能提交。",
						"PmmProdAuditSubmitValidator_0", "scm-pmm-opplugin", prodAudit.getString("billno")));
			}
		}
	}
}
