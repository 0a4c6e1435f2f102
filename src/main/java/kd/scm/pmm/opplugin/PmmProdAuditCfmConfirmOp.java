/*
 * Confirms a return on product audit bills by passing the decision on to them. The ids come from
 * the select option, and the result and opinion come from the first data entity. The accept or
 * deny operation then runs on pmm_prodaudit, with validation ignored and rights granted.
 */
package kd.scm.pmm.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * 确认退回操作
 *
 */
public class PmmProdAuditCfmConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * BeginOperationTransaction重写
     *
     * <pre>
     * Remarks: 结果为B时执行审核通过，否则执行审核不通过
     * </pre>
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Only the first entity is read; with none, nothing runs.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            OperateOption operateOption = this.operateOption;
            // Each selected id must parse as a long; one that does not aborts the operation with a
            // KDException naming the bad value.
            List<String> prodAuditIds = StringConversionUtil.conversion(operateOption.getVariableValue("select"));
            List<Long> ids = prodAuditIds.stream().map(str -> {
                try {
                    return Long.valueOf(str);
                } catch (Exception exception) {
                    throw new KDException(new ErrorCode("", "error requestId:" + str), new Object[0]);
                }
            }).collect(Collectors.toList());
            final OperateOption option = OperateOption.create();
            // 忽略校验
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            // 权限
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            // 审核意见
            Object suggestion = dynamicObject.get("opinion");
            // A null opinion leaves suggestion unset rather than passing text.
            if (suggestion != null) {
                option.setVariableValue("suggestion", suggestion.toString());
            }
            if ("B".equals(dynamicObject.getString("result"))) {
                // Both branches use the same id list and options and pass the result to
                // CommonUtil.check.
                CommonUtil.check(OperationServiceHelper.executeOperate("flowauditaccept", "pmm_prodaudit", ids.toArray(), option));
            } else {
                CommonUtil.check(OperationServiceHelper.executeOperate("flowauditdeny", "pmm_prodaudit", ids.toArray(), option));
            }
        }
    }
}
