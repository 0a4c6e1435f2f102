/*
 * Save-operation plugin that marks at most one of the saved component configs as shown on the home
 * page. It does this only when the update parameter `enableMainPage_v1` is set to `Y` and no
 * stored `pmm_compconfig` record is flagged yet.
 */
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmCompConfigSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds `isonhomepage` to the loaded fields, so that `beginOperationTransaction` can set it on
     * the entities being saved.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isonhomepage");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {}

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Both lookups run once per operation, before the loop, rather than once per entity.
        boolean enableNewMainpage = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter("paramkey", "=", "enableMainPage_v1").and("paramvalue", "=", "Y").toArray());
        boolean existIsOnHomePage = QueryServiceHelper.exists("pmm_compconfig", new QFilter("isonhomepage", "=", true).toArray());
        for (DynamicObject dynamicObject : dataEntities) {
            if (enableNewMainpage && !existIsOnHomePage) {
                dynamicObject.set("isonhomepage", true);
                // Setting the local flag stops later entities in the batch from being marked. For
                // example, with three new records and none flagged in storage, only the first gets
                // `isonhomepage` true.
                existIsOnHomePage = true;
            }
        }
    }
}
