/*
 * Turns pmm_prodpool records into PmmProdPool objects, adds to their regions the ids of the
 * regions above them from bd_admindivision, and tests pools pairwise for conflicts under the rules
 * stated on the class. The order of calls is: load the pools, call addPmmPoolRegionInfo on every
 * pool whose regions will be compared, then call check. Without the region step, a region and the
 * region above it never meet. Both check forms collect conflicting goods numbers in the order
 * found and pass them to result, which builds one outcome.
 */
package kd.scm.pmm.business.prodpool.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.pmm.business.prodpool.entity.PmmGoodsInfo;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolCheckResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.entity.PmmProtocolItemInfo;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;

/**
 * The app's pool service.
 * Rule: two pools of one goods (not the same pool: same object or same pool id) conflict when their price periods overlap
 * (an empty date is open), their sale scopes meet (one visible to all, or an org both sell to; an empty org is none) and their regions meet.
 * Rule: regions meet when either pool sells to all regions (or has no restriction set) or a region of one is, or lies above, a region of the other.
 */
public class PmmProdPoolServiceImpl implements PmmProdPoolService {
	private static final String REGION_ENTITY = "bd_admindivision";

	@Override
	public PmmProdPool getPmmProdPool(DynamicObject prodPoolDyn) {
		PmmProdPool prodPool = new PmmProdPool();
		prodPool.setProdPoolId(prodPoolDyn.getLong("id"));
		prodPool.setProductId(prodPoolDyn.getLong("goods_id"));
		PmmGoodsInfo goodsInfo = new PmmGoodsInfo();
		// The goods id is copied from the product id, so both name the same goods.
		goodsInfo.setGoodsId(prodPool.getProductId());
		goodsInfo.setGoodsNumber(prodPoolDyn.getString("goods.number"));
		prodPool.setPmmGoodsInfo(goodsInfo);
		prodPool.setProtocolId(prodPoolDyn.getLong("protocol_id"));
		PmmProtocolItemInfo protocolItemInfo = new PmmProtocolItemInfo();
		protocolItemInfo.setProtocolEntryId(prodPoolDyn.getLong("protocolentry_id"));
		protocolItemInfo.setProtocolBillNo(prodPoolDyn.getString("protocol.billno"));
		prodPool.setPmmProtocolItemInfo(protocolItemInfo);
		prodPool.setEffectDate(prodPoolDyn.getDate("priceeffectdate"));
		prodPool.setInvalidDate(prodPoolDyn.getDate("priceinvaliddate"));
		prodPool.setGoodVisible(prodPoolDyn.getBoolean("isgoodvisible"));
		// Each supply-org row adds one org id, duplicates included; the scope test intersects
		// these lists.
		for (DynamicObject orgRow : prodPoolDyn.getDynamicObjectCollection("entryentity")) {
			prodPool.getOrgIdList().add(orgRow.getLong("orgname_id"));
		}
		prodPool.setRegionRestriction(prodPoolDyn.getString("regionrestriction"));
		// Regions are created with ids only; parentIds stays empty until addPmmPoolRegionInfo
		// runs.
		for (DynamicObject addressRow : prodPoolDyn.getDynamicObjectCollection("addressentry")) {
			prodPool.getRegions().add(new PmmProdPoolRegion(addressRow.getLong("address_id")));
		}
		return prodPool;
	}

	@Override
	public List<PmmProdPool> getProdPoolsByFilters(List<QFilter> filters) {
		// The selected fields are the ones getPmmProdPool reads, so keep this list and that method
		// in step.
		DynamicObject[] prodPoolDyns = BusinessDataServiceHelper.load("pmm_prodpool",
				"id,goods,goods.number,protocol,protocol.billno,protocolentry,priceeffectdate,priceinvaliddate,isgoodvisible,entryentity.orgname,regionrestriction,addressentry.address",
				filters.toArray(new QFilter[0]));
		List<PmmProdPool> prodPools = new ArrayList<>(prodPoolDyns.length);
		for (DynamicObject prodPoolDyn : prodPoolDyns) {
			prodPools.add(getPmmProdPool(prodPoolDyn));
		}
		return prodPools;
	}

	@Override
	public PmmProdPoolUniqueKey getUniqueKey(PmmProdPool prodPool) {
		return new PmmProdPoolUniqueKey(prodPool.getProductId(), prodPool.getPmmProtocolItemInfo().getProtocolEntryId());
	}

	@Override
	public boolean matchUniqueKey(PmmProdPoolUniqueKey uniqueKey, List<PmmProdPoolUniqueKey> uniqueKeys) {
		// List.contains uses PmmProdPoolUniqueKey.equals, so any key with the same goods and
		// protocol entry matches.
		return uniqueKeys.contains(uniqueKey);
	}

