// Stand-in of the mall app's goods service (reached through DispatchServiceHelper): copies mall goods
// (pmm_mallgoods) into goods management (pmm_prodmanage) under the same id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class MallGoodsService {
    /** Creates or updates the goods record of each mall goods id found, copying the fields both entities have; answers them. */
    public static DynamicObject[] syncEcGoodsToGoodsManageWithResult(Set<Long> ecGoodsIds) {
        MainEntityType goodsType = Metadata.type("pmm_prodmanage");
        List<DynamicObject> synced = new ArrayList<>();
        for (Long id : ecGoodsIds) {
            DynamicObject ecGoods = Store.load("pmm_mallgoods", id);
            if (ecGoods == null) {
                continue;
            }
            DynamicObject goods = Store.load("pmm_prodmanage", id);
            if (goods == null) {
                goods = new DynamicObject(goodsType);
            }
            for (IDataEntityProperty p : ecGoods.getDynamicObjectType().getProperties()) {
                Property target = goodsType.getProperty(p.getName());
                if (target != null && !target.isEntry() && target.kind.equals(((Property) p).kind) && ecGoods.getValues().containsKey(p.getName())) {
                    goods.set(p.getName(), ecGoods.getValues().get(p.getName()));
                }
            }
            Store.save(goods);
            synced.add(goods);
        }
        return synced.toArray(new DynamicObject[0]);
    }
}
