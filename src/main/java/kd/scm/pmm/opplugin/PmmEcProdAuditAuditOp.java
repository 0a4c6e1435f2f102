/*
 * Audits product-audit bills by putting the mall goods of each bill's lines on shelf or off shelf,
 * depending on the bill's biztype ("1" on shelf, "2" off shelf). Goods ids from all bills are
 * first merged into two sets. Each set then drives platform operations on the matching
 * pbd_mallgoods_status records. For on-shelf goods, the price records of the goods whose status
 * rows were found are also saved. Every operation result goes through check, which throws on
 * failure, so the audit stops before its own transaction begins.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @desc 审核时按业务类型对商城商品执行上架或下架
 */
public class PmmEcProdAuditAuditOp extends AbstractOperationServicePlugIn {
    /**
     * These are the only fields that beforeExecuteOperationTransaction reads: the bill's biztype
     * and the goods id of each entry row.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Sets drop goods that appear in several bills or lines, so each goods is handled once. A
        // bill whose biztype is neither "1" nor "2" adds its goods to neither set.
        final Set<Long> uploadGoodsIdSet = new HashSet<>(1024);
        final Set<Long> downloadGoodsIdSet = new HashSet<>(1024);
        for (final DynamicObject dataEntity : dataEntities) {
            final String biztype = dataEntity.getString("biztype");
            // 获取单据的所有行
            final DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (final DynamicObject entry : entryCol) {
                final long goodsId = entry.getLong("goods.id");
                if ("1".equals(biztype)) { // 1-上架
                    uploadGoodsIdSet.add(goodsId);
                }
                if ("2".equals(biztype)) { // 2-下架
                    downloadGoodsIdSet.add(goodsId);
                }
            }
        }
        // One option is built here and passed to every sub-operation below. It turns off strict
        // mode and marks the caller as having rights.
        final OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        if (!uploadGoodsIdSet.isEmpty()) {
            // 1.对商品状态执行上架操作
            final Set<Long> uploadStatusIdSet = new HashSet<>(uploadGoodsIdSet.size());
            // Holds only goods that have a status row matching the filter below, so the price save
            // in step 2 covers just those goods, not every goods of the bills.
            final Set<Long> uploadStatusGoodsIdSet = new HashSet<>(1024);
            // Status rows of the on-shelf goods are limited to ecstatus "1". Try-with-resources
            // closes the DataSet even when check throws inside the block.
            try (final DataSet uploadDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status", "id,mallgoods.id", new QFilter[] {
                            new QFilter("mallgoods.id", "in", uploadGoodsIdSet).and("ecstatus", "=", "1") },
                    null)) {
                for (final Row row : uploadDs) {
                    uploadStatusIdSet.add(row.getLong("id"));
                    uploadStatusGoodsIdSet.add(row.getLong("mallgoods.id"));
                }
                // If no status row matched, mallupload is skipped and the price step simply finds
                // nothing to save.
                if (CollectionUtils.isNotEmpty(uploadStatusIdSet)) {
                    final OperationResult uploadResult = OperationServiceHelper.executeOperate("mallupload",
                            "pbd_mallgoods_status", uploadStatusIdSet.toArray(), option);
                    check(uploadResult);
                }
            }
            // 2.对上架商品的价格执行保存操作
            final Set<Long> uploadPriceIdSet = new HashSet<>(uploadStatusGoodsIdSet.size());
            try (final DataSet priceDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_price", "id",
                    new QFilter[] { new QFilter("mallgoods.id", "in", uploadStatusGoodsIdSet) }, null)) {
                for (final Row row : priceDs) {
                    uploadPriceIdSet.add(row.getLong("id"));
                }
                // The price save runs only when at least one price record was found for the goods
                // whose status rows were selected above.
                if (CollectionUtils.isNotEmpty(uploadPriceIdSet)) {
                    final OperationResult priceSaveResult = OperationServiceHelper.executeOperate("save",
                            "pbd_mallgoods_price", uploadPriceIdSet.toArray(), option);
                    check(priceSaveResult);
                }
            }
        }
        if (!downloadGoodsIdSet.isEmpty()) {
            // 3.对商品状态执行下架操作
            final Set<Long> downloadStatusIdSet = new HashSet<>(1024);
            // Unlike the on-shelf query, this one has no ecstatus condition, so every status row
            // of each off-shelf goods is selected.
            try (final DataSet downloadDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status", "id", new QFilter[] {
                            new QFilter("mallgoods.id", "in", downloadGoodsIdSet) },
                    null)) {
                for (final Row row : downloadDs) {
                    downloadStatusIdSet.add(row.getLong("id"));
                }
                final OperationResult downloadResult = OperationServiceHelper.executeOperate("malldownload",
                        "pbd_mallgoods_status", downloadStatusIdSet.toArray(), option);
                check(downloadResult);
            }
        }
    }

    /**
     * Returns silently on success. On failure it throws a KDBizException carrying the first error
     * or validation message, or the result's general message when that list is empty.
     */
    private void check(final OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                throw new KDBizException(operationResult.getMessage());
            } else {
                throw new KDBizException(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }
}
