/*
 * Checks a goods-monitoring rule record before save. For each record it first checks the same-kind
 * rule entry and the same-goods price-comparison entry, then the price-change monitor entry, and
 * last requires at least one monitor rule when goods monitoring is on. The entry checks look for
 * blank threshold and control-type fields and for overlapping price ranges among rows that share a
 * price rule; an end price of zero means the range has no upper limit. The final check reads the
 * shared errorCountBefore field, which validate sets for each record, so it must run after both
 * entry checks.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PmmSameGoodsRuleSaveValidator extends AbstractValidator{

    /** Errors recorded before the checks of the current entity. */
    private int errorCountBefore;

    /**
     * The order matters. validateRulesEntry returns early once the entity has an error, so both
     * entry checks must run before it.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // Taken afresh for each entity because the result gathers errors for the whole batch;
            // without it, validateRulesEntry would also react to errors of earlier entities.
            errorCountBefore = this.getValidateResult().getAllErrorInfo().size();
            validateSameRuleEntry(extendedDataEntity);
            validateMonitorRuleEntry(extendedDataEntity);
            //表单性校验
            validateRulesEntry(extendedDataEntity);
        }
    }

    /**
     * Adds one error when goods monitoring is on but neither the comparison entry nor the monitor
     * side has a rule. With isdim set, the monitor side counts as configured when a dimension row
     * has a dimension; otherwise it counts when a monitor row has a price rule.
     */
    private void validateRulesEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isGoodsMonitor = dataEntity.getBoolean("isgoodsmonitor");
        if(!isGoodsMonitor) {
            return;
        }
        DynamicObjectCollection samecompareEntry = dataEntity.getDynamicObjectCollection("samecompareentry");
        boolean isAllEmpty = true;
        for (DynamicObject row : samecompareEntry) {
            if (null != row.get("pricerule")) {
                isAllEmpty = false;
                break;
            }
        }
        DynamicObjectCollection monitorEntry = dataEntity.getDynamicObjectCollection("pricemonitorentry");
        boolean isAllMonitorEmpty = true;
        boolean isDim = dataEntity.getBoolean("isdim");
        if(!isDim) {
            for (DynamicObject row : monitorEntry) {
                if (null != row.get("monitorpricerule")) {
                    isAllMonitorEmpty = false;
                    break;
                }
            }
        }else {
        	DynamicObjectCollection dimensionentry = dataEntity.getDynamicObjectCollection("dimensionentry");
        	for(DynamicObject row: dimensionentry) {
        		if(null != row.get("dimension")){
        			isAllMonitorEmpty = false;
        			break;
        		}
        	}
        }
        // An error of this entity's entry checks suppresses this message.
        if(this.getValidateResult().getAllErrorInfo().size() > errorCountBefore) {
            return;
        }
        // An empty entry also leaves isAllEmpty true, so both conditions mean that no comparison
        // row has a price rule.
        if(samecompareEntry.size() == 0 || isAllEmpty) {
            if(isAllMonitorEmpty) {
                String msg = ResManager.loadKDString("启用开启商品监控参数后，请至少配置一条监控规则。",
                        "PmmSameGoodsRuleSaveValidator_1",
                        "scm-pmm-opplugin",
                        new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }

    }

    /**
     * Does nothing in dimension mode. Otherwise each monitor row with a price rule whose
     * thresholdtype is not "1" must have a threshold and a control type. When ispricesameprice is
     * set, the row's price range is also checked for order and for overlap with other rows of the
     * same rule.
     */
    private void validateMonitorRuleEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isDim = dataEntity.getBoolean("isdim");
        if(isDim) {
        	return;
        }
        DynamicObjectCollection pricemonitorentry = dataEntity.getDynamicObjectCollection("pricemonitorentry");
        for (DynamicObject row : pricemonitorentry) {
            if (null == row.get("monitorpricerule")) {
                continue;
            }
            //阈值
            boolean ispricesameprice = dataEntity.getBoolean("ispricesameprice");
            DynamicObject priceRuleDyn = row.getDynamicObject("monitorpricerule");
            // A row whose rule has thresholdtype "1" skips every check here, including the range
            // checks. It can still be matched as a target in another row's overlap loop, which
            // compares only the rule id.
            String thresholdtype = priceRuleDyn.getString("thresholdtype");
            if ("1".equals(thresholdtype)) {
                continue;
            }
            String samethreshold = row.getString("monitorsamethreshold");
            String controltype = row.getString("monitorcontroltype");
            // Each missing field adds its own error, naming the row's seq.
            if (StringUtils.isEmpty(samethreshold)) {
                String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行阈值不能为空。",
                        "PmmSameGoodsRuleSaveValidator_4",
                        "scm-pmm-opplugin",
                        new Object[]{row.getInt("seq")});
                this.addErrorMessage(extendedDataEntity, msg);
            }
            if (StringUtils.isEmpty(controltype)) {
                String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行控制方式不能为空。",
                        "PmmSameGoodsRuleSaveValidator_5",
                        "scm-pmm-opplugin",
                        new Object[]{row.getInt("seq")});
                this.addErrorMessage(extendedDataEntity, msg);
            }
            if (ispricesameprice) {
                // A blank start price counts as zero, so a row with only an end price covers the
                // range from zero upward.
                BigDecimal startprice = BigDecimal.ZERO;
                if (null != row.getBigDecimal("monitorstartprice")) {
                    startprice = row.getBigDecimal("monitorstartprice");
                }
                BigDecimal endprice = row.getBigDecimal("monitorendprice");
                //价格上限须大于价格下限
                if (null != endprice && endprice.compareTo(BigDecimal.ZERO) != 0 && endprice.compareTo(startprice) <= 0) {
                    String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行价格上限小于等于价格下限。",
                            "PmmSameGoodsRuleSaveValidator_7",
                            "scm-pmm-opplugin",
                            new Object[]{row.getInt("seq")});
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                StringBuilder stringBuilder = new StringBuilder();
                // Compares this row with every other row of the same price rule and collects the
                // seq of each row whose range it runs into. Rows are told apart only by seq, so
                // two rows with equal seq are never compared.
                for (DynamicObject tarRow : pricemonitorentry) {
                    if (null == row.get("monitorpricerule") || null == tarRow.get("monitorpricerule")) {
                        continue;
                    }
                    if (row.getInt("seq") == tarRow.getInt("seq")) {
                        continue;
                    }
                    if (null == row.get("monitorpricerule") || null == tarRow.get("monitorpricerule")) {
                        continue;
                    }
                    // Only rows that point at the same price rule compete; ranges under different
                    // rules may overlap freely.
                    long srcRuleId = row.getLong("monitorpricerule.id");
                    long tarRuleId = tarRow.getLong("monitorpricerule.id");
                    if (srcRuleId != tarRuleId) {
                        continue;
                    }
                    BigDecimal tarStartPrice = BigDecimal.ZERO;
                    if (null != tarRow.getBigDecimal("monitorstartprice")) {
                        tarStartPrice = tarRow.getBigDecimal("monitorstartprice");
                    }
                    BigDecimal tarEndPrice = tarRow.getBigDecimal("monitorendprice");
                    // Open-ended source [start, ∞): it overlaps a target that starts at or above
                    // start, any open-ended target, and a bounded target that ends above start.
                    // For example, [100, ∞) against [50, 100) is no conflict, because 100 < 100 is
                    // false.
                    if (endprice.compareTo(BigDecimal.ZERO) == 0) {
                        if (startprice.compareTo(tarStartPrice) <= 0) {
                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                        } else if (startprice.compareTo(tarStartPrice) > 0) {
                            if (tarEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                                stringBuilder.append(tarRow.getInt("seq")).append(",");
                            } else {
                                if (startprice.compareTo(tarEndPrice) < 0) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                }
                            }
                        }
                    } else {
                        // Bounded source [start, end): it is flagged against an open target that
                        // starts below end, and against a bounded target only when end falls in
                        // (tarStart, tarEnd]. A source that encloses a target, such as [0, 100)
                        // around [10, 50), is not flagged from its own side, but the inner row is,
                        // because its end 50 lies in (0, 100]. Ranges that only touch, such as [0,
                        // 100) and [100, 200), are never flagged.
                        if (endprice.compareTo(BigDecimal.ZERO) != 0) {
                            if (tarEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                                if (endprice.compareTo(tarStartPrice) > 0) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                }
                            } else {
                                if (endprice.compareTo(tarStartPrice) <= 0) {
                                    continue;
                                } else if (endprice.compareTo(tarEndPrice) <= 0) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                }
                            }
                        }
                    }
                }
                // Each appended seq adds at least two characters, so a length above one means a
                // conflict was found. The substring drops the trailing comma and gives, for
                // example, "3,5" for the {1} placeholder.
                if (stringBuilder.length() > 1) {
                    String substring = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                    String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行与第{1}行存在价格范围冲突。",
                            "PmmSameGoodsRuleSaveValidator_15",
                            "scm-pmm-opplugin",
                            new Object[]{row.getInt("seq"), substring});
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

    /**
     * Handles two independent parts. With issamekind set, at least one same-kind row must hold a
     * non-empty samerule collection. With isgoodsmonitor set, each comparison row gets the
     * threshold checks and, under iscomparesameprice, the same range-order and overlap checks as
     * the monitor entry.
     */
    private void validateSameRuleEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isSameKind = dataEntity.getBoolean("issamekind");
        boolean isGoodsMonitor = dataEntity.getBoolean("isgoodsmonitor");
        //表单必录性校验：同款规则分录至少录入一条数据
        if (isSameKind) {
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            boolean isAllEmpty = true;
            for (DynamicObject row : entryentity) {
                // A row whose samerule is null or empty does not count, so rows with no selected
                // rules still trigger the error.
                if (null == row.get("samerule")) {
                    continue;
                }
                DynamicObjectCollection samerules = row.getDynamicObjectCollection("samerule");
                if (samerules.size() > 0) {
                    isAllEmpty = false;
                    break;
                }
            }
            if (entryentity.size() == 0 || isAllEmpty) {
                String msg = ResManager.loadKDString("启用同款规则参数时，至少配置一条同款规则。",
                        "PmmSameGoodsRuleSaveValidator_0",
                        "scm-pmm-opplugin",
                        new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
//		同款比价处理规则分录中，同款处理规则的价格范围不能重叠
        if (isGoodsMonitor) {
            //阈值
            boolean iscomparesameprice = dataEntity.getBoolean("iscomparesameprice");

            DynamicObjectCollection samecompareentry = dataEntity.getDynamicObjectCollection("samecompareentry");
            boolean isAllEmpty = true;
            for (DynamicObject row : samecompareentry) {
                if (null != row.get("pricerule")) {
                    isAllEmpty = false;
                    break;
                }
            }
            // If no comparison row holds a price rule, nothing is checked here; validateRulesEntry
            // decides afterwards, together with the monitor entry, whether that is an error.
            if (samecompareentry.size() == 0 || isAllEmpty) {
                return;
            }
            for (DynamicObject row : samecompareentry) {
                if (null != row.get("pricerule")) {
                    DynamicObject priceRuleDyn = row.getDynamicObject("pricerule");
                    String thresholdtype = priceRuleDyn.getString("thresholdtype");
                    // Here thresholdtype governs only the threshold fields. The price checks below
                    // run for every row, even one without a price rule, though such a row is
                    // skipped as both source and target inside the overlap loop.
                    if (!"1".equals(thresholdtype)) {
                        String samethreshold = row.getString("samethreshold");
                        String controltype = row.getString("controltype");
                        if (StringUtils.isEmpty(samethreshold)) {
                            String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行阙值不能为空。",
                                    "PmmSameGoodsRuleSaveValidator_2",
                                    "scm-pmm-opplugin",
                                    new Object[]{row.getInt("seq")});
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                        if (StringUtils.isEmpty(controltype)) {
                            String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行控制方式不能为空。",
                                    "PmmSameGoodsRuleSaveValidator_3",
                                    "scm-pmm-opplugin",
                                    new Object[]{row.getInt("seq")});
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }

                if (iscomparesameprice) {
                    BigDecimal startprice = BigDecimal.ZERO;
                    if (null != row.getBigDecimal("startprice")) {
                        startprice = row.getBigDecimal("startprice");
                    }
                    BigDecimal endprice = row.getBigDecimal("endprice");
                    // Uses the same order rule as the monitor entry, but the continue here skips
                    // the overlap search for a row whose range is already inverted. Such a row's
                    // conflicts are reported only from the other rows' side.
                    if (null != endprice && endprice.compareTo(BigDecimal.ZERO) != 0 && endprice.compareTo(startprice) <= 0) {
                        String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行价格上限小于等于价格下限。",
                                "PmmSameGoodsRuleSaveValidator_6",
                                "scm-pmm-opplugin",
                                new Object[]{row.getInt("seq")});
                        this.addErrorMessage(extendedDataEntity, msg);
                        continue;
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        // The branches below repeat the monitor-entry overlap logic, applied to
                        // startprice, endprice and pricerule.
                        for (DynamicObject tarRow : samecompareentry) {
                            if (null == row.get("pricerule") || null == tarRow.get("pricerule")) {
                                continue;
                            }
                            if (row.getInt("seq") == tarRow.getInt("seq")) {
                                continue;
                            }
                            if (null == row.get("pricerule") || null == tarRow.get("pricerule")) {
                                continue;
                            }
                            long srcRuleId = row.getLong("pricerule.id");
                            long tarRuleId = tarRow.getLong("pricerule.id");
                            if (srcRuleId != tarRuleId) {
                                continue;
                            }
                            BigDecimal tarStartPrice = BigDecimal.ZERO;
                            if (null != tarRow.getBigDecimal("startprice")) {
                                tarStartPrice = tarRow.getBigDecimal("startprice");
                            }
                            BigDecimal tarEndPrice = tarRow.getBigDecimal("endprice");
                            if (endprice.compareTo(BigDecimal.ZERO) == 0) {
                                if (startprice.compareTo(tarStartPrice) <= 0) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                } else if (startprice.compareTo(tarStartPrice) > 0) {
                                    if (tarEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                                        stringBuilder.append(tarRow.getInt("seq")).append(",");
                                    } else {
                                        if (startprice.compareTo(tarEndPrice) < 0) {
                                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                                        }
                                    }
                                }
                            } else {
                                if (endprice.compareTo(BigDecimal.ZERO) != 0) {
                                    if (tarEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                                        if (endprice.compareTo(tarStartPrice) > 0) {
                                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                                        }
                                    } else {
                                        if (endprice.compareTo(tarStartPrice) <= 0) {
                                            continue;
                                        } else if (endprice.compareTo(tarEndPrice) <= 0) {
                                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                                        }
                                    }
                                }
                            }
                        }
                        if (stringBuilder.length() > 1) {
                            String substring = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                            String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行与第{1}行存在价格范围冲突。",
                                    "PmmSameGoodsRuleSaveValidator_8",
                                    "scm-pmm-opplugin",
                                    new Object[]{row.getInt("seq"), substring});
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        }
    }

}
