/*
 * When the option "option_directupload" reads as true, this collects the product-pool ids
 * referenced by the protocol entries of the operated bills and sends them straight through product
 * audit. A comma-separated "selectedProdPoolIds" option can narrow that set.
 * beginOperationTransaction gathers the ids and calls directUpload only when
 * MalOrderUtil.getDefaultMalVersion() is true and at least one id was found. directUpload builds
 * one pmm_prodaudit bill of upload type and runs save, submit and flowauditaccept on it in that
 * order. Each step's result passes through CommonUtil.check before the next step runs.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 商品上架-高级插件
 */
public class PmmGoodsUploadOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field of the bill entity is loaded, so the protocolentry rows and their prodpool
        // references are readable in beginOperationTransaction.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        // If the variable is absent, or holds a value Boolean.parseBoolean does not read as true,
        // the operation goes on with no audit bill created. For example, "TRUE" reads as true and
        // "yes" as false.
        if (!option.containsVariable("option_directupload")) {
            return;
        }
        String directUpload = option.getVariableValue("option_directupload");
        if (!Boolean.parseBoolean(directUpload)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty set means no filter, so every entry with a non-null prodpool is taken.
        Set<String> selectedProdPoolIdSet = new HashSet<>();
        if (option.containsVariable("selectedProdPoolIds")) {
            String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
            // Ids are compared as strings, so "101, 102" with a space yields " 102", which never
            // matches, and that pool is skipped.
            String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
            selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
        }
        List<Long> prodPoolIds = new ArrayList<>(64);
        for (DynamicObject dyn : dataEntities) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entryDyn : entryCol) {
                DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
                if (prodPoolDyn == null) {
                    continue;
                }
                // Example: with selected {"101"}, entries with pools 101 and 102 give prodPoolIds
                // [101]. A pool referenced by several entries is added once per entry, because the
                // ids go into a List.
                if (!selectedProdPoolIdSet.isEmpty() && !selectedProdPoolIdSet.contains(prodPoolDyn.getString("id"))) {
                    continue;
                }
                prodPoolIds.add(prodPoolDyn.getLong("id"));
            }
        }
        if (MalOrderUtil.getDefaultMalVersion() && !prodPoolIds.isEmpty()) {
            this.directUpload(prodPoolIds);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

    }

    private void directUpload(List<Long> prodPoolIds) {
        // All collected pools go into a single audit bill, made by the service registered under
        // "STANDARD".
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        PmmCreateProdAuditByProdPoolParam createProdAuditByProdPoolParam = new PmmCreateProdAuditByProdPoolParam();
        createProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
        createProdAuditByProdPoolParam.setBizType(PmmBizTypeEnum.UPLOAD.getVal());

        PmmProdAuditEntity prodAuditByProdPool = pmmProdAuditService.createProdAuditByProdPool(createProdAuditByProdPoolParam);
        DynamicObject prodAuditDyn = pmmProdAuditService.createProdAuditDyn(prodAuditByProdPool);

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        // The save runs with isStrict false, ishasright true and WF false, and the submit and
        // audit steps reuse this same option.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodaudit", new DynamicObject[]{prodAuditDyn}, operateOption);
        CommonUtil.check(operationResult);
        // Submit and flowauditaccept act on the ids the save reported as successful, so they
        // depend on the save having run first.
        CommonUtil.check(OperationServiceHelper.executeOperate("submit", "pmm_prodaudit", operationResult.getSuccessPkIds().toArray(), operateOption));
        CommonUtil.check(OperationServiceHelper.executeOperate("flowauditaccept", "pmm_prodaudit", operationResult.getSuccessPkIds().toArray(), operateOption));
    }
}
