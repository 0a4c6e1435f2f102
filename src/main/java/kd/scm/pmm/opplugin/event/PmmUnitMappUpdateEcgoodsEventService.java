/*
 * Listens for a business event that carries unit-mapping changes and rewrites the unit on mall
 * goods (entity pbd_mallgoods) to match. handleEvent parses the event source, collects the
 * platforms named in the mapping keys, and asks getEcDefaultUnitMap for each platform's default
 * unit. doUpdateEcGoodsUnit then walks each mapping entry, queries matching goods ids in batches,
 * and hands each batch to updateEcGoodsUnit, which decides each goods' new unit and saves it. The
 * number of goods the save reports as successful is what keeps the batch loop going, so each pass
 * must move saved rows out of the query filter.
 */
package kd.scm.pmm.opplugin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 监听单位映射变更事件，更新商城商品的单位
 */
public class PmmUnitMappUpdateEcgoodsEventService implements IEventServicePlugin {
    /**
     * Only the save-failure path writes to log; only the non-JSON-event exit writes to logger.
     */
    private static Log log = LogFactory.getLog(PmmUnitMappUpdateEcgoodsEventService.class);
    private static final Log logger = LogFactory.getLog(PmmUnitMappUpdateEcgoodsEventService.class);

    /**
     * Returns the event id on every path, including each early exit, so the caller gets the id
     * whether or not any goods changed.
     */
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        JsonEvent jsonEvent = null;
        if (kdBizEvent instanceof JsonEvent) {
            jsonEvent = (JsonEvent) kdBizEvent;
        }
        if (jsonEvent == null) {
            logger.info("PmmUnitMappUpdateEcgoodsEventService: evt == null");
            return kdBizEvent.getEventId();
        }

