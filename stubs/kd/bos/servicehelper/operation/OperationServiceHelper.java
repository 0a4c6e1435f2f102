// Stand-in of the hosting platform: the host's operation pipeline: runs the plugins and validators
// registered on "entity.key" (kd.bos.host.Registry) at fixed points around the operation's own effect
// (save stores; submit and audit set billstatus B / C and store; delete removes; other keys have none).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.host.Metadata;
import kd.bos.host.OperationLog;
import kd.bos.host.Registry;
import kd.bos.host.Store;

public class OperationServiceHelper {
    /** The pk form: the stored records of these pks (missing ones left out) go through the operation. */
    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.load(entity, pk);
            if (record != null) {
                records.add(record);
            }
        }
        return executeOperate(key, entity, records.toArray(new DynamicObject[0]), option);
    }

    /**
     * Plugins' onPreparePropertys and onAddValidators; the validators (unless option ignoreValidation is
     * "true"): any error fails all records, with isStrict "false" only the records with errors; then
     * before, begin, the own effect, end, after. New records get their id first. A KDException or
     * KDBizException fails the result with its message, and the store is put back as it was.
     */
    public static OperationResult executeOperate(String key, String entity, DynamicObject[] records, OperateOption option) {
        OperationLog.calls().add(entity + "." + key);
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = Metadata.type(entity);
        OperationResult result = new OperationResult();
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0) {
                record.set("id", Store.newId());
            }
        }
        Map<String, Map<Long, DynamicObject>> before = Store.tables();
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : Registry.plugins(entity, key)) {
                AbstractOperationServicePlugIn plugin = Registry.create(name);
                plugin.initialize(type, opt, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            List<AbstractValidator> validators = new ArrayList<>();
            for (String name : Registry.validators(entity, key)) {
                validators.add(Registry.create(name));
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            DynamicObject[] data = "true".equals(opt.getVariableValue("ignoreValidation")) ? records
                    : validate(validators, type, records, opt, result);
            if (data.length == 0 && records.length > 0) {
                return result;
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(data));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(data));
            }
            for (DynamicObject record : data) {
                effect(Registry.type(entity, key), entity, type, record);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(data));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(data));
            }
            for (DynamicObject record : data) {
                result.getSuccessPkIds().add(record.getPkValue());
            }
        } catch (RuntimeException e) {
            // Only KDException and KDBizException are caught and trigger Store.rollback; any other
            // runtime exception leaves this method with the store as the plugins and effects left
            // it, whereas the platform runs the operation inside a database transaction that is
            // rolled back on any exception.
            if (!(e instanceof KDException || e instanceof KDBizException)) {
                throw e;
            }
            result.addInfo(e.getMessage(), true);
            result.getSuccessPkIds().clear();
            Store.rollback(before);
        }
        return result;
    }

    /** Runs each validator on all records; answers the records that go on. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, MainEntityType type, DynamicObject[] records,
            OperateOption option, OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[records.length];
        for (int i = 0; i < records.length; i++) {
            entities[i] = new ExtendedDataEntity(records[i]);
        }
        for (AbstractValidator validator : validators) {
            validator.initialize(new ValidateContext(type), entities, option);
            validator.validate();
            ValidateResult vr = validator.getValidateResult();
            for (IOperateInfo info : vr.getAllInfo()) {
                result.addInfo(info.getMessage(), vr.getAllErrorInfo().contains(info));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (validators.stream().noneMatch(v -> v.getValidateResult().isFailed(entity))) {
                passed.add(entity.getDataEntity());
            }
        }
        boolean strict = !"false".equals(option.getVariableValue("isStrict"));
        return !result.isSuccess() && strict ? new DynamicObject[0] : passed.toArray(new DynamicObject[0]);
    }

    private static void effect(String key, String entity, MainEntityType type, DynamicObject record) {
        String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : null;
        if (status != null && type.getProperty("billstatus") != null) {
            record.set("billstatus", status);
        }
        if ("delete".equals(key)) {
            Store.delete(entity, record.getPkValue());
        } else if (status != null || "save".equals(key)) {
            Store.save(record);
        }
    }
}
