/*
 * Rejects a save in which an SPU-SKU mapping row is marked displaymainprod but has no goods,
 * adding one error for each such row. The whole check is skipped when the operation option's
 * source variable is "pmm_prodmanage".
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PmmSpuDisplayMainProdValidator extends AbstractValidator {

	@Override
	public void validate() {
		OperateOption option = this.getOption();
		if(option.containsVariable("source")) {
			String source = option.getVariableValue("source");
			if("pmm_prodmanage".equals(source)) {
				return;
			}
		}
		for(ExtendedDataEntity dataEntity:dataEntities) {
			DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("spuskumapentry");
			for(DynamicObject entry:entryentity) {
				Boolean displaymainprod = entry.getBoolean("displaymainprod");
				if(displaymainprod && entry.get("goods") == null) {
					this.addErrorMessage(dataEntity,ResManager.loadKDString("搜索显示的Spu关联主商品为空。", "PmmSpuDisplayMainProdValidator_0", "scm-pmm-opplugin", new Object[0]));
				}
			}
		}
	}
}
