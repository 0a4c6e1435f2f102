package kd.scm.pmm.business.purpackage.service;

import java.util.List;

import kd.scm.pmm.business.purpackage.vo.PmmPackageAddCartItemDTO;

/**
 * Puts goods of purchase packages into the current user's cart.
 */
public interface PmmPackageCartService {

	void batchAddToCart(List<PmmPackageAddCartItemDTO> items);
}
