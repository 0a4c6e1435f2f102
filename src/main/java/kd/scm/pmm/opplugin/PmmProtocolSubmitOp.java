/*
 * Submits protocols in three phases that share state through two instance fields. Six validators
 * are registered first. Before the transaction, each bill that names a protocol it renews
 * (continueprobillno) has the source id and its own billno recorded, and the reference is cleared
 * on the bill. Ladder-price subentries are emptied on rows whose entrypricetype is "A". At the end
 * of the transaction, the purchase plans of differentarea bills are pointed at their protocol.
 * After the transaction, the stored id of each renewing bill is looked up by billno and written
 * into its source protocol's continueprobillno, so the link moves from the new bill to the old
 * one. Caches for four entity types are then cleared.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.opplugin.validator.PmmProtocolLadPriceValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialByDiffValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolOrgEntryValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolSaveValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolUniqueValidator;

// 协议提交操作插件
public class PmmProtocolSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Besides the validator fields, updatePurPlanDyn reads differentarea and
	 * entryentity1.purplanid, and beforeExecuteOperationTransaction reads entrypricetype and
	 * subentryentity.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("effectdate");
		// 有效期至
		e.getFieldKeys().add("invaliddate");
		// 采购方式
		e.getFieldKeys().add("purmode");
		// 分录-供应组织
		e.getFieldKeys().add("entryentity.orgname");
		e.getFieldKeys().add("entryentity.orgname.name");
		// 分录序号
		e.getFieldKeys().add("entryentity.seq");
		// 乙方
		e.getFieldKeys().add("partyb");
		// 续签协议号
		e.getFieldKeys().add("continueprobillno");
		// 物料
		e.getFieldKeys().add("entryentity1.material");
		e.getFieldKeys().add("entryentity1.materialname");
		e.getFieldKeys().add("entryentity1.purplanid");
		// 采购组织
		e.getFieldKeys().add("entryentity1.purorg");
		e.getFieldKeys().add("entryentity1.purorg.name");
		// 录入价格类型
		e.getFieldKeys().add("entryentity1.entrypricetype");
		// 阶梯价格
		e.getFieldKeys().add("entryentity1.subentryentity");
		// 序号
		e.getFieldKeys().add("entryentity1.seq");
		// 续签协议号
		e.getFieldKeys().add("continueprobillno");
		// 区域协议
		e.getFieldKeys().add("differentarea");
		// 价格有效期从、至
		e.getFieldKeys().add("entryentity1.priceeffectdate");
		e.getFieldKeys().add("entryentity1.priceinvaliddate");

	}

	/**
	 * 重写添加校验器
	 * 
	 * @param eventArgs
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		super.onAddValidators(eventArgs);
		// 自定义校验：协议保存校验
		eventArgs.addValidator(new PmmProtocolSaveValidator());
		// 自定义校验：分录中供应组织
		eventArgs.addValidator(new PmmProtocolOrgEntryValidator());
		// 自定义校验：物料
		eventArgs.addValidator(new PmmProtocolMaterialValidator());
		// 自定义校验：区域协议的物料
		eventArgs.addValidator(new PmmProtocolMaterialByDiffValidator());
		// 自定义校验：唯一性
		eventArgs.addValidator(new PmmProtocolUniqueValidator());
		// 自定义校验：阶梯价格
		eventArgs.addValidator(new PmmProtocolLadPriceValidator());
	}

	// 续签协议单据IDsMap
	private Map<Long, String> srcProtocolIDsMap = new HashMap<Long, String>(1024);
	// 目标协议Set
	private Set<String> tarProtocolBillno = new HashSet<String>(1024);

	/**
	 * 操作事务执行前事件
	 * 
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		// srcProtocolIDsMap maps the renewed protocol's id to the renewing bill's billno, and is
		// read back in afterExecuteOperationTransaction. For example, bill "P2" renewing protocol
		// 100 stores 100 -> "P2". If two bills renew the same protocol, the later one overwrites
		// the entry.
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject info : dataEntities) {
			DynamicObject srcProtocol = info.getDynamicObject("continueprobillno");
			// The reference is cleared before the save so the new bill does not keep it; the
			// reverse link is written onto the source protocol after the transaction.
			if (null != info.getDynamicObject("continueprobillno")) {
				srcProtocolIDsMap.put(srcProtocol.getLong("id"), info.getString("billno"));
				tarProtocolBillno.add(info.getString("billno"));
				// 先将当前单据的续签协议号置为空
				info.set("continueprobillno", null);
			}
			// 录入价格类型为A时，清空阶梯价格子分录
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity1");
			for (DynamicObject row : entrys) {
				if ("A".equals(row.getString("entrypricetype"))) {
					DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
					subentryentity.clear();
					row.set("subentryentity", subentryentity);
				}
			}
		}

	}

	/**
	 * 操作事务执行后事件
	 * 
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Only bills with differentarea set touch purchase plans.
		updatePurPlanDyn(e.getDataEntities());
	}

	/**
	 * 操作事务执行后所有事务执行后事件
	 * 
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 目标协议BillnoMap<billno,id>
		Map<String, Long> tarBillno_IDMap = new HashMap<String, Long>(1024);
		// The ids are queried by billno rather than taken from the data entities. If several
		// protocols share a billno, the last row returned wins.
		if (tarProtocolBillno.size() > 0) {
			QFilter qFilter = new QFilter("billno", "in", tarProtocolBillno);
			DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", "id,billno",
					qFilter.toArray());
			for (DynamicObject info : pmm_protocols) {
				tarBillno_IDMap.put(info.getString("billno"), info.getLong("id"));
			}
		}
		if (srcProtocolIDsMap.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", srcProtocolIDsMap.keySet());
			DynamicObject[] pmm_protocols = BusinessDataServiceHelper.load("pmm_protocol", "id,continueprobillno",
					qFilter.toArray());

			for (DynamicObject info : pmm_protocols) {
				if (srcProtocolIDsMap.containsKey(info.getLong("id"))) {
					String srcBillno = srcProtocolIDsMap.get(info.getLong("id"));
					// Example: srcProtocolIDsMap holds 100 -> "P2" and tarBillno_IDMap holds "P2"
					// -> 205, so protocol 100 gets continueprobillno 205. If the billno was not
					// found, the field stays unchanged.
					Object continueprobillno = tarBillno_IDMap.get(srcBillno);
					if (null != continueprobillno) {
						info.set("continueprobillno", continueprobillno);
					}
				}
			}
			// Every loaded source protocol is saved, including any whose field was not set.
			if (pmm_protocols.length > 0) {
				SaveServiceHelper.save(pmm_protocols);
			}
		}

		// 删除相关实体的缓存
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd").getDynamicObjectType());

		// Each entity type is obtained by creating an empty object of that entity only to pass its
		// type to removeCache.
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocolentry_bd").getDynamicObjectType());

	}

	/**
	 * 更新采购计划单据
	 * 
	 * @param dataEntities
	 */
	private void updatePurPlanDyn(DynamicObject[] dataEntities) {
		// 存放采购计划单据IDsSet
		Set<Long> purPlanIds = new HashSet<Long>(1024);
		// 存放采购计划单据IDsMap<purPlanIds,ProtocolId>
		Map<Long, Long> purPlanId_protocolIdMap = new HashMap<Long, Long>(1024);
		// Each entryentity1 row of a differentarea bill contributes its purchase plan id, mapped
		// to that bill's id.
		for (DynamicObject info : dataEntities) {
			if (info.getBoolean("differentarea")) {
				DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity1");
				for (DynamicObject row : entryCol) {
					purPlanIds.add(row.getDynamicObject("purplanid").getLong("id"));
					// If the same plan appears on rows of several bills, the bill processed last
					// decides its protocol.
					purPlanId_protocolIdMap.put(row.getDynamicObject("purplanid").getLong("id"), info.getLong("id"));
				}
			}
		}

		if (purPlanIds.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", purPlanIds);
			String selectors = "id,protocol";
			DynamicObject[] pmm_purchaseplan = BusinessDataServiceHelper.load("pmm_purchaseplan", selectors,
					qFilter.toArray());
			for (DynamicObject info : pmm_purchaseplan) {
				Long id = info.getLong("id");
				if (null != purPlanId_protocolIdMap.get(id)) {
					Long protocolId = purPlanId_protocolIdMap.get(id);
					// Setting protocol_id stores the reference by id without loading the protocol
					// object.
					info.set("protocol_id", protocolId);
				}
			}
			if (pmm_purchaseplan.length > 0) {
				SaveServiceHelper.save(pmm_purchaseplan);
			}
		}
	}
}
