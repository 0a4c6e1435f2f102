// Stand-in of the hosting platform: the messages one validator added, in order, and the records its
// errors block.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<IOperateInfo> all = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();

    void add(ExtendedDataEntity dataEntity, String message, boolean error) {
        IOperateInfo info = () -> message;
        all.add(info);
        if (error) {
            errors.add(info);
            failed.add(dataEntity);
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    /** Host: errors and warnings in the order they were added. */
    public List<IOperateInfo> getAllInfo() {
        return all;
    }

    /** Host: whether an error blocks this record. */
    public boolean isFailed(ExtendedDataEntity dataEntity) {
        return failed.contains(dataEntity);
    }
}
