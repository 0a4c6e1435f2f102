/*
 * Checks whether a product-audit request may be resubmitted, examining only the first data entity
 * of the batch. validate gates on cfmstatus and origin and collects the goods ids of eligible
 * entry rows. It then passes them to one of two private checks, depending on whether the header or
 * any collected row carries a protocol. Each check queries pmm_prodpool and adds at most one
 * error, always to the first entity.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品申请重新提交校验
 */
public class PmmProdAuditResubmitValidator extends AbstractValidator {
	private static final String SCM_PMM_OPPLUGIN = "scm-pmm-opplugin";

	@Override
	public Set<String> preparePropertys() {
		// Adds the fields read by validate and the two checks so they are loaded on the data
		// entities.
		Set<String> propertys = super.preparePropertys();
		propertys.add("cfmstatus");
		propertys.add("protocolid.id");
		propertys.add("protocolid.protocolstatus");
		propertys.add("biztype");
		propertys.add("origin");
		propertys.add("protocolstatus");
		propertys.add("entryentity.goods");
		propertys.add("entryentity.entryresult");
		propertys.add("entryentity.protocol");
		return propertys;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Only dataEntities[0] is validated and receives errors; other selected entities are not
		// examined.
		if (dataEntities.length > 0) {
			DynamicObject info = dataEntities[0].getDataEntity();
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
			Set<Long> goodIds = new HashSet<>(1024);
			String cfmStatus = info.getString("cfmstatus");
			boolean containProtocol = false;
			// Any cfmstatus other than "C" or "D" stops validation with a single error.
			if (!"C".equals(cfmStatus) && !"D".equals(cfmStatus)) {
				String msg = ResManager.loadKDString("仅支持选择一条需“重新修改”的申请单，再次提交申请。", "PmmProdAuditResubmitValidator_0",
						SCM_PMM_OPPLUGIN);
				this.addErrorMessage(dataEntities[0], msg);
				return;
			}
			String origin = info.getString("origin");
			// An origin of "1" ends validation before any goods are collected.
			if (origin.equals("1")) {
				String msg = ResManager.loadKDString("该数据为供应商端发起，采购端不可操作重新申请。", "PmmProdAuditResubmitValidator_1", SCM_PMM_OPPLUGIN);
				this.addErrorMessage(dataEntities[0], msg);
				return;
			}
			//确认失败
			if ("C".equals(cfmStatus)) {
				for (DynamicObject row : entryCol) {
					String result = row.getString("entryresult");
					if (null == row.get("goods")) {
						continue;
					}
					long good = row.getLong("goods.id");
					// For cfmstatus "C" only rows whose entryresult is "0" count, and rows with
					// goods id 0 are skipped.
					if ("0".equals(result) && 0 != good) {
						goodIds.add(good);
						if (row.getLong("protocol_id") != 0) {
							containProtocol = true;
						}
					}
				}
			}
			//未提交
			if ("D".equals(cfmStatus)) {
				// For cfmstatus "D" every row with a non-zero goods id counts, whatever its entry
				// result.
				for (DynamicObject row : entryCol) {
					if (null == row.get("goods")) {
						continue;
					}
					long good = row.getLong("goods.id");
					if (0 != good) {
						goodIds.add(good);
						if (row.getLong("protocol_id") != 0) {
							containProtocol = true;
						}
					}
				}
			}
			// && binds tighter than ||, so this reads (header protocol present and non-zero) or
			// containProtocol; a row-level protocol alone routes to the protocol check even when
			// the header protocol id is 0.
			if (null != info.get("protocolid") && info.getLong("protocolid.id") != 0 || containProtocol) {
				resubmitProtocolCheck(goodIds, info);
			} else {
				this.resubmitNoProtocolCheck(goodIds, info);
			}

		}

	}

	/**
	 * 针对无协议商品的重新提交校验 商品池中没有关联协议的商品当有一个商品关联了协议，则提示用户
	 */
	private void resubmitNoProtocolCheck(Set<Long> goodIds, DynamicObject info) {
		// With no collected goods nothing is queried and no error is added.
		if (goodIds.size() > 0) {
			QFilter qFilter1 = new QFilter("goods", "in", goodIds);
			String biztype = info.getString("biztype");
			/** 查询商品所属商城以及是否关联协议 */
			DynamicObjectCollection goodPools = QueryServiceHelper.query("pmm_prodpool", "id,mallstatus,protocol",
					qFilter1.toArray());
			for (DynamicObject goodPool : goodPools) {
				// The first pool row with a non-zero protocol adds one error and returns, so later
				// rows are not reported; biztype "2" swaps the wording.
				if (goodPool.getLong("protocol") != 0) {
					// 当前商品关联了协议、提示用户；
					String msg = ResManager.loadKDString("部分商品已关联协议，不支持快速上架，请发起关联协议的上架申请流程。",
							"PmmProdAuditResubmitValidator_2", SCM_PMM_OPPLUGIN);
					if ("2".equals(biztype)) {
						msg = ResManager.loadKDString("部分商品已关联协议，不支持重新申请，请手工新增下架申请单。",
								"PmmProdAuditResubmitValidator_3", SCM_PMM_OPPLUGIN);
					}
					this.addErrorMessage(this.getDataEntities()[0], msg);
					return;
				}
			}
		}
	}

	/**
	 * 针对有协议号的商品的重新提交校验 1、判断当前商品池中是否有当前协议关联的商品，如果存在则无法重新提交；
	 */
	private void resubmitProtocolCheck(Set<Long> goodIds, DynamicObject info) {
		// When only a row carried a protocol, this reads 0 and the pool filter below compares
		// protocol against 0.
		long protocolid = info.getLong("protocolid.id");
		String biztype = info.getString("biztype");
		String protocolStatus = info.getString("protocolid.protocolstatus");
		// 商城协议已失效/已终止/已作废时不可申请
		if("1".equals(biztype) && ("C".equals(protocolStatus) || "D".equals(protocolStatus) || "E".equals(protocolStatus))){
			String msg = ResManager.loadKDString("商城协议已失效/已终止/已作废，无法快速申请。","PmmProdAuditResubmitValidator_6",SCM_PMM_OPPLUGIN);
			this.addErrorMessage(this.getDataEntities()[0], msg);
			return;
		}
			QFilter qFilter1 = new QFilter("goods", "in", goodIds);
			qFilter1.and(new QFilter("protocol", "=", protocolid));
			/** 查询商品池中关联当前协议的商品，上架申请查在售或已下架的，其他查其余状态的 */
			if ("1".equals(biztype)) {
				qFilter1.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
						.or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
			} else {
				qFilter1.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLD.getVal())
						.and("mallstatus", "!=", MallStatusEnum.UNSOLD.getVal()));
			}
			DynamicObjectCollection goodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter1.toArray());
			// A single matching pool row is enough to add the error and stop.
			if (goodPools.size() > 0) {
				// 当前协议下存在关联的商品，提示用户
				String msg = ResManager.loadKDString("部分商品已关联协议并上架，无法快速申请。",
						"PmmProdAuditResubmitValidator_7", SCM_PMM_OPPLUGIN);
				if ("2".equals(biztype)) {
					msg = ResManager.loadKDString("部分商品已下架，无法快速申请。", "PmmProdAuditResubmitValidator_8", SCM_PMM_OPPLUGIN);
				}
				this.addErrorMessage(this.getDataEntities()[0], msg);
				return;
			}

	}
}
