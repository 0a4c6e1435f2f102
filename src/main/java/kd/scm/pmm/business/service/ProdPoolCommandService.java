package kd.scm.pmm.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Commands on pool records (pmm_prodpool).
 */
public interface ProdPoolCommandService {

	void auditProdPool(List<DynamicObject> prodPools);
}
