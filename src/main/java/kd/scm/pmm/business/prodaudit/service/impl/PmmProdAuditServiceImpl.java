/*
 * Maps pmm_prodaudit records to entities and back, and keeps pools (pmm_prodpool) in line with
 * upload bills. Rows and pools are matched by the key goods id plus protocol entry id, and
 * goodsFilter narrows each pool load to the bills' goods. Saving loads or creates the pool for
 * each row, marks pools "E", hands new pools to the pool audit command, saves the changed pools,
 * and then writes the new pool ids into the bill rows. Deleting only undoes the "E" marks. Both
 * pool updates skip download bills.
 */
package kd.scm.pmm.business.prodaudit.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.impl.PmmProdPoolServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * The app's goods audit bill service. Rows without goods are left out of the entities.
 * Rule: a candidate pool of an upload row takes the row's price period and regions and the sale scope of the pool of
 * its goods and protocol entry (visible to all when there is no such pool yet).
 * Rule: saving an upload bill links each row to the pool of its goods and protocol entry (a new audited pool when none)
 * and puts pools not on sale (neither SOLD nor UNSOLD) in the pending upload status "E", as the pool upgrade does.
 * Rule: deleting an upload bill puts its pools still pending upload back to TEMPSTATUS; download bills leave pools as they are.
 */
public class PmmProdAuditServiceImpl implements PmmProdAuditService {
	private static final String PRODAUDIT = "pmm_prodaudit";
	private static final String PRODPOOL = "pmm_prodpool";
	/**
	 * Save sets this status, and delete resets only pools still in it, so a pool whose status
	 * changed in between keeps its new status.
	 */
	private static final String MALLSTATUS_UPLOADING = "E";
	/**
	 * One pool service shared by all methods; it turns pool records into PmmProdPool entities and
	 * gives their keys.
	 */
	private final PmmProdPoolServiceImpl prodPoolService = new PmmProdPoolServiceImpl();

