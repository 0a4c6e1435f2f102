/*
 * Audits goods supply-pool rows and keeps the protocol entries of the matching goods-management
 * records in line with them. Inside the transaction, the audited pool rows are grouped by goods id
 * and those goods are loaded. For each pool row, the matching protocolentry row is updated or a
 * new one is added. When any audited pool row of a goods has a protocol, entries for pools without
 * a protocol are removed. The goods are then saved and the removed pools deleted. After the
 * transaction, audited rows whose mall status is sold go through the "sold" operation. The three
 * prepared fields are the ones both steps read.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品供应池审核插件，维护商品管理的协议分录.
 */
public class PmmProdPoolAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PmmProdPoolAuditOp.class);

    /**
     * 重写add属性key到fieldKeys
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // goods.id and protocol.id are later read as goods_id and protocol_id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("goods.id");
        fieldKeys.add("protocol.id");
        fieldKeys.add("mallstatus");
    }

    /**
     * 操作事务开始时
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        addProdEntry(dataEntities);
    }

    /**
     * description: 添加分录到protocolentry,维护关联协议内容.
     *
     * @param prodPoolDynArray 商品供应池数据
     */
    private void addProdEntry(DynamicObject[] prodPoolDynArray) {
        Map<Long, List<DynamicObject>> prodIdAndPoolsMap = new HashMap<>(prodPoolDynArray.length);
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            // Pool rows with no goods (id 0) are left out, so they add no entries.
            if (0L != prodPoolDyn.getLong("goods_id")) {
                List<DynamicObject> prodPools = prodIdAndPoolsMap.computeIfAbsent(prodPoolDyn.getLong("goods_id"), k -> new ArrayList<>(prodPoolDynArray.length));
                prodPools.add(prodPoolDyn);
            }
        }

        // load pmm_prodmanage对象 动态集合
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", "id,status,isprotocolprod,protocolentry.prodpool,protocolentry.prodpool.mallstatus,protocolentry.protocol", new QFilter[]{
                new QFilter("id", "in", prodIdAndPoolsMap.keySet())});
        // The goods above were loaded only for ids present in the map, so the map lookup below
        // returns a list for each loaded goods.
        List<Long> deleteProdPoolIdList = new ArrayList<>(prodDynArray.length);
        for (DynamicObject prodDyn : prodDynArray) {
            List<DynamicObject> prodPoolDynList = prodIdAndPoolsMap.get(prodDyn.getLong("id"));
            // For example, if pools P1 (no protocol) and P2 (protocol 7) are audited for one
            // goods, hasProtocolGoods is true for that goods.
            boolean hasProtocolGoods = false;
            for (DynamicObject dynamicObject : prodPoolDynList) {
                if (0L != dynamicObject.getLong("protocol_id")) {
                    hasProtocolGoods = true;
                    break;
                }
            }
            List<DynamicObject> needDeleteProdPoolEntryCol = new ArrayList<>(prodPoolDynList.size());
            for (DynamicObject prodPoolDyn : prodPoolDynList) {
                DynamicObjectCollection prodProtocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
                boolean addNew = true;
                for (DynamicObject entryDyn : prodProtocolEntry) {
                    DynamicObject entryProdPoolDyn = entryDyn.getDynamicObject("prodpool");
                    if (null == entryProdPoolDyn) {
                        continue;
                    }
                    // 分录中已存在该供应池,更新协议
                    if (prodPoolDyn.getLong("id") == entryProdPoolDyn.getLong("id")) {
                        addNew = false;
                        long protocolId = prodPoolDyn.getLong("protocol_id");
                        // A matched entry takes the pool's protocol id, which may be 0.
                        // isprotocolprod is only ever switched to true here, never back to false.
                        entryDyn.set("protocol_id", protocolId);
                        if (protocolId != 0) {
                            prodDyn.set("isprotocolprod", Boolean.TRUE);
                        }
                        continue;
                    }
                    // For example, suppose a goods has an entry for pool P1 without a protocol,
                    // and pool P3 with a protocol is audited. The P1 entry is queued for removal
                    // and P1's id for deletion, and P3 gets a new entry.
                    if (0L == entryProdPoolDyn.getLong("protocol_id") && hasProtocolGoods) {
                        // 存在协议商品时,删除非协议的供应池分录
                        needDeleteProdPoolEntryCol.add(entryDyn);
                        deleteProdPoolIdList.add(entryProdPoolDyn.getLong("id"));
                    }
                }
                // Removal happens after the inner loop so the collection is not changed while it
                // is being iterated.
                prodProtocolEntry.removeAll(needDeleteProdPoolEntryCol);
                if (addNew) {
                    // A pool row without a matching entry gets a new one. The protocol is set only
                    // when the pool row has one.
                    DynamicObject newProdProtocolEntry = prodProtocolEntry.addNew();
                    newProdProtocolEntry.set("prodpool", prodPoolDyn);
                    DynamicObject protocol = prodPoolDyn.getDynamicObject("protocol");
                    if (null != protocol) {
                        prodDyn.set("isprotocolprod", Boolean.TRUE);
                        newProdProtocolEntry.set("protocol", protocol);
                    }
                }
            }
        }
        // The goods are saved before the non-protocol pools are deleted.
        SRMStoreDataTraceHelper.saveStoreData(prodDynArray);// 保存商品管理
        OperateOption option = OperateOption.create();
        // The same option variables are passed to the delete here and to the sold operation below.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        if (!deleteProdPoolIdList.isEmpty()) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "pmm_prodpool", deleteProdPoolIdList.toArray(), option);
            // A failed delete is only logged as a warning; the audit itself goes on.
            if (!operationResult.isSuccess()) {
                logger.warn(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * 操作事务提交后
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        uploadedProdSoldPublish(dataEntities);
    }

    /**
     * 对已售商品执行已售操作
     *
     * @param prodPoolDynArray 商品供应池对象
     */
    private void uploadedProdSoldPublish(DynamicObject[] prodPoolDynArray) {
        List<Long> prodSoldProdIds = new ArrayList<>(prodPoolDynArray.length);
        // 过滤出商城状态为已售的供应池数据
        for (DynamicObject dynamicObject : prodPoolDynArray) {
            String mallStatus = dynamicObject.getString("mallstatus");
            // Only rows whose mallstatus equals the sold value are passed on; other statuses are
            // ignored.
            if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                prodSoldProdIds.add(dynamicObject.getLong("id"));
            }
        }
        // With no sold rows, the operation call is skipped.
        if (prodSoldProdIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // This runs after the audit transaction, so the audit is already stored whatever the sold
        // operation returns; its result goes to CommonUtil.check.
        CommonUtil.check(OperationServiceHelper.executeOperate("sold", "pmm_prodpool", prodSoldProdIds.toArray(), option));
    }


}
