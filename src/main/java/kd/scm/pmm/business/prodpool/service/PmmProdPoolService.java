package kd.scm.pmm.business.prodpool.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolCheckResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;

/**
 * Pools (pmm_prodpool): reading them, their unique keys and the check that pools of one goods do not overlap.
 */
public interface PmmProdPoolService {

	PmmProdPool getPmmProdPool(DynamicObject prodPoolDyn);

	List<PmmProdPool> getProdPoolsByFilters(List<QFilter> filters);

	PmmProdPoolUniqueKey getUniqueKey(PmmProdPool prodPool);

	boolean matchUniqueKey(PmmProdPoolUniqueKey uniqueKey, List<PmmProdPoolUniqueKey> uniqueKeys);

	void addPmmPoolRegionInfo(List<PmmProdPool> prodPools);

	PmmProdPoolCheckResult check(List<PmmProdPool> prodPools);

	PmmProdPoolCheckResult check(PmmProdPool prodPool, List<PmmProdPool> prodPools);
}
