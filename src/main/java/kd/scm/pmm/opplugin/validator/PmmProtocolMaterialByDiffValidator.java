/*
 * For regional protocols only, reports each price row that has no purchase plan, one error per row
 * by its seq; protocols not marked differentarea are skipped whole.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 区域协议物料校验
 * Rule: each price row of a regional protocol (differentarea) carries a purchase plan.
 */
public class PmmProtocolMaterialByDiffValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject protocol = extendedDataEntity.getDataEntity();
			if (!protocol.getBoolean("differentarea")) {
				continue;
			}
			for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
				// Later rows are still checked after a missing plan, so every gap is listed at
				// once.
				if (row.getDynamicObject("purplanid") == null) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("区域协议第{0}行采购计划不能为空。",
							"PmmProtocolMaterialByDiffValidator_0", "scm-pmm-opplugin", String.valueOf(row.getInt("seq"))));
				}
			}
		}
	}
}
