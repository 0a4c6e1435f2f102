/*
 * Adds goods from the entry rows of the operated package bills to the shopping cart.
 * beginOperationTransaction reads an optional comma-separated "selectedGoodsIds" option. Each
 * entry whose goods is set, and whose goods id is in that list when the list is non-empty, becomes
 * a PmmPackageAddCartItemDTO carrying the goods id, number, quantity and source. The whole list
 * goes to packageCartService in one batchAddToCart call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pmm.business.purpackage.service.PmmPackageCartService;
import kd.scm.pmm.business.purpackage.service.impl.PmmPackageCartServiceImpl;
import kd.scm.pmm.business.purpackage.vo.PmmPackageAddCartItemDTO;

/**
 * 机构采购目录包时选择加入购物车按钮操作插件
 */
public class PmmOrgPackageSelectionAddCartOp extends AbstractOperationServicePlugIn {

    private final PmmPackageCartService packageCartService = new PmmPackageCartServiceImpl();

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These keys make the entry rows, goods id, quantity and source available when the entries
        // are read below.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.source");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        Set<String> selectedGoodsIdsSet = new HashSet<>();
        if (option.containsVariable("selectedGoodsIds")) {
            String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
            String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
            selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // The initial capacity allows for sixteen entries per bill (length shifted left by four);
        // the list grows past that as needed.
        List<PmmPackageAddCartItemDTO> items = new ArrayList<>(dataEntities.length << 4);
        for (DynamicObject dyn : dataEntities) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                DynamicObject goodsDyn = entry.getDynamicObject("goods");
                if (goodsDyn == null) {
                    continue;
                }
                // Ids are matched as strings, and an empty or absent option selects every entry
                // with goods. For example, selected {"5"} with entries for goods 5 and 6 adds only
                // goods 5.
                if (!selectedGoodsIdsSet.isEmpty() && !selectedGoodsIdsSet.contains(goodsDyn.getString("id"))) {
                    continue;
                }
                PmmPackageAddCartItemDTO item = new PmmPackageAddCartItemDTO();
                item.setGoodsId(goodsDyn.getLong("id"));
                item.setQty(entry.getBigDecimal("qty"));
                item.setGoodsNumber(goodsDyn.getString("number"));
                item.setSource(entry.getString("source"));
                items.add(item);
            }
        }
        // This is called even when items is empty.
        this.packageCartService.batchAddToCart(items);
    }
}
