/*
 * Checks that goods being shelved are audited and that none of their selected pool entries is in
 * the UNSOLD or SOLD mall status. The optional selectedProdPoolIds option narrows which protocol
 * entries are looked at. Without that option, every entry that has a pool is checked.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 校验商品池中的商品状态，确保上架时，商品未上架并且单据已经审核通过
 */
public class PmmGoodsUploadProdPoolStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The added properties make the goods status and each entry's pool mallstatus available on
        // the loaded entity.
        Set<String> propertys = super.preparePropertys();
        propertys.add("protocolentry.protocol.protocolstatus");
        propertys.add("protocolentry.id");
        propertys.add("protocolentry.prodpool.mallstatus");
        propertys.add("prodpool");
        propertys.add("protocol");
        propertys.add("status");
        return propertys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        // 取高级页面选中数据
        OperateOption option = this.getOption();
        Set<String> selectedProdPoolIdSet = new HashSet<>();
        if (option.containsVariable("selectedProdPoolIds")) {
            String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
            String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
            selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            // 审核完成，才能上架
            if (!BillStatusEnum.AUDIT.getVal().equals(dyn.getString("status"))) {
                String msg = ResManager.loadKDString("\u5546\u54c1\u8fd8\u672a\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4e0a\u67b6\u3002",
                        "PmmGoodsUploadProdPoolStatusValidator_0", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity,
                        msg);
            }
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entryDyn : entryCol) {
                DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
                // Entries with no pool, or with a pool outside a non-empty selection, are ignored.
                if (prodPoolDyn != null
                        && (selectedProdPoolIdSet.isEmpty()
                                || selectedProdPoolIdSet.contains(prodPoolDyn.getString("id")))) {
                    String mallStatus = prodPoolDyn.getString("mallstatus");
                    // UNSOLD and SOLD each give their own message; any other mallstatus passes.
                    if (MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {// 待上架
                        String msg = ResManager.loadKDString("\u5546\u54c1\u672a\u751f\u6548\uff0c\u5f85\u751f\u6548\u540e\u81ea\u52a8\u4e0a\u67b6\uff0c\u65e0\u9700\u4eba\u5de5\u5904\u7406\u3002",
                                "PmmGoodsUploadProdPoolStatusValidator_1", "scm-pmm-opplugin");
                        this.addErrorMessage(extendedDataEntity,
                                msg);
                        // The break stops at the first failing entry, so each goods gets at most
                        // one pool status error even when several entries fail. For example,
                        // entries in SOLD and UNSOLD yield only the message for whichever comes
                        // first.
                        break;
                    } else if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {// 已上架
                        String msg = ResManager.loadKDString("\u5546\u54c1\u5df2\u4e0a\u67b6\uff0c\u65e0\u9700\u91cd\u590d\u4e0a\u67b6\uff0c\u8bf7\u91cd\u65b0\u52fe\u9009\u3002",
                                "PmmGoodsUploadProdPoolStatusValidator_2", "scm-pmm-opplugin");
                        this.addErrorMessage(extendedDataEntity,
                                msg);
                        break;
                    }
                }
            }
        }

    }
}
