/*
 * Submit operation for goods audit bills. It registers five validators and loads every bill field.
 * When the operation transaction ends, it converts the submitted bills into audit entities and has
 * the STANDARD PmmProdAuditService update the goods supply pool from them.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditBarcodeValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditSubmitValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

/**
 * 提交插件，根据商品审核单更新商品供应池.
 */
public class PmmProdAuditProtoclSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Compared with the save plugin, submit also adds the submit validator and the material
        // validator, on top of the protocol, protocol-uniqueness and barcode validators.
        e.addValidator(new PmmProdAuditSubmitValidator());
        e.addValidator(new PmmProdProtocolValidator());
        e.addValidator(new PmmMaterialValidator());
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
        e.addValidator(new PmmProdAuditBarcodeValidator());
    }

    /**
     * 添加 所有字段属性key到FieldKeys
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding every field key makes the data entities carry all properties, so the validators
        // and the service can read any field.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 操作事务结束时，更新商品供应池
     *
     * @param e 事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // The array is copied into a list because the service takes a List of bills.
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));
        // The service implementation is selected by the "STANDARD" key; a failed lookup is left to
        // the factory.
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        List<PmmProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);
        pmmProdAuditService.updateProdPoolBySaveProdAudit(pmmProdAuditEntityList);
    }

}
