/*
 * Allows goods to be taken down only when every selected product pool on them is in the UNSOLD or
 * SOLD mall status. Pool rows are selected by the comma-separated ids in the selectedProdPoolIds
 * option, or all rows are checked when the option is absent.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmGoodsDownloadProdPoolStatusValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// These paths make the platform load the pool status and its references, which validate
		// reads through the entry's prodpool object.
		propertys.add("protocolentry.protocol.protocolstatus");
		propertys.add("protocolentry.id");
		propertys.add("protocolentry.prodpool.mallstatus");
		propertys.add("prodpool");
		propertys.add("protocol");
		propertys.add("status");
		return propertys;
	}

	@Override
	public void validate() {
		OperateOption option = getOption();
		Set<String> selectedProdPoolIdSet = new HashSet<>();
		if (option.containsVariable("selectedProdPoolIds")) {
			String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
			String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
			selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
		}
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
			for (DynamicObject entryDyn : entryCol) {
				DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
				// Rows without a pool are skipped. A selection id matches only if its string form
				// equals the pool's id string, so ids with spaces around them never match.
				if (prodPoolDyn != null && (selectedProdPoolIdSet.isEmpty()
						|| selectedProdPoolIdSet.contains(prodPoolDyn.getString("id")))) {
					String mallStatus = prodPoolDyn.getString("mallstatus");
					if (!MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
							&& !MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
						// The message is added once per offending row, so a record with several
						// such rows gets the same text several times.
						addMessage(extendedDataEntity,
								ResManager.loadKDString("仅支持对待上架/已上架的商品下架。",
										"PmmGoodsDownloadProdPoolStatusValidator_0", "scm-pmm-opplugin", new Object[0]));
					}
				}
			}
		}
	}
}
