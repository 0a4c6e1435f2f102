/*
 * Save operation for goods audit bills. Before the transaction it defaults the confirmation
 * status. It registers the protocol, protocol-uniqueness and barcode validators. When the
 * transaction ends, it updates the goods supply pool through the STANDARD PmmProdAuditService, in
 * the same way as the submit plugin.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.opplugin.validator.PmmProdAuditBarcodeValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

/**
 * 保存插件，根据商品审核单更新商品供应池.
 */
public class PmmProdAuditSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 添加 所有字段属性key到FieldKeys
     *
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field key is loaded so the validators and the service can read any bill property.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 操作事务执行前，确认状态为空时设为默认值.
     *
     * @param e 操作参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            // Only a null status is defaulted; an existing value, even an empty one, is kept.
            if (info.get("cfmstatus") == null) {
                // The status is set inside the transaction, before the bills are written, so saved
                // bills without a status are stored with "E".
                info.set("cfmstatus", "E");
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmProdProtocolValidator());
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
        e.addValidator(new PmmProdAuditBarcodeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));
        // The same conversion and pool update as on submit, so saving and submitting both bring
        // the pool in line with the bill.
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);
        pmmProdAuditService.updateProdPoolBySaveProdAudit(pmmProdAuditEntityList);
    }
}
