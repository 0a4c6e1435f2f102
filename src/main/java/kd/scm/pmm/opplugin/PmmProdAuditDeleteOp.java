/*
 * Deletes product audit bills and cleans up what they touched when the deletion transaction ends.
 * The STANDARD audit service turns the deleted bills into audit entities and updates the goods
 * pool from them. Then every goods on their entries with status A is deleted from pmm_prodmanage.
 * A failed deletion is logged rather than thrown.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 删除操作插件
 *
 */
public class PmmProdAuditDeleteOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PmmProdAuditDeleteOp.class);

    /**
     * 准备属性字段支持事件
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads each entry's goods and goods status, both read later, plus every field of the bill
        // type.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.status");
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * EndOperationTransaction重写
     *
     * <pre>
     * 节点：结束事务事件
     * 1. 根据删除的单据更新商品池数据
     * 2. 删除单据分录中状态为A的商品
     * </pre>
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));
        // The pool update through this service runs before the goods deletion below.
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory
            .getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);
        // 删除时更新商品池中的数据
        pmmProdAuditService.updateProdPoolByDeleteProdAudit(pmmProdAuditEntityList);

        List<Long> goodIds = new ArrayList<>(1024);
        for (DynamicObject info : dynamicObjects) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            // Entries without goods are skipped; only goods in status A are collected, and a goods
            // on two entries is added twice.
            for (DynamicObject row : entryCol) {
                DynamicObject good = row.getDynamicObject("goods");
                if (null == good) {
                    continue;
                }
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
            }
        }
        if (!goodIds.isEmpty()) {
            deleteSaveGoods(goodIds);
        }
    }

    private void deleteSaveGoods(List<Long> goodIds) {
        if (goodIds.size() > 0) {

            OperateOption deleteOption = OperateOption.create();
            // The delete runs non-strict with rights granted; on failure the operation goes on and
            // the error details are written to the log.
            deleteOption.setVariableValue("isStrict", "false");
            deleteOption.setVariableValue("ishasright", "true");

            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodIds.toArray(), deleteOption);
            if (!deleteResult.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }
    }
}
