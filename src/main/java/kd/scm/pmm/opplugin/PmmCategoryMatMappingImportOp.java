/*
 * Batch-import plugin for goods-category to material-category mappings, which screens rows in
 * `beforeSave` in stages. First, each row must have a goods category, a standard and a material
 * group, and its standard must be one of the allowed standards. Next, rows are grouped by the
 * goods-category number and standard pair, and `mdr_goodsclass` is queried to keep only pairs that
 * exist, sit at level 3 and are enabled. Last, a pair imported on more than one row is rejected,
 * and the material group must be enabled under the material standard. Each failing row is logged
 * against its start index and removed from `billdatas`, so only rows that pass every stage are
 * saved.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * @Description 商品分类与物料分类映射关系导入插件
 **/
public class PmmCategoryMatMappingImportOp extends BatchImportPlugin {

    /**
     * Returning true asks the import framework to use batch mode, so `beforeSave` receives the
     * rows as one list.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Keys take the form number + "_" + standard, so goods category "A01" under standard "S1"
        // gives "A01_S1". Each key collects every row with that pair, which puts duplicates
        // together.
        Map<String, List<ImportBillData>> numberRowIndexMap = new HashMap<>(billdatas.size());
        List<String> numberList = new ArrayList<>(billdatas.size());
        Map<String,ImportBillData> standardDataMap = new HashMap<>(billdatas.size());
        // An explicit iterator is used so that invalid rows can be removed from `billdatas` during
        // the scan.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        List<String> materialGroupNumbers=new ArrayList<>(billdatas.size());
        // 获取启用的商品分类标准编码
        Set<String> standardNumbers = getStandardNumbers();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            // 校验是否导入报错，若报错，记录到失败日志并删除
            StringBuilder msg = checkImportValid(data, standardNumbers);
            if (msg.length()>0) {
                logger.log(data.getStartIndex(), msg.toString()).fail();
                // The removed row is neither saved nor counted in any later query or duplicate
                // check.
                iterator.remove();
                continue;
            }

            Map<String,Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
            Map<String,Object> standardData = (Map<String, Object>) data.getData().get("standard");
            Map<String,Object> materialGroupData = (Map<String, Object>) data.getData().get("materialgroup");
            String standard = (String)standardData.get("number");
            String number = (String) goodscategory.get("number");
            numberList.add(number);
            standardDataMap.put(standard,data);
            List<ImportBillData> numberRows = numberRowIndexMap.computeIfAbsent(number + "_"+standard, k -> new ArrayList<>());
            numberRows.add(data);
            materialGroupNumbers.add((String)materialGroupData.get("number"));
        }
        // If every row failed the first checks, there is nothing to query.
        if (numberRowIndexMap.isEmpty()) {
            return;
        }
        // Numbers and standards are filtered independently, so the query can return pairs that
        // were never imported; `getEffectNumberRowIndexMap` skips those.
        QFilter qFilter = new QFilter("number", "in", numberList);
        qFilter.and("standard.number","in",standardDataMap.keySet());
        // 有效的数据进行批次分类处理
        Map<String, List<ImportBillData>> effectNumberRowIndexMap = getEffectNumberRowIndexMap(numberRowIndexMap, qFilter, billdatas, logger);
        // 3级分类且启用才进行保存，判断剩余的校验不通过的数据进行提示
        for (Map.Entry<String, List<ImportBillData>> entry : numberRowIndexMap.entrySet()) {
            String key = entry.getKey();
            String[] keySplit = key.split("_");
            String number = keySplit[0];
            String standard = keySplit[1];
            List<ImportBillData> numberRowIndex = entry.getValue();
            // 数据有误提示
            String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”在商品分类标准.分类标准编码“{1}”下不存在。",
                    "PmmCategoryMatMappingImportOp_6", "scm-pmm-opplugin",
                    new Object[]{number,standard});
            for (ImportBillData data : numberRowIndex) {
                logger.log(data.getStartIndex(), msg).fail();
                billdatas.remove(data);
            }
        }
        //校验物料分类是否在标准分类下且启用, 仅校验前端未报错的
        Set<String> materialGroups=getMaterialGroups(materialGroupNumbers);
        for (Map.Entry<String, List<ImportBillData>> entry : effectNumberRowIndexMap.entrySet()) {
            String number = entry.getKey().split("_")[0];
            List<ImportBillData> numberRowIndex = entry.getValue();
            // More than one row for the same pair means one goods category is mapped more than
            // once in the file. All those rows fail, not only the extras; for example, two
            // "A01_S1" rows both fail.
            if (numberRowIndex.size()>1){
                String msg = ResManager.loadKDString("存在重复商品分类.分类编码“{0}”关联物料分类，请调整一个商品分类仅能关联一个物料分类。",
                        "PmmCategoryMatMappingImportOp_0", "scm-pmm-opplugin",
                        new Object[]{number});
                for (ImportBillData data : numberRowIndex) {
                    logger.log(data.getStartIndex(), msg).fail();
                    billdatas.remove(data);
                }
                continue;
            }
            ImportBillData importBillData = numberRowIndex.get(0);
            Map<String,Object> materialgroup = (Map<String, Object>) importBillData.getData().get("materialgroup");
            String materialNumber=(String)materialgroup.get("number");
            // Only a pair with exactly one row reaches this membership test against the enabled
            // material groups.
            if(!materialGroups.contains(materialNumber)){
                String msg = ResManager.loadKDString("导入失败，物料分类.编码“{0}”在标准分类下已禁用或不存在，请调整。",
                        "PmmCategoryMatMappingImportOp_8", "scm-pmm-opplugin",
                        new Object[]{materialNumber});
                logger.log(importBillData.getStartIndex(), msg).fail();
                billdatas.remove(importBillData);
            }
        }
    }

    /**
     * 批次分类有效的数据进行批次分类
     *
     * @param numberRowIndexMap 分类映射缓存数据
     * @param qFilter       分类编码及分类标准编码过滤条件
     * @param billdatas     导入数据
     * @param logger        日志记录
     * @return 有效数据批次分类
     */
    private Map<String, List<ImportBillData>> getEffectNumberRowIndexMap(Map<String, List<ImportBillData>> numberRowIndexMap,
                                                                         QFilter qFilter, List<ImportBillData> billdatas,
                                                                         ImportLogger logger) {
        // Holds the pairs that passed the level and enable checks; the caller then runs the
        // duplicate and material-group checks on them.
        Map<String, List<ImportBillData>> effectNumberRowIndexMap = new HashMap<>(numberRowIndexMap.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mdr_goodsclass",
                "id,number,standard.number standard,level,enable", new QFilter[]{qFilter}, "id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                String standard =row.getString("standard");
                String key=number+"_"+standard;
                // `remove` both claims the key and leaves only unmatched pairs in the caller's
                // map, which the caller reports as missing.
                List<ImportBillData> effectBillData = numberRowIndexMap.remove(key);
                // This is null for a returned record whose number and standard were never imported
                // together.
                if (effectBillData == null) {
                    return;
                }
                // 等级不为3
                if (row.getInteger("level") != 3) {
                    String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”为非三级分类，请改为三级分类再导入。",
                            "PmmCategoryMatMappingImportOp_1", "scm-pmm-opplugin",
                            new Object[]{number});
                    for (ImportBillData data : effectBillData) {
                        logger.log(data.getStartIndex(), msg).fail();
                        billdatas.remove(data);
                    }
                } else if (!"1".equals(row.getString("enable"))) { // 分类停用
                    String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”已禁用，不能导入。",
                            "PmmCategoryMatMappingImportOp_7", "scm-pmm-opplugin",
                            new Object[]{number});
                    for (ImportBillData data : effectBillData) {
                        logger.log(data.getStartIndex(), msg).fail();
                        billdatas.remove(data);
                    }
                } else {
                    effectNumberRowIndexMap.put(key, effectBillData);
                }
            });
        }
        return effectNumberRowIndexMap;
    }

    /**
     * 校验当前行是否有误
     *
     * @param data     导入行数据
     * @param standardNumbers 已准入电商平台的标准及默认标准
     * @return 有误提示
     */
    private StringBuilder checkImportValid(ImportBillData data, Set<String> standardNumbers) {
        Map<String,Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
        Map<String,Object> standardData = (Map<String, Object>) data.getData().get("standard");
        Map<String,Object> materialgroup = (Map<String, Object>) data.getData().get("materialgroup");
        StringBuilder msg = new StringBuilder();
        if (standardData == null) {
            msg.append(ResManager.loadKDString("请填写“商品分类标准”。", "PmmCategoryMatMappingImportOp_2",
                    "scm-pmm-opplugin", new Object[0]));
        }
        if (goodscategory == null) {
            msg.append(ResManager.loadKDString("请填写“商品分类”。", "PmmCategoryMatMappingImportOp_4",
                    "scm-pmm-opplugin", new Object[0]));
        }
        if (materialgroup == null) {
            msg.append(ResManager.loadKDString("请填写“物料分类”。", "PmmCategoryMatMappingImportOp_5",
                    "scm-pmm-opplugin", new Object[0]));
        }
        if(standardData != null && goodscategory != null && materialgroup != null) {
            String standard = (String)standardData.get("number");
            if(!standardNumbers.contains(standard)){
                msg.append(ResManager.loadKDString("导入失败，商品分类标准.分类标准编码“{0}”已禁用或不存在，不能导入。", "PmmCategoryMatMappingImportOp_3",
                        "scm-pmm-opplugin",new Object[]{standard}));
            }
            return msg;
        }
        return msg;
    }

    /**
     * Collects the standard numbers from `pmm_ecadmit` records that are enabled, have `openstatus`
     * "2", belong to the current tenant and are on a platform other than the self platform.
     * Records that share a standard collapse into one set entry.
     */
    private Set<String> getStandardNumbers() {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2")
                        .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())))
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name",
                new QFilter[]{qFilter}, "platform desc");
        Set<String> numbers = dynamicObjects
                .stream()
                .map(e -> e.getString("standard.number"))
                .collect(Collectors.toSet());
        //默认添加标准 00000801
        numbers.add("00000801");
        return numbers;
    }

    /**
     * Returns the numbers of the requested material groups that are enabled under the standard
     * `BillAssistConstant.MATERIAL_STANDARD_ID`. A number that is absent, disabled or under
     * another standard is left out.
     */
    private Set<String> getMaterialGroups(List<String>materialGroupNumbers) {
        Set<String> materialGroups = new HashSet<>(materialGroupNumbers.size());
        QFilter qFilter = new QFilter("number", "in", materialGroupNumbers);
        qFilter.and(new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
        qFilter.and(new QFilter("enable", "=", "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialgroup", "number,standard",
                qFilter.toArray(), null)) {
            // Only the number is kept, since the caller tests membership by number alone.
            dataSet.forEach(row -> materialGroups.add(row.getString("number")));
        }
        return materialGroups;
    }
}
