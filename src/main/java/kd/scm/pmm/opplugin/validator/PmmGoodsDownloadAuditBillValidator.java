/*
 * Stops goods from being taken down while an earlier take-down request for the same product pool
 * is still pending. Every selected product-pool row of each goods record is turned into a unique
 * key and mapped back to its record. The validator then loads the DOWNLOAD-type audit bills that
 * contain these goods and are outside confirmation statuses B, C and D, leaving out any bill ids
 * the caller excluded. When an item of such a bill matches a key, the owning record gets an error
 * naming the goods and the bill.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

public class PmmGoodsDownloadAuditBillValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Loads every field of the bill entity, because the pool service reads pool data from the
		// entry objects.
		super.preparePropertys().addAll(this.getValidateContext().getBillEntityType().getAllFields().keySet());
		return super.preparePropertys();
	}

	@Override
	public void validate() {
		OperateOption option = getOption();
		Set<String> selectedProdPoolIdSet = new HashSet<>(16);
		Set<Long> exceptProdAuditIdSet = new HashSet<>(16);
		// The option holds comma-separated pool ids. If it is absent, the set stays empty and
		// every pool row counts as selected.
		if (option.containsVariable("selectedProdPoolIds")) {
			String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
			String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
			selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
		}
		// The option lists audit bill ids to ignore. A non-numeric element makes Long.valueOf
		// throw NumberFormatException.
		if (option.containsVariable("except_prod_audit_ids")) {
			String exceptProdAuditIds = option.getVariableValue("except_prod_audit_ids");
			String[] exceptProdAuditIdArr = exceptProdAuditIds.split(",");
			for (String exceptProdAuditId : exceptProdAuditIdArr) {
				exceptProdAuditIdSet.add(Long.valueOf(exceptProdAuditId));
			}
		}
		ExtendedDataEntity[] dataEntities = getDataEntities();
		Set<Long> goodsIdSet = new HashSet<>(dataEntities.length);
		PmmProdPoolService pmmProdPoolService = (PmmProdPoolService) PmmBusinessServiceFactory
				.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
		// If two records share a pool key, the later record overwrites the earlier one, so only
		// the later record can receive the error.
		Map<PmmProdPoolUniqueKey, ExtendedDataEntity> key2EntityMap = new HashMap<>();

		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();
			goodsIdSet.add(dyn.getLong("id"));
			DynamicObjectCollection prodPoolEntryCol = dyn.getDynamicObjectCollection("protocolentry");
			for (DynamicObject prodPoolEntryDyn : prodPoolEntryCol) {
				DynamicObject prodPoolDyn = prodPoolEntryDyn.getDynamicObject("prodpool");
				if (prodPoolDyn != null && (selectedProdPoolIdSet.isEmpty()
						|| selectedProdPoolIdSet.contains(prodPoolDyn.getString("id")))) {
					PmmProdPool pmmProdPool = pmmProdPoolService.getPmmProdPool(prodPoolDyn);
					key2EntityMap.put(pmmProdPoolService.getUniqueKey(pmmProdPool), extendedDataEntity);
				}
			}
		}
		// A single query covers all goods ids at once, rather than one query per record.
		QFilter prodAuditFilter = new QFilter("entryentity.goods", "in", goodsIdSet)
				.and("cfmstatus", "!=", "B").and("cfmstatus", "!=", "D")
				.and("cfmstatus", "!=", "C").and("biztype", "=", PmmBizTypeEnum.DOWNLOAD.getVal());
		// The exclusion is added only when ids were given, so no "not in" clause is built from an
		// empty set.
		if (!exceptProdAuditIdSet.isEmpty()) {
			prodAuditFilter.and("id", "not in", exceptProdAuditIdSet);
		}
		PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory
				.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
		List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService
				.getPmmProdAuditEntityListByFilters(Collections.singletonList(prodAuditFilter));
		for (PmmProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
			for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
				PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
				// Each bill item is tested against every collected key. The key list is copied
				// again for each item.
				if (pmmProdPoolService.matchUniqueKey(uniqueKey, new ArrayList<>(key2EntityMap.keySet()))) {
					String msg = ResManager.loadKDString("商品{0}存在未审批的下架申请单：{1}，请先审批通过。",
							"PmmGoodsDownloadAuditBillValidator_0", "scm-pmm-opplugin", new Object[] {
									pmmProdAuditItemEntity.getGoodsNumber(), pmmProdAuditEntity.getBillNo() });
					this.addErrorMessage(key2EntityMap.get(uniqueKey), msg);
					// Stops after the first matching item, so each pending bill yields at most one
					// message.
					break;
				}
			}
		}
	}
}