        String dataSource = kdBizEvent.getSource();
        // The source must be a JSON array; only its first element is read, as a map holding
        // "unitmapping" and "type".
        List<Object> params = SerializationUtils.fromJsonString(dataSource, List.class);
        if (params.size() == 0) {
            return kdBizEvent.getEventId();
        }
        Map<String, Object> dataMap = (Map) params.get(0);
        if (null == dataMap.get("unitmapping")) {
            return kdBizEvent.getEventId();
        }
        if (null == dataMap.get("type")) {
            return kdBizEvent.getEventId();
        }
        // The "unitmapping" value is itself a JSON string, parsed a second time into a map from
        // "platform_ecunit" keys to unit ids.
        Map<String, Object> unitMappMap = (Map<String, Object>) SerializationUtils.fromJsonString(String.valueOf(dataMap.get("unitmapping")), Map.class);
        //type 为 1 时按映射关系更新商品单位，为 2 时将映射单位的商品恢复为平台默认单位
        Object type = dataMap.get("type");
        // Example: key "p1_box" splits into ["p1", "box"] and adds platform "p1"; "p1_big_box"
        // splits into three parts and is skipped here and again in doUpdateEcGoodsUnit.
        Set<String> platForms = new HashSet<>(16);
        for (Map.Entry<String, Object> entry : unitMappMap.entrySet()) {
            String key = entry.getKey();
            String[] keys = key.split("_");
            if (keys.length != 2) {
                continue;
            }
            platForms.add(keys[0]);
        }
        // When no key has exactly one underscore, no query or update runs.
        if (platForms.size() > 0) {
            Map<String, Long> defaultUnitMap = getEcDefaultUnitMap(platForms);
            doUpdateEcGoodsUnit(unitMappMap, defaultUnitMap, type);
        }
        return kdBizEvent.getEventId();
    }

    /**
     * 修改商城商品的单位
     */
    private void doUpdateEcGoodsUnit(Map<String, Object> unitMappMap, Map<String, Long> defaultUnitMap, Object type) {
        // Each mapping entry is handled on its own, so one ecunit's goods are fully processed
        // before the next entry starts.
        for (Map.Entry<String, Object> entry : unitMappMap.entrySet()) {
            String[] keys = entry.getKey().split("_");
            if (keys.length != 2) {
                continue;
            }
            String platform = keys[0];
            String ecunit = keys[1];
            //映射关系中的单位id
            long unitId = 0;
            // JSON parsing may yield Integer or String instead of Long, so any non-Long value is
            // converted through its string form.
            if (entry.getValue() instanceof Long) {
                unitId = (Long) entry.getValue();
            } else {
                unitId = Long.parseLong(String.valueOf(entry.getValue()));
            }
            // Under type "2", a platform without a default unit, or a mapping that already points
            // at it, leaves nothing to restore.
            if ("2".equals(type) && (defaultUnitMap.get(platform) == null || unitId == defaultUnitMap.get(platform))) {
                continue;
            }
            QFilter qFilter1 = new QFilter("ecunit", "=", ecunit);
            qFilter1.and(new QFilter("source", "=", platform));
            // Type "1" selects goods not yet on the mapped unit; any other type selects goods
            // still on the mapped unit so they can be moved back to the default.
            if ("1".equals(type)) {
                qFilter1.and(new QFilter("unitid", "!=", unitId));
            } else {
                qFilter1.and(new QFilter("unitid", "=", unitId));
            }
            // Re-queries until the filter matches no row or a pass saves no goods, as when the
            // save fails: each saved row moves out of the filter.
            int count = 1;
            while (count != 0) {
                List<Long> pkList = new ArrayList<>(16);
                // The last argument caps each pass at 10000 ids, so larger sets are worked through
                // over several passes.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("doUpdateEcGoodsUnit", "pbd_mallgoods", "id", qFilter1.toArray(), null, 10000)) {
                    dataSet.forEach(row -> pkList.add(row.getLong("id")));
                }
                if (0 == pkList.size()) {
                    count = 0;
                    continue;
                }
                count = updateEcGoodsUnit(pkList, unitMappMap, defaultUnitMap, type);
            }
        }
    }

    /**
     * 修改商城商品的单位，返回保存成功的商品数
     */
    private int updateEcGoodsUnit(List<Long> subIdList, Map<String, Object> unitMappMap, Map<String, Long> defaultUnitMap, Object type) {
        // The goods are reloaded in full and the decision is remade per row, with the key rebuilt
        // from source and ecunit to match the mapping's "platform_ecunit" form.
        QFilter qFilter = new QFilter("id", "in", subIdList);
        DynamicObject[] pbd_mallgoods = BusinessDataServiceHelper.load("pbd_mallgoods",
                DynamicObjectUtil.getSelectfields("pbd_mallgoods", false), qFilter.toArray());
        //需要修改单位的商品放这个集合
        List<DynamicObject> needUpdateGoods = new ArrayList<>(16);
        for (DynamicObject goods : pbd_mallgoods) {
            String source = goods.getString("source");
            String ecunit = goods.getString("ecunit");
            String key = source + "_" + ecunit;
            long unitId = goods.getLong("unitid.id");
            // For type "1", goods with a mapping move to the mapped unit and are saved only when
            // their unit differs, so unchanged goods are neither saved nor counted.
            if ("1".equals(type)) {
                long unitMapId = 0;
                if (unitMappMap.get(key) instanceof Long) {
                    unitMapId = (Long) unitMappMap.get(key);
                } else {
                    unitMapId = Long.parseLong(String.valueOf(unitMappMap.get(key)));
                }
                //只检查有单位映射关系的商品
                if (null != unitMappMap.get(key)) {
                    if (unitId != unitMapId) {
                        //如果有单位映射关系且其单位与映射单位不一样则将其设置为映射单位
                        goods.set("unitid", unitMapId);
                        needUpdateGoods.add(goods);
                    }
                } else {
                    //如果不存在单位映射关系且其单位与默认单位不一样则将其设置为默认单位
                    if (unitId != defaultUnitMap.get(key)) {
                        goods.set("unitid", defaultUnitMap.get(key));
                        needUpdateGoods.add(goods);
                    }
                }
            } else {
                //有单位映射关系的商品均变更为平台默认单位
                if (null != unitMappMap.get(key)) {
                    goods.set("unitid", defaultUnitMap.get(source));
                    needUpdateGoods.add(goods);
                }
            }
        }
        //需要修改单位则变更
        if (needUpdateGoods.size() > 0) {
            // The option flags are passed as string values "true" and "false".
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("skip_unit_mapping", String.valueOf(true));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pbd_mallgoods", needUpdateGoods.toArray(new DynamicObject[0]), option);
            if (!saveResult.isSuccess()) {
                log.error("@@@pbd_mallgoodssave_error=" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
            // Counts only ids the save reports as successful; when the save fails, this partial
            // count (possibly 0) is returned after logging, and a 0 ends the caller's loop for
            // that mapping entry.
            return saveResult.getSuccessPkIds().size();
        }
        return 0;
    }

    /**
     * 获取默认基本计量单位
     */
    private Map<String, Long> getEcDefaultUnitMap(Set<String> platForms) {
        Map<String, Long> defaultUnitMap = new HashMap<>(16);
        // Only enabled admission rows with openstatus "2" for the current tenant are read, and the
        // self platform is excluded, so its goods have no default unit and are skipped under type
        // "2".
        QFilter qFilter = new QFilter("enable", "=", true);
        qFilter.and(new QFilter("openstatus", "=", "2"));
        qFilter.and(new QFilter("platform", "in", platForms));
        qFilter.and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()));
        qFilter.and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        DynamicObjectCollection pmm_ecadmit = QueryServiceHelper.query("pmm_ecadmit", "mesureunits,platform", qFilter.toArray());
        // If several rows share a platform, the last one read overwrites the earlier ones.
        for (DynamicObject row : pmm_ecadmit) {
            defaultUnitMap.put(row.getString("platform"), row.getLong("mesureunits"));
        }
        return defaultUnitMap;
    }
}
