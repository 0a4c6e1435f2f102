/*
 * Copies an organization scope chosen in a popup onto a set of product pools.
 * beginOperationTransaction reads the JSON "prodPoolIds" option, converts each element to Long,
 * and passes the ids with the first operated bill to updateProdPoolOrgSaleSetting. That method
 * drops popup rows with a blank orgname, then loads the pools. It sets each pool's
 * goods-visibility flag and central purchase type from the bill and rebuilds the pool's
 * entryentity from rows whose status is true. All pools are then saved through the salestatusset
 * operation.
 */
package kd.scm.pmm.opplugin;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 机构销售设置-选择机构范围弹窗确认按钮操作
 *
 */
public class PmmOrgScopeSettingConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Without this option no pool is touched.
        if (!this.getOption().containsVariable("prodPoolIds")) {
            return;
        }
        String prodPoolIds = this.getOption().getVariableValue("prodPoolIds");
        // Only the first data entity is read as the source of the settings.
        DynamicObject dynamicObject = e.getDataEntities()[0];
        List<Object> prodPoolIdStringList = SerializationUtils.fromJsonString(prodPoolIds, List.class);
        // Elements may arrive as numbers or as strings, and both pass through String.valueOf and
        // Long.parseLong. For example, [101,"102"] gives [101, 102]; a non-numeric element throws
        // NumberFormatException.
        List<Long> prodPoolIdList = prodPoolIdStringList.stream().map(id -> Long.parseLong(String.valueOf(id))).collect(Collectors.toList());
        updateProdPoolOrgSaleSetting(prodPoolIdList,dynamicObject);
    }

    private void updateProdPoolOrgSaleSetting(List<Long> prodPoolIds, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // This must run before the loop, so that rows without an organization are never copied
        // into a pool.
        clearNoDataRow(entryEntity);
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool","id,centralpurtype,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol,goods,protocolentry"
                ,new QFilter[]{new QFilter("id","in",prodPoolIds)});
        Boolean isGoodVisible = dynamicObject.getBoolean("isgoodvisible");
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            prodPoolDyn.set("isgoodvisible", isGoodVisible);
            // Visible goods get central purchase type "1", all others "2".
            prodPoolDyn.set("centralpurtype", isGoodVisible ? "1" : "2");
            DynamicObjectCollection dynamicObjectCollection = prodPoolDyn.getDynamicObjectCollection("entryentity");
            dynamicObjectCollection.clear();
            DynamicObjectCollection newEntrys = new DynamicObjectCollection();
            for (DynamicObject entry : entryEntity) {
                DynamicObject prodPoolEntry = dynamicObjectCollection.addNew();
                // Rows with status false stay out of newEntrys, which replaces the pool's
                // entryentity below, so only checked organizations end up on the pool.
                if(entry.getBoolean("status")){
                    prodPoolEntry.set("orgname_id", entry.getLong("orgname_id"));
                    newEntrys.add(prodPoolEntry);
                }
            }

            prodPoolDyn.set("entryentity", newEntrys);
        }

        final OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright",String.valueOf(true));

        // All loaded pools are saved in one salestatusset call, with isStrict false and ishasright
        // true.
        OperationServiceHelper.executeOperate("salestatusset", "pmm_prodpool", prodPoolDynArray, option);
    }

    private void clearNoDataRow(DynamicObjectCollection entryEntity) {
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        DynamicObject row = null;
        Object orgName = null;
        while (iterator.hasNext()){
            row = iterator.next();
            orgName = row.get("orgname");
            // Removal goes through the iterator, so the collection can shrink while it is being
            // walked.
            if(StringUtils.isBlank(orgName)) {
                iterator.remove();
            }
        }
    }
}
