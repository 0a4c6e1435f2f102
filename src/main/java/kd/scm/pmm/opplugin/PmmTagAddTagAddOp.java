/*
 * Adds a scenario tag from the first data entity of the operation. If the operate option carries
 * tagid, that pmm_scenariotag is loaded; otherwise a new one is created. The tag's name comes from
 * the entity's tag field and enable is set to "1". The tag is then submitted through a separate
 * operation, and the submit result is checked. On success, the first saved primary key is returned
 * in custom data under "successId".
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * PmmTagAddTagAddOp 场景标签添加操作插件
 */
public class PmmTagAddTagAddOp extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		if (dynamicObjects != null && dynamicObjects.length != 0) {
			// Only the first entity is used; any others are ignored.
			DynamicObject dynamicObject = dynamicObjects[0];
			OperateOption operateOption = this.operateOption;
			// 传入标签id时加载已有标签，否则新建
			DynamicObject tag;
			if (operateOption.containsVariable("tagid")) {
				// tagid must be a numeric string, as Long.parseLong throws NumberFormatException
				// otherwise.
				tag = BusinessDataServiceHelper.loadSingle(Long.parseLong(operateOption.getVariableValue("tagid")),
					"pmm_scenariotag");
			} else {
				tag = BusinessDataServiceHelper.newDynamicObject("pmm_scenariotag");
			}
			tag.set("name", dynamicObject.get("tag"));
			tag.set("enable", "1");

			// The submit runs with rights granted, non-strict mode, and validation and interaction
			// skipped.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("ignoreValidation", String.valueOf(true));
			option.setVariableValue("ignoreinteraction", String.valueOf(true));
			// 执行提交操作
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_scenariotag",
				new DynamicObject[] {tag}, option);
			// A failed submit fails this operation with its message.
			CommonUtil.check(submitResult);
			// Example: a submitted tag with primary key 987 puts "987" under successId.
			if (submitResult.isSuccess()) {
				getOperationResult().getCustomData().put("successId",
					String.valueOf(submitResult.getSuccessPkIds().get(0)));
			}
		}
	}
}
