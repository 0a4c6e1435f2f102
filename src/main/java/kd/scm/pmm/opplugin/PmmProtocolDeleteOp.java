/*
 * Cleans up after protocols are deleted, in endOperationTransaction. It collects the ids of the
 * deleted protocols. It then finds protocols with billstatus "C" whose continueprobillno points at
 * one of those ids, clears that reference and saves them. Last, it deletes every pmm_purchaseplan
 * whose protocol is one of the deleted ids. Both steps read only the id of each data entity.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 协议：删除操作插件
 */
public class PmmProtocolDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("effectdate");
		e.getFieldKeys().add("invaliddate");
		e.getFieldKeys().add("continueprobillno");
		e.getFieldKeys().add("entryentity1.purplanid");
		e.getFieldKeys().add("differentarea");
	}

	/**
	 * 操作事务执行后事件，清空关联操作单据的续签协议号
	 * 
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// 存放协议单据IDsSet
		Set<Long> proIDSet = new HashSet<Long>(1024);
		for (DynamicObject dynamicObject : dataEntities) {
			long id = dynamicObject.getLong("id");
			proIDSet.add(id);
		}
		// An empty set skips both the load and the save.
		if (proIDSet.size() > 0) {
			QFilter qFilter = new QFilter("continueprobillno", "in", proIDSet);
			qFilter.and(new QFilter("billstatus", "=", "C"));
			// Only continueprobillno is changed; the other selected fields are loaded but left as
			// they are.
			DynamicObject[] priceprotocols = BusinessDataServiceHelper.load("pmm_protocol",
					"billno,effectdate,invaliddate,continueprobillno", qFilter.toArray());
			for (DynamicObject dyn : priceprotocols) {
				dyn.set("continueprobillno", null);
			}
			// The save runs only when at least one protocol referenced a deleted one.
			if (priceprotocols.length > 0) {
				SaveServiceHelper.save(priceprotocols);
			}
		}
		// Purchase plans are removed whether or not any continueprobillno had to be cleared.
		deletePurPlan(dataEntities);
	}

	/**
	 * 删除引用这些协议的采购计划
	 * 
	 * @param dataEntities
	 */
	private void deletePurPlan(DynamicObject[] dataEntities) {
		// 存放协议单据IDsSet
		Set<Long> protocolIds = new HashSet<Long>(1024);
		for (DynamicObject info : dataEntities) {
			long id = info.getLong("id");
			protocolIds.add(id);
		}
		if (protocolIds.size() > 0) {
			// Plans are matched on protocol.id and deleted by filter, without being loaded first.
			QFilter qFilter = new QFilter("protocol.id", "in", protocolIds);
			DeleteServiceHelper.delete("pmm_purchaseplan", qFilter.toArray());
		}
	}

}
