// Stand-in of the hosting platform: base of an operation plugin; OperationServiceHelper.executeOperate
// sets its fields and calls its hooks in the order of the host pipeline.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    private OperationResult operationResult;

    /** Host: hands the plugin the entity type, option and result of the operation. */
    public void initialize(MainEntityType type, OperateOption option, OperationResult result) {
        billEntityType = type;
        operateOption = option;
        operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
