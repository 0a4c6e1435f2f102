package kd.scm.pmm.business.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.ProdPoolCommandService;

/**
 * Pool commands in memory; the caller saves the records.
 * Rule: an audited pool gets billstatus AUDIT, and one with no mall status yet waits in TEMPSTATUS until it is put up.
 */
public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

	@Override
	public void auditProdPool(List<DynamicObject> prodPools) {
		for (DynamicObject prodPool : prodPools) {
			prodPool.set("billstatus", BillStatusEnum.AUDIT.getVal());
			if (StringUtils.isBlank(prodPool.getString("mallstatus"))) {
				prodPool.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
			}
		}
	}
}
