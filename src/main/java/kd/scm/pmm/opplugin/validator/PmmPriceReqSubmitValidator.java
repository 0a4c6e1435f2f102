/*
 * Checks price adjustment requests before submit. Within each bill the checks run in order, and
 * most failures stop the bill's later checks. A bill is rejected when its cfmstatus is D, or when
 * its billstatus is neither A nor D. A bill in status A also gets one error for each goods that
 * some ent_pricerequest with cfmstatus A holds. Last, a map shared across the whole batch flags
 * goods that appear in more than one entry.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调价申请提交校验
 */
public class PmmPriceReqSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Maps a goods primary key, as a string, to the billno of the first entry that used it,
        // across all bills in this call.
        Map<String, String> prodmap = new HashMap<String, String>();
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject priceReqBill = rowDataEntity.getDataEntity();

            // The null check comes first because equals is called on the value.
            if (null != priceReqBill.getString("cfmstatus")
                    && priceReqBill.getString("cfmstatus").equals("D")) {
                addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("不同意的调价申请不允许再次提交。", "PmmPriceReqSubmitValidator_0",
                                "scm-pmm-opplugin", new Object[] {}));
                // Skipping the remaining checks leaves this bill with this single message.
                continue;
            }

            // 如果此单据已提交，不允许再次提交
            if (!priceReqBill.getString("billstatus").equals("A")
                    && !priceReqBill.getString("billstatus").equals("D")) {
                addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("此单据已提交，不允许再次提交。", "PmmPriceReqSubmitValidator_1",
                                "scm-pmm-opplugin", new Object[] {}));
                continue;
            }
            // 如果此单据为不同意状态，则不允许再次提交
            if ((null != priceReqBill.getString("cfmstatus")
                    && priceReqBill.getString("cfmstatus").equals("D")))

            {
                continue;
            }
            // 单据状态为暂存时校验
            if (priceReqBill.getString("billstatus").equals("A")) {
                DynamicObjectCollection col = priceReqBill.getDynamicObjectCollection("entryentity");
                // 校验明细表商品
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject entry = col.get(i);
                    DynamicObject prod = entry.getDynamicObject("goods");
                    // 校验商品及商品id是否为空
                    if (null != prod && null != prod.getPkValue()) {
                        // 判断是否存在待审批的调价申请单
                        QFilter prodfilter = new QFilter("entryentity.goods", "=", prod.getPkValue());
                        QFilter statusfilter = new QFilter("cfmstatus", "=", "A");
                        boolean exists = QueryServiceHelper.exists("ent_pricerequest",
                                new QFilter[] {prodfilter, statusfilter});
                        // An error is added for each matching entry, so one bill can collect
                        // several messages.
                        if (exists) {
                            addErrorMessage(rowDataEntity, MessageFormat.format(
                                    ResManager.loadKDString("商品{0}有待审批的调价申请，不能再次提起调价申请。",
                                            "PmmPriceReqSubmitValidator_2", "scm-pmm-opplugin", new Object[] {}),
                                    prod.getString("number")));
                        }
                    }
                }
            }
            // Bills in status A or D both reach this check, after the pending check.
            DynamicObjectCollection entries = priceReqBill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject prod = entry.getDynamicObject("goods");
                if (null != prod) {
                    String prodid = prod.getPkValue().toString();

                    // Bill P1 with goods 100, then P2 with goods 100: the map holds {"100": "P1"}
                    // and P2 is told it shares goods 100 with P1. The same goods twice in P1 names
                    // P1 twice.
                    if (null != prodmap && null != prodmap.get(prodid)) {
                        addErrorMessage(rowDataEntity,
                                MessageFormat.format(
                                        ResManager.loadKDString("单据“{0}”和单据“{1}”有相同的商品“{2}”，不能同时提交。",
                                                "PmmPriceReqSubmitValidator_3", "scm-pmm-opplugin", new Object[] {}),
                                        priceReqBill.getString("billno"), prodmap.get(prodid), prod.getString("number")));
                    } else {
                        // Only the first holder is stored; bills that raise the error never
                        // replace it.
                        prodmap.put(prodid, priceReqBill.getString("billno"));
                    }
                }
            }
        }
    }

}
