package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Supplier audit bills (pmm_supplieraudit) and the mall status of their supplier (bd_supplier); records to save are
 * grouped by entity name.
 * Rule: accepting puts the supplier into the mall (mallstatus "B", malldate the confirm date).
 * Rule: denying a join bill (biztype "1") leaves the supplier as it is; denying any other bill takes it out of the mall (mallstatus "A").
 */
public class PmmSupplierAuditUtil {
	private static final String BILL = "pmm_supplieraudit";
	private static final String SUPPLIER = "bd_supplier";
	private static final String BIZTYPE_JOIN = "1";

	/** The bills of the ids, or null when there are none. */
	public static DynamicObject[] getPmmBillForSave(List<Long> billIds) {
		if (billIds.isEmpty()) {
			return null;
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,billno,biztype,supplier,cfm,cfmdate,cfmstatus,billstatus",
				new QFilter[] {new QFilter("id", "in", billIds)});
		return bills.length == 0 ? null : bills;
	}

	public static void updateSup(Object supplierId, boolean accept, String bizType, Date currDate, DynamicObject billObj,
			Map<String, List<DynamicObject>> saveDynMap) {
		saveDynMap.computeIfAbsent(BILL, k -> new ArrayList<>()).add(billObj);
		if (!accept && BIZTYPE_JOIN.equals(bizType)) {
			return;
		}
		List<DynamicObject> suppliers = saveDynMap.computeIfAbsent(SUPPLIER, k -> new ArrayList<>());
		DynamicObject supplier = null;
		for (DynamicObject collected : suppliers) {
			if (String.valueOf(collected.getPkValue()).equals(String.valueOf(supplierId))) {
				supplier = collected;
			}
		}
		if (supplier == null) {
			supplier = BusinessDataServiceHelper.loadSingle(supplierId, SUPPLIER);
			suppliers.add(supplier);
		}
		if (accept) {
			supplier.set("mallstatus", "B");
			supplier.set("malldate", currDate);
		} else {
			supplier.set("mallstatus", "A");
		}
	}
}
