/*
 * Adds purchase-package goods to the current user's mal_cart rows in one save. It loads the user's
 * existing rows for the requested goods, merges each item into the matching row or a new one, and
 * then saves every touched row together.
 */
package kd.scm.pmm.business.purpackage.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.purpackage.service.PmmPackageCartService;
import kd.scm.pmm.business.purpackage.vo.PmmPackageAddCartItemDTO;

/**
 * Cart rows (mal_cart) of the current user.
 * Rule: a goods already in the user's cart grows by the quantity (its source stays); otherwise it gets a new row.
 */
public class PmmPackageCartServiceImpl implements PmmPackageCartService {
	private static final String CART = "mal_cart";

	@Override
	public void batchAddToCart(List<PmmPackageAddCartItemDTO> items) {
		if (items.isEmpty()) {
			return;
		}
		long userId = RequestContext.get().getCurrUserId();
		Set<Long> goodsIds = new HashSet<>(items.size());
		for (PmmPackageAddCartItemDTO item : items) {
			goodsIds.add(item.getGoodsId());
		}
		Map<Long, DynamicObject> rowByGoodsId = new HashMap<>(items.size());
		QFilter filter = new QFilter("user", "=", userId).and("goods", "in", goodsIds);
		for (DynamicObject row : BusinessDataServiceHelper.load(CART, "id,user,goods,qty,source", new QFilter[] {filter})) {
			rowByGoodsId.put(row.getLong("goods_id"), row);
		}
		for (PmmPackageAddCartItemDTO item : items) {
			DynamicObject row = rowByGoodsId.get(item.getGoodsId());
			if (row == null) {
				row = BusinessDataServiceHelper.newDynamicObject(CART);
				row.set("user", userId);
				row.set("goods", item.getGoodsId());
				row.set("qty", item.getQty());
				row.set("source", item.getSource());
				// Registering the new row means a later item with the same goods adds to it; e.g.
				// goods 7 qty 2 followed by goods 7 qty 3 gives one new row of qty 5 with the
				// first item's source.
				rowByGoodsId.put(item.getGoodsId(), row);
			} else {
				// For an existing row, a cart qty of 4 plus an item qty of 3 becomes 7; user,
				// goods and source stay as stored.
				row.set("qty", row.getBigDecimal("qty").add(item.getQty()));
			}
		}
		// Every row in the map came from an item, so each one is either new or changed.
		SaveServiceHelper.save(rowByGoodsId.values().toArray(new DynamicObject[0]));
	}
}
