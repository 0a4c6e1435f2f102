/*
 * Checks an org scope confirmation against the product pools whose ids arrive as a JSON list in
 * the option variable "prodPoolIds". It finds the goods of those pools that have protocol 0. It
 * then loads every pool of those goods, merging the joined rows into one PmmProdPool per pool id.
 * Dates and regions from matching product audit bills are laid over those pools. The selected
 * pools take their visibility and org list from the current bill. All loaded pools go through
 * PmmProdPoolService, and a failed check puts one error on the first data entity.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.pmm.business.prodpool.entity.PmmGoodsInfo;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolCheckResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

import org.apache.commons.lang.StringUtils;

public class PmmOrgScopeSettingConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // When the variable is absent, nothing is checked.
        if (!this.getOption().containsVariable("prodPoolIds")){
            return;
        }
        String prodPoolIds = this.getOption().getVariableValue("prodPoolIds");
        // Only the first data entity is read, and any error is attached to it.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        List<Object> prodPoolIdStringList = (List<Object>) SerializationUtils.fromJsonString(prodPoolIds, List.class);
        // JSON numbers and numeric strings both pass through String.valueOf before parsing, so 123
        // and "123" both give 123L. A non-numeric id throws NumberFormatException.
        List<Long> prodPoolIdList = prodPoolIdStringList.stream().map(id -> Long.parseLong(String.valueOf(id))).collect(Collectors.toList());
        List<Long> goodsIds = new ArrayList<>(prodPoolIdList.size());
        QFilter prodPoolQFilter = new QFilter("id", "in", prodPoolIdList);
        // Only pools with protocol 0 supply goods ids, but the next query loads all pools of those
        // goods whatever their protocol.
        prodPoolQFilter.and("protocol", "=", 0L);
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodpool", "goods.id", new QFilter[]{prodPoolQFilter}, null)){
            for (Row row : rows) {
                goodsIds.add(row.getLong("goods.id"));
            }
        }
        Map<Long, PmmProdPool> prodPoolIdAndProdPool = new HashMap<>();
        Map<Long, Set<Long>> prodPoolIdAndOrgIds = new HashMap<>();
        Map<Long, Set<PmmProdPoolRegion>> prodPoolIdAndRegions = new HashMap<>();
        // The query joins the org entry and the address entry, so one pool id comes back once per
        // org and address pairing.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodpool", "id,goods.id goods,goods.number,priceeffectdate,priceinvaliddate,regionrestriction,isgoodvisible,entryentity.orgname,addressentry.address", new QFilter[]{new QFilter("goods", "in", goodsIds.toArray())}, null)){
            for (Row row : rows) {
                // getOrDefault hands back the object built for an earlier row of the same id.
                // Scalar fields are rewritten with each row, while org ids and regions collect in
                // the per-id sets. Example: 2 orgs and 3 addresses give 6 rows but 2 org ids.
                PmmProdPool prodPool = prodPoolIdAndProdPool.getOrDefault(row.getLong("id"), new PmmProdPool());
                // A new goods info is built for each row, so the last row read for a pool is the
                // one kept.
                PmmGoodsInfo pmmGoodsInfo = new PmmGoodsInfo();
                pmmGoodsInfo.setGoodsId(row.getLong("goods"));
                pmmGoodsInfo.setGoodsNumber(row.getString("goods.number"));
                prodPool.setPmmGoodsInfo(pmmGoodsInfo);
                Set<Long> orgIds = prodPoolIdAndOrgIds.computeIfAbsent(row.getLong("id"), k -> new HashSet<>());
                Set<PmmProdPoolRegion> regions = prodPoolIdAndRegions.computeIfAbsent(row.getLong("id"), k->new HashSet<>());
                prodPool.setProdPoolId(row.getLong("id"));
                prodPool.setProductId(row.getLong("goods"));
                prodPool.setEffectDate(row.getDate("priceeffectdate"));
                prodPool.setInvalidDate(row.getDate("priceinvaliddate"));
                prodPool.setGoodVisible(row.getBoolean("isgoodvisible"));
                orgIds.add(row.getLong("entryentity.orgname"));
                prodPool.setRegionRestriction(row.getString("regionrestriction"));
                regions.add(new PmmProdPoolRegion(row.getLong("addressentry.address")));
                prodPoolIdAndProdPool.put(row.getLong("id"), prodPool);
            }
        }
        // Each id was put into all three maps in the same row, so both get calls here find a set.
        for (Map.Entry<Long, PmmProdPool> entry : prodPoolIdAndProdPool.entrySet()) {
            PmmProdPool pmmProdPool = entry.getValue();
            pmmProdPool.getOrgIdList().addAll(prodPoolIdAndOrgIds.get(entry.getKey()));
            pmmProdPool.getRegions().addAll(prodPoolIdAndRegions.get(entry.getKey()));
        }
        // Audit bills are matched by goods, with biztype 1 and cfmstatus A or E.
        QFilter qFilter = new QFilter("entryentity.goods", "in", goodsIds);
        qFilter.and("biztype", "=", "1");
        qFilter.and("cfmstatus", "in", Arrays.asList("A", "E"));
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodaudit", "entryentity.prodpool,entryentity.entryaddressdata_tag,entryentity.priceeffectdate,entryentity.priceinvaliddate", new QFilter[]{qFilter}, null)){
            for (Row row : rows) {
                // Rows whose pool was not loaded above are ignored. If several audit rows name the
                // same pool, the last one read wins.
                PmmProdPool prodPool = prodPoolIdAndProdPool.get(row.getLong("entryentity.prodpool"));
                if (prodPool != null) {
                    prodPool.setEffectDate(row.getDate("entryentity.priceeffectdate"));
                    prodPool.setInvalidDate(row.getDate("entryentity.priceinvaliddate"));
                    String addressDataJson = row.getString("entryentity.entryaddressdata_tag");
                    // A blank address tag leaves the pool at all regions with an empty region
                    // list.
                    String regionRestriction = MalRegionRestriction.ALL_REGIONS.getVal();
                    List<Object> addressIds = new ArrayList<>();
                    if (StringUtils.isNotBlank(addressDataJson)) {
                        // The tag is a JSON map. A missing "addressIds" falls back to an empty
                        // list and a missing "regionrestriction" to all regions.
                        Map<String, Object> addressData = (Map<String, Object>) SerializationUtils.fromJsonString(addressDataJson, Map.class);
                        addressIds = (List<Object>) addressData.getOrDefault("addressIds", new ArrayList<>());
                        regionRestriction = (String) addressData.getOrDefault("regionrestriction", MalRegionRestriction.ALL_REGIONS.getVal());
                    }
                    List<PmmProdPoolRegion> pmmProdPoolRegions = new ArrayList<>(addressIds.size());
                    for (Object addressId : addressIds) {
                        PmmProdPoolRegion pmmProdPoolRegion = new PmmProdPoolRegion();
                        pmmProdPoolRegion.setId(Long.parseLong(String.valueOf(addressId)));
                        pmmProdPoolRegions.add(pmmProdPoolRegion);
                    }
                    prodPool.setRegionRestriction(regionRestriction);
                    // This replaces the regions collected from the pool query with those taken
                    // from the audit bill.
                    prodPool.setRegions(pmmProdPoolRegions);
                }
            }
        }
        // The values come from the bill being confirmed.
        Boolean currentGoodVisible = dynamicObject.getBoolean("isgoodvisible");
        List<Long> currentOrgIds = dynamicObject.getDynamicObjectCollection("entryentity").stream().map(dyn -> dyn.getLong("orgname_id")).collect(Collectors.toList());
        // Only the selected pools take these values; other pools of the same goods keep their
        // stored visibility and orgs.
        for (Long prodPoolId : prodPoolIdList) {
            PmmProdPool pmmProdPool = prodPoolIdAndProdPool.get(prodPoolId);
            if (pmmProdPool != null) {
                pmmProdPool.setIsGoodVisible(currentGoodVisible);
                pmmProdPool.setOrgIdList(currentOrgIds);
            }
        }
        PmmProdPoolService prodPoolService = (PmmProdPoolService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
        List<PmmProdPool> pmmProdPools = new ArrayList<>(prodPoolIdAndProdPool.values());
        prodPoolService.addPmmPoolRegionInfo(pmmProdPools);
        // The check runs over every pool loaded for the goods, not only the selected ones, so
        // selected pools are checked alongside the rest.
        PmmProdPoolCheckResult check = prodPoolService.check(pmmProdPools);
        if (!check.isSuccess()) {
            addErrorMessage(extendedDataEntity, check.getErrorMsg());
        }
    }
}