	@Override
	public List<PmmProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns) {
		// One entity per record, in input order, even for a bill whose rows all lack goods.
		List<PmmProdAuditEntity> prodAudits = new ArrayList<>(prodAuditDyns.size());
		for (DynamicObject prodAuditDyn : prodAuditDyns) {
			PmmProdAuditEntity prodAudit = new PmmProdAuditEntity();
			prodAudit.setId(prodAuditDyn.getLong("id"));
			prodAudit.setBillNo(prodAuditDyn.getString("billno"));
			prodAudit.setBizType(prodAuditDyn.getString("biztype"));
			prodAudit.setSupplierId(prodAuditDyn.getLong("supplier_id"));
			for (DynamicObject row : prodAuditDyn.getDynamicObjectCollection("entryentity")) {
				DynamicObject goods = row.getDynamicObject("goods");
				if (goods == null) {
					continue;
				}
				PmmProdAuditItemEntity item = new PmmProdAuditItemEntity();
				item.setEntryId(row.getLong("id"));
				item.setGoodsId(goods.getLong("id"));
				item.setGoodsNumber(goods.getString("number"));
				item.setProtocolId(row.getLong("protocol_id"));
				item.setProtocolEntryId(row.getLong("protocolentry_id"));
				item.setProdPoolId(row.getLong("prodpool_id"));
				item.setEffectDate(row.getDate("priceeffectdate"));
				item.setInvalidDate(row.getDate("priceinvaliddate"));
				// Starts at ALL_REGIONS, so a row with blank address JSON, or JSON without
				// "regionrestriction", keeps it.
				item.setRegionRestriction(MalRegionRestriction.ALL_REGIONS.getVal());
				String addressDataJson = row.getString("entryaddressdata_tag");
				if (StringUtils.isNotBlank(addressDataJson)) {
					Map<String, Object> addressData = SerializationUtils.fromJsonString(addressDataJson, Map.class);
					// getOrDefault keeps the default only when the key is absent; a key present
					// with a null value sets null.
					item.setRegionRestriction((String) addressData.getOrDefault("regionrestriction", item.getRegionRestriction()));
					for (Object addressId : (List<Object>) addressData.getOrDefault("addressIds", Collections.emptyList())) {
						// Going through String.valueOf parses an id held either as a number or as
						// a string, so 101 and "101" both give 101L.
						item.getRegionIds().add(Long.valueOf(String.valueOf(addressId)));
					}
				}
				prodAudit.getPmmProdAuditItemEntityList().add(item);
			}
			prodAudits.add(prodAudit);
		}
		return prodAudits;
	}

	@Override
	public List<PmmProdAuditEntity> getPmmProdAuditEntityListByFilters(List<QFilter> filters) {
		// Loads only the fields getPmmProdAuditEntityListByDyns reads; any new read there needs
		// its field added here.
		DynamicObject[] prodAuditDyns = BusinessDataServiceHelper.load(PRODAUDIT,
				"id,billno,biztype,supplier,entryentity.goods,entryentity.goods.number,entryentity.protocol,entryentity.protocolentry,"
						+ "entryentity.prodpool,entryentity.priceeffectdate,entryentity.priceinvaliddate,entryentity.entryaddressdata_tag",
				filters.toArray(new QFilter[0]));
		return getPmmProdAuditEntityListByDyns(Arrays.asList(prodAuditDyns));
	}

	@Override
	public PmmProdPoolUniqueKey getUniqueKey(PmmProdAuditItemEntity item) {
		// Built the same way the save path builds a loaded pool's key, goods id then protocol
		// entry id, so row and pool lookups line up.
		return new PmmProdPoolUniqueKey(item.getGoodsId(), item.getProtocolEntryId());
	}

	@Override
	public PmmProdAuditEntity createProdAuditByProdPool(PmmCreateProdAuditByProdPoolParam param) {
		PmmProdAuditEntity prodAudit = new PmmProdAuditEntity();
		// The result has no id, bill number or row ids; createProdAuditDyn turns it into a record.
		prodAudit.setBizType(param.getBizType());
		// Only pools the load finds become rows, so ids that match no pool are dropped.
		for (DynamicObject prodPoolDyn : loadProdPools(new QFilter("id", "in", param.getProdPoolIds()))) {
			PmmProdPool prodPool = prodPoolService.getPmmProdPool(prodPoolDyn);
			DynamicObject goods = prodPoolDyn.getDynamicObject("goods");
			if (goods != null) {
				// Set once per pool with goods, so when the pools have several suppliers the bill
				// takes the supplier of the last such pool loaded.
				prodAudit.setSupplierId(goods.getLong("supplier_id"));
			}
			PmmProdAuditItemEntity item = new PmmProdAuditItemEntity();
			item.setGoodsId(prodPool.getProductId());
			item.setGoodsNumber(prodPool.getPmmGoodsInfo().getGoodsNumber());
			item.setProtocolId(prodPool.getProtocolId());
			item.setProtocolEntryId(prodPool.getPmmProtocolItemInfo().getProtocolEntryId());
			item.setProdPoolId(prodPool.getProdPoolId());
			item.setEffectDate(prodPool.getEffectDate());
			item.setInvalidDate(prodPool.getInvalidDate());
			item.setRegionRestriction(prodPool.getRegionRestriction());
			for (PmmProdPoolRegion region : prodPool.getRegions()) {
				item.getRegionIds().add(region.getId());
			}
			prodAudit.getPmmProdAuditItemEntityList().add(item);
		}
		return prodAudit;
	}

	@Override
	public DynamicObject createProdAuditDyn(PmmProdAuditEntity prodAudit) {
		DynamicObject prodAuditDyn = BusinessDataServiceHelper.newDynamicObject(PRODAUDIT);
		prodAuditDyn.set("biztype", prodAudit.getBizType());
		// New bills start as draft SAVE "A".
		prodAuditDyn.set("billstatus", BillStatusEnum.SAVE.getVal());
		prodAuditDyn.set("supplier", refId(prodAudit.getSupplierId()));
		// The number is taken after the header fields are set, so the record handed to the code
		// rule already carries them.
		prodAuditDyn.set("billno", CodeRuleServiceHelper.getNumber(PRODAUDIT, prodAuditDyn, ""));
		DynamicObjectCollection rows = prodAuditDyn.getDynamicObjectCollection("entryentity");
		for (PmmProdAuditItemEntity item : prodAudit.getPmmProdAuditItemEntityList()) {
			DynamicObject row = rows.addNew();
			row.set("goods", refId(item.getGoodsId()));
			row.set("protocol", refId(item.getProtocolId()));
			row.set("protocolentry", refId(item.getProtocolEntryId()));
			// refId writes zero ids as null; a row built from a pool without a protocol entry gets
			// an empty reference rather than id 0.
			row.set("prodpool", refId(item.getProdPoolId()));
			row.set("priceeffectdate", item.getEffectDate());
			row.set("priceinvaliddate", item.getInvalidDate());
			// Same JSON shape getPmmProdAuditEntityListByDyns reads back: "regionrestriction" and
			// "addressIds".
			Map<String, Object> addressData = new HashMap<>(4);
			addressData.put("regionrestriction", item.getRegionRestriction());
			addressData.put("addressIds", item.getRegionIds());
			row.set("entryaddressdata_tag", SerializationUtils.toJsonString(addressData));
		}
		return prodAuditDyn;
	}

	@Override
	public Map<PmmProdPoolUniqueKey, PmmProdPool> getCandidateUpsertProdPools(List<PmmProdAuditEntity> prodAudits) {
		Map<PmmProdPoolUniqueKey, PmmProdPool> existingProdPools = new HashMap<>();
		// All pools of the bills' goods are loaded in one query and indexed by key; pools of the
		// same goods under other protocol entries are loaded but never matched.
		for (PmmProdPool prodPool : prodPoolService.getProdPoolsByFilters(Collections.singletonList(goodsFilter(prodAudits)))) {
			existingProdPools.put(prodPoolService.getUniqueKey(prodPool), prodPool);
		}
		Map<PmmProdPoolUniqueKey, PmmProdPool> candidates = new HashMap<>();
		for (PmmProdAuditEntity prodAudit : prodAudits) {
			for (PmmProdAuditItemEntity item : prodAudit.getPmmProdAuditItemEntityList()) {
				PmmProdPoolUniqueKey uniqueKey = getUniqueKey(item);
				PmmProdPool existing = existingProdPools.get(uniqueKey);
				// A fresh pool: from the existing pool it takes only the id, visibility and orgs;
				// everything else comes from the row.
				PmmProdPool candidate = new PmmProdPool();
				// The id of the pool the key finds wins over the row's own link, so a row pointing
				// at no pool or another pool still targets the matching pool.
				candidate.setProdPoolId(existing != null ? existing.getProdPoolId() : item.getProdPoolId());
				candidate.setProductId(item.getGoodsId());
				candidate.getPmmGoodsInfo().setGoodsId(item.getGoodsId());
				candidate.getPmmGoodsInfo().setGoodsNumber(item.getGoodsNumber());
				candidate.setProtocolId(item.getProtocolId());
				candidate.getPmmProtocolItemInfo().setProtocolEntryId(item.getProtocolEntryId());
				candidate.setEffectDate(item.getEffectDate());
				candidate.setInvalidDate(item.getInvalidDate());
				// Without an existing pool the candidate is visible; with one it is visible only
				// when the flag is TRUE, so a null flag counts as not visible.
				candidate.setGoodVisible(existing == null || Boolean.TRUE.equals(existing.getGoodVisible()));
				if (existing != null) {
					candidate.getOrgIdList().addAll(existing.getOrgIdList());
				}
				candidate.setRegionRestriction(item.getRegionRestriction());
				for (Long regionId : item.getRegionIds()) {
					candidate.getRegions().add(new PmmProdPoolRegion(regionId));
				}
				// Two rows with the same key, in one bill or across bills, leave only the later
				// row's candidate.
				candidates.put(uniqueKey, candidate);
			}
		}
		return candidates;
	}

	@Override
	public void updateProdPoolBySaveProdAudit(List<PmmProdAuditEntity> prodAudits) {
		List<PmmProdAuditEntity> uploads = uploads(prodAudits);
		// Returns before any pool query when no upload bill is present.
		if (uploads.isEmpty()) {
			return;
		}
		Map<PmmProdPoolUniqueKey, DynamicObject> prodPoolByKey = new HashMap<>();
		for (DynamicObject prodPoolDyn : loadProdPools(goodsFilter(uploads))) {
			// If two loaded pools share a key, the one later in load order wins.
			prodPoolByKey.put(new PmmProdPoolUniqueKey(prodPoolDyn.getLong("goods_id"), prodPoolDyn.getLong("protocolentry_id")), prodPoolDyn);
		}
		List<DynamicObject> newProdPools = new ArrayList<>();
		Map<Long, DynamicObject> changedProdPools = new LinkedHashMap<>();
		Map<Long, Map<Long, Long>> poolIdByRowIdByBill = new HashMap<>();
		for (PmmProdAuditEntity prodAudit : uploads) {
			for (PmmProdAuditItemEntity item : prodAudit.getPmmProdAuditItemEntityList()) {
				DynamicObject prodPoolDyn = prodPoolByKey.get(getUniqueKey(item));
				if (prodPoolDyn == null) {
					prodPoolDyn = newProdPool(item);
					newProdPools.add(prodPoolDyn);
					// Registering the new pool under its key lets a later row with the same key
					// reuse it instead of creating a second pool.
					prodPoolByKey.put(getUniqueKey(item), prodPoolDyn);
				}
				String mallStatus = prodPoolDyn.getString("mallstatus");
				// For example, pools in "D" or "F" become "E", while "A" and "B" stay as they are;
				// a new pool whose status is neither lands in both lists.
				if (!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
					prodPoolDyn.set("mallstatus", MALLSTATUS_UPLOADING);
					// Keyed by id, so a pool reached by several rows is saved once, in first-touch
					// order.
					changedProdPools.put(prodPoolDyn.getLong("id"), prodPoolDyn);
				}
				// A relink is recorded only when the pool id differs; for example, a row linked to
				// no pool that gets a new pool is recorded. The record is keyed by bill id, then
				// by row id.
				if (item.getProdPoolId() != prodPoolDyn.getLong("id")) {
					poolIdByRowIdByBill.computeIfAbsent(prodAudit.getId(), k -> new HashMap<>()).put(item.getEntryId(), prodPoolDyn.getLong("id"));
				}
			}
		}
		// New pools go to the pool audit command first, and the changed pools, new ones among
		// them, are then saved with their status.
		new ProdPoolCommandServiceImpl().auditProdPool(newProdPools);
		SaveServiceHelper.save(changedProdPools.values().toArray(new DynamicObject[0]));
		for (Map.Entry<Long, Map<Long, Long>> billEntry : poolIdByRowIdByBill.entrySet()) {
			// Each bill is reloaded whole and saved on its own, so only the recorded rows change
			// and every other field stays as stored.
			DynamicObject prodAuditDyn = BusinessDataServiceHelper.loadSingle(billEntry.getKey(), PRODAUDIT);
			for (DynamicObject row : prodAuditDyn.getDynamicObjectCollection("entryentity")) {
				Long prodPoolId = billEntry.getValue().get(row.getLong("id"));
				if (prodPoolId != null) {
					row.set("prodpool", prodPoolId);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] {prodAuditDyn});
		}
	}

	@Override
	public void updateProdPoolByDeleteProdAudit(List<PmmProdAuditEntity> prodAudits) {
		// Pool ids come from the rows as read; a set collapses pools that several rows share.
		Set<Long> prodPoolIds = new HashSet<>();
		for (PmmProdAuditEntity prodAudit : uploads(prodAudits)) {
			for (PmmProdAuditItemEntity item : prodAudit.getPmmProdAuditItemEntityList()) {
				prodPoolIds.add(item.getProdPoolId());
			}
		}
		if (prodPoolIds.isEmpty()) {
			return;
		}
		// The status condition in the query leaves untouched the pools that have left "E" since
		// the save.
		DynamicObject[] prodPoolDyns = loadProdPools(new QFilter("id", "in", prodPoolIds).and("mallstatus", "=", MALLSTATUS_UPLOADING));
		for (DynamicObject prodPoolDyn : prodPoolDyns) {
			prodPoolDyn.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
		}
		SaveServiceHelper.save(prodPoolDyns);
	}

	private DynamicObject newProdPool(PmmProdAuditItemEntity item) {
		DynamicObject prodPoolDyn = BusinessDataServiceHelper.newDynamicObject(PRODPOOL);
		// The id is set up front so the pool can be keyed in changedProdPools and written into
		// bill rows before it is saved.
		prodPoolDyn.set("id", DBServiceHelper.genGlobalLongId());
		prodPoolDyn.set("number", CodeRuleServiceHelper.getNumber(PRODPOOL, prodPoolDyn, ""));
		// Goods is set before the name because the name is read through this reference on the next
		// line.
		prodPoolDyn.set("goods", item.getGoodsId());
		prodPoolDyn.set("name", prodPoolDyn.getString("goods.name"));
		prodPoolDyn.set("protocol", refId(item.getProtocolId()));
		prodPoolDyn.set("protocolentry", refId(item.getProtocolEntryId()));
		prodPoolDyn.set("priceeffectdate", item.getEffectDate());
		prodPoolDyn.set("priceinvaliddate", item.getInvalidDate());
		// New pools are visible, matching the candidate rule for keys without a pool.
		prodPoolDyn.set("isgoodvisible", Boolean.TRUE);
		prodPoolDyn.set("regionrestriction", item.getRegionRestriction());
		DynamicObjectCollection addressRows = prodPoolDyn.getDynamicObjectCollection("addressentry");
		for (Long regionId : item.getRegionIds()) {
			addressRows.addNew().set("address", regionId);
		}
		return prodPoolDyn;
	}

	private static DynamicObject[] loadProdPools(QFilter filter) {
		// Carries the fields the pool service and the save path read, including goods.supplier for
		// the bill's supplier.
		return BusinessDataServiceHelper.load(PRODPOOL,
				"id,number,name,billstatus,goods,goods.supplier,protocol,protocolentry,mallstatus,priceeffectdate,priceinvaliddate,isgoodvisible,"
						+ "entryentity.orgname,regionrestriction,addressentry.address",
				new QFilter[] {filter});
	}

	private static QFilter goodsFilter(List<PmmProdAuditEntity> prodAudits) {
		Set<Long> goodsIds = new HashSet<>();
		for (PmmProdAuditEntity prodAudit : prodAudits) {
			for (PmmProdAuditItemEntity item : prodAudit.getPmmProdAuditItemEntityList()) {
				goodsIds.add(item.getGoodsId());
			}
		}
		return new QFilter("goods", "in", goodsIds);
	}

	private static List<PmmProdAuditEntity> uploads(List<PmmProdAuditEntity> prodAudits) {
		List<PmmProdAuditEntity> uploads = new ArrayList<>(prodAudits.size());
		for (PmmProdAuditEntity prodAudit : prodAudits) {
			// Bills whose biztype is not UPLOAD "1", including DOWNLOAD "2" and null, are dropped;
			// input order is kept.
			if (PmmBizTypeEnum.UPLOAD.getVal().equals(prodAudit.getBizType())) {
				uploads.add(prodAudit);
			}
		}
		return uploads;
	}

	/** A reference value: the id, or null for none. */
	private static Long refId(long id) {
		// Zero is the entities' "no reference": 0 gives null and 42 gives 42.
		return id == 0L ? null : id;
	}
}
