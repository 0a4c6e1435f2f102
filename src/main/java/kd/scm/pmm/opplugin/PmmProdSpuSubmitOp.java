/*
 * When the option "source" is "pmm_prodmanage", this plugin runs after the operation transaction
 * and turns each SKU mapping row of the first submitted SPU into a pmm_prodmanage goods record.
 * Each record is either an update of the linked goods or a clone of the current goods named by
 * option "goodsId", and it gets the SPU's base and sales attributes. getProdSkuMap builds and
 * persists these records and returns them keyed by mapping entry id. writeSkuEntry then reloads
 * the SPUs and links each row to its record through that map. An empty "goodsId" makes both steps
 * do nothing.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * SPU提交操作：根据SKU对照生成或更新商品，并回写SKU条目
 */
public class PmmProdSpuSubmitOp extends AbstractOperationServicePlugIn {


    /**
     * Declares the fields getProdSkuMap and writeAttrSkuBySpu read from e.getDataEntities(),
     * including the nested attribute detail entry and the header base attribute entry; a field
     * left out here is not loaded onto those entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("spuskumapentry");
        fieldKeys.add("spuskumapentry.goods");
        fieldKeys.add("spuskumapentry.goods.id");
        fieldKeys.add("spuskumapentry.skuname");
        fieldKeys.add("spuskumapentry.taxprice");
        fieldKeys.add("spuskumapentry.taxrateid");
        fieldKeys.add("spuskumapentry.taxrateid.taxrate");
        fieldKeys.add("spuskumapentry.price");
        fieldKeys.add("spuskumapentry.spumainprod");
        fieldKeys.add("spuskumapentry.thumbnail");
        fieldKeys.add("spuskumapentry.picture1");
        fieldKeys.add("spuskumapentry.picture2");
        fieldKeys.add("spuskumapentry.picture3");
        fieldKeys.add("spuskumapentry.picture4");
        fieldKeys.add("spuskumapentry.content");
        fieldKeys.add("spuskumapentry.specification");
        fieldKeys.add("spuskumapentry.packinglist");
        fieldKeys.add("spuskumapentry.guarantee");
        fieldKeys.add("spuskumapentry.content_tag");
        fieldKeys.add("spuskumapentry.specification_tag");
        fieldKeys.add("spuskumapentry.packinglist_tag");
        fieldKeys.add("spuskumapentry.guarantee_tag");
        fieldKeys.add("spuskumapentry.spuatrdetailentry.id");
        fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributeid.id");
        fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributeid.number");
        fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributevalueid.id");
        fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributevalueid.number");
        fieldKeys.add("spuskumapentry.seq");
        fieldKeys.add("spuskumapentry.skunumber");
        fieldKeys.add("baseattributeentry");
        fieldKeys.add("baseattributeentry.prodattribute");
        fieldKeys.add("baseattributeentry.prodattribute.id");
        fieldKeys.add("baseattributeentry.prodattributevalue");
        fieldKeys.add("baseattributeentry.prodattributevalue.id");
    }

    /**
     * 操作事务提交阶段
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Base handling runs first; everything below happens after it and only for the
        // pmm_prodmanage source.
        super.endOperationTransaction(e);

        //操作带来的入参
        OperateOption option = this.getOption();
        if (option.containsVariable("source")) {
            String source = option.getVariableValue("source");
            if ("pmm_prodmanage".equals(source)) {
                // Order matters: writeSkuEntry only links rows to records that getProdSkuMap has
                // built and saved, and with an empty map it changes nothing.
                Map<Long, DynamicObject> spuMap = getProdSkuMap(e);
                writeSkuEntry(e, spuMap);
            }
        }
    }

    /**
     * 回写sku条目
     */
    private void writeSkuEntry(EndOperationTransactionArgs e, Map<Long, DynamicObject> spuMap) {
        // Same guard as getProdSkuMap: without "goodsId" no map was built, so there is nothing to
        // write back.
        OperateOption option = this.getOption();
        String goodsIdstr = option.getVariableValue("goodsId");
        if (StringUtils.isEmpty(goodsIdstr)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject row : dataEntities) {
            idSet.add(row.getLong("id"));

        }
        // Reloads the SPUs from the database by id with only the mapping and status fields, rather
        // than writing onto e.getDataEntities().
        QFilter qFilter = new QFilter("id", "in", idSet);
        String selectors = "id,spuskumapentry.seq,spuskumapentry.id,spuskumapentry.skunumber,spuskumapentry.goods,confirmstatus,entryresult";
        DynamicObject[] pmm_spus = BusinessDataServiceHelper.load("pmm_spu", selectors, qFilter.toArray());
        for (DynamicObject spu : pmm_spus) {
            DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
            // Same test as in getProdSkuMap, so both steps agree on whether row seq 1 stands for
            // the current goods.
            boolean isExistsGoods = false;
            for (DynamicObject row : spuskumapentry) {
                if (null != row.get("goods")) {
                    isExistsGoods = true;
                    break;
                }
            }
            for (DynamicObject row : spuskumapentry) {
                if (!isExistsGoods) {
                    int seq = row.getInt("seq");
                    // With no linked row, seq 1 is first looked up under the goodsId key; if that
                    // finds nothing, control falls through to the entry-id lookup below.
                    if (seq == 1) {
                        DynamicObject goods = spuMap.get(Long.parseLong(goodsIdstr));
                        if (null != goods) {
                            row.set("goods", goods);
                            row.set("skunumber", goods.getString("number"));
                            row.set("confirmstatus", "B");
                            row.set("entryresult", "1");
                            continue;
                        }
                    }
                }
                // Every other row (and seq 1 when a row was already linked) is matched by its own
                // entry id, the key getProdSkuMap used when it filled spuMap.
                long entryId = row.getLong("id");
                DynamicObject goods = spuMap.get(entryId);
                if (null != goods) {
                    row.set("goods", goods);
                    row.set("skunumber", goods.getString("number"));
                    row.set("confirmstatus", "B");
                    row.set("entryresult", "1");
                }

            }
        }
        // Only saves when at least one SPU was loaded; rows with no map entry are saved unchanged.
        if (pmm_spus.length > 0) {
            SaveServiceHelper.save(pmm_spus);
        }

    }


