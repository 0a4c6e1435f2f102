/*
 * Rejects shelving when a selected protocol entry of a goods points to a protocol whose status is
 * neither "A" nor "B". Entries without a protocol pass. The optional selectedProdPoolIds option
 * limits the entries checked to those whose pool id is listed. With no option, every entry that
 * has a pool is checked.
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

/**
 * 商品上架校验协议状态【商品的协议状态为：生效中/无协议】
 */
public class PmmGoodsUploadProtocolStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        // The protocol fields are loaded with the entity so each entry row carries them.
        propertys.add("protocolentry.protocol.protocolstatus");
        propertys.add("protocolentry.protocol.confirmstatus");

        return propertys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        Set<String> selectedProdPoolIdSet = new HashSet<>();
        OperateOption option = this.getOption();
        // 取高级页面选中数据
        if (option.containsVariable("selectedProdPoolIds")) {
            String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
            String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
            selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entryDyn : entryCol) {
                DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
                if (prodPoolDyn != null
                        && (selectedProdPoolIdSet.isEmpty()
                                || selectedProdPoolIdSet.contains(prodPoolDyn.getString("id")))) {
                    // The protocol is read from the entry itself, so an entry with a pool but no
                    // protocol is accepted.
                    DynamicObject protocolDyn = entryDyn.getDynamicObject("protocol");
                    if (protocolDyn == null) {
                        // 无协议
                        continue;
                    }
                    String protocolstatus = protocolDyn.getString("protocolstatus");
                    // For example, statuses "A" and "B" pass, and any other value, including null,
                    // fails.
                    if (!Arrays.asList("A", "B")
                            .contains(protocolstatus)) {
                        // 协议状态不在允许范围内时，不允许上架
                        String msg = ResManager.loadKDString("\u4ec5\u652f\u6301\u751f\u6548\u4e2d\u7684\u534f\u8bae\u6216\u65e0\u534f\u8bae\u7684\u5546\u54c1\u4e0a\u67b6\u3002",
                                "PmmGoodsUploadProtocolStatusValidator_0", "scm-pmm-opplugin");
                        this.addErrorMessage(extendedDataEntity,
                                msg);
                        // The break skips the remaining entries after the first failure, so each
                        // goods gets at most one protocol error.
                        break;
                    }
                }
            }
        }

    }
}
