/*
 * Rejects a put-on-shelf request for goods rule log rows unless every row is still unprocessed,
 * all rows share one platform and one supplier, and none of the referenced goods is already on
 * sale. validate first makes one pass over the rows. That pass checks processing status and
 * collects goods ids, pool ids, suppliers and distinct platforms. If any row failed, it returns
 * early. Otherwise it checks the collected sets, and only then runs one status query. The table
 * that query reads depends on whether the platform equals EcPlatformEnum.ECPLATFORM_SELF.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/*
 * 
 * 商品规则日志上架校验
 */
public class PmmGoodsRuleLogOperateUpValidator extends AbstractValidator {
	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Set<Long> goodsIds = new HashSet<Long>(16);
		Set<Long> supplierIds = new HashSet<Long>(16);
		List<String> platforms = new ArrayList<String>(16);
		Set<Long> goodsPoolIds = new HashSet<Long>(16);
		// isContinue turns false on any error and gates the later stages, so the status query runs
		// only when every earlier check passes.
		boolean isContinue = true;
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String dealstatus = dataEntity.getString("dealstatus");
			String goodsnum = dataEntity.getString("goodsnum");
			// Only dealstatus "A" may be shelved. Other rows get an error, but the loop goes on,
			// so every such row is reported and all ids are still collected.
			if (!"A".equals(dealstatus)) {
				String msg = ResManager.loadKDString("\u5546\u54c1{0}\u5df2\u5904\u7406\uff0c\u65e0\u9700\u91cd\u590d\u4e0a\u67b6\u3002", "PmmGoodsRuleLogOperateUpValidator_0", "scm-pmm-opplugin", goodsnum);
				this.addErrorMessage(extendedDataEntity, msg);
				isContinue = false;
			}
			// Rows with an empty goodsid add nothing to goodsIds, so the mall goods query cannot
			// match them later.
			if (!StringUtils.isEmpty(dataEntity.getString("goodsid"))) {
				goodsIds.add(Long.parseLong(dataEntity.getString("goodsid")));
			}
			// 只记录不同的电商平台
			String platform = dataEntity.getString("platform");
			// A list with a contains check keeps platforms distinct in first-seen order, so
			// platforms.get(0) below is the single platform when the size is one.
			if (!platforms.contains(platform)) {
				platforms.add(platform);
			}
			supplierIds.add(dataEntity.getLong("supplier.id"));
			goodsPoolIds.add(dataEntity.getLong("goodspool.id"));
		}
		// Stop before the batch checks when any row is already processed.
		if (!isContinue) {
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			// The condition does not depend on the row, so the break leaves the error only on the
			// first entity. For example, rows on two platforms give platforms.size() 2 and one
			// error on row one. The platform check wins over the supplier check when both fail.
			if (platforms.size() > 1) {
				String msg = ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u4e2a\u7535\u5546\u4e00\u8d77\u4e0a\u67b6\u3002", "PmmGoodsRuleLogOperateUpValidator_1", "scm-pmm-opplugin");
				this.addErrorMessage(extendedDataEntity, msg);
				isContinue = false;
				break;
			} else if (supplierIds.size() > 1) {
				String msg = ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u4e2a\u4f9b\u5e94\u5546\u4e00\u8d77\u4e0a\u67b6\u3002", "PmmGoodsRuleLogOperateUpValidator_2", "scm-pmm-opplugin");
				this.addErrorMessage(extendedDataEntity, msg);
				isContinue = false;
				break;
			}
		}
		if (!isContinue) {
			return;
		}

		// After the checks above, both sizes are at most one. They are zero only when there are no
		// data entities, and then nothing is queried.
		if (platforms.size() == 1 && supplierIds.size() == 1) {
			String platForm = platforms.get(0);
			QFilter qFilter = null;
			String fromId = "";
			String selector = "";
			// For other platforms the status comes from pbd_mallgoods keyed by goods id, with the
			// nested status fields aliased to ecstatus and mallstatus. For ECPLATFORM_SELF it
			// comes from pmm_prodpool keyed by pool id.
			if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
				qFilter = new QFilter("id", "in", goodsIds);
				fromId = "pbd_mallgoods";
				selector = "id,statusinfo.ecstatus ecstatus,statusinfo.mallstatus mallstatus";
			} else {
				qFilter = new QFilter("id", "in", goodsPoolIds);
				fromId = "pmm_prodpool";
				selector = "id,mallstatus,salestatus,protocolentry,protocol";
			}
			Set<Long> onSaleIds = new HashSet<Long>();
			// 查询商品状态
			DynamicObjectCollection goodsInfos =
					QueryServiceHelper.query(fromId, selector, qFilter.toArray());
			for (DynamicObject info : goodsInfos) {
				if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
					String mallstatus = info.getString("mallstatus");
					String ecstatus = info.getString("ecstatus");
					// && binds tighter than ||, so a mall goods row counts as on sale when
					// mallstatus and ecstatus are both "1", or whenever ecstatus is "0" whatever
					// mallstatus is. For example, mallstatus "0" with ecstatus "0" is on sale.
					if ("1".equals(mallstatus) && "1".equals(ecstatus) || "0".equals(ecstatus)) {
						onSaleIds.add(info.getLong("id"));
					}
				} else {
					String mallstatus = info.getString("mallstatus");
					// Pool records count as on sale only with mallstatus "B".
					if ("B".equals(mallstatus)) {
						onSaleIds.add(info.getLong("id"));
					}
				}

			}
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				String goodsid = dataEntity.getString("goodsid");
				// The lookup id must be the same kind of id that filled onSaleIds, so
				// self-platform rows use their pool id instead of goodsid.
				if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
					goodsid = dataEntity.getString("goodspool.id");
				}
				String goodsnum = dataEntity.getString("goodsnum");
				// Each row whose id is in onSaleIds gets its own error naming its goodsnum.
				if (!StringUtils.isEmpty(goodsid) && onSaleIds.contains(Long.parseLong(goodsid))) {
					String msg = ResManager.loadKDString("\u5546\u54c1{0}\u5df2\u4e0a\u67b6\uff0c\u4e0d\u9700\u8981\u91cd\u590d\u4e0a\u67b6\u3002", "PmmGoodsRuleLogOperateUpValidator_3", "scm-pmm-opplugin",
							goodsnum);
					this.addErrorMessage(extendedDataEntity, msg);
				}
			}

		}

	}

}