    /**
     * 读取Sku信息
     */
    private Map<Long, DynamicObject> getProdSkuMap(EndOperationTransactionArgs e) {
        // Only the first data entity is processed; any further SPUs in the same batch get no goods
        // records.
        DynamicObject[] dataEntities = e.getDataEntities();
        //spu与sku对照
        Map<Long, DynamicObject> spuMap = new HashMap<>(16);
        DynamicObject dataEntity = null;
        if (dataEntities.length > 0) {
            dataEntity = dataEntities[0];
            //操作带来的入参
            OperateOption option = this.getOption();
            String goodsIdstr = option.getVariableValue("goodsId");
            String operate = option.getVariableValue("operate");
            // Without "goodsId" the empty map is returned, and writeSkuEntry then returns early
            // too.
            if (StringUtils.isEmpty(goodsIdstr)) {
                return spuMap;
            }
            // Collects the current goods id plus every id already linked on a row, so one load
            // fetches every goods record that may be updated or cloned.
            Set<Long> goodsIdSet = new HashSet<>(16);
            long goodsId = Long.parseLong(goodsIdstr);
            goodsIdSet.add(goodsId);
            //商品对应关系单据体
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            for (DynamicObject row : spuskumapentry) {
                if (null != row.get("goods")) {
                    goodsIdSet.add(row.getLong("goods.id"));
                }
            }
            //商品
            QFilter qFilter = new QFilter("id", "in", goodsIdSet);
            String selectors = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
            // 商品属性单据体字段加上
            selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "pmm_prodmanage", "prodattributeentry", false);
            DynamicObject[] pmm_prodmanages = BusinessDataServiceHelper.load("pmm_prodmanage", selectors, qFilter.toArray());
            //商品对象
            Map<Long, DynamicObject> prodMap = new HashMap<>(16);
            for (DynamicObject row : pmm_prodmanages) {
                prodMap.put(row.getLong("id"), row);
            }
            //商品是否被销售
            QFilter prodPoolFilter = new QFilter("goods.id", "in", prodMap.keySet());
            QFilter malStatusQf = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
            prodPoolFilter = prodPoolFilter.and(malStatusQf);
            DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool", "goods.id", prodPoolFilter.toArray());
            //被销售Sku
            Set<Long> soldGoodIds = new HashSet<>(16);
            for (DynamicObject row : prodpools) {
                soldGoodIds.add(row.getLong("goods.id"));
            }
            //当前商品
            DynamicObject curProdInfo = prodMap.get(goodsId);
            // If the current goods could not be loaded there is no template to clone, so nothing
            // is built.
            if (null == curProdInfo) {
                return spuMap;
            }
            // 商品信息列表
            List<DynamicObject> prodInfos = new ArrayList<>(16);
            //sku属性
            Map<Long, Map<Long, Long>> spuAtrMap = getSpuAtrMap(spuskumapentry);
            boolean isExistsGoods = false;
            //条目中是否已有关联商品，没有则第一行关联当前商品
            for (DynamicObject row : spuskumapentry) {
                if (null != row.get("goods")) {
                    isExistsGoods = true;
                    break;
                }
            }
            // Example with three rows and none linked: row seq 1 updates the current goods itself,
            // and rows 2 and 3 each get a new clone of it. If any row is already linked, seq 1 is
            // handled like the rest.
            for (DynamicObject row : spuskumapentry) {
                DynamicObject info = null;
                if (!isExistsGoods) {
                    int seq = row.getInt("seq");
                    // 第一行更新当前商品
                    if (1 == seq) {
                        // The current goods is passed as both target and template, so the
                        // updatefield copies in updateGoods assign its own values.
                        info = updateGoods(curProdInfo, row, curProdInfo, soldGoodIds);
                        writeAttrSkuBySpu(row, info, spuAtrMap, dataEntity);
                        info.set("spunumber", dataEntity.getString("number"));
                        spuMap.put(row.getLong("id"), info);
                        prodInfos.add(info);
                        continue;
                    }
                }

                if (null != row.get("goods")) {
                    // A linked row updates its goods from prodMap, using the current goods as the
                    // source for the updatefield copies.
                    info = updateGoods(prodMap.get(row.getLong("goods.id")), row, curProdInfo, soldGoodIds);
                } else {
                    // An unlinked row gets a new record cloned from the current goods.
                    info = addGoods(row, curProdInfo);
                }
                writeAttrSkuBySpu(row, info, spuAtrMap, dataEntity);
                info.set("spunumber", dataEntity.getString("number"));
                // spuMap is keyed by mapping entry id, which writeSkuEntry uses to link each row.
                spuMap.put(row.getLong("id"), info);
                prodInfos.add(info);
            }
            //需要保存的物料
            List<DynamicObject> needSaveSkus = new ArrayList<>(16);
            List<DynamicObject> needSaveOPSkus = new ArrayList<>(16);

            //分离出需更新的和新增的
            for (DynamicObject info : prodInfos) {
                // Records with an id and a status other than "A" are saved directly. New clones
                // (id 0) and any record with status "A" go through a platform operation instead.
                // addGoods always sets status "A", so every clone takes the operation path.
                if (0 != info.getLong("id") && !"A".equals(info.getString("status"))) {
                    needSaveSkus.add(info);
                    continue;
                }
                needSaveOPSkus.add(info);
            }
            if (needSaveSkus.size() > 0) {
                SaveServiceHelper.save(needSaveSkus.toArray(new DynamicObject[0]));
            }
            if (needSaveOPSkus.size() > 0) {
                //提交物料操作
                OperateOption prodOp = OperateOption.create();
                // These two variables are passed unchanged to the goods operation.
                prodOp.setVariableValue("ishasright", String.valueOf(true));
                prodOp.setVariableValue("isStrict", String.valueOf(false));
                // With operate "submit" the new records are submitted; otherwise they are only
                // saved through the "save" operation. In both paths a failed result throws
                // KDBizException with the collected error details.
                if ("submit".equals(operate)){
                    // 在独立事务中提交
                    TXHandle txHandle = TX.requiresNew();
                    Throwable primaryError = null;
                    try {
                        OperationResult submitOperationResult = OperationServiceHelper.executeOperate("submit", "pmm_prodmanage", needSaveOPSkus.toArray(new DynamicObject[0]), prodOp);
                        if (!submitOperationResult.isSuccess()) {
                            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitOperationResult.getAllErrorOrValidateInfo()));
                        }
                        txHandle.commit();
                    } catch (Throwable ex) {
                        primaryError = ex;
                        throw ex;
                    } finally {
                        if (txHandle != null) {
                            if (primaryError != null) {
                                try {
                                    txHandle.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                txHandle.close();
                            }
                        }

                    }
                }else {
                    // 保存新建的sku
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", needSaveOPSkus.toArray(new DynamicObject[0]), prodOp);
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                    }
                }

            }

        }
        return spuMap;
    }

    /**
     * 获取sku属性
     */
    private Map<Long, Map<Long, Long>> getSpuAtrMap(DynamicObjectCollection spuskumapentry) {
        //spu属性
        Set<Long> spuAtrEntryIds = new HashSet<>(16);
        for (DynamicObject row : spuskumapentry) {
            DynamicObjectCollection spuatrdetailentry = row.getDynamicObjectCollection("spuatrdetailentry");
            for (DynamicObject attrRow : spuatrdetailentry) {
                spuAtrEntryIds.add(attrRow.getLong("id"));
            }
        }
        QFilter atrQf = new QFilter("spuskumapentry.spuatrdetailentry.id", "in", spuAtrEntryIds);
        String atrSelectors = "spuskumapentry.spuatrdetailentry.id,spuskumapentry.spuatrdetailentry.saleprodattributeid.id saleprodattributeid,spuskumapentry.spuatrdetailentry.saleprodattributevalueid.id saleprodattributevalueid";
        DynamicObjectCollection pmmSpus = QueryServiceHelper.query("pmm_spu", atrSelectors, atrQf.toArray());
        // Each detail entry id maps to a one-pair map of attribute id to value id. If the query
        // returns an id twice, the later row replaces the earlier one.
        Map<Long, Map<Long, Long>> spuAtrMap = new HashMap<>(16);
        for (DynamicObject spu : pmmSpus) {
            long entryId = spu.getLong("spuskumapentry.spuatrdetailentry.id");
            Map<Long, Long> map = new HashMap<>(16);
            map.put(spu.getLong("saleprodattributeid"), spu.getLong("saleprodattributevalueid"));
            spuAtrMap.put(entryId, map);
        }
        return spuAtrMap;
    }

    /**
     * 营销属性写入SKU
     */
    private void writeAttrSkuBySpu(DynamicObject row, DynamicObject info, Map<Long, Map<Long, Long>> spuAtrMap, DynamicObject spuInfo) {
        //spu属性
        DynamicObjectCollection spuatrdetailentry = row.getDynamicObjectCollection("spuatrdetailentry");
        DynamicObjectCollection prodattributeentry = info.getDynamicObjectCollection("prodattributeentry");
        prodattributeentry.clear();
        int seq = 1;

        DynamicObjectCollection baseattributeentry = spuInfo.getDynamicObjectCollection("baseattributeentry");
        // 先写入基础属性
        for (DynamicObject baseRow : baseattributeentry) {
            DynamicObject prodAttr = prodattributeentry.addNew();
            prodAttr.set("prodattribute_id", baseRow.getLong("prodattribute.id"));
            prodAttr.set("prodattributevalue_id", baseRow.getLong("prodattributevalue.id"));
            prodAttr.set("seq", seq);
            seq++;
        }

        // Detail rows with no resolved pair in spuAtrMap add no entry and use up no seq number.
        for (DynamicObject attrRow : spuatrdetailentry) {
            if (null == spuAtrMap.get(attrRow.getLong("id"))) {
                continue;
            }
            DynamicObject prodAttr = prodattributeentry.addNew();
            Map<Long, Long> atrMap = spuAtrMap.get(attrRow.getLong("id"));
            // Each inner map holds one pair, so each detail row adds exactly one entry.
            for (Map.Entry<Long, Long> attrEntry : atrMap.entrySet()) {
                prodAttr.set("prodattribute_id", attrEntry.getKey());
                prodAttr.set("prodattributevalue_id", attrEntry.getValue());
                prodAttr.set("seq", seq);
                seq++;
            }
        }
    }


    /**
     * 添加sku信息
     */
    private DynamicObject addGoods(DynamicObject row, DynamicObject curProdInfo) {
        // The new record is a clone of the current goods. Identity, barcode and audit fields are
        // cleared next, and creator is set to the current user.
        DynamicObject prod = (DynamicObject) OrmUtils.clone(curProdInfo, false, true);
        prod.getDataEntityType().getProperties();
        Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(prod);
        List<String> allProdProsList = prodMap.get("allProList");
        Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
        List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");

        prod.set("number", null);
        prod.set("barcode", null);
        prod.set("creator", RequestContext.get().getCurrUserId());
        prod.set("createtime", null);
        prod.set("modifier", null);
        prod.set("modifytime", null);
        prod.set("auditor", null);
        prod.set("auditdate", null);
        // Copies every row property whose name also appears in the goods property list under
        // "allProList". A non-empty skunumber also becomes the record's number; an empty one is
        // skipped, so number stays null.
        for (String pro : allSpuEntryProsList) {
            if ("skunumber".equals(pro)) {
                if (StringUtils.isEmpty(row.getString(pro))) {
                    continue;
                }
                prod.set("number", row.get(pro));
            }
            if (allProdProsList.contains(pro)) {
                prod.set(pro, row.get(pro));
            }
        }

        // 税率取条目上的值，条目无税率时置零
        if (null != row.getDynamicObject("taxrateid")) {
            prod.set("taxrate", row.getBigDecimal("taxrateid.taxrate"));
        } else {
            prod.set("taxrate", BigDecimal.ZERO);
        }

        // 特殊处理商品名称
        prod.set("name", row.getString("skuname"));
        // 商品来源
        prod.set("origin", "2");
        // 商品默认可用状态
        prod.set("status", "A");
        prod.set("enable", "1");
        return prod;
    }

    /**
     * 更新Sku
     */
    private DynamicObject updateGoods(DynamicObject prod, DynamicObject row, DynamicObject curProdInfo, Set<Long> soldGoodIds) {
        // 特殊处理商品名称
        prod.set("name", row.getString("skuname"));
        Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(prod);
        List<String> allProdProsList = prodMap.get("allProList");
        Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
        List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");

        // Same copy rule as addGoods, but skunumber is never written into number here, so a linked
        // goods keeps its number.
        for (String pro : allSpuEntryProsList) {
            if ("skunumber".equals(pro)) {
                if (StringUtils.isEmpty(row.getString(pro))) {
                    continue;
                }
            }
            if (allProdProsList.contains(pro)) {
                prod.set(pro, row.get(pro));
            }
        }

        // 条目上有税率时取条目上的值
        if (null != row.getDynamicObject("taxrateid")) {
            prod.set("taxrate", row.getBigDecimal("taxrateid.taxrate"));
        }

        OperateOption option = this.getOption();
        // Only with updatefield "all", and only for goods not sold in pmm_prodpool, are these five
        // fields copied from the current goods. Sold goods keep their own values.
        if (option.containsVariable("updatefield")) {
            String updatefield = option.getVariableValue("updatefield");
            if ("all".equals(updatefield)) {
                // 没有在商城中被销售的商品，更新以下字段
                if (!soldGoodIds.contains(prod.getLong("id"))) {
                    // 计量单位
                    prod.set("unit", curProdInfo.get("unit"));
                    // 品牌
                    prod.set("brand", curProdInfo.get("brand"));
                    // 关键字
                    prod.set("keyword", curProdInfo.get("keyword"));
                    // 物料
                    prod.set("materiel", curProdInfo.get("materiel"));
                    // 辅助单位
                    prod.set("asstunit", curProdInfo.get("asstunit"));
                }
            }
        }

        return prod;
    }


}
