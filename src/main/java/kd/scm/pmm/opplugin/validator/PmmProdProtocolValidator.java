/*
 * Validates product listing (upload) and delisting (download) request bills before the operation
 * runs. validate splits the submitted bills by biztype, turns each group into audit entities
 * through PmmProdAuditService, and passes them to checkUpload or checkDownload. Both checks gather
 * the goods ids of the lines and throw if there are none. They then query the product pool and
 * other open request bills of the same biztype, index both by PmmProdPoolUniqueKey, and attach
 * per-bill errors through dataEntities. checkUpload first runs pool rule checks among the
 * submitted bills themselves and aborts the whole batch with one combined exception if any fail.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolCheckResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 *
 * 商品上下架申请校验器
 * 
 */
public class PmmProdProtocolValidator extends AbstractValidator {

    /**
     * Adds every field of the bill entity, so all properties are loaded for the entity conversion
     * that validate performs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.addAll(getValidateContext().getBillEntityType().getAllFields().keySet());
        return propertys;
    }

    @Override
    public void validate() {
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        List<DynamicObject> uploadProdAuditDyns = new ArrayList<>(dataEntities.length);
        List<DynamicObject> downloadProdAuditDyns = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A bill whose biztype matches neither value is left out of both lists and gets no
            // check here.
            if (PmmBizTypeEnum.UPLOAD.getVal().equals(dynamicObject.getString("biztype"))) {
                uploadProdAuditDyns.add(dynamicObject);
            }
            if (PmmBizTypeEnum.DOWNLOAD.getVal().equals(dynamicObject.getString("biztype"))) {
                downloadProdAuditDyns.add(dynamicObject);
            }
        }
        // 校验上架
        if (!uploadProdAuditDyns.isEmpty()) {
            // Conversion and checking run only for a non-empty group, so a batch of delisting
            // bills alone never reaches checkUpload.
            List<PmmProdAuditEntity> uploadProdAuditEntityList =
                pmmProdAuditService.getPmmProdAuditEntityListByDyns(uploadProdAuditDyns);
            checkUpload(uploadProdAuditEntityList);
        }
        // 校验下架
        if (!downloadProdAuditDyns.isEmpty()) {
            List<PmmProdAuditEntity> downloadProdAuditEntityList =
                pmmProdAuditService.getPmmProdAuditEntityListByDyns(downloadProdAuditDyns);
            checkDownload(downloadProdAuditEntityList);
        }
    }

    // 校验下架
    private void checkDownload(List<PmmProdAuditEntity> downloadProdAuditEntityList) {
        Set<Long> goodsIdSet = new HashSet<>(downloadProdAuditEntityList.size());
        // Keyed by bill id so the loop over dataEntities can find each bill's entity. The initial
        // capacity is four times the bill count, for example 3 bills give 12.
        Map<Long, PmmProdAuditEntity> prodAuditId2EntityMap = new HashMap<>(downloadProdAuditEntityList.size() << 2);
        for (PmmProdAuditEntity pmmProdAuditEntity : downloadProdAuditEntityList) {
            prodAuditId2EntityMap.put(pmmProdAuditEntity.getId(), pmmProdAuditEntity);
            for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                long goodsId = pmmProdAuditItemEntity.getGoodsId();
                // Lines with goods id 0 are kept out of every query. If every line of every bill
                // is like that, the method throws and the whole operation fails, not only one
                // bill.
                if (goodsId != 0L) {
                    goodsIdSet.add(goodsId);
                }
            }
        }
        if (goodsIdSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少录入一行商品。", "PmmProdProtocolValidator_3",
                "scm-pmm-opplugin", new Object[0]));
        }
        // Selects pool rows for these goods whose mall status is neither SOLD nor UNSOLD. Any such
        // row whose key matches a line is reported as already delisted.
        QFilter prodPoolFilter = new QFilter("goods", "in", goodsIdSet).and("mallstatus", "not in",
            Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        Map<PmmProdPoolUniqueKey, PmmProdPool> uniqueKey2ProdPoolEntityMap =
            getUniqueKey2ProdPoolEntityMap(prodPoolFilter);
        // Finds other download bills on the same goods, leaving out the bills being validated by
        // id, whose cfmstatus or billstatus equals "A". A key match here is reported as a pending
        // delisting.
        QFilter prodAuditFilter =
            new QFilter("entryentity.goods", "in", goodsIdSet).and("id", "not in", prodAuditId2EntityMap.keySet())
                .and("biztype", "=", PmmBizTypeEnum.DOWNLOAD.getVal())
                .and(new QFilter("cfmstatus", "=", "A").or("billstatus", "=", "A"));
        PmmProdAuditService pmmProdAuditService =
            (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        Map<PmmProdPoolUniqueKey, PmmProdAuditEntity> uniqueKey2ProdAuditEntityMap =
            uniqueKey2ProdAuditEntityMap(prodAuditFilter, pmmProdAuditService);
        // Iterates dataEntities instead of the entity list so each error attaches to its own
        // ExtendedDataEntity. Upload bills are absent from prodAuditId2EntityMap and are skipped.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            PmmProdAuditEntity pmmProdAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (pmmProdAuditEntity != null) {
                for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                    // 查询重复，已下架的商品
                    PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
                    // The query selected rows by goods id, but only rows whose unique key equals
                    // the line's key count as conflicts.
                    PmmProdPool pmmProdPool = uniqueKey2ProdPoolEntityMap.get(uniqueKey);
                    if (pmmProdPool != null) {
                        // One line can receive both the delisted message and the pending-request
                        // message.
                        addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("商品{0}已下架。", "PmmProdProtocolValidator_4", "scm-pmm-opplugin",
                                pmmProdPool.getPmmGoodsInfo().getGoodsNumber()));
                    }
                    // 查询重复，正在下架中的商品
                    PmmProdAuditEntity otherPmmProdAuditEntity = uniqueKey2ProdAuditEntityMap.get(uniqueKey);
                    if (otherPmmProdAuditEntity != null) {
                        addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("商品{0}正在下架申请中，关联的下架申请单号是{1}。",
                                "PmmProdProtocolValidator_5", "scm-pmm-opplugin",
                                pmmProdAuditItemEntity.getGoodsNumber(), otherPmmProdAuditEntity.getBillNo()));
                    }
                }
            }
        }
    }

    /**
     * Runs one pool query and indexes the rows by the pool service's unique key. If two rows share
     * a key, the later row in query order replaces the earlier one.
     */
    private Map<PmmProdPoolUniqueKey, PmmProdPool> getUniqueKey2ProdPoolEntityMap(QFilter prodPoolFilter) {
        PmmProdPoolService pmmProdPoolService =
            (PmmProdPoolService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
        List<PmmProdPool> prodPools = pmmProdPoolService.getProdPoolsByFilters(Collections.singletonList(prodPoolFilter));
        Map<PmmProdPoolUniqueKey, PmmProdPool> uniqueKey2ProdPoolEntityMap = new HashMap<>(prodPools.size());
        for (PmmProdPool pmmProdPool : prodPools) {
            uniqueKey2ProdPoolEntityMap.put(pmmProdPoolService.getUniqueKey(pmmProdPool), pmmProdPool);
        }
        return uniqueKey2ProdPoolEntityMap;
    }

    // 校验上架
    private void checkUpload(List<PmmProdAuditEntity> uploadProdAuditEntityList) {
        // Keyed by goods id, so the same goods on several lines or bills collapses to one entry.
        // Only the key set is used later, as the goods filter.
        Map<Long, PmmProdAuditItemEntity> prodIds2ProdAuditItemMap = new HashMap<>(uploadProdAuditEntityList.size() << 2);
        Map<Long, PmmProdAuditEntity> prodAuditId2EntityMap = new HashMap<>(uploadProdAuditEntityList.size() << 2);
        for (PmmProdAuditEntity pmmProdAuditEntity : uploadProdAuditEntityList) {
            prodAuditId2EntityMap.put(pmmProdAuditEntity.getId(), pmmProdAuditEntity);
            for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                if (pmmProdAuditItemEntity.getGoodsId() != 0L) {
                    prodIds2ProdAuditItemMap.put(pmmProdAuditItemEntity.getGoodsId(), pmmProdAuditItemEntity);
                }
            }
        }
        if (prodIds2ProdAuditItemMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少录入一行商品。", "PmmProdProtocolValidator_3",
                "scm-pmm-opplugin", new Object[0]));
        }
        // 校验当前单据重复
        PmmProdAuditService pmmProdAuditService =
            (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        // Builds the pool records these bills would upsert, keyed by unique key. They then receive
        // region data so the checks below can compare them with each other.
        Map<PmmProdPoolUniqueKey, PmmProdPool> candidateUpsertProdPoolMap =
            pmmProdAuditService.getCandidateUpsertProdPools(uploadProdAuditEntityList);
        PmmProdPoolService pmmProdPoolService =
            (PmmProdPoolService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
        List<PmmProdPool> candidateUpsertProdPools = new ArrayList<>(candidateUpsertProdPoolMap.values());
        pmmProdPoolService.addPmmPoolRegionInfo(candidateUpsertProdPools);
        StringBuilder errorMsgBuilder = new StringBuilder();
        Set<Long> invalidGoodsIdSet = new HashSet<>(candidateUpsertProdPools.size());
        // Checks each candidate against the full candidate list, which includes itself.
        // invalidGoodsIdSet keeps only one message per product id, so several failing pools of one
        // product add one line to the combined message.
        for (PmmProdPool pmmProdPool : candidateUpsertProdPools) {
            PmmProdPoolCheckResult checkResult = pmmProdPoolService.check(pmmProdPool, candidateUpsertProdPools);
            if (!checkResult.isSuccess()) {
                if (invalidGoodsIdSet.add(pmmProdPool.getProductId())) {
                    errorMsgBuilder.append(checkResult.getErrorMsg()).append(System.lineSeparator());
                }
            }
        }
        // Any conflict inside the submitted batch throws here. The checks against stored data
        // therefore run only when nothing failed, and invalidGoodsIdSet is still empty at that
        // point.
        if (errorMsgBuilder.length() > 0) {
            throw new KDBizException(errorMsgBuilder.toString());
        }
        // 校验重复，已上架的商品
        QFilter prodPoolFilter = new QFilter("goods", "in", prodIds2ProdAuditItemMap.keySet());
        QFilter noProtocolQFilter = new QFilter("protocol", "=", 0L);
        QFilter protocolQFilter = new QFilter("protocol", "!=", 0L);
        protocolQFilter
            .and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
                .or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()))
            .and("salestatus", "in", new String[] {"A", "C"});
        // Selects pool rows of these goods that either have protocol 0, or have a protocol and are
        // in SOLD or UNSOLD mall status with salestatus "A" or "C".
        prodPoolFilter.and(noProtocolQFilter.or(protocolQFilter));
        Map<PmmProdPoolUniqueKey, PmmProdPool> uniqueKey2ProdPoolEntityMap = getUniqueKey2ProdPoolEntityMap(prodPoolFilter);
        // Finds other open upload bills on the same goods, leaving out the bills under validation,
        // under the same "A" status rule used for delisting.
        QFilter prodAuditFilter = new QFilter("entryentity.goods", "in", prodIds2ProdAuditItemMap.keySet())
            .and("id", "not in", prodAuditId2EntityMap.keySet())
            .and("biztype", "=", PmmBizTypeEnum.UPLOAD.getVal())
            .and(new QFilter("cfmstatus", "=", "A").or("billstatus", "=", "A"));
        Map<PmmProdPoolUniqueKey, PmmProdAuditEntity> uniqueKey2ProdAuditEntityMap =
            uniqueKey2ProdAuditEntityMap(prodAuditFilter, pmmProdAuditService);
        // Builds the pool records that those pending bills would upsert and gives them region
        // data. A submitted candidate is compared with them when no pending bill shares its key.
        Map<PmmProdPoolUniqueKey, PmmProdPool> uploadingProdPoolMap =
            pmmProdAuditService.getCandidateUpsertProdPools(new ArrayList<>(uniqueKey2ProdAuditEntityMap.values()));
        List<PmmProdPool> uploadingProdPools = new ArrayList<>(uploadingProdPoolMap.values());
        pmmProdPoolService.addPmmPoolRegionInfo(uploadingProdPools);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            PmmProdAuditEntity pmmProdAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (pmmProdAuditEntity != null) {
                for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                    // 查询重复，已上架且关联协议的商品
                    PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
                    // Uses remove, not get, so each matched row is taken out of the map. A second
                    // line with the same key finds nothing and reports nothing. Whatever remains
                    // afterwards is the set of stored rows that no submitted line maps to.
                    PmmProdPool conflictProdPool = uniqueKey2ProdPoolEntityMap.remove(uniqueKey);
                    // Rows with a null or 0 protocol id are removed without a message. They only
                    // drop out of the comparison set built next.
                    if (conflictProdPool != null && conflictProdPool.getProtocolId() != null
                        && conflictProdPool.getProtocolId() != 0L) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已上架，关联的协议为{1}。",
                            "PmmProdProtocolValidator_6", "scm-pmm-opplugin",
                            conflictProdPool.getPmmGoodsInfo().getGoodsNumber(),
                            conflictProdPool.getPmmProtocolItemInfo().getProtocolBillNo()));
                    }
                }
            }
        }
        // Holds the stored pool rows that no submitted line claimed. Candidates are checked
        // against these, so a line is never compared with the stored row that carries its own key.
        List<PmmProdPool> otherEntryProdPools = new ArrayList<>(uniqueKey2ProdPoolEntityMap.values());
        pmmProdPoolService.addPmmPoolRegionInfo(otherEntryProdPools);
        // 校验重复，正在上架中的商品
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            PmmProdAuditEntity pmmProdAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (pmmProdAuditEntity != null) {
                for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                    PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
                    // Returns null when the batch produced no candidate for this key, and then
                    // only the pending-bill lookup applies.
                    PmmProdPool pmmProdPool = candidateUpsertProdPoolMap.get(uniqueKey);
                    if (pmmProdPool != null) {
                        PmmProdPoolCheckResult checkResult =
                            pmmProdPoolService.check(pmmProdPool, otherEntryProdPools);
                        if (!checkResult.isSuccess()) {
                            // Shares invalidGoodsIdSet with the pending-pool check below, so each
                            // product gets at most one rule-check message across both comparisons
                            // and all bills.
                            if (invalidGoodsIdSet.add(pmmProdPool.getProductId())) {
                                addErrorMessage(extendedDataEntity, checkResult.getErrorMsg());
                            }
                        }
                    }
                    // A pending upload bill with the same key is reported by bill number. The
                    // comparison with pending pools runs only when no such bill exists.
                    PmmProdAuditEntity conflictPmmProdAuditEntity = uniqueKey2ProdAuditEntityMap.get(uniqueKey);
                    if (conflictPmmProdAuditEntity != null) {
                        addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("商品{0}正在上架申请中，关联的上架申请单号是{1}。",
                                "PmmProdProtocolValidator_7", "scm-pmm-opplugin",
                                pmmProdAuditItemEntity.getGoodsNumber(), conflictPmmProdAuditEntity.getBillNo()));
                    } else if (pmmProdPool != null){
                        PmmProdPoolCheckResult checkResult =
                            pmmProdPoolService.check(pmmProdPool, uploadingProdPools);
                        if (!checkResult.isSuccess()) {
                            if (invalidGoodsIdSet.add(pmmProdPool.getProductId())) {
                                addErrorMessage(extendedDataEntity, checkResult.getErrorMsg());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexes every line of the matching bills by its unique key. When several bills hold the same
     * key, the one listed last wins, so a message names only one conflicting bill number.
     */
    private Map<PmmProdPoolUniqueKey, PmmProdAuditEntity> uniqueKey2ProdAuditEntityMap(QFilter prodAuditFilter,
        PmmProdAuditService pmmProdAuditService) {
        List<PmmProdAuditEntity> pmmProdAuditEntityList =
            pmmProdAuditService.getPmmProdAuditEntityListByFilters(Collections.singletonList(prodAuditFilter));
        Map<PmmProdPoolUniqueKey, PmmProdAuditEntity> uniqueKey2ProdAuditEntityMap =
            new HashMap<>(pmmProdAuditEntityList.size() << 2);
        for (PmmProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
            for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                uniqueKey2ProdAuditEntityMap.put(pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity),
                    pmmProdAuditEntity);
            }
        }
        return uniqueKey2ProdAuditEntityMap;
    }
}
