/*
 * Guards saves of unit mappings against duplicate unit names on the same platform. It collects the
 * ecunit values of the batch, loads the stored unit mappings with those names, and indexes their
 * ids by unit name joined to platform with an underscore. Each entity of the batch is then checked
 * against that index and, when its key is new, added to it. The message names the platform by the
 * name taken from the admitted-platform records of the current tenant.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 计量单位映射表保存
 *
 */
public class PmmUnitMappingSaveValidator extends AbstractValidator {
    /**
     * Rejects a unit mapping when another record, stored or earlier in the batch, already holds the
     * same unit name on the same platform.
     */
    @Override
    public void validate() {
        // 获取平台标识与名称的对应关系
        Map<String, String> standardMap = getStandardMap();
        // A set, so a unit name shared by several entities is queried only once; an empty batch
        // runs no query.
        Set<String> ecUnits = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            ecUnits.add(dyo.getString("ecunit"));
        }
        if (ecUnits.size() > 0) {
            QFilter qFilter = new QFilter("ecunit", "in", ecUnits);
            // The query filters on unit name only; the platform is matched through the key built
            // below.
            DynamicObjectCollection pmm_unitmapping = QueryServiceHelper.query("pmm_unitmapping", "id,ecunit,platform", qFilter.toArray());
            Map<String, Long> unitMap = new HashMap<>(16);
            for (DynamicObject row : pmm_unitmapping) {
                unitMap.put(row.getString("ecunit") + "_" + row.getString("platform"), row.getLong("id"));
            }
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject dyo = dataEntity.getDataEntity();
                String ecunit = dyo.getString("ecunit");
                String platform = dyo.getString("platform");
                long id = dyo.getLong("id");
                String key = ecunit + "_" + platform;
                if (null == unitMap.get(key)) {
                    // The first entity of the batch with a new key takes it, so a later one is refused.
                    unitMap.put(key, id);
                    continue;
                } else {
                    long existingId = unitMap.get(key);
                    // An equal id means the entity is the stored record itself, so re-saving an
                    // unchanged mapping passes. For example, a stored key box_P1 with id 5 admits
                    // entity 5 and refuses entity 7.
                    if (existingId != id) {
                        String msg = ResManager.loadKDString("电商平台：{0}，已存在名称为“{1}”的计量单位，不允许引入。",
                                "PmmUnitMappingSaveValidator_0",
                                "scm-pmm-opplugin",
                                new Object[]{standardMap.get(platform), ecunit});
                        this.addMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * 平台标识名称
     */
    private Map<String, String> getStandardMap() {
        Map<String, String> standardMap = new HashMap<>(16);
        DynamicObjectCollection standardDyos = getStandardDyos();
        for (DynamicObject row : standardDyos) {
            // If several records share a platform, the last one in platform desc order sets the
            // name.
            standardMap.put(row.getString("platform"), row.getString("name"));
        }
        return standardMap;
    }

    private DynamicObjectCollection getStandardDyos() {
        // Only enabled records with openstatus "2" for the current tenant count, excluding
        // EcPlatformEnum.ECPLATFORM_SELF. A platform without such a record gets no name from the
        // map in the message.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(
                        new QFilter("openstatus", "=", "2")
                                .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())))
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        return QueryServiceHelper.query(
                "pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name",
                new QFilter[]{qFilter},
                "platform desc");
    }
}
