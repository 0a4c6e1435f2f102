package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议分录供应组织校验
 * Rule: unless purmode is "1" (group purchase, whose org rows the audit clears), the protocol needs
 * supply-org rows, each with an org, and no org twice.
 */
public class PmmProtocolOrgEntryValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject protocol = extendedDataEntity.getDataEntity();
			if ("1".equals(protocol.getString("purmode"))) {
				continue;
			}
			DynamicObjectCollection rows = protocol.getDynamicObjectCollection("entryentity");
			if (rows.isEmpty()) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("供应组织不能为空。",
						"PmmProtocolOrgEntryValidator_0", "scm-pmm-opplugin", new Object[0]));
				continue;
			}
			// org id -> seq of the first row holding it
			Map<Long, Integer> orgSeqs = new HashMap<>(rows.size());
			for (DynamicObject row : rows) {
				DynamicObject org = row.getDynamicObject("orgname");
				String seq = String.valueOf(row.getInt("seq"));
				if (org == null) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行供应组织不能为空。",
							"PmmProtocolOrgEntryValidator_1", "scm-pmm-opplugin", seq));
				} else if (orgSeqs.containsKey(org.getLong("id"))) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行与第{1}行的供应组织相同。",
							"PmmProtocolOrgEntryValidator_2", "scm-pmm-opplugin",
							String.valueOf(orgSeqs.get(org.getLong("id"))), seq));
				} else {
					orgSeqs.put(org.getLong("id"), row.getInt("seq"));
				}
			}
		}
	}
}
