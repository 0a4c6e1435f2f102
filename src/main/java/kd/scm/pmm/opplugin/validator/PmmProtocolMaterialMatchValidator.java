/*
 * Checks protocol bills that generate goods automatically: each entry that has a material must
 * have its material group mapped to an enabled goods category of the standard type. validate scans
 * the bills twice. The first pass collects material group ids from qualifying entries; after one
 * mapping query fills categoryMatMapping, the second pass reports unmapped rows. Bills with
 * prosource "1" or with autogenerategoods false are skipped in both passes, and the query does not
 * run when no qualifying entry exists.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协议物料分类与商品分类映射校验：
 * 协议自动生成商品时，明细物料分类须映射到启用的标准商品分类
 */
public class PmmProtocolMaterialMatchValidator extends AbstractValidator {

    /**
     * 商品分类类型：标准分类
     */
    private static final long GOODSCATEGORY_STANDARD_ID = 944841720602823680L;

    @Override
    public Set<String> preparePropertys() {
        // Adds the fields that validate reads, on top of those the base validator requests.
        Set<String> set = super.preparePropertys();
        set.add("entryentity1.materialgroup");
        set.add("prosource");
        set.add("autogenerategoods");
        return set;
    }

    @Override
    public void validate() {

        Set<Long> materialGroupIds = new HashSet<>();// 物料分类ids
        Map<Long, List<Long>> categoryMatMapping = new HashMap<>();// 物料分类与商品分类的映射关系
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String proSource = dynamicObject.getString("prosource");
            boolean autoGenerateGoods = dynamicObject.getBoolean("autogenerategoods");
            // This skip rule is repeated in the second pass. Both passes must agree, or ids would
            // be gathered for bills that are never reported, or checked for bills never gathered.
            if (proSource.equals("1") || !autoGenerateGoods) {
                continue;
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");
            for (DynamicObject entry : entryCol) {
                // Entries without a material are skipped here and in the second pass, so they
                // never produce an error.
                if (Objects.isNull(entry.getDynamicObject("material"))) {
                    continue;
                }
                materialGroupIds.add(entry.getDynamicObject("materialgroup").getLong("id"));
            }
        }
        // When no entry qualifies, the method returns without querying and adds no error.
        if (materialGroupIds.size() == 0) {
            return;
        }

        // 根据物料分类查询出所对应商品分类的map
        dealCategoryByMaterialGroupIds(materialGroupIds, categoryMatMapping);
        // 物料分类没有对应的商品分类时报错
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (dynamicObject.getString("prosource").equals("1") || !dynamicObject.getBoolean("autogenerategoods")) {
                continue;
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");
            for (int i = 0; i < entryCol.size(); i++) {
                // Row numbers are 1-based: an unmapped entry at index 2 is reported as row 3.
                if (!Objects.isNull(entryCol.get(i).getDynamicObject("material"))
                    && !categoryMatMapping.containsKey(
                    entryCol.get(i).getDynamicObject("materialgroup").getLong("id"))) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("第“{0}”行物料分类对应的商品分类为空。",
                        "PmmProtocolMaterialMatchValidator_0",
                        "scm-pmm-opplugin", String.valueOf(i + 1)));
                    // Only the first unmapped row of a bill is reported; later bills are still
                    // checked.
                    break;
                }
            }
        }

    }

    /**
     * 根据物料分类查询出所对应的商品分类。
     *
     * @param materialGroupIds  物料分类
     * @param categoryMatMapping  物料分类对应的商品分类
     */
    private void dealCategoryByMaterialGroupIds(Set<Long> materialGroupIds,
                                                Map<Long, List<Long>> categoryMatMapping) {
        QFilter[] qFilters = new QFilter[1];
        // Keeps only mappings for the collected groups whose goods category has the standard type
        // id and enable "1". A group whose only mappings fail these conditions counts as unmapped.
        QFilter mappingQFilter = new QFilter("materialgroup.id", "in", materialGroupIds);
        mappingQFilter.and("goodscategory.standard.id", "=", GOODSCATEGORY_STANDARD_ID);
        mappingQFilter.and("goodscategory.enable", "=", "1");
        qFilters[0] = mappingQFilter;
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "pmm_categorymatmapping",
                        "materialgroup,goodscategory", qFilters, null)) {
            // Gathers several mapping rows for one material group into one list. validate only
            // checks that the key exists, so any single matching row is enough. The try block
            // closes the DataSet after iteration.
            dataSet.forEach(row -> {
                List<Long> categoryIds = categoryMatMapping
                        .computeIfAbsent(row.getLong("materialgroup"), k -> new ArrayList<>());
                categoryIds.add(row.getLong("goodscategory"));
            });
        }

    }

}
