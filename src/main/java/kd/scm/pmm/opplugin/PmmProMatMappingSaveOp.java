/*
 * Saves goods-to-material mapping bills and carries each change over to goods management records
 * and mall goods. Before the transaction, each bill gets its platform filled in and is linked to a
 * goods management record, syncing mall goods first. Inside the transaction, getMappingChange
 * compares each bill with its stored version to build a goods-id map and a category-id map.
 * beginOperationTransaction applies these maps to goods management records, saves them, and
 * republishes sold pool entries whose mapping changed. After that, writeEcGoodsByMapping copies
 * the bill and material onto mall goods, or clears them for bills without mall goods.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalGoodsClassStandardUtil;
import kd.scm.pmm.opplugin.validator.PmmProMatMappingSaveValidator;

/**
 * 商品与物料映射单保存操作插件
 *
 */
public class PmmProMatMappingSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PmmProMatMappingSaveOp.class.getName());

    /** 商品 */
    public static final String GOODS = "goods";
    /** 标品分类 */
    public static final String CATEGORY = "category";
    /** 物料 */
    public static final String MATERIAL = "material";

    /** 商品与物料映射单单据名字 */
    public static final String PRODMATMAPPING = "prodmatmapping";
    /** 商品与物料映射单单据标识 */
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    /** 商品管理单单据标识 */
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";
    /** 商品管理单：商品/物料映射状态 */
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    /** 商品管理单：商品/物料映射类型 */
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";

    /**
     * PreparePropertys事件触发
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Later steps read each bill's category standard, ecgoods, purchase type, platform and
        // material, so those fields are loaded here.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("material.id");
        fieldKeys.add("material.number");
        fieldKeys.add("material.name");
        fieldKeys.add("platform");
        fieldKeys.add("ecgoods.source");
        fieldKeys.add("goods.source");
        fieldKeys.add("purchasetype");
        fieldKeys.add("category.id");
        fieldKeys.add("category.standard.id");
    }

    /**
     * AddValidators事件触发
     *
     * <pre>
     * 增加校验器
     * </pre>
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new PmmProMatMappingSaveValidator());
    }

    /**
     * BeforeExecuteOperationTransaction事件触发
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // Collects the distinct mall goods ids on the bills; an id of 0 means the bill has none,
        // so it is not collected.
        Set<Long> ecGoodsIds = new HashSet<>(e.getDataEntities().length);
            
        for (final DynamicObject dyn : e.getDataEntities()) {
            long ecGoodsId = dyn.getLong("ecgoods_id");
            if(ecGoodsId!=0){
                ecGoodsIds.add(ecGoodsId);
            }
            // Platform is derived from the number of the category's classification standard; a
            // bill with a purchase type then has platform reset to empty, so the purchase type
            // overrides the category.
            if (dyn.getDynamicObject(CATEGORY) != null) {
               DynamicObject standard =  dyn.getDynamicObject(CATEGORY).getDynamicObject("standard");
               if(standard!=null){
                   dyn.set("platform", MalGoodsClassStandardUtil.getPlatformByGoodsClassStandardNumber(standard.getString("number")));
               }
            }
            if(dyn.getLong("purchasetype_id")!=0){
                dyn.set("platform", "");
            }
        }
        
        // Candidate records come from two sources for the same id set: goods management records
        // already in the cache, and those returned by the mall sync service.
        if(!ecGoodsIds.isEmpty()){
            List<DynamicObject> allEcGoodsDyns = new ArrayList<>(e.getDataEntities().length);
                
            //本地同步的商品
            Map<Object, DynamicObject> ecGoodsDynsHasSyncMap = BusinessDataServiceHelper.loadFromCache(ecGoodsIds.toArray(), PMM_PRODMANAGE);
            allEcGoodsDyns.addAll(ecGoodsDynsHasSyncMap.values());
            
            //本次新同步的商品
            DynamicObject[] goodsDynsJustSync = (DynamicObject[]) DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManageWithResult", new Object[]{ecGoodsIds});
            allEcGoodsDyns.addAll(Arrays.asList(goodsDynsJustSync));
            
            // A bill takes as its goods the record whose id equals its ecgoods id; if both sources
            // hold that id, the sync result is set last and overwrites the cached one.
            for(DynamicObject goodsDyn: allEcGoodsDyns){
                for (final DynamicObject dyn : e.getDataEntities()) {
                    if(dyn.getLong("ecgoods_id")==goodsDyn.getLong("id")){
                        dyn.set(GOODS, goodsDyn);
                    }
                }
            }
        }
    }

    /**
     * BeginOperationTransaction事件触发
     *
     * <pre>
     * 节点：开启事务
     * 功能描述：根据单据是新增还是更新，组织好需要修改的商品管理单的字段
     * 1. 修改商品管理单的字段
     * 2. 对已上架的商品重新发布
     * </pre>
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill in the batch gets the same modifier and timestamp.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = TimeServiceHelper.now();
        // 商品id/分类id -> 商品与物料映射单id
        Map<Long, Long> prodAndMatMappingMap = new HashMap<>(1024);
        // In both maps a value of 0 marks a key whose mapping this save removed, unlike a missing
        // key, which this save does not touch.
        Map<Long, Long> categoryAndMatMap = new HashMap<>(1024);
        // 商品与物料映射单单据Id，单据
        Map<Long, DynamicObject> idAndDynMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idAndDynMap.put(dynamicObject.getLong("id"), dynamicObject);
            dynamicObject.set("modifier", currentUserId);
            dynamicObject.set("modifytime", now);
        }
        String properties = "id,goods,category,material";
        // A bill with no stored row is treated by getMappingChange as having had no goods and no
        // category.
        DynamicObjectCollection oldDyns = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties, new QFilter[]{new QFilter("id", "in", idAndDynMap.keySet())});
        // Ids are primary keys, so toMap sees no duplicate keys.
        Map<Long, DynamicObject> oldId2MappingDynMap = oldDyns.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        for (Map.Entry<Long, DynamicObject> entry : idAndDynMap.entrySet()) {
            getMappingChange(entry.getValue(), oldId2MappingDynMap.get(entry.getKey()), categoryAndMatMap, prodAndMatMappingMap);
        }

        // 更新商品管理单
        QFilter qFilter = new QFilter(CATEGORY, "in", categoryAndMatMap.keySet());
        qFilter.or("id", "in", prodAndMatMappingMap.keySet());
        DynamicObject[] prods = BusinessDataServiceHelper.load(PMM_PRODMANAGE, "id,materiel,materiel.id,materiel.number,materiel.name,source,category,prodmatmapping,prodmatmappingstatus,prodmatmappingtype", qFilter.toArray());
        Map<Long, List<DynamicObject>> categoryAndProdsMap = new HashMap<>(prods.length);
        Set<Long> publishProdIds = new HashSet<>(prods.length);
        for (DynamicObject prod : prods) {
            long prodId = prod.getLong("id");
            long categoryId = prod.getLong("category_id");
            // The material of the mapping the record points to now, or 0 when it has none; it
            // decides whether a goods mapping needs republishing.
            long oldMatMaterialId = 0L;
            if(prod.getDynamicObject("prodmatmapping")!=null) {
                oldMatMaterialId = prod.getDynamicObject("prodmatmapping").getLong("material_id");
            }
            // 找不到单据，则清空商品管理单已有与当前单据映射的数据
            if (!(prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) != 0L) && !(categoryAndMatMap.get(categoryId) != null && categoryAndMatMap.get(categoryId) != 0L)) {
                // A record mapped directly by goods keeps its mapping here unless this save took
                // the goods off its bill. Other records are reset and queued for republishing.
                if (!"prod".equals(prod.getString("prodmatmappingtype")) || prodAndMatMappingMap.get(prodId) != null) {
                    prod.set("prodmatmapping", 0L);
                    prod.set("prodmatmappingstatus", "0");
                    prod.set("prodmatmappingtype", "");
                    publishProdIds.add(prod.getLong("id"));
                }
                // 商品映射被清除且分类未变更时，改用分类映射
                if (prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) == 0L && categoryAndMatMap.get(categoryId) == null) {
                    // Grouped by category so one query after the loop can find a stored category
                    // mapping for each group.
                    List<DynamicObject> updateProds = categoryAndProdsMap.computeIfAbsent(prod.getLong("category_id"), k -> new ArrayList<>());
                    updateProds.add(prod);
                }
                // Cleared records skip the assignment branches; any new mapping for them comes
                // only from the category query after the loop.
                continue;
            }
            // A goods mapping wins: a record with nonzero goods and category entries gets the
            // goods mapping.
            if (prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) != 0L) {
                // The map value is a bill id, so the bill is taken from this batch, not from the
                // database.
                DynamicObject mapping = idAndDynMap.get(prodAndMatMappingMap.get(prodId));
                long newMaterialId = mapping.getLong("material_id");
                // Only a changed material queues republishing; old material 9 and new material 9
                // leaves the record out.
                if(oldMatMaterialId!=newMaterialId){
                    publishProdIds.add(prod.getLong("id"));
                }
                prod.set("prodmatmapping", prodAndMatMappingMap.get(prodId));
                prod.set("prodmatmappingstatus", "1");
                prod.set("prodmatmappingtype", "prod");
                // Only the goods branch writes materiel on the record; the category branches
                // change just the link, status and type.
                prod.set("materiel", newMaterialId);
                // Overrides the platform set before the transaction with the record's source.
                mapping.set("platform", prod.getString("source"));
            } else if (!"prod".equals(prod.getString("prodmatmappingtype"))) {
                DynamicObject mapping = idAndDynMap.get(categoryAndMatMap.get(categoryId));
                long newMaterialId = mapping.getLong("material_id");
                // Needs an existing mapping with another material; a record with no previous
                // mapping is linked without being queued.
                if(prod.getDynamicObject("prodmatmapping")!=null && prod.getDynamicObject("prodmatmapping").getLong("material_id") != newMaterialId){
                    publishProdIds.add(prod.getLong("id"));
                }
                prod.set("prodmatmapping", categoryAndMatMap.get(categoryId));
                prod.set("prodmatmappingstatus", "1");
                prod.set("prodmatmappingtype", "category");
            }
        }
        if (!categoryAndProdsMap.isEmpty()) {
            // Reads stored mapping bills for these categories; if several share a category, the
            // last row returned decides, and a category with none leaves its records reset.
            QFilter categoryQFilter = new QFilter(CATEGORY, "in", categoryAndProdsMap.keySet());
            DynamicObjectCollection categoryMappings = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties, categoryQFilter.toArray());
            for (DynamicObject categoryMapping : categoryMappings) {
                List<DynamicObject> updateProds = categoryAndProdsMap.get(categoryMapping.getLong(CATEGORY));
                for (DynamicObject prod : updateProds){
                    long newMaterialId = categoryMapping.getLong(MATERIAL);
                    if(prod.getDynamicObject("prodmatmapping")!=null && prod.getDynamicObject("prodmatmapping").getLong("material_id") != newMaterialId){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set("prodmatmapping", categoryMapping.getPkValue());
                    prod.set("prodmatmappingstatus", "1");
                    prod.set("prodmatmappingtype", "category");
                }
            }
        }
        // Records are stored before the sold pool is queried, so republishing runs after the new
        // mapping fields are saved.
        SaveServiceHelper.save(prods);

        // 商品重新发布：只对已上架且映射发生变化的商品执行
        // 查询已上架的商品
        QFilter qFilterProdPool = new QFilter(GOODS, "in", publishProdIds);
        qFilterProdPool.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(pool -> pool.getLong("id")).collect(Collectors.toList());
        // 发布物料映射
        if (!prodPoolIds.isEmpty()) {
            // The options mark the call as permitted and non-strict, and the soldpublish result is
            // passed to CommonUtil.check.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }

    /**
     * 组织商品物料映射单数据
     **/
    private void getMappingChange(DynamicObject newDyn, DynamicObject oldDyn, Map<Long, Long> categoryAndMatMap, Map<Long, Long> prodAndMatMappingMap) {
        //取出保存前数据库中的老数据
        long oldGoodsId = 0L;
        long oldCategoryId = 0L;
        if (null != oldDyn) {
            oldGoodsId = oldDyn.getLong(GOODS);
            oldCategoryId = oldDyn.getLong(CATEGORY);
        }
        DynamicObject goods = newDyn.getDynamicObject(GOODS);
        DynamicObject category = newDyn.getDynamicObject(CATEGORY);
        // 做老数据查询清除操作
        if (oldGoodsId != 0L && (goods == null || goods.getLong("id") != oldGoodsId)) {
            prodAndMatMappingMap.put(oldGoodsId, 0L);
        }
        if (oldCategoryId != 0L && (category == null || category.getLong("id") != oldCategoryId)) {
            categoryAndMatMap.put(oldCategoryId, 0L);
        }
        // 组织新数据
        if (goods != null) {
            prodAndMatMappingMap.put(goods.getLong("id"), newDyn.getLong("id"));
        } else if (category != null) {
            categoryAndMatMap.put(category.getLong("id"), newDyn.getLong("id"));
        }
    }

    /**
     * EndOperationTransaction重写
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        writeEcGoodsByMapping(e);
    }

    /**
     *
     * 方法描述:商品物料映射单保存时回写商城商品
     */
    private void writeEcGoodsByMapping(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bill 5 with material 9 is stored as 5_9 and split back into both ids below.
        Map<Long, String> ecGoodsMap = new HashMap<>(16);//key:ecGoodsId,values:"pmm_prodmatmapping"_"material_"
        Set<Long> removeMappingIds = new HashSet<>(16);
        for (DynamicObject info : dataEntities) {
            String platform = info.getString("platform");
            long ecgoodsId = info.getLong("ecgoods_id");
            String materialId = info.getString("material_id");
            String id = info.getString("id");//商品物料映射单id
            // Bills on the self platform write nothing back, and bills without mall goods mark
            // their own id so that mall goods linked to them are unlinked.
            if (ecgoodsId !=0 && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                ecGoodsMap.put(ecgoodsId, id + "_" + materialId);
            }
            if(ecgoodsId==0){
                removeMappingIds.add(info.getLong("id"));
            }
        }
        if (ecGoodsMap.size() > 0 || removeMappingIds.size()>0) {
            // Loads mall goods either by id among the write-back keys or by a link to a bill that
            // now has no mall goods.
            QFilter qFilter = new QFilter("id", "in", ecGoodsMap.keySet());
            qFilter.or(new QFilter("prodmatmapping", "in", removeMappingIds));
            DynamicObject[] pmm_mallgoods = BusinessDataServiceHelper.load("pmm_mallgoods", "prodmatmapping,material,id",qFilter.toArray());

            for (DynamicObject info : pmm_mallgoods) {
                long ecGoodsId = info.getLong("id");
                long prodMatMappingId = info.getLong("prodmatmapping.id");
                // Unlinking wins: a mall good linked to such a bill is cleared even if its id is
                // also a write-back key.
                if(removeMappingIds.contains(prodMatMappingId)){
                    info.set("prodmatmapping_id", null);
                    info.set("material_id", null);
                }else if (null != ecGoodsMap.get(ecGoodsId)) {
                    String[] keys = ecGoodsMap.get(ecGoodsId).split("_");
                    info.set("prodmatmapping_id", keys[0]);
                    info.set("material_id", keys[1]);
                }
            }
            if (pmm_mallgoods.length > 0) {
                SaveServiceHelper.save(pmm_mallgoods);
            }
        }
    }
 
}
