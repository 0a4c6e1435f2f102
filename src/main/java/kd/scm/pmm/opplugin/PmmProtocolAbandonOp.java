/*
 * Abandons protocol entries and pulls the price windows of the related pool records back to
 * yesterday before the protocol is saved. The entries come from the JSON option "selectEntryIds"
 * or, if it is absent or empty, from every entry not yet marked "A". Pool records with mallstatus
 * "A" or "B" go through the "download" operation, and the rest are saved with their new dates. The
 * selected entries are then marked "A" with the same date limits, and a protocol whose entries are
 * all "A" gets status "E".
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;

/**
 * 功能描述：废弃协议
 */
public class PmmProtocolAbandonOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the entry fields this plugin reads and writes on the protocols.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity1.id");
        e.getFieldKeys().add("entryentity1.price");
        e.getFieldKeys().add("entryentity1.abandonstatus");
        e.getFieldKeys().add("entryentity1.priceeffectdate");
        e.getFieldKeys().add("entryentity1.priceinvaliddate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // A JSON list of entry ids. When it is given, only those entries are abandoned and
        // protocolIds stays empty.
        String selectEntryIdsJson = this.getOption().getVariableValue("selectEntryIds", "");
        List<Long> selectEntryIds = new ArrayList<>();
        List<Long> protocolIds = new ArrayList<>(dynamicObjects.length * 2);
        if(StringUtils.isNotBlank(selectEntryIdsJson)) {
            selectEntryIds.addAll(SerializationUtils.fromJsonString(selectEntryIdsJson, List.class));
        }
        // Fallback: a protocol with no entries adds its own id, so pools linked by protocol are
        // found. Otherwise each of its entries not yet marked "A" is selected.
        if(selectEntryIds.isEmpty()){
            for(DynamicObject dynamicObject: dynamicObjects) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity1");
                if(entryentity.isEmpty()) {
                    protocolIds.add(dynamicObject.getLong("id"));
                } else {
                    for(DynamicObject entry: entryentity) {
                        if(!"A".equals(entry.getString("abandonstatus"))) {
                            selectEntryIds.add(entry.getLong("id"));
                        }
                    }
                }
            }
        }
        // Pool records match either a selected entry or an entry-less protocol.
        QFilter qFilter = new QFilter("protocolentry","in", selectEntryIds);
        qFilter.or("protocol", "in", protocolIds);
        DynamicObject[] prodpools = BusinessDataServiceHelper.load("pmm_prodpool",
            "salestatus,effectstatus,protocol,goods,protocolentry,taxprice,mallstatus,priceeffectdate,priceinvaliddate",
            qFilter.toArray());
        List<DynamicObject> uploadProdPools = new ArrayList<>(prodpools.length * 2);
        List<DynamicObject> downloadProdPools = new ArrayList<>(prodpools.length * 2);
        for (DynamicObject prodpool : prodpools) {
            Date priceeffectdate = prodpool.getDate("priceeffectdate");
            Date priceinvaliddate = prodpool.getDate("priceinvaliddate");
            // Midnight today. Example: an effective date of tomorrow or today becomes yesterday,
            // while one from last week stays. An invalid date that is null or after yesterday also
            // becomes yesterday, so every window ends by yesterday.
            Date today = DateUtil.formatStartDate(TimeServiceHelper.now());
            if (priceeffectdate == null
                || !today.after(priceeffectdate)) {
                prodpool.set("priceeffectdate", DateUtil.addDays(today, -1));
            }
            if (priceinvaliddate == null
                || priceinvaliddate.after(DateUtil.addDays(today, -1))) {
                prodpool.set("priceinvaliddate", DateUtil.addDays(today, -1));
            }
            String mallstatus = prodpool.getString("mallstatus");
            // Pools with mallstatus "A" or "B" go through "download"; all others only have their
            // dates saved.
            if ("A".equals(mallstatus) || "B".equals(mallstatus)) {
                uploadProdPools.add(prodpool);
                continue;
            }
            downloadProdPools.add(prodpool);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // A failed download fails the abandon, so no protocol is abandoned while its pools stay listed.
        CommonUtil.check(OperationServiceHelper
            .executeOperate("download", "pmm_prodpool", uploadProdPools.toArray(new DynamicObject[0]), option));
        // Saved after the download check, so a failed download throws before these dates are
        // written.
        SaveServiceHelper.save(downloadProdPools.toArray(new DynamicObject[0]));
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean isAllAbandon = true;
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity1");
            for (DynamicObject entry : entryentity) {
                // Only selected entries are marked and date-limited. Entries already "A" still
                // count toward the all-abandoned check below.
                if(selectEntryIds.contains(entry.getLong("id"))) {
                    entry.set("abandonstatus", "A");
                    Date priceeffectdate = entry.getDate("priceeffectdate");
                    Date priceinvaliddate = entry.getDate("priceinvaliddate");
                    Date today = DateUtil.formatStartDate(TimeServiceHelper.now());
                    if (priceeffectdate == null
                        || !today.after(priceeffectdate)) {
                        entry.set("priceeffectdate", DateUtil.addDays(today, -1));
                    }
                    if (priceinvaliddate == null
                        || priceinvaliddate.after(DateUtil.addDays(today, -1))) {
                        entry.set("priceinvaliddate", DateUtil.addDays(today, -1));
                    }
                }
                if(!"A".equals(entry.getString("abandonstatus"))) {
                    isAllAbandon = false;
                }
            }
            // A protocol with no entries is also set to "E", because the loop never clears the
            // flag.
            if(isAllAbandon) {
                dynamicObject.set("protocolstatus", "E");
            }
        }
        SaveServiceHelper.save(dynamicObjects);
    }
}