	/** Fills each region with the ids of the regions above it, following "parent". */
	@Override
	public void addPmmPoolRegionInfo(List<PmmProdPool> prodPools) {
		// Maps every region id read so far to its parent id.
		Map<Long, Long> parentById = new HashMap<>();
		Set<Long> toRead = new HashSet<>();
		for (PmmProdPool prodPool : prodPools) {
			for (PmmProdPoolRegion region : prodPool.getRegions()) {
				toRead.add(region.getId());
			}
		}
		// Null and 0 are dropped so they are never queried.
		toRead.remove(null);
		toRead.remove(0L);
		// Walks up the tree one level per query: first the pools' own regions, then those parents
		// not yet read, and so on until a level adds nothing. Example: regions {12}, where 12's
		// parent is 5 and 5's parent is 0, give a query for {12}, then one for {5}, then a stop
		// because 0 is removed.
		while (!toRead.isEmpty()) {
			Set<Long> parents = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query(REGION_ENTITY, "id,parent", new QFilter[] {new QFilter("id", "in", toRead)})) {
				parentById.put(row.getLong("id"), row.getLong("parent"));
				parents.add(row.getLong("parent"));
			}
			// Skipping ids already read means each region is queried once, and the loop ends even
			// when parents repeat.
			parents.removeAll(parentById.keySet());
			parents.remove(0L);
			toRead = parents;
		}
		for (PmmProdPool prodPool : prodPools) {
			for (PmmProdPoolRegion region : prodPool.getRegions()) {
				Long parentId = parentById.get(region.getId());
				// Climbs the map from the region's parent and adds each ancestor. It stops at 0,
				// at an id never read, or when add returns false because the id is already
				// present, so a cycle in the parent data cannot loop forever. In the example
				// above, region 12 gets parentIds {5}.
				while (parentId != null && parentId != 0L && region.getParentIds().add(parentId)) {
					parentId = parentById.get(parentId);
				}
			}
		}
	}

	@Override
	public PmmProdPoolCheckResult check(List<PmmProdPool> prodPools) {
		Set<String> goodsNumbers = new LinkedHashSet<>();
		// Compares each unordered pair once. Only the first pool's goods number is recorded, but
		// both pools share a goods, so the number is the same either way. The LinkedHashSet keeps
		// one copy of each number in the order found.
		for (int i = 0; i < prodPools.size(); i++) {
			for (int j = i + 1; j < prodPools.size(); j++) {
				if (conflict(prodPools.get(i), prodPools.get(j))) {
					goodsNumbers.add(prodPools.get(i).getPmmGoodsInfo().getGoodsNumber());
				}
			}
		}
		return result(goodsNumbers);
	}

	@Override
	public PmmProdPoolCheckResult check(PmmProdPool prodPool, List<PmmProdPool> prodPools) {
		Set<String> goodsNumbers = new LinkedHashSet<>();
		// Stops at the first conflict, since every further hit would add the same goods number of
		// prodPool.
		for (PmmProdPool other : prodPools) {
			if (conflict(prodPool, other)) {
				goodsNumbers.add(prodPool.getPmmGoodsInfo().getGoodsNumber());
				break;
			}
		}
		return result(goodsNumbers);
	}

	private static PmmProdPoolCheckResult result(Set<String> goodsNumbers) {
		// No conflicts gives success with a null message.
		if (goodsNumbers.isEmpty()) {
			return new PmmProdPoolCheckResult(true, null);
		}
		// Several goods numbers are joined with commas into the message's single placeholder, e.g.
		// G1,G2.
		return new PmmProdPoolCheckResult(false, ResManager.loadKDString("商品{0}的价格有效期、销售范围和销售区域与同一商品的其他商品池重叠，请修改。",
				"PmmProdPoolServiceImpl_0", "scm-pmm-opplugin", String.join(",", goodsNumbers)));
	}

	private static boolean conflict(PmmProdPool a, PmmProdPool b) {
		// A pool never conflicts with itself, whether it is the same object or has an equal
		// nonzero pool id. Pools of different goods never conflict.
		if (a == b || !Objects.equals(a.getProductId(), b.getProductId())
				|| a.getProdPoolId() != null && a.getProdPoolId() != 0L && a.getProdPoolId().equals(b.getProdPoolId())) {
			return false;
		}
		// Two periods overlap when each starts no later than the other ends. For example, days
		// 1–31 and days 31–59 conflict, because the shared day counts. The region comparison, the
		// costliest test, runs last.
		return before(a.getEffectDate(), b.getInvalidDate()) && before(b.getEffectDate(), a.getInvalidDate())
				&& scopesMeet(a, b) && regionsMeet(a, b);
	}

	/** A period starting at start has begun by end (open ends always). */
	private static boolean before(Date start, Date end) {
		return start == null || end == null || !start.after(end);
	}

	private static boolean scopesMeet(PmmProdPool a, PmmProdPool b) {
		if (Boolean.TRUE.equals(a.getGoodVisible()) || Boolean.TRUE.equals(b.getGoodVisible())) {
			return true;
		}
		// Null and 0 are removed from a's copy before intersecting, so they never form a shared
		// org even when b's list holds them; a's own list is left untouched.
		Set<Long> orgIds = new HashSet<>(a.getOrgIdList());
		orgIds.remove(0L);
		orgIds.remove(null);
		orgIds.retainAll(b.getOrgIdList());
		return !orgIds.isEmpty();
	}

	private static boolean regionsMeet(PmmProdPool a, PmmProdPool b) {
		if (allRegions(a) || allRegions(b)) {
			return true;
		}
		for (PmmProdPoolRegion ra : a.getRegions()) {
			for (PmmProdPoolRegion rb : b.getRegions()) {
				// The test runs in both directions, so a region above the other pool's region
				// matches whichever pool holds it; a region with id null or 0 covers nothing.
				if (ra.covers(rb) || rb.covers(ra)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean allRegions(PmmProdPool prodPool) {
		String restriction = prodPool.getRegionRestriction();
		return StringUtils.isBlank(restriction) || MalRegionRestriction.ALL_REGIONS.getVal().equals(restriction);
	}
}
