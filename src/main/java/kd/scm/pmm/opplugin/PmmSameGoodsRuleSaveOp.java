/*
 * Save operation for same-goods rules. It loads the rule flags, the per-row thresholds and control
 * settings for both the information-price and supplier-quote dimensions, and the material
 * dimension entries. It then adds PmmSameGoodsRuleSaveValidator so that validator sees those
 * values. The plugin changes no data itself.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmSameGoodsRuleSaveValidator;

/**
 * 同品规则-保存操作插件
 */
public class PmmSameGoodsRuleSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("issamekind");
		e.getFieldKeys().add("entryentity.samerule");
		// 信息价维度：同品同价
		e.getFieldKeys().add("ispricesameprice");
		// 获取信息价维度-同品不同价-阈值类型
		e.getFieldKeys().add("entryentity.monitorpricerule.thresholdtype");
		// 获取信息价维度-同品不同价-同品阈值
		e.getFieldKeys().add("entryentity.monitorsamethreshold");
		// 获取信息价维度-同品不同价-管控类型
		e.getFieldKeys().add("entryentity.monitorcontroltype");
		// 获取信息价维度-同品不同价-系统自动调至同价
		e.getFieldKeys().add("entryentity.monitorissameautodown");
		// 供应商报价维度：同品同价
		e.getFieldKeys().add("iscomparesameprice");
		// 获取供应商报价维度-同品不同价-阈值类型
		e.getFieldKeys().add("entryentity.pricerule.thresholdtype");
		// 获取供应商报价维度-同品不同价-同品阈值
		e.getFieldKeys().add("entryentity.samethreshold");
		// 获取供应商报价维度-同品不同价-管控类型
		e.getFieldKeys().add("entryentity.controltype");
		// 获取供应商报价维度-同品不同价-系统自动调至同价
		e.getFieldKeys().add("entryentity.issameautodown");
		// 同类商品比价
		e.getFieldKeys().add("isgoodsmonitor");
		// 物料维度-物料维度
		e.getFieldKeys().add("dimensionentry.dimension");
		// The dimension's id, name and number are listed on top of the reference itself, so these
		// values are present on the loaded dimension.
		e.getFieldKeys().add("dimensionentry.dimension.id");
		e.getFieldKeys().add("dimensionentry.dimension.name");
		e.getFieldKeys().add("dimensionentry.dimension.number");
		e.getFieldKeys().add("isdim");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is added after the framework's own validators from the super call.
		e.addValidator(new PmmSameGoodsRuleSaveValidator());
	}
}
