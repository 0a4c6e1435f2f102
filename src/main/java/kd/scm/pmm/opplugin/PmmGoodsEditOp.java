/*
 * Keeps product pools in step with a goods saved from its edit page, but only when the
 * isSaveFromEdit option is present. Before the transaction, each protocol entry without a pool
 * gets a new pool that is audited and saved; when the goods is already audited, the pool is also
 * linked to it. After the transaction, header values and every entry_-prefixed entry field are
 * copied onto the pools of the entries, except pools whose mall status is SOLD or UNSOLD. Org,
 * address and ladder-price sub-entries are rebuilt from JSON strings. Finally the pools listed in
 * the deleteProdPoolIds option are deleted.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

public class PmmGoodsEditOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each goods of the save gets pools for its entries that have none (the protocol audit saves several).
        if (this.getOption().containsVariable("isSaveFromEdit")) {
    
            for (DynamicObject dynamicObject : dataEntities) {
                List<DynamicObject> newProdPoolList = new ArrayList<>();
                //获取所有产品池分录  如果没有对应产品池的  新建产品池信息并自动审核
                DynamicObjectCollection protocolentry = dynamicObject.getDynamicObjectCollection("protocolentry");
                for (DynamicObject entry : protocolentry) {
                    // The id is generated before saving so that the code rule and the entry
                    // reference can use the new pool object. entry.set makes the entry point at
                    // this in-memory pool.
                    if (null == entry.get("prodpool")) {
                        DynamicObject newProdPoolDyn = CommonUtil.createDefaultDyn("pmm_prodpool");
                        long prodPoolId = DBServiceHelper.genGlobalLongId();
                        newProdPoolDyn.set("id", prodPoolId);
                        newProdPoolDyn.set("number", CodeRuleServiceHelper.getNumber("pmm_prodpool", newProdPoolDyn, ""));
                        // The new pool takes the goods' name.
                        newProdPoolDyn.set("name", dynamicObject.getString("name"));
                        newProdPoolList.add(newProdPoolDyn);
                        entry.set("prodpool", newProdPoolDyn);
                    }
                }
    
                ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
                // The pools are audited through ProdPoolCommandService while still in memory, and
                // saved afterwards.
                prodPoolCommandService.auditProdPool(newProdPoolList);
    
                // goods_id is filled only when the goods' status equals the audited bill status.
                // Otherwise the new pools are saved without that link.
                if (BillStatusEnum.AUDIT.getVal().equals(dynamicObject.getString("status"))) {
                    newProdPoolList.forEach(prodPool -> prodPool.set("goods_id", dynamicObject.getLong("id")));
                }
                SaveServiceHelper.save(newProdPoolList.toArray(new DynamicObject[0]));
            }
        }
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Sync runs first, then deletion, and both run only for saves from the edit page.
        if (this.getOption().containsVariable("isSaveFromEdit")) {
            //商品编辑保存 同步产品池信息
            updateProdPoolFromProdEdit(e);
            deleteProdPoolsFromEditDeleteEntry();
        }
    }
    
    private void updateProdPoolFromProdEdit(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //key: 产品池id     value: 产品池分录行
        Map<Long, DynamicObject> prodPoolIdsAndEntryMap = new HashMap<>();
        Map<Long, DynamicObject> prodPoolIdsAndProdMap = new HashMap<>();
        // The first goods' first protocol entry supplies the entry type whose property list is
        // applied to the entries of all goods.
        DynamicObject prodDyn = dataEntities[0];
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolentry = dynamicObject.getDynamicObjectCollection("protocolentry");
    
            for (DynamicObject entry : protocolentry) {
                // Both maps are keyed by pool id. If two entries point to the same pool, the later
                // entry and its goods replace the earlier ones.
                prodPoolIdsAndEntryMap.put(entry.getLong("prodpool_id"), entry);
                prodPoolIdsAndProdMap.put(entry.getLong("prodpool_id"), dynamicObject);
            }
        }
    
        // These four header fields are set from the goods below. The loop appends each entry_
        // field under its pool name.
        StringBuilder propertiesSb = new StringBuilder("unit,createorg,auditorg,curr,");
    
        DataEntityPropertyCollection properties = prodDyn.getDynamicObjectCollection("protocolentry").get(0).getDynamicObjectType().getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
    
        for (IDataEntityProperty property : properties) {
            if (property.getName().startsWith("entry_")) {
                // Example: property "entry_pricetype" becomes pool field "pricetype". Its value is
                // later copied from the entry's "entry_pricetype".
                String name = property.getName().replace("entry_", "");
                propertiesSb.append(name).append(",");
                propertyNameList.add(name);
            }
        }
        propertiesSb.append("entryentity.orgname,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice,addressentry.address");
    
        QFilter qFilter = new QFilter("id", "in", prodPoolIdsAndEntryMap.keySet());
        // Pools in SOLD or UNSOLD mall status are not loaded, so they keep their old values.
        qFilter.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmm_prodpool", propertiesSb.toString(), new QFilter[]{qFilter});
    
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Unit, currency and create org come from the pool's goods. Its create org is also used
            // as the audit org.
            DynamicObject poolProdDyn = prodPoolIdsAndProdMap.get(dynamicObject.getLong("id"));
            dynamicObject.set("unit", poolProdDyn.getLong("unit_id"));
            dynamicObject.set("createorg", poolProdDyn.getLong("createorg_id"));
            // The goods' create org is written to both createorg and auditorg.
            dynamicObject.set("auditorg", poolProdDyn.getLong("createorg_id"));
            dynamicObject.set("curr", poolProdDyn.getLong("curr_id"));
    
            DynamicObject entry = prodPoolIdsAndEntryMap.get(dynamicObject.getLong("id"));
            for (String propertyName : propertyNameList) {
                dynamicObject.set(propertyName, entry.get("entry_" + propertyName));
            }
    
            // The tag holds a JSON list of org ids. Each element is converted through its string
            // form, so both number and string elements become Long. A blank tag leaves the pool's
            // existing org rows untouched, while a non-blank tag replaces them all.
            String entryorgnamelist = entry.getString("entrybigorgnamelist_tag");
            if (StringUtils.isNotBlank(entryorgnamelist)) {
                List orgIds = SerializationUtils.fromJsonString(entryorgnamelist, List.class);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                entryentity.clear();
                for (Object orgId : orgIds) {
                    DynamicObject prodPoolEntry = entryentity.addNew();
                    prodPoolEntry.set("orgname", Long.valueOf(String.valueOf(orgId)));
                }
            }
    
            // Address rows follow the same rule as the org rows: replaced from the JSON id list,
            // or left as they are when the tag is blank.
            String entryaddresslist = entry.getString("entrybigaddresslist_tag");
            if (StringUtils.isNotBlank(entryaddresslist)) {
                List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("addressentry");
                entryentity.clear();
                for (Object addressId : addressIds) {
                    DynamicObject prodPoolEntry = entryentity.addNew();
                    prodPoolEntry.set("address", Long.valueOf(String.valueOf(addressId)));
                }
            }
    
            String entrypricelist = entry.getString("entrypricelist");
            // Ladder prices are rebuilt only when the entry's price type is "B". For any other
            // type, the pool's existing price rows stay as they are.
            if (StringUtils.isNotBlank(entrypricelist) && "B".equals(entry.getString("entry_pricetype"))) {
                List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("priceentry");
                entryentity.clear();
                for (LadderPriceInfo ladderPrice : ladderPrices) {
                    DynamicObject prodPoolEntry = entryentity.addNew();
                    prodPoolEntry.set("qtyfrom", ladderPrice.getQtyfrom());
                    prodPoolEntry.set("qtyto", ladderPrice.getQtyto());
                    prodPoolEntry.set("ladprice", ladderPrice.getLadprice());
                }
            }
        }
    
    
        // All loaded pools are saved in one call, after every field has been set.
        SaveServiceHelper.save(dynamicObjects);
    }
    
    private void deleteProdPoolsFromEditDeleteEntry() {
        // The option holds pool ids separated by commas. Long.valueOf throws NumberFormatException
        // if any part is not a number.
        String deleteProdPoolIds = operateOption.getVariableValue("deleteProdPoolIds");
        if (StringUtils.isNotBlank(deleteProdPoolIds)) {
            String[] prodPoolIds = deleteProdPoolIds.split(",");
            List<Long> ids = Arrays.stream(prodPoolIds).map(Long::valueOf).collect(Collectors.toList());
            DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", ids)});
        }
    }
}
