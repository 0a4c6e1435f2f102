// Stand-in of the hosting platform: base of a validator; OperationServiceHelper.executeOperate hands it
// the records of the operation and reads the errors and warnings it adds.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final Set<String> propertys = new HashSet<>();
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    /** Host: the context, records and option of the operation this validator checks. */
    public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.option = option;
    }

    /** The fields the validator reads; records here are always loaded whole. */
    public Set<String> preparePropertys() {
        return propertys;
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.add(dataEntity, message, true);
    }

    /** A message that blocks the record, as an error does. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.add(dataEntity, message, true);
    }

    /** A message that does not block the record. */
    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.add(dataEntity, message, false);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
