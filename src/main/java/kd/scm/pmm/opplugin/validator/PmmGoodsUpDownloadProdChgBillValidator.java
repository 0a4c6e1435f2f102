/*
 * Blocks shelving or unshelving of goods that have an unconfirmed change bill. validate maps each
 * goods id to its data entity. It then runs a single query on pmm_prodchange_manage for bills
 * whose prod is among those ids and whose cfmstatus is "A". One message per matching bill is
 * attached to the goods that bill references.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品上下架时，商品不能存在待确认的变更单
 */
public class PmmGoodsUpDownloadProdChgBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // If two entities share an id, the later one replaces the earlier in the map, so only the
        // later one receives messages.
        Map<Long, ExtendedDataEntity> id2GoodsDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            id2GoodsDynMap.put(dyn.getLong("id"), extendedDataEntity);
        }
        QFilter prodChangeFilter = new QFilter("prod", "in", id2GoodsDynMap.keySet());
        prodChangeFilter.and("cfmstatus", "=", "A");
        DynamicObjectCollection prodChangeManages =
                QueryServiceHelper.query("pmm_prodchange_manage",
                "prod.id,billno,prod.number", prodChangeFilter.toArray());
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("\u5546\u54c1{0}\u5b58\u5728\u5f85\u786e\u8ba4\u7684\u53d8\u66f4\u5355\uff1a{1}\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u4e0a\u4e0b\u67b6\u3002",
                    "PmmGoodsUpDownloadProdChgBillValidator_0", "scm-pmm-opplugin",
                    prodChangeManage.getString("prod.number"), prodChangeManage.getString("billno"));
            // A goods with several pending bills gets one message per bill, each naming that
            // bill's billno and the goods number from the query.
            this.addMessage(id2GoodsDynMap.get(prodChangeManage.getLong("prod.id")), msg);
        }
    }
}
