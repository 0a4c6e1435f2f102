/*
 * Checks a batch of product audit bills for goods entered more than once, and fails the whole
 * operation when any are found. The data entities are unwrapped to DynamicObjects and turned into
 * audit entities by the product audit service. Every item of every bill then gets a unique key,
 * which the product pool service compares against the keys already seen. A goods number is
 * recorded each time its key matches an earlier one. One exception lists all recorded numbers.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 商品重复录入校验
 */
public class PmmMaterialValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        List<DynamicObject> prodAuditDyns = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            prodAuditDyns.add(extendedDataEntity.getDataEntity());
        }

        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(
                PmmProdAuditService.class, "STANDARD");

        List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);

        List<PmmProdPoolUniqueKey> uniqueKeys = new ArrayList<>(pmmProdAuditEntityList.size());

        // A set, so a goods number that repeats three times still appears only once in the
        // message.
        Set<String> duplicateGoodsNumberSet = new HashSet<>(pmmProdAuditEntityList.size());

        PmmProdPoolService pmmProdPoolService = (PmmProdPoolService) PmmBusinessServiceFactory.getServiceThrowable(
                PmmProdPoolService.class, "STANDARD");

        for (PmmProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
            for (PmmProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                // 唯一键
                PmmProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
                // Keys are gathered across all bills of the batch, so a repeat inside one bill and
                // a repeat across two bills both count. Example: items A, B, A2 where A2 matches A
                // leaves keys [A, B] and records A2's goods number.
                if (pmmProdPoolService.matchUniqueKey(uniqueKey, uniqueKeys)) {
                    duplicateGoodsNumberSet.add(pmmProdAuditItemEntity.getGoodsNumber());
                } else {
                    // Only the first item with a given key is stored; later matches are never
                    // added, so the key list holds one entry per distinct key.
                    uniqueKeys.add(pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity));
                }
            }
        }

        // Throws instead of calling addErrorMessage, so the batch fails at once with no per-entity
        // error. Numbers are joined with commas in HashSet order, which is unspecified.
        if (!duplicateGoodsNumberSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("存在重复录入的商品，请修改：{0}。",
                    "PmmMaterialValidator_0", "scm-pmm-opplugin",
                    StringUtils.join(duplicateGoodsNumberSet.toArray(), ",")));
        }
    }
}
