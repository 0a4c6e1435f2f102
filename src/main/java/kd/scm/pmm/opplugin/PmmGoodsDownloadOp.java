/*
 * Handles a goods off-shelf operation. Inside the transaction it marks a goods as sold out when
 * any of its protocol entries has no protocol. It also gathers the product pools of those entries,
 * optionally limited to the comma-separated pool ids in the selectedProdPoolIds option. When
 * option_directdownload is true, the default mall version is active and at least one pool was
 * gathered, directDownload builds a download-type product audit for those pools and runs save,
 * submit and flowauditaccept on it. Each of these steps is checked through CommonUtil.check.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 商品下架生成商品审核
 */
public class PmmGoodsDownloadOp extends AbstractOperationServicePlugIn {
    
    /** 协议分录 */
    public static final String PROTOCOLENTRY = "protocolentry";
    
    /** 协议 */
    public static final String PROTOCOL = "protocol";
    
    /** 上架状态 */
    public static final String MALLSTATUS = "mallstatus";
    
    /**
     * The protocol entries, their protocol and their pool are loaded here because the transaction
     * step checks each entry for a protocol and collects its pool.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(MALLSTATUS);
        fieldKeys.add(PROTOCOLENTRY);
        fieldKeys.add(PROTOCOLENTRY + "." + PROTOCOL);
        fieldKeys.add(PROTOCOLENTRY + ".prodpool");
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // An empty set means no filter, so the pool of every entry is collected.
        Set<String> selectedProdPoolIdSet = new HashSet<>();
        OperateOption option = this.getOption();
        // 获取选中的产品池集合
        if (option.containsVariable("selectedProdPoolIds")) {
            String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
            // For example "11,12" gives {"11","12"}. Ids stay strings because they are compared
            // with the pool id read as a string.
            String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
            selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
        }
        
        //判断商品是否有协议 
        //若没有协议 将上架状态设为无货
        List<Long> prodPoolIds = new ArrayList<>(64);
        DynamicObject[] dataEntities = e.getDataEntities();
        
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PROTOCOLENTRY);
            for (DynamicObject entry : dynamicObjectCollection) {
                DynamicObject protocol = entry.getDynamicObject(PROTOCOL);
                // A single entry without a protocol is enough to set the whole goods' mall status
                // to sold out. Later entries never set it back.
                if (protocol == null) {
                    // 修改商品上架状态为无货
                    dynamicObject.set(MALLSTATUS, MallStatusEnum.SOLDOUT.getVal());
                }
                DynamicObject prodPoolDyn = entry.getDynamicObject("prodpool");
                if (prodPoolDyn != null) {
                    // 如果该产品池Id在selectedProdPoolIdSet中，则添加
                    if (selectedProdPoolIdSet.isEmpty() || selectedProdPoolIdSet.contains(prodPoolDyn.getString("id"))) {
                        prodPoolIds.add(prodPoolDyn.getLong("id"));
                    }
                }
            }
        }
        
        // 直接下架开关为true
        if (option.containsVariable("option_directdownload")) {
            String directDownload = option.getVariableValue("option_directdownload");
            // All three conditions must hold. Without the option, or with any value other than
            // "true", no audit bill is created.
            if (Boolean.parseBoolean(directDownload) && MalOrderUtil.getDefaultMalVersion() && !prodPoolIds.isEmpty()) {
                this.directDownload(prodPoolIds);
            }
        }
    }
    
    private void directDownload(List<Long> prodPoolIds) {
        
        // The service is looked up under the "STANDARD" key; getServiceThrowable is used for the
        // lookup.
        PmmProdAuditService pmmProdAuditService =
            (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
        // The parameter carries the collected pool ids and the download biz type. The service
        // turns it into an audit entity, then into a pmm_prodaudit data object.
        PmmCreateProdAuditByProdPoolParam createProdAuditByProdPoolParam = new PmmCreateProdAuditByProdPoolParam();
        createProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
        createProdAuditByProdPoolParam.setBizType(PmmBizTypeEnum.DOWNLOAD.getVal());
        PmmProdAuditEntity prodAuditByProdPool = pmmProdAuditService.createProdAuditByProdPool(createProdAuditByProdPoolParam);
        DynamicObject prodAuditDyn = pmmProdAuditService.createProdAuditDyn(prodAuditByProdPool);
        
        // The same option goes to all three operations. Besides non-strict mode and rights, it
        // sets the WF variable to false.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodaudit",
            new DynamicObject[] {prodAuditDyn}, operateOption);
        CommonUtil.check(operationResult);
        
        // Submit and flowauditaccept run in that order, both on the pk ids that the save reported
        // as successful. A failed save has already thrown before this point.
        CommonUtil.check(OperationServiceHelper.executeOperate("submit", "pmm_prodaudit",
            operationResult.getSuccessPkIds().toArray(), operateOption));
        CommonUtil.check(OperationServiceHelper.executeOperate("flowauditaccept", "pmm_prodaudit",
            operationResult.getSuccessPkIds().toArray(), operateOption));
    }
    
}
