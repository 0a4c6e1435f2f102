/*
 * Denies supplier audit bills after the transaction, following the same path as the accept
 * operation. The bills are reloaded by id, stamped with the current user and time, and given
 * cfmstatus "D". billstatus ends up as BillStatusEnum.SAVE's value. Each bill then goes to
 * updateSup with flag false. The objects updateSup collects in saveDynMap are saved one group per
 * call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pmm.common.util.PmmSupplierAuditUtil;

/**
 * PmmSupplierAuditDenyOp
 * 供应商认证单据拒绝操作
 */
public class PmmSupplierAuditDenyOp extends AbstractOperationServicePlugIn {
	private static final String BILLSTATUS = "billstatus";
	private static final String BIZTYPE = "biztype";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 当前时间
		Date currDate = TimeServiceHelper.now();
		// 获得所有的单id
		List<Long> allBillId = new ArrayList<>(16);
		// The ids come from the data entities; the objects updated and saved are the ones
		// getPmmBillForSave returns.
		for (DynamicObject item : e.getDataEntities()) {
			allBillId.add(item.getLong("id"));
		}
		DynamicObject[] pmmBillForSave = PmmSupplierAuditUtil.getPmmBillForSave(allBillId);
		// 要更新的实体集合
		Map<String, List<DynamicObject>> saveDynMap = new HashMap<>(8);
		// When getPmmBillForSave returns null, nothing is updated or saved.
		if (pmmBillForSave != null) {
			for (DynamicObject billObj : pmmBillForSave) {
				billObj.set("cfm", RequestContext.get().getUserId());
				billObj.set("cfmdate", currDate);
				// 确认状态
				billObj.set("cfmstatus", "D");
				// 单据状态
				billObj.set("billstatus", "C");
				// 单据状态更改成暂存
				billObj.set(BILLSTATUS, BillStatusEnum.SAVE.getVal());
				Object supplierId = billObj.getDynamicObject("supplier").getPkValue();
				// 获取变更标识
				String bizType = billObj.getString(BIZTYPE);
				// Passing false instead of true is the only difference from the accept call to
				// updateSup.
				PmmSupplierAuditUtil.updateSup(supplierId, false, bizType, currDate, billObj, saveDynMap);
			}
			for (Map.Entry<String, List<DynamicObject>> saveDynEntry : saveDynMap.entrySet()) {
				List<DynamicObject> saveDynList = saveDynEntry.getValue();
				// Each list is saved under the type of its first element.
				SaveServiceHelper.save(saveDynList.get(0).getDynamicObjectType(),
						saveDynList.toArray(new DynamicObject[0]));
			}
		}
	}
}
