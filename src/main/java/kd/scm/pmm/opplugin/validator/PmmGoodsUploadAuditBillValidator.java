/*
 * Stops goods from being shelved while an upload-type audit bill for the same goods and pool entry
 * is still pending. validate reads an optional comma-separated selection of pool ids from the
 * operation options. It turns each selected pool entry of each goods into a unique key through
 * PmmProdPoolService. It then loads the pending audit bills for the goods through
 * PmmProdAuditService and marks the goods whose key matches an item of those bills. Both services
 * are fetched from PmmBusinessServiceFactory under "STANDARD".
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 商品上架时，商品不能存在待审批的上架审批单
 */
public class PmmGoodsUploadAuditBillValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The added properties make each loaded goods carry its protocol entry rows with the pool
        // and protocol fields used below.
        Set<String> propertys = super.preparePropertys();
        propertys.add("protocolentry");
        propertys.add("protocolentry.id");
        propertys.add("protocolentry.protocol.protocolstatus");
        propertys.add("protocolentry.prodpool.mallstatus");
        propertys.add("protocolentry.prodpool.protocolentry.id");
        propertys.add("protocolentry.prodpool.protocol.id");
        propertys.add("protocolentry.prodpool.goods");
        propertys.add("protocol");
        propertys.add("status");
        return propertys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        // 取高级页面选中数据
        OperateOption option = this.getOption();
        Set<String> selectedProdPoolIdSet = new HashSet<>();
        // With no selectedProdPoolIds variable the set stays empty and every pool entry is
        // checked. With it, only entries whose pool id string is listed are checked; for example,
        // "11,12" limits the check to pools 11 and 12. An empty variable value splits to one empty
        // string, so the set is non-empty and no pool id matches.
        if (option.containsVariable("selectedProdPoolIds")) {
            String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
            String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
            selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
        }
        // 取商品信息
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Goods ids feed the audit bill filter, while pool keys are collected separately for the
        // per-item match.
        Set<Long> goodsIdSet = new HashSet<>(dataEntities.length);

        PmmProdPoolService pmmProdPoolService = (PmmProdPoolService)PmmBusinessServiceFactory
                .getServiceThrowable(PmmProdPoolService.class, "STANDARD");

        // 上架信息条件
        Map<PmmProdPoolUniqueKey, ExtendedDataEntity> key2EntityMap = new HashMap<PmmProdPoolUniqueKey, ExtendedDataEntity>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            goodsIdSet.add(dyn.getLong("id"));

            DynamicObjectCollection prodPoolEntryCol = dyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject prodPoolEntryDyn : prodPoolEntryCol) {
                DynamicObject prodPoolDyn = prodPoolEntryDyn.getDynamicObject("prodpool");
                // Entries without a pool, or with a pool outside a non-empty selection, add no
                // key.
                if (prodPoolDyn != null
                        && (selectedProdPoolIdSet.isEmpty()
                                || selectedProdPoolIdSet.contains(prodPoolDyn.getString("id")))) {
                    PmmProdPool pmmProdPool = pmmProdPoolService.getPmmProdPool(prodPoolDyn);
                    // When two entities yield the same key, the later one replaces the earlier, so
                    // the error goes to the last entity with that key.
                    key2EntityMap.put(pmmProdPoolService.getUniqueKey(pmmProdPool), extendedDataEntity);
                }
            }
        }

        // 取商品未审批的上架审批单
        QFilter prodAuditFilter =
                new QFilter("entryentity.goods", "in", goodsIdSet)
                        .and("cfmstatus", "!=", "B")
                        .and("cfmstatus", "!=", "D")
                        .and("cfmstatus", "!=", "C")// 未审批的单据
                        .and("biztype", "=",
                        PmmBizTypeEnum.UPLOAD.getVal());
        // The filter built above selects bills with an item on any of the goods, cfmstatus other
        // than B, C and D, and biztype equal to PmmBizTypeEnum.UPLOAD. The narrowing to pool
        // entries happens afterwards, by key matching.
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory
                .getServiceThrowable(PmmProdAuditService.class, "STANDARD");

        List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService
                .getPmmProdAuditEntityListByFilters(Collections.singletonList(prodAuditFilter));
        // 校验上架单中是否包含当前想要上架的信息
        for (PmmProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
            for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
                // The key list is rebuilt from the map for every audit item, and matching is left
                // to matchUniqueKey. The entity to mark is then fetched with the item's own key.
                if (pmmProdPoolService.matchUniqueKey(uniqueKey, new ArrayList<>(key2EntityMap.keySet()))) {
                    String msg = ResManager.loadKDString("\u5546\u54c1{0}\u5b58\u5728\u672a\u5ba1\u6279\u7684\u4e0a\u67b6\u5ba1\u6279\u5355\uff1a{1}\uff0c\u8bf7\u5148\u5ba1\u6279\u901a\u8fc7\u3002",
                            "PmmGoodsUploadAuditBillValidator_0", "scm-pmm-opplugin",
                            pmmProdAuditItemEntity.getGoodsNumber(), pmmProdAuditEntity.getBillNo());
                    // Each matching item adds one error, so a goods found in several pending bill
                    // items gets one message per item, each naming the bill number.
                    this.addErrorMessage(key2EntityMap.get(uniqueKey),
                            msg);
                }
            }
        }

    }
}
