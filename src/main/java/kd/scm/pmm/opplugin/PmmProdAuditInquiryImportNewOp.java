/*
 * Validates and fills in imported goods rows before the platform saves them, then republishes sold
 * supply-pool entries after a successful save. beforeSave makes two passes over the rows. The
 * first pass drops rows that have no tax rate or no category and collects goods, supplier and
 * tax-rate numbers. Three bulk queries then build lookups, and the second pass rejects rows and
 * derives price fields. Every rejected row is logged at its start index and removed from
 * billdatas, so later steps and the base save see only the rows that survived. save delegates to
 * the base save and then runs the "soldpublish" sync.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProdAuditInquiryImportNewOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        // The importtype option is read once per batch; only the value "new" turns on the
        // duplicate goods-number check in the second pass.
        Map<String, Object> option = this.ctx.getOption();
        Object importtype = option.get("importtype");

        // These lists feed the "in" filters below and can hold repeats; supplierNums also receives
        // null for rows that have no supplier.
        List<String> goodsNums = new ArrayList<>(10);
        Set<String> goodsNumSet = new HashSet<>();
        List<String> supplierNums = new ArrayList<>(10);
        List<String> taxrateList = new ArrayList<>(10);
        Map<String, DynamicObject> suppliersMap = new HashMap<>(16);
        Map<String, DynamicObject> taxrateMap = new HashMap<>(16);

        Iterator<ImportBillData> iterator = billdatas.iterator();
        while(iterator.hasNext()){
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();

            // 获取税率
            Map<String, String> taxrate = (Map) data.get("taxrateid");
            if (taxrate == null){
                String msg = ResManager.loadKDString("税率编码不能为空。", "PmmProdAuditInquiryImportNewOp_0", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                // Removing through the iterator deletes the row from billdatas itself, so it is
                // neither checked again nor saved.
                iterator.remove();
                continue;
            }
            // The tax-rate number is collected before the category check, so a row that is later
            // dropped for a missing category still adds its number to the tax-rate query.
            taxrateList.add(taxrate.get("number"));

            // 获取商品分类
            Map<String, Object> category = (Map)data.get("category");
            if (category == null){
                String msg = ResManager.loadKDString("商品分类不能为空。", "PmmProdAuditInquiryImportNewOp_1", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                iterator.remove();
                continue;
            }

            // 获取商品代码
            String number = (String)data.get("number");
            goodsNums.add(number);

            // 获取商家代码
            Map<String, Object> supplierMap = (Map)data.get("supplier");
            String supplierNum = supplierMap == null ? null : (String)supplierMap.get("number");
            supplierNums.add(supplierNum);
        }

        // One query per lookup instead of one per row; goodsNumSet ends up holding the row numbers
        // that already exist in pmm_prodmanage.
        QFilter qFilter = new QFilter("number", "in", goodsNums);
        DynamicObjectCollection goodsObjs = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
        for(DynamicObject goodsObj :goodsObjs){
            goodsNumSet.add(goodsObj.getString("number"));
        }

        // 获取商家信息
        qFilter = new QFilter("number", "in", supplierNums);
        DynamicObjectCollection supplierObjs = QueryServiceHelper.query("bd_supplier", "id,number,mallstatus", qFilter.toArray());
        for(DynamicObject supplierObj : supplierObjs){
            suppliersMap.put(supplierObj.getString("number"), supplierObj);
        }

        // 获取税率信息
        qFilter = new QFilter("number", "in", taxrateList);
        DynamicObjectCollection taxrateObjs = QueryServiceHelper.query("bd_taxrate", "number,taxrate", qFilter.toArray());
        for(DynamicObject taxrateObj : taxrateObjs){
            taxrateMap.put(taxrateObj.getString("number"), taxrateObj);
        }

        // 校验
        iterator = billdatas.iterator();
        while(iterator.hasNext()){
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();

            String number = (String)data.get("number");
            // An existing number counts as a duplicate only in "new" mode; in any other mode, rows
            // with existing numbers pass this check.
            if (goodsNumSet.contains(number) && "new".equals(importtype)){
                String msg = ResManager.loadKDString("商品编码重复。", "PmmProdAuditInquiryImportNewOp_2", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                iterator.remove();
                continue;
            }

            Map<String, Object> supplierMap = (Map)data.get("supplier");
            String supplierNum = supplierMap == null ? null : (String)supplierMap.get("number");
            // Suppliers missing from bd_supplier, including rows whose supplier number is null,
            // are rejected here. This also guarantees supplierObj below is non-null.
            if (!suppliersMap.containsKey(supplierNum)){
                String msg = ResManager.loadKDString("商家不存在。", "PmmProdAuditInquiryImportNewOp_3", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                iterator.remove();
                continue;
            }

            DynamicObject supplierObj = suppliersMap.get(supplierNum);
            // Only a supplier whose mallstatus equals "B" passes; the message asks the user to
            // enter a merchant that has already settled in.
            if (!"B".equals(supplierObj.get("mallstatus"))){
                String msg = ResManager.loadKDString("请填写已入驻商家。", "PmmProdAuditInquiryImportNewOp_4", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                iterator.remove();
                continue;
            }

            // 含税价
            Object taxprice = data.get("taxprice");
            if (StringUtils.isBlank(taxprice)){
                String msg = ResManager.loadKDString("含税价不能为空。", "PmmProdAuditInquiryImportNewOp_5", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(),msg).fail();
                iterator.remove();
                continue;
            }
            // The value is converted through its string form, so a non-numeric price throws here
            // rather than failing only its own row.
            BigDecimal bigtaxprice = new BigDecimal(String.valueOf(taxprice));
            // shopprice keeps the tax-included price unchanged; only price below is derived from
            // it.
            data.put("shopprice", bigtaxprice);

            // 价格
            Map<String, String> taxrate = (Map)data.get("taxrateid");
            // taxrate is non-null here because rows without taxrateid were removed in the first
            // pass.
            String taxratenumber = taxrate.get("number");
            DynamicObject taxrateObj = taxrateMap.get(taxratenumber);
            // A tax-rate number not found in bd_taxrate leaves taxrate unset and sets price to the
            // tax-included price, e.g. 113.00 stays 113.00.
            if (null != taxrateObj ){
                BigDecimal bigtaxrate = taxrateObj.getBigDecimal("taxrate");
                // calPrice derives the price from the tax-included price and the queried rate, at
                // scale 2.
                BigDecimal calPrice = CalculateUtils.calPrice(bigtaxprice, bigtaxrate, 2);
                data.put("taxrate", bigtaxrate);
                data.put("price", calPrice);
            }else{
                data.put("price", bigtaxprice);
            }

            // 来源
            Object origin = data.get("origin");
            if (StringUtils.isBlank(origin)){
                // A blank or missing origin defaults to "2".
                data.put("origin", "2");
            }

        }
    }




    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        // When the base save returns no data, the pool sync is skipped and the result is returned
        // as is.
        if(null == result.getData()){
            return result;
        }
        goodsInfoSyncES(result,rowdatas);
        return result;
    }

    /**
     * 已售商品重新发布，同步es
     * @param result 结果集
     * @param rowdatas 数据
     */
    private void goodsInfoSyncES(ApiResult result, List<ImportBillData> rowdatas) {
        // The sync runs only when the save reports success.
        if(result.getSuccess()){
            QFilter qFilter = getqFilter(rowdatas);
            DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter.toArray());
            // Collecting the ids into a set removes duplicates before the operation call.
            Set<Long> prodPoolIds = prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            if(!prodPoolIds.isEmpty()){
                // The result of the soldpublish operation is not inspected, so its failures do not
                // change the import result.
                OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), OperateOption.create());
            }
        }
    }

    /**
     * 获取 根据商品id过滤条件
     * @param rowdatas 列表
     * @return QFilter
     */
    private QFilter getqFilter(List<ImportBillData> rowdatas) {
        Set<Long> goodsIds = new HashSet<>(rowdatas.size());
        for(ImportBillData importBillData : rowdatas){
            JSONObject data = importBillData.getData();
            // The goods id is read from each row's data; null and 0 are skipped, so rows without
            // an id add nothing to the filter.
            Long goodsId = (Long) data.get("id");
            if(goodsId != null && goodsId != 0L){
                goodsIds.add(goodsId);
            }
        }
        QFilter qFilter = new QFilter("goods", "in", goodsIds);
        // The filter limits the match to pool rows of these goods whose mall status equals the
        // sold value.
        qFilter.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        return qFilter;
    }
}
