/*
 * Blocks editing the entries of a goods record while it appears in a pool audit bill that has
 * business type "1" and confirmation status A or E. One error is added for each such bill, naming
 * its bill number.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmGoodsEditEntryOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Only the first data entity is checked, and an empty entity array throws here.
		ExtendedDataEntity extendedDataEntity = dataEntities[0];
		DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
		Long goodsId = dynamicObject.getLong("id");
		QFilter prodAuditQFilter = new QFilter("entryentity.goods", "=", goodsId);
		prodAuditQFilter.and("biztype", "=", "1");
		prodAuditQFilter.and("cfmstatus", "in", Arrays.asList("A", "E"));
		DynamicObjectCollection prodAudits = QueryServiceHelper.query("pmm_prodaudit", "billno",
				prodAuditQFilter.toArray());

		for (DynamicObject prodAudit : prodAudits) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("商品存在上架申请单：{0}，无法维护。", "PmmGoodsEditEntryOpValidator_0",
							"scm-pmm-opplugin", new Object[] { prodAudit.getString("billno") }));
		}
	}
}
