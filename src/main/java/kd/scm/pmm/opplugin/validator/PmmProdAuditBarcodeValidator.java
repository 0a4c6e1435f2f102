/*
 * Checks product-audit documents for barcode conflicts in three passes over the same data
 * entities. The first pass walks each entry row that has goods and a barcode. It flags goods given
 * more than one barcode and fills per-document maps (barcode to goods numbers, document id to
 * goods ids), plus a flat barcode list and a supplier id set. The second pass reads the barcode
 * maps to flag a barcode shared by several goods within one document. The third queries
 * pmm_prodmanage with the collected barcodes and suppliers, and flags rows whose barcode is
 * already held by a different product of the same supplier; documents with biztype "2" are skipped
 * by every pass.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品条形码校验
 */
public class PmmProdAuditBarcodeValidator extends AbstractValidator {
    /**
     * Resource project name passed to each ResManager.loadKDString call in this class.
     */
    private static final String SCM_PMM_OPPLUGIN = "scm-pmm-opplugin";

    @Override
    public void validate() {
        // Gathered across all documents with duplicates kept, and used only as the IN list for the
        // barcode filter of the pmm_prodmanage query.
        List<String> barcodes = new ArrayList<>(1024);
        // Supplier ids of documents that contributed at least one barcoded row; used as the second
        // IN filter of the query.
        Set<Long> supIds = new HashSet<>(1024);

        // Document id to (barcode to goods numbers); the second pass reads it to find one barcode
        // used by several goods.
        Map<Long, Map<String, Set<String>>> prodAuditId2BarcodeMap = new HashMap<>(1024);
        // Document id to the goods ids in that document; the third pass reads it so that an
        // existing product which is itself in the document is not reported.
        Map<Long, Set<Long>> prodAuditId2GoodsIdMap = new HashMap<>(1024);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // Goods id to the distinct barcodes seen for it in this document only, so a goods
            // repeated across rows must keep one barcode.
            Map<Long, Set<String>> goodsId2BarcodeSetMap = new HashMap<>(64);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            // Documents with biztype "2" add no barcodes and no barcode map, so the later passes
            // skip them too.
            if ("2".equals(dataEntity.getString("biztype"))) {
                continue;
            }
            Map<String, Set<String>> barcodeMap = new HashMap<>(1024);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            Set<Long> goodsSet = new HashSet<>(1024);
            // Goods already reported for mixed barcodes; add returns false on a second hit, so
            // each goods yields at most one message per document.
            Set<Long> invalidGoodsIdSet = new HashSet<>(entrys.size());
            for (DynamicObject row : entrys) {
                DynamicObject goodsDyn = row.getDynamicObject("goods");
                if (null == goodsDyn || StringUtils.isEmpty(row.getString("barcode"))) {
                    continue;
                }
                String barcode = row.getString("barcode");
                /**
                 * 当前单据同商品存在多个条码。
                 */
                Set<String> barcodeSet = goodsId2BarcodeSetMap.computeIfAbsent(row.getLong("goods_id"), key -> new HashSet<>(entrys.size()));
                barcodeSet.add(barcode);
                // Example: goods G on rows with barcodes "A", "B", "C"; the set reaches size 2 at
                // "B" and reports, then at "C" add returns false and nothing more is added.
                if (barcodeSet.size() > 1 && invalidGoodsIdSet.add(goodsDyn.getLong("id"))) {
                    String msg = ResManager.loadKDString("商品{0}存在多个分录中，条形码需要一致。", "PmmProdAuditBarcodeValidator_4", SCM_PMM_OPPLUGIN, goodsDyn.getString("number"));
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                barcodes.add(barcode);
                // The supplier comes from the document header, so it is added once per barcoded
                // row but the set keeps a single copy.
                supIds.add(dataEntity.getLong("supplier.id"));

                /**
                 * 同一张单子中存在多个相同的商品条码时，同时标记出该些商品时用于在之后循环调出相同条码的商品编号
                 */
                Set<String> goodsNumberSet = new HashSet<>(1024);
                if (null != barcodeMap.get(barcode)) {
                    goodsNumberSet = barcodeMap.get(barcode);
                }
                goodsNumberSet.add(row.getDynamicObject("goods").getString("number"));
                // Reusing the existing set means a barcode used by goods P1 and P2 ends up mapped
                // to {P1, P2}; a size above one is what the second pass reports.
                barcodeMap.put(barcode, goodsNumberSet);
                goodsSet.add(row.getDynamicObject("goods").getLong("id"));
            }
            // Stored even when empty, so the third pass finds a goods set for every document it
            // examines.
            prodAuditId2GoodsIdMap.put(id, goodsSet);
            prodAuditId2BarcodeMap.put(dataEntity.getLong("id"), barcodeMap);
        }

        /**
         * 同一张单子下既标记了相同商品条码号又标记了相同商品编号时，提出相同商品条码号的商品
         */
        StringBuilder stringBuilder = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Map<String, Set<String>> barcodeMap = prodAuditId2BarcodeMap.get(dataEntity.getLong("id"));
            if (null == barcodeMap) {
                continue;
            }
            for (Map.Entry<String, Set<String>> entry : barcodeMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    // The builder is shared across conflicting barcodes, so it is cleared before
                    // each message.
                    stringBuilder.setLength(0);
                    for (String goodsNumber : entry.getValue()) {
                        stringBuilder.append(goodsNumber).append(',');
                    }
                    // Each number is followed by a comma and subSequence drops the last one: {P1,
                    // P2} builds "P1,P2," and is reported as "P1,P2", in the set's iteration
                    // order.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品条形码“{0}”存在冲突的商品“{1}”。", "PmmProdAuditBarcodeValidator_3", SCM_PMM_OPPLUGIN,
                            entry.getKey(), stringBuilder.subSequence(0, stringBuilder.toString().length() - 1)));
                }
            }
        }

        // No query runs when no row carried a barcode, which includes a batch made only of biztype
        // "2" documents.
        if (barcodes.size() > 0) {
            QFilter qFilter = new QFilter("barcode", "in", barcodes);
            // The two IN lists are independent, so a product may match one document's barcode and
            // another document's supplier; the lookup below pairs each row's barcode with its own
            // document's supplier.
            qFilter.and(new QFilter("supplier", "in", supIds));
            String selectors = "id,barcode,supplier,origin,number,status";
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", selectors, qFilter.toArray());
            Map<Long, Map<String, DynamicObject>> sup_BarcodeMap = new HashMap<>(1024);
            for (DynamicObject info : prods) {
                Long supId = info.getLong("supplier");
                String barcode = info.getString("barcode");
                Map<String, DynamicObject> barcode_goodMap = new HashMap<>(1024);
                // If one supplier has several products with the same barcode, put overwrites and
                // only the last queried row is compared.
                if (null != sup_BarcodeMap.get(supId)) {
                    barcode_goodMap = sup_BarcodeMap.get(supId);
                }
                barcode_goodMap.put(barcode, info);
                sup_BarcodeMap.put(supId, barcode_goodMap);
            }

            if (sup_BarcodeMap.size() > 0) {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
                    long supId = dataEntity.getLong("supplier.id");
                    // Null when the query found no product of this document's supplier with any of
                    // the batch barcodes.
                    Map<String, DynamicObject> barcode_goodMap = sup_BarcodeMap.get(supId);
                    // 该供应商下没有条形码相同的已有商品，或单据为下架申请
                    if (null == barcode_goodMap || "2".equals(dataEntity.getString("biztype"))) {
                        continue;
                    }
                    Set<Long> goodsSet = prodAuditId2GoodsIdMap.get(dataEntity.getLong("id"));
                    for (DynamicObject row : entrys) {
                        if (null == row.getDynamicObject("goods") || StringUtils.isEmpty(row.getString("barcode"))) {
                            continue;
                        }
                        if (null != barcode_goodMap.get(row.getString("barcode"))) {
                            DynamicObject prod = barcode_goodMap.get(row.getString("barcode"));
                            long goodsId = prod.getLong("id");
                            String status = prod.getString("status");
                            String origin = prod.getString("origin");
                            String prodNum = prod.getString("number");

                              // No conflict when the matching product is the row's own goods or
                              // any goods listed in the same document.
                              if (row.getDynamicObject("goods").getLong("id") == goodsId || goodsSet.contains(goodsId)) {
                                    continue;
                                }
                              // The message is chosen by the product's status "C" first, then its
                              // origin "1", otherwise the third wording; both fields come from the
                              // query selectors.
                              if (status.equals("C")) {
                                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品编码“{0}”与已有商品“{1}”的条形码冲突。", "PmmProdAuditBarcodeValidator_0", SCM_PMM_OPPLUGIN, row.getDynamicObject("goods").getString("number"), prodNum));
                              } else if (origin.equals("1")) {
                                  this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品编码“{0}”与已有供应商端暂存的商品“{1}”的条形码冲突。", "PmmProdAuditBarcodeValidator_1", SCM_PMM_OPPLUGIN, row.getDynamicObject("goods").getString("number"), prodNum));
                              } else {
                                  this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品编码“{0}”与已有采购端暂存的商品“{1}”的条形码冲突。", "PmmProdAuditBarcodeValidator_2", SCM_PMM_OPPLUGIN, row.getDynamicObject("goods").getString("number"), prodNum));
                              }
                        }
                    }
                }
            }
        }
    }

}
