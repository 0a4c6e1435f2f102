/*
 * Reports every price row that lacks a material, one error per row, each naming the row's seq so
 * the user can find it.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议物料校验
 * Rule: each price row (entryentity1) has a material.
 */
public class PmmProtocolMaterialValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1")) {
				// There is no early exit, so a protocol with three empty rows yields three
				// messages.
				if (row.getDynamicObject("material") == null) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行物料不能为空。",
							"PmmProtocolMaterialValidator_0", "scm-pmm-opplugin", String.valueOf(row.getInt("seq"))));
				}
			}
		}
	}
}
