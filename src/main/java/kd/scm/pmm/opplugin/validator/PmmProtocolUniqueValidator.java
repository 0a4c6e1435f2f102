package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议物料唯一性校验
 * Rule: within a protocol no material appears twice for one purchase org (rows without material are left to PmmProtocolMaterialValidator).
 */
public class PmmProtocolUniqueValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObjectCollection rows = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1");
			// "materialId_purorgId" -> seq of the first row holding it
			Map<String, Integer> keySeqs = new HashMap<>(rows.size());
			for (DynamicObject row : rows) {
				DynamicObject material = row.getDynamicObject("material");
				if (material == null) {
					continue;
				}
				DynamicObject purorg = row.getDynamicObject("purorg");
				String key = material.getLong("id") + "_" + (purorg == null ? 0L : purorg.getLong("id"));
				if (keySeqs.containsKey(key)) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行与第{1}行的物料和采购组织相同。",
							"PmmProtocolUniqueValidator_0", "scm-pmm-opplugin",
							String.valueOf(keySeqs.get(key)), String.valueOf(row.getInt("seq"))));
				} else {
					keySeqs.put(key, row.getInt("seq"));
				}
			}
		}
	}
}
