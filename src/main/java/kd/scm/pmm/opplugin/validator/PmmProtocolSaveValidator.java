/*
 * Checks the protocol header's validity dates and then each price row's price dates. A separate
 * error is added for every reversed pair, so one protocol can collect several messages.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议保存校验
 * Rule: the protocol's and each price row's valid-until date is not before its valid-from date.
 */
public class PmmProtocolSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject protocol = extendedDataEntity.getDataEntity();
			if (isReversed(protocol.getDate("effectdate"), protocol.getDate("invaliddate"))) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("有效期至不能早于生效日期。",
						"PmmProtocolSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
			}
			for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
				if (isReversed(row.getDate("priceeffectdate"), row.getDate("priceinvaliddate"))) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行价格有效期至不能早于价格有效期从。",
							"PmmProtocolSaveValidator_1", "scm-pmm-opplugin", String.valueOf(row.getInt("seq"))));
				}
			}
		}
	}

	private static boolean isReversed(Date from, Date to) {
		// A pair counts as reversed only when both dates are set and the end is strictly earlier.
		// Equal dates pass, and so does a pair with either date empty. Example: from day 10 to day
		// 9 fails.
		return from != null && to != null && to.before(from);
	}
}
