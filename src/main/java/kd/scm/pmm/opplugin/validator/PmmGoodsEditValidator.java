/*
 * Checks a goods record saved from the edit page, acting only when the isSaveFromEdit option is
 * present. Entry rows with no protocol are rebuilt as PmmProdPool objects, with goods info, dates,
 * visibility, organisation ids and regions, and then passed to the pool service's check. Pools the
 * caller marked for deletion in deleteProdPoolIds fail the save if any of them has left
 * TEMPSTATUS.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.prodpool.entity.PmmGoodsInfo;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolCheckResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

public class PmmGoodsEditValidator extends AbstractValidator {

	public void validate() {
		if (!getOption().containsVariable("isSaveFromEdit")) {
			return;
		}
		// Only the first data entity is validated.
		ExtendedDataEntity extendedDataEntity = dataEntities[0];

		DynamicObject dynamicObject = extendedDataEntity.getDataEntity();

		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("protocolentry");
		List<PmmProdPool> pmmProdPools = new ArrayList<>();
		// An empty entry collection ends validation with one error. In that case neither the
		// deletion check nor the pool check runs.
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("请至少维护一行价格及采购范围。", "PmmGoodsEditValidator_0", "scm-pmm-opplugin", new Object[0]));
			return;
		}
		for (DynamicObject entry : dynamicObjectCollection) {
			// Rows that already carry a protocol are neither rebuilt nor passed to the pool check.
			if (entry.getLong("protocol_id") == 0) {
				PmmProdPool pmmProdPool = new PmmProdPool();
				pmmProdPool.setProdPoolId(entry.getLong("prodpool_id"));
				pmmProdPool.setProductId(dynamicObject.getLong("id"));

				PmmGoodsInfo pmmGoodsInfo = new PmmGoodsInfo();
				pmmGoodsInfo.setGoodsId(dynamicObject.getLong("id"));
				pmmGoodsInfo.setGoodsNumber(dynamicObject.getString("number"));
				pmmProdPool.setPmmGoodsInfo(pmmGoodsInfo);

				pmmProdPool.setEffectDate(entry.getDate("entry_priceeffectdate"));
				pmmProdPool.setInvalidDate(entry.getDate("entry_priceinvaliddate"));
				pmmProdPool.setGoodVisible(entry.getBoolean("entry_isgoodvisible"));

				String entryorgnamelist = entry.getString("entrybigorgnamelist_tag");
				if (StringUtils.isNotBlank(entryorgnamelist)) {
					// The tag holds a JSON array of ids. Each element goes through String.valueOf
					// and then Long.valueOf, so both ["101", 102] and [101, 102] become 101 and
					// 102. A non-numeric element throws.
					List orgIds = SerializationUtils.fromJsonString(entryorgnamelist, List.class);
					for (Object orgId : orgIds) {
						pmmProdPool.getOrgIdList().add(Long.valueOf(String.valueOf(orgId)));
					}
				}

				String entryaddresslist = entry.getString("entrybigaddresslist_tag");
				if (StringUtils.isNotBlank(entryaddresslist)) {
					List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
					for (Object addressId : addressIds) {
						PmmProdPoolRegion pmmProdPoolRegion = new PmmProdPoolRegion();
						pmmProdPoolRegion.setId(Long.valueOf(String.valueOf(addressId)));
						pmmProdPool.getRegions().add(pmmProdPoolRegion);
					}
				}

				pmmProdPools.add(pmmProdPool);
				// The region restriction is set after the pool is added, which still works because
				// the list holds the same object.
				pmmProdPool.setRegionRestriction(entry.getString("entry_regionrestriction"));
			}
		}

		// The deletion check runs even when rows failed earlier checks, so one save can report
		// both errors.
		String deleteProdPoolIds = getOption().getVariableValue("deleteProdPoolIds");
		if (StringUtils.isNotBlank(deleteProdPoolIds)) {
			String[] prodPoolIds = deleteProdPoolIds.split(",");
			// A blank part between commas, such as "1,,2", makes Long.valueOf throw.
			List<Long> ids = Arrays.stream(prodPoolIds).map(Long::valueOf).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", ids);
			qFilter.and("mallstatus", "!=", MallStatusEnum.TEMPSTATUS.getVal());
			boolean exists = QueryServiceHelper.exists("pmm_prodpool", qFilter.toArray());
			if (exists) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("已删除的分录行进行过上架操作，无法保存，请重新进入详情编辑。",
								"PmmGoodsEditValidator_2", "scm-pmm-opplugin", new Object[0]));
			}
		}

		PmmProdPoolService pmmProdPoolService = (PmmProdPoolService) PmmBusinessServiceFactory
				.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
		// Called on the same list before check, so check sees whatever region data this call adds.
		pmmProdPoolService.addPmmPoolRegionInfo(pmmProdPools);
		PmmProdPoolCheckResult check = pmmProdPoolService.check(pmmProdPools);
		if (!check.isSuccess()) {
			this.addErrorMessage(extendedDataEntity, check.getErrorMsg());
		}
	}
}
