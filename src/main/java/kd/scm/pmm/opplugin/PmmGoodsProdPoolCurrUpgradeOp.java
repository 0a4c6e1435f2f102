/*
 * Copies each goods' currency onto the product pools referenced by its protocol entries.
 * onPreparePropertys loads the goods currency and the pool references. In the transaction, a map
 * from pool id to currency id is built, then the pools are loaded, updated and saved in one call.
 * If several goods point to the same pool, the goods processed last sets its currency.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @desc 将商品币别同步到对应产品池
 */
public class PmmGoodsProdPoolCurrUpgradeOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("curr");
        
        fieldKeys.add("protocolentry");
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("protocolentry.prodpool.id");
        
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    
        DynamicObject[] dynamicObjects = e.getDataEntities();
        Map<Long, Long> prodPoolIdAndCurrIdMap = new HashMap<>(dynamicObjects.length * 2);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("protocolentry");
            
            for (DynamicObject entry : entries) {
                // A pool id of 0 means the entry has no pool, so that entry is skipped and no pool
                // with id 0 is queried.
                if (entry.getLong("prodpool_id") != 0) {
                    prodPoolIdAndCurrIdMap.put(entry.getLong("prodpool_id"), dynamicObject.getLong("curr_id"));
                }
            }
        }
    
        // Only id and curr are loaded. The save therefore rewrites just the currency of each pool
        // found in the map.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,curr", new QFilter[]{new QFilter("id", "in", prodPoolIdAndCurrIdMap.keySet())});
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("curr_id", prodPoolIdAndCurrIdMap.get(prodPool.getLong("id")));
        }
    
        SaveServiceHelper.save(prodPools);
    }
}
