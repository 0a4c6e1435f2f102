/*
 * Before the save transaction, this fills supplier audit bills from base data. A blank billno is
 * replaced by the bill's primary key. group is set from the supplier's group detail under standard
 * number "JBFLBZ". linkman and phone are copied from bd_supplier. All suppliers are read in one
 * cached load and all group details in one query; the details are then turned into a
 * supplier-to-group map used per bill.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * PmmSupplierAuditSaveOp	
 * 供应商认证单据保存操作
 */
public class PmmSupplierAuditSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These supplier keys are loaded onto each data entity.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("supplier");
		fieldKeys.add("supplier.linkman");
		fieldKeys.add("supplier.bizpartner_phone");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// Several bills for the same supplier give a single id.
		Set<Long> supplierIdSet = new HashSet<>(dynamicObjects.length);
		for (DynamicObject obj : dynamicObjects) {
			supplierIdSet.add(obj.getLong("supplier_id"));
		}

		// 根据dataEntities 中的 supplier filed的id 一次查询到供应商
		Map<Object, DynamicObject> bdSuppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
			"id,linkman,bizpartner_phone", new QFilter[] {new QFilter("id", "in", supplierIdSet)});

		// 根据供应商集合一次性查询一次供应商明细
		DynamicObjectCollection supplierGroupDetailArray =
			QueryServiceHelper.query("bd_suppliergroupdetail", "id,standard.number,group,supplier",
				new QFilter[] {new QFilter("supplier", "in", supplierIdSet)});

		// Only details under "JBFLBZ" are kept. A supplier with several such details keeps the one
		// returned last, and a supplier with none is absent from the map.
		Map<Long, Long> supplierIdGroupIdMap = new HashMap<>(supplierGroupDetailArray.size());
		for (DynamicObject supplierGroupDetail : supplierGroupDetailArray) {
			// 如果该明细的分组是基础分组标准
			if ("JBFLBZ".equals(supplierGroupDetail.getString("standard.number"))) {
				supplierIdGroupIdMap.put(supplierGroupDetail.getLong("supplier"),
					supplierGroupDetail.getLong("group"));
			}
		}

		for (DynamicObject bill : dynamicObjects) {
			// 如果编码没有赋值，就等于单据的id
			if (bill.getString("billno") == null || StringUtils.isEmpty(bill.getString("billno"))
				|| StringUtils.isBlank(bill.getString("billno"))) {
				// Example: a bill with primary key 12345 and an empty billno gets 12345 as its
				// billno.
				bill.set("billno", bill.getPkValue());
			}

			// 获得供应商的基础分组，并赋值给 分组这个filed
			Long groupId = supplierIdGroupIdMap.get(bill.getLong("supplier_id"));
			// A bill whose supplier has no matching detail keeps its current group.
			if (groupId != null) {
				bill.set("group", groupId);
			}
			// bill 保存的时候，也将供应商的联系人名称和联系人电话，赋值上去
			DynamicObject bdSupplier = bdSuppliers.get(bill.getLong("supplier_id"));
			// linkman and phone are overwritten on every save with the supplier's current values.
			bill.set("linkman", bdSupplier.getString("linkman"));
			bill.set("phone", bdSupplier.getString("bizpartner_phone"));
		}
	}
}
