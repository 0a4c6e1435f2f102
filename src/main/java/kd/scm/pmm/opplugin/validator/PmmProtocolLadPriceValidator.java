/*
 * Checks each price row of a protocol whose price type is ladder: it must have ladder rows, and
 * their quantity ranges must not overlap. A row gets at most one of the two errors, tagged with
 * its seq.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议阶梯价格校验
 * Rule: a price row of price type "B" (ladder) has ladder rows, and no two of their quantity ranges [qtyfrom, qtyto) overlap.
 */
public class PmmProtocolLadPriceValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1")) {
				if (!"B".equals(row.getString("entrypricetype"))) {
					continue;
				}
				String seq = String.valueOf(row.getInt("seq"));
				DynamicObjectCollection ladders = row.getDynamicObjectCollection("subentryentity");
				if (ladders.isEmpty()) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行为阶梯价格，阶梯价格不能为空。",
							"PmmProtocolLadPriceValidator_0", "scm-pmm-opplugin", seq));
				} else if (hasOverlap(ladders)) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行阶梯价格的数量区间重叠。",
							"PmmProtocolLadPriceValidator_1", "scm-pmm-opplugin", seq));
				}
			}
		}
	}

	private static boolean hasOverlap(DynamicObjectCollection ladders) {
		for (int i = 0; i < ladders.size(); i++) {
			for (int j = i + 1; j < ladders.size(); j++) {
				DynamicObject a = ladders.get(i);
				DynamicObject b = ladders.get(j);
				// Half-open ranges overlap when each starts below the other's end. Example: [0,10)
				// and [10,20) give 10 < 10, which is false, so they touch without overlapping;
				// [0,10) and [5,20) give 0 < 20 and 5 < 10, which is an overlap. Every pair is
				// compared, so the order of the ladder rows does not matter.
				if (a.getBigDecimal("qtyfrom").compareTo(b.getBigDecimal("qtyto")) < 0
						&& b.getBigDecimal("qtyfrom").compareTo(a.getBigDecimal("qtyto")) < 0) {
					return true;
				}
			}
		}
		return false;
	}
}
