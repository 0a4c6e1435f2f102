package kd.scm.pmm.business.service;

import kd.bos.exception.KDBizException;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodaudit.service.impl.PmmProdAuditServiceImpl;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.prodpool.service.impl.PmmProdPoolServiceImpl;

/**
 * Gives the implementation of a business service; "STANDARD" is the app's own one, any other service or kind throws.
 */
public class PmmBusinessServiceFactory {

	public static Object getServiceThrowable(Class<?> serviceClass, String kind) {
		if ("STANDARD".equals(kind)) {
			if (serviceClass == PmmProdAuditService.class) {
				return new PmmProdAuditServiceImpl();
			}
			if (serviceClass == PmmProdPoolService.class) {
				return new PmmProdPoolServiceImpl();
			}
		}
		throw new KDBizException("No " + kind + " implementation of " + serviceClass.getName());
	}
}
