/*
 * Checks each imported inventory row before it is written. The goods number must exist in
 * pmm_prodmanage, the supplier number must own at least one product there, the goods must have no
 * pmm_inventory record yet, and the supplier and goods number must match one product.
 * beforeImportData runs these checks in that order and stops at the first failure, adding one
 * ImportLog entry and returning false. On success it writes the matched product's category, unit
 * and bizpartner ids into the row as the goodsclass, unit and bizpartner fields.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存导入插件
 */
public class PmmInventoryImport implements IImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        boolean flag = true;
        Object goods = data.get("goods");
        Object supplier = data.get("supplier");
        //校验商品是否存在
        @SuppressWarnings("unchecked") Map<String, Object> goodsMap = (Map<String, Object>) goods;
        DynamicObject query = QueryServiceHelper.queryOne("pmm_prodmanage", "id", new QFilter[]{new QFilter("number", "=", goodsMap.get("number"))});
        //判断数据库是否存在该商品
        if (null == query) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString("商品不存在。", "PmmInventoryImport_2", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        }
        //校验供应商是否有商品存在
        @SuppressWarnings("unchecked") Map<String, Object> sup = (Map<String, Object>) supplier;
        // This only checks that the supplier has some product, not this one; the pair is matched
        // later in checkGoods.
        query = QueryServiceHelper.queryOne("pmm_prodmanage", "id", new QFilter[]{new QFilter("supplier.number", "=", sup.get("number"))});
        if (null == query) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString("您的公司未注册商品。", "PmmInventoryImport_3", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        }
        Set<Long> pkIds = this.checkGoodsInv(goods);
        DynamicObject goodsFull = null;
        // Any existing inventory row for the goods number blocks the import, whatever its
        // supplier, because checkGoodsInv filters on goods number alone.
        if (pkIds.size() > 0) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString("本商品已经在库存列表存在，请使用库存调整修改库存量。", "PmmInventoryImport_0", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        } else {
            // This runs only after the first two checks pass, yet it can still return null when
            // the goods number and the supplier belong to different products.
            goodsFull = this.checkGoods(goods, supplier);
            if (null !=goodsFull) {
                Map<String, Object> goodsclass = new HashMap<>(1);
                // Each reference is written as a one-entry map {"id": value}, so the import fills
                // those base-data fields by id.
                goodsclass.put("id", goodsFull.get("category.id"));
                data.put("goodsclass", goodsclass);
                Map<String, Object> unit = new HashMap<>(1);
                unit.put("id", goodsFull.get("unit.id"));
                data.put("unit", unit);
                Map<String, Object> bizpartner = new HashMap<>(1);
                bizpartner.put("id", goodsFull.get("bizpartner.id"));
                data.put("bizpartner", bizpartner);
            } else {
                ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString("系统中没有该商品或者您的公司未注册该商品，不允许导入库存。", "PmmInventoryImport_1", "scm-pmm-opplugin"));
                importlogs.add(importLog);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * @param goods    商品信息
     * @param supplier 供应商信息
     * @return 返回的商品
     */
    private DynamicObject checkGoods(Object goods, Object supplier) {
        @SuppressWarnings("unchecked") Map<String, Object> goodsMap = (Map<String, Object>) goods;
        @SuppressWarnings("unchecked") Map<String, Object> supplierMap = (Map<String, Object>) supplier;
        // The two conditions are joined with and, so a product matches only when both its number
        // and its supplier's number equal the row's values.
        QFilter qFilter = new QFilter("supplier.number", "=", String.valueOf(supplierMap.get("number")));
        qFilter.and(new QFilter("number", "=", goodsMap.get("number")));
        List<Long> pkIds = new ArrayList<>(1);
        //采用datastream的查询方式
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_prodmanage", "pmm_prodmanage",
                "id", new QFilter[]{qFilter}, "id", 1)) {
            dataSet.forEach(row -> pkIds.add(row.getLong("id")));
        }
        DynamicObject prod = null;
        if (pkIds.size() > 0) {
            // The query returns only the id, so the full product is loaded here to read its
            // category, unit and bizpartner.
            prod = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "pmm_prodmanage");
        }
        return prod;
    }

    /**
     * 校验商品是否已在库存列表存在
     *
     * @param goods
     * @return pkIds(id即便多个也没关系，只是存在就说明有)
     */
    private Set<Long> checkGoodsInv(Object goods) {
        @SuppressWarnings("unchecked") Map<String, Object> jsonObject = (Map<String, Object>) goods;
        // The match is on goods number alone; the caller only tests whether the returned set is
        // empty.
        QFilter qFilter = new QFilter("goods.number", "=", jsonObject.get("number"));
        Set<Long> pkIds = new HashSet<>();
        //采用datastream的查询方式
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_inventory", "pmm_inventory",
                "id", new QFilter[]{qFilter}, "id")) {
            dataSet.forEach(row -> pkIds.add(row.getLong("id")));
        }
        return pkIds;
    }
}
