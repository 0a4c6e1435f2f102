/*
 * Rejects the whole operation when product records in pmm_prodmanage share a goods number with
 * each other. It gathers the distinct goods numbers from every entry row of every data entity and
 * queries pmm_prodmanage for those numbers. It then counts repeats in the result. All messages are
 * joined and thrown as one KDBizException rather than attached to individual entities.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalOrderUtil;

/**
 * 商品编码重复校验
 */
public class PmmProdAuditSameGoodsNumberValidator extends AbstractValidator {
    private static final String SCM_PMM_OPPLUGIN = "scm-pmm-opplugin";

    @Override
    public Set<String> preparePropertys() {
        // Requests the entry goods id and number so that the goods number read in validate is
        // loaded.
        Set<String> propertys = super.preparePropertys();
        propertys.add("entryentity.goods.id");
        propertys.add("entryentity.goods.number");
        propertys.add("entryentity");
        propertys.add("goods");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A set, so a number repeated within the batch is queried once; the repeats reported later
        // come from pmm_prodmanage rows.
        Set<String> goodsNumberSet = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCols) {
                DynamicObject goodsDyn = row.getDynamicObject("goods");
                if(goodsDyn != null){
                    goodsNumberSet.add(goodsDyn.getString("number"));
                }
            }
        }
        QFilter qFilter = new QFilter("number", "in", goodsNumberSet);
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
        Set<String> seenNumbers = new HashSet<>(prods.size());
        StringBuilder sb = new StringBuilder();
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // The first row for a number records it, and each further row with that number appends a
        // message, so three rows numbered X give two messages.
        for (DynamicObject prod : prods) {
            if (seenNumbers.contains(prod.getString("number"))) {
                String message = ResManager.loadKDString("商品管理中存在重复的商品，商品编码为“%s”，请处理。", "PmmProdAuditSameGoodsNumberValidator_0", SCM_PMM_OPPLUGIN);
                // 自建商城版本下，需要进行识别。
                if(defaultMalVersion){
                    message = ResManager.loadKDString("自建商品池存在重复的商品，商品编码为“%s”，请处理。", "PmmProdAuditSameGoodsNumberValidator_1", SCM_PMM_OPPLUGIN);
                }
                // Messages are appended with no separator between them.
                sb.append(String.format(message, prod.getString("number")));
            } else {
                seenNumbers.add(prod.getString("number"));
            }
        }
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
    }

}
