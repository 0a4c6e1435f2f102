/*
 * Contract for goods audit bills: reading bills into entities from records or filters, building a
 * bill entity and its record from pools, computing candidate pools for bill rows by their
 * goods-and-protocol-entry key, and updating pools when bills are saved or deleted.
 */
package kd.scm.pmm.business.prodaudit.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;

/**
 * Goods audit bills (pmm_prodaudit): reading them, making them from pools, and the pool changes their save and delete bring.
 */
public interface PmmProdAuditService {

	List<PmmProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns);

	List<PmmProdAuditEntity> getPmmProdAuditEntityListByFilters(List<QFilter> filters);

	/**
	 * The key a row shares with its pool: goods id plus protocol entry id.
	 */
	PmmProdPoolUniqueKey getUniqueKey(PmmProdAuditItemEntity item);

	PmmProdAuditEntity createProdAuditByProdPool(PmmCreateProdAuditByProdPoolParam param);

	DynamicObject createProdAuditDyn(PmmProdAuditEntity prodAudit);

	Map<PmmProdPoolUniqueKey, PmmProdPool> getCandidateUpsertProdPools(List<PmmProdAuditEntity> prodAudits);

	void updateProdPoolBySaveProdAudit(List<PmmProdAuditEntity> prodAudits);

	void updateProdPoolByDeleteProdAudit(List<PmmProdAuditEntity> prodAudits);
}
