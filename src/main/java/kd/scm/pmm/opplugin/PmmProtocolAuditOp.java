/*
 * Sets the status fields of protocols being audited and, once they are saved, creates the records
 * that hang off them. Before the transaction it sets confirmation and protocol status on each
 * protocol in memory and clears the org rows of purmode "1" protocols, so the operation's own save
 * writes these values. After the transaction it creates supplier audit records for party-B
 * suppliers whose mallstatus is not yet "B" and moves those suppliers to "B". It then rebuilds
 * purchase plans for protocols without differentarea. Last, for protocols flagged
 * autogenerategoods, it builds goods, links each saved goods' pool to its protocol row and saves
 * goods-to-material mappings. createPurplan throws on a failed save, and when it does,
 * autoGenerateGoods never runs.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 集采协议审核操作插件
 */
public class PmmProtocolAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Failed saves of supplier audits, goods and mappings are only logged here and the operation
     * goes on; only a failed purchase plan save throws.
     */
    private static final Log log = LogFactory.getLog(PmmProtocolAuditOp.class.getName());
    //标准版商品类目id
    private final long GOODSCATEGORY_STANDARD_ID=944841720602823680L;

    //待分类的商品类目id
    private final long TOBECLASSIFIED_ID=2092276152025515008L;

    /**
     * Declares the protocol fields that the two transaction hooks and the private helpers read, so
     * that they are loaded onto the data entities passed to those hooks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("issrm");
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("partyb");
        e.getFieldKeys().add("partyb.bizpartner");
        e.getFieldKeys().add("partyb.group");
        e.getFieldKeys().add("org");
        // The org of each org row is read as "orgname.id" both for purchase plan rows and for
        // goods pool org rows.
        e.getFieldKeys().add("entryentity.orgname");
        e.getFieldKeys().add("purmode");
        e.getFieldKeys().add("invaliddate");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("prosource");
        e.getFieldKeys().add("differentarea");
        // autogenerategoods and prosource together decide which protocols autoGenerateGoods turns
        // into goods.
        e.getFieldKeys().add("autogenerategoods");
        e.getFieldKeys().add("entryentity1");
        e.getFieldKeys().add("entryentity1.material");
        e.getFieldKeys().add("entryentity1.materialname");
        e.getFieldKeys().add("entryentity1.price");
        e.getFieldKeys().add("entryentity1.taxrateid");
        e.getFieldKeys().add("entryentity1.taxrate");
        e.getFieldKeys().add("entryentity1.taxprice");
        e.getFieldKeys().add("entryentity1.unit");
        e.getFieldKeys().add("entryentity1.priceinvaliddate");
        e.getFieldKeys().add("entryentity1.priceeffectdate");
        e.getFieldKeys().add("entryentity1.taxprice");
        e.getFieldKeys().add("entryentity1.taxrateid");
        e.getFieldKeys().add("entryentity1.minorderqty");
        e.getFieldKeys().add("entryentity1.leadtime");
        e.getFieldKeys().add("entryentity1.price");
        e.getFieldKeys().add("entryentity1.taxrate");
        e.getFieldKeys().add("entryentity1.entrypricetype");
        // When a price row has a material, autoGenerateGoods reads the id of this group with no
        // null check.
        e.getFieldKeys().add("entryentity1.materialgroup");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add("isgoodvisible");
        e.getFieldKeys().add("bizpartner");
        // Chooses goods origin "1" when true and "2" otherwise.
        e.getFieldKeys().add("issupgood");
    }

    /**
     * Runs before the save, so every value set here is written by the operation itself and no
     * separate save is needed.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Date now = TimeServiceHelper.now();
        for (DynamicObject obj : dataEntities) {
            // Protocols with issrm set only get confirmstatus "B"; their protocolstatus is left as
            // it was.
            if (obj.getBoolean("issrm")) {// 走协议管理
                obj.set("confirmstatus", "B");
            } else {// 不走协议管理
                String prosource = obj.getString("prosource");
                // prosource "2" sets protocolstatus "B" whatever the dates are, and leaves
                // confirmstatus untouched.
                if ("2".equals(prosource)) {// 如果是新建，则设置为执行。
                    obj.set("protocolstatus", "B");
                } else {
                    Date effectdate = DateUtil.formatStartDate(obj.getDate("effectdate"));
                    Date invaliddate = DateUtil.formatEndDate(obj.getDate("invaliddate"));
                    obj.set("confirmstatus", "A");
                    // Effect date on day 1 and invalid date on day 10: now on day 5 gives "B", now
                    // on day 11 falls to the next branch and gives "C", and now before day 1 gives
                    // "A".
                    if (DateUtil.isBefore(effectdate, now) && DateUtil.isAfter(invaliddate, now)) {// 当前时间在生效日期和结束日期之间则设置为执行
                        obj.set("protocolstatus", "B");
                    } else if (DateUtil.isBefore(invaliddate, now)) {// 已过结束日期
                        obj.set("protocolstatus", "C");
                    } else {// 否则 只能设置为待生效
                        obj.set("protocolstatus", "A");
                    }
                }
            }
            // Because the cleared collection is saved with the protocol, createPurplan later finds
            // no org rows for purmode "1" and builds a plan without entry rows.
            if ("1".equals(obj.getString("purmode"))) {// 集团集采方案采购组织不该维护。
                @SuppressWarnings("unchecked") DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                entryentity.clear();
                obj.set("entryentity", entryentity);
            }
        }
    }

    /**
     * Runs after the protocols are saved, so their ids are set and can be written into the records
     * built here.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Both maps are keyed by protocol id and filled only for protocols that have a partyb, so
        // a protocol without one never gets a supplier audit record.
        Map<Long, Long> pro_supMap = new HashMap<>(1024);
        Map<Long, DynamicObject> pro_orgMap = new HashMap<>(1024);
        // 获取修改的数据ID
        DynamicObject[] dataEntities = e.getDataEntities();

        // A set, so a supplier shared by several protocols is loaded only once.
        Set<Long> supplierIDs = new HashSet<>(1024);

        for (DynamicObject info : dataEntities) {
            if(null!=info.getDynamicObject("partyb")) {
                supplierIDs.add(info.getDynamicObject("partyb").getLong("id"));

                pro_supMap.put(info.getLong("id"), info.getDynamicObject("partyb").getLong("id"));
                pro_orgMap.put(info.getLong("id"), info.getDynamicObject("org"));
            }
        }
        // 别关联bd_malsupplier，查出来的id是供应商id
        QFilter qFilter = new QFilter("id", "in", supplierIDs);
        // A supplier whose mallstatus is already "B" is not loaded, so auditing another protocol
        // of that supplier creates no second audit record.
        qFilter.and(new QFilter("mallstatus", "!=", "B"));//不是商城供应商的才能进来
        // 供应商有变了,可以保存的不只是这几个字段,但是应该不影响
        String selector = "mallstatus,malldate,bizpartner,group";
        // Only the selected fields are loaded; the same objects are saved later, and bizpartner
        // and group are copied into the audit records.
        DynamicObject[] malsuppliers = BusinessDataServiceHelper.load("bd_malsupplier", selector, qFilter.toArray());

        Date currDate = TimeServiceHelper.now();
        Set<Long> mallstatusSup = new HashSet<>(1024);
        Map<Long, DynamicObject> supID_DynMap = new HashMap<>(1024);
        for (DynamicObject sup : malsuppliers) {
            // These changes stay in memory until the supplier audit save succeeds.
            sup.set("mallstatus", "B");
            sup.set("malldate", currDate);
            // Membership in this set marks the suppliers that qualify for an audit record in the
            // loop below.
            mallstatusSup.add(sup.getLong("id"));
            supID_DynMap.put(sup.getLong("id"), sup);
        }

        List<DynamicObject> proauditCols = new ArrayList<>(1024);
        for (Map.Entry<Long, Long> protocolSupplier : pro_supMap.entrySet()) {
            Long supplierId = protocolSupplier.getValue();
            Long protocolID = protocolSupplier.getKey();
            // Only suppliers loaded above (mallstatus not yet B) get an audit record. One record
            // is created per protocol, so two protocols with the same supplier give two records,
            // each with its own org.
            if (!mallstatusSup.contains(supplierId)) {// 供应商不再在申请里
                continue;
            }
            DynamicObject org = pro_orgMap.get(protocolID);
            DynamicObject supplier = supID_DynMap.get(supplierId);
            DynamicObject dynamicObject = this.setSuprequestData(supplier, org);

            proauditCols.add(dynamicObject);
        }
        // When no supplier qualifies, nothing is saved here and the loaded suppliers are never
        // written.
        if (proauditCols.size() > 0) {
            // isStrict "false" and ishasright "true" are passed as operation variables; the
            // purchase plan and goods saves pass the same pair.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            // 保存
        	OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_supplieraudit", proauditCols.toArray(new DynamicObject[0]), option);
            // A failed audit save is logged and the method continues, so purchase plans and goods
            // are still built.
            if(!saveResult.isSuccess()){
            	String msg = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
                log.error(msg);
            }else {
            	if (malsuppliers.length > 0) {
                	// The mall status change made above is only in memory until this save. It
                	// is written only when the audit records saved successfully, and otherwise it
                	// is dropped.
                	SaveServiceHelper.save(malsuppliers);
                }
            }
        }
        // Runs whatever the supplier audit outcome; if the plan save throws, the goods step below
        // does not run.
        this.createPurplan(dataEntities);
        this.autoGenerateGoods(dataEntities);
    }

    /**
     * 生成集采方案
     *
     * @param dataEntities
     */
    private void createPurplan(DynamicObject[] dataEntities) {
        // needCreateDyn and protocolIds hold the same protocols: one keeps the entities to build
        // plans from, the other keeps their ids for the delete.
        List<DynamicObject> needCreateDyn = new ArrayList<>(1024);
        Set<Long> protocolIds = new HashSet<>(1024);
        for (DynamicObject dataEntity : dataEntities) {
            // differentarea protocols keep their existing purchase plans, because they are left
            // out of both the delete and the rebuild.
            if (dataEntity.getBoolean("differentarea")) {//支持区域协同的，跳过
                continue;
            }
            needCreateDyn.add(dataEntity);
            protocolIds.add(dataEntity.getLong("id"));
        }
        if (protocolIds.size() > 0) {
            log.info("protocolIds=" + SerializationUtils.toJsonString(protocolIds));
            QFilter qFilter = new QFilter("protocol.id", "in", protocolIds);
            // Existing purchase plans of these protocols are deleted and then rebuilt below, so a
            // repeated audit replaces plans instead of adding to them. The delete has already run
            // if the purchase plan save below fails and throws.
            DeleteServiceHelper.delete("pmm_purchaseplan", qFilter.toArray());
        }
        if (needCreateDyn.size() > 0) {
            List<DynamicObject> needSaveDyn = new ArrayList<>(1024);
            for (DynamicObject info : needCreateDyn) {
                // purmode must not be null here, because equals is called on it.
                String purmode = info.getString("purmode");
                DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
                DynamicObject purPlan = BusinessDataServiceHelper.newDynamicObject("pmm_purchaseplan");
                // The name stays empty for any purmode other than "1", "2" or "3".
                String name = "";
                if (purmode.equals("1")) {
                    name = ResManager.loadKDString("集团集采方案", "PmmProtocolAuditOp_2", "scm-pmm-opplugin");
                }
                if (purmode.equals("2")) {
                    name = ResManager.loadKDString("区域集采方案", "PmmProtocolAuditOp_3", "scm-pmm-opplugin");
                }
                if (purmode.equals("3")) {
                    name = ResManager.loadKDString("公司自采方案", "PmmProtocolAuditOp_4", "scm-pmm-opplugin");
                }
                purPlan.set("name", name);
                // The plan refers to the protocol entity that was just saved.
                purPlan.set("protocol", info);
                purPlan.set("enable", "1");
                DynamicObjectCollection purPlanEntrys = purPlan.getDynamicObjectCollection("entryentity");
                // Clearing first leaves exactly one plan row per protocol org row.
                purPlanEntrys.clear();

                // Org rows are copied one for one with no dedup, so an org listed twice in the
                // protocol gives two plan rows.
                for (DynamicObject row : entryCol) {
                    Long orgId = row.getLong("orgname.id");
                    DynamicObject entryInfo = purPlanEntrys.addNew();
                    entryInfo.set("org_id", orgId);
                }

                needSaveDyn.add(purPlan);
            }
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            // 保存
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_purchaseplan", needSaveDyn.toArray(new DynamicObject[0]), saveOption);
            // The error details are logged before the exception, and the exception message joins
            // the localized prefix to the result message.
            if (!saveResult.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                String msg = ResManager.loadKDString("采买方案保存失败，原因：", "PmmProtocolAuditOp_5", "scm-pmm-opplugin");
                throw new KDBizException(msg + saveResult.getMessage());
            }
        }

    }

    /**
     * Builds one unsaved pmm_supplieraudit for the supplier with the protocol's org;
     * afterExecuteOperationTransaction collects these and saves them together.
     */
    private DynamicObject setSuprequestData(DynamicObject supplier, DynamicObject org) {
        DynamicObject supplieraudit = ORM.create().newDynamicObject("pmm_supplieraudit");
        this.setSupDefaultValue(supplieraudit, supplier);
        supplieraudit.set("org", org);
        return supplieraudit;
    }

    /**
     * Fills fixed values: biztype 1, origin "3", billstatus "C", cfmstatus "B", a localized reason
     * and suggestion, and the current time as billdate.
     */
    private void setSupDefaultValue(DynamicObject model, DynamicObject supplier) {
        model.set("supplier", supplier);
        model.set("biztype", 1);
        // bizpartner and group were in the selector the suppliers were loaded with, so they are
        // present on the loaded object.
        model.set("bizpartner", supplier.get("bizpartner"));
        model.set("group", supplier.get("group"));
        model.set("billdate", TimeServiceHelper.now());
        model.set("reason", ResManager.loadKDString("协议生成。", "PmmProtocolAuditOp_0", "scm-pmm-opplugin"));
        model.set("origin", "3");
        model.set("billstatus", "C");
        model.set("cfmstatus", "B");
        model.set("suggestion", ResManager.loadKDString("同意", "PmmProtocolAuditOp_1", "scm-pmm-opplugin"));
    }

    /**
     * 自动生成商品
     *
     * @param dataEntities
     */
    private void autoGenerateGoods(DynamicObject[] dataEntities) {
        //获取物料分组 所有相关的商品类目
        Set<Long> materialGroupIds = new HashSet<>(16);
        // Material group id to category ids in the order the mapping query returns them, so the
        // most recently modified mapping comes first.
        Map<Long, List<Long>> materialGroupMatCategoryMap = new HashMap<>(16);
        // Material id to a map from protocol pk to that protocol's price row; the pools are later
        // filled from the row found here.
        Map<Long, Map<Object, DynamicObject>> materialIdMatProtocolentryMap = new HashMap<>(16);
        // These three maps are keyed by protocol pk, and the pool loop uses them to find that
        // protocol's visibility, purmode and org ids.
        Map<Object, Boolean> protocolIdMatGoodVisibleMap = new HashMap<>(16);
        Map<Object, String> protocolIdMatPurmodeMap = new HashMap<>(16);
        Map<Object, List<Long>> protocolIdMatOrgId = new HashMap<>(16);
        // Goods pk to protocol. It can be keyed before the save because setPrimaryKey assigns the
        // pk when the goods is built.
        Map<Object, DynamicObject> goodsMatProtocolMap = new HashMap<>(16);
        List<DynamicObject> goodsList = new ArrayList<>(1024);

        //筛选出自动生成商品的物料分组
        for (DynamicObject dynamicObject : dataEntities) {
            String proSource = dynamicObject.getString("prosource");
            boolean autoGenerateGoods = dynamicObject.getBoolean("autogenerategoods");
            // This filter and the second loop's must stay the same. Groups collected here decide
            // whether the second loop runs at all. prosource must not be null here, because equals
            // is called on it.
            if (!autoGenerateGoods || proSource.equals("1")) {
                // Protocols that don't auto-generate goods, or whose prosource is "1", add no
                // groups.
                continue;
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");

            for (DynamicObject entry : entryCol) {
                if (entry.getDynamicObject("material") == null) {
                    continue;
                }
                // A row with a material is expected to have a material group, otherwise this
                // throws. Rows without a material are skipped both here and in the second loop.
                materialGroupIds.add(entry.getDynamicObject("materialgroup").getLong("id"));
            }
        }
        //没有物料分组，则不需要生成商品
        if (materialGroupIds.size() == 0) {
            // With no groups no goods are built, so the category query and every later save are
            // skipped.
            return;
        }

        //获取所有物料分组相关的商品类目
        dealCategoryByMaterialGroupIds(materialGroupIds, materialGroupMatCategoryMap);

        //遍历生成商品、商品池和商品与物料的关系
        for (DynamicObject dynamicObject : dataEntities) {
            //只处理自动生成商品的协议
            if (!dynamicObject.getBoolean("autogenerategoods") || "1".equals(dynamicObject.getString("prosource"))) {
                // Same filter as the first loop, so exactly the protocols that gave groups are
                // built here.
                continue;
            }
            //商品可见性
            protocolIdMatGoodVisibleMap.put(dynamicObject.getPkValue(), dynamicObject.getBoolean("isgoodvisible"));
            //方案属性
            protocolIdMatPurmodeMap.put(dynamicObject.getPkValue(), dynamicObject.getString("purmode"));

            //若是区域集采/公司自采，获取所有组织
            if (!dynamicObject.getString("purmode").equals("1")) {
                // Only protocols whose purmode is not "1" get an entry in protocolIdMatOrgId, so
                // pools of purmode "1" protocols end up with no org rows.
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                List<Long> orgIds = new ArrayList<>(dynamicObjectCollection.size());
                for (DynamicObject entry : dynamicObjectCollection) {
                    // Duplicate org ids are kept here and removed per pool further down.
                    orgIds.add(entry.getLong("orgname.id"));
                }
                protocolIdMatOrgId.put(dynamicObject.getPkValue(), orgIds);
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");

            for (DynamicObject entry : entryCol) {
                if (entry.getDynamicObject("material") == null) {
                    continue;
                }
                //构造商品
                DynamicObject goodsDyn = ORM.create().newDynamicObject("pmm_prodmanage");
                // Assigning the pk now lets goodsMatProtocolMap link the goods to its protocol
                // before anything is saved.
                ORM.create().setPrimaryKey(goodsDyn);
                //商品名称
                goodsDyn.set("name", entry.getString("materialname"));
                //单价
                goodsDyn.set("price", entry.getBigDecimal("price"));
                //税率和税率代码
                if (null != entry.getDynamicObject("taxrateid")) {
                    // Tax rate and tax rate code are set only together, when the row has a tax
                    // rate code.
                    goodsDyn.set("taxrateid", entry.getDynamicObject("taxrateid"));
                    goodsDyn.set("taxrate", entry.getBigDecimal("taxrate"));
                }

                //商品类别
                Long materialGroupId = entry.getDynamicObject("materialgroup").getLong("id");
                if (materialGroupMatCategoryMap.get(materialGroupId) != null) {
                    // Group G mapped to C1, modified earlier, and to C2, modified later, gives the
                    // list [C2, C1], so the goods gets C2.
                    goodsDyn.set("category_id", materialGroupMatCategoryMap.get(materialGroupId).get(0));
                } else {
                    //物料分组没对应商品类目则放到待分类
                    goodsDyn.set("category_id", TOBECLASSIFIED_ID);
                }

                //来源
                if (dynamicObject.getBoolean("issupgood")) {//由其它协议-->集采协议转换而来，生成商品来源为供应商上传
                    goodsDyn.set("origin", "1");
                } else {
                    goodsDyn.set("origin", "2");
                }

                //含税单价，销售价
                goodsDyn.set("taxprice", entry.getBigDecimal("taxprice"));
                // Sale price is set to the tax-inclusive unit price of the protocol row.
                goodsDyn.set("shopprice", entry.getBigDecimal("taxprice"));

                //单位
                goodsDyn.set("unit", entry.getDynamicObject("unit"));

                //生效状态，启用状态，商城状态
                goodsDyn.set("status", "A");
                // New goods always start with status "A", enable "1" and mallstatus "F".
                goodsDyn.set("enable", "1");
                goodsDyn.set("mallstatus", "F");
                //税分类
                goodsDyn.set("taxtype", "1");
                //商品来源
                goodsDyn.set("source", "1");
                //商品是否协议
                goodsDyn.set("isprotocolprod", Boolean.TRUE);

                //类目标准
                goodsDyn.set("standard", GOODSCATEGORY_STANDARD_ID);
                //币别
                goodsDyn.set("curr", dynamicObject.getDynamicObject("curr"));
                //供应商 商品的基本信息页面填写
                goodsDyn.set("supplier_id", dynamicObject.getDynamicObject("partyb").getLong("id"));
                //创建组织
                goodsDyn.set("createorg_id", dynamicObject.getDynamicObject("org").getLong("id"));
                //物料
                goodsDyn.set("materiel_id", entry.getDynamicObject("material").getLong("id"));
                //商品映射状态
                goodsDyn.set("prodmatmappingstatus", "1");
                //创建人
                goodsDyn.set("creator_id", RequestContext.get().getCurrUserId());
                //商品与协议
                goodsMatProtocolMap.put(goodsDyn.getPkValue(), dynamicObject);
                // A protocol entry row without pool: the goods save from edit gives it a new pool.
                goodsDyn.getDynamicObjectCollection("protocolentry").addNew();

                // Every price row with a material gives one goods.
                goodsList.add(goodsDyn);
                //物料关联协议
                Map<Object, DynamicObject> protocolEntryMap = materialIdMatProtocolentryMap.computeIfAbsent(entry.getDynamicObject("material").getLong("id"), k -> new HashMap<>());
                protocolEntryMap.put(dynamicObject.getPkValue(), entry);
            }
        }

        // When no goods were built, no goods, pool or mapping is saved.
        if (goodsList.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            // isSaveFromEdit makes the save run the path that gives each new protocol row a pool.
            saveOption.setVariableValue("isSaveFromEdit", "true");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",
                    goodsList.toArray(new DynamicObject[0]), saveOption);
            // A failed goods save is only logged and throws nothing, so no pools are filled and no
            // mappings are built.
            if (!saveResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            } else {
                // Only goods that saved are reloaded, so a goods rejected by the save gets no pool
                // link or mapping.
                List<Object> successPkIds = saveResult.getSuccessPkIds();
                //商品池关联关系
                List<Object> prodPoolPkIds = new ArrayList<>(1024);
                Map<Object, Long> prodPoolMatMaterialMap = new HashMap<>(16);
                Map<Object, Object> prodPoolMatProtocolMap = new HashMap<>(16);

                // Every built goods is of the same type, so the first one's type serves to reload
                // them all.
                DynamicObject[] prodDyns = BusinessDataServiceHelper.load(successPkIds.toArray(), goodsList.get(0).getDynamicObjectType());

                //将需要保存修改完的商品，与协议关联起来
                for (DynamicObject prodDyn : prodDyns) {
                    DynamicObjectCollection protocolentries = prodDyn.getDynamicObjectCollection("protocolentry");
                    // The reloaded goods carries the one protocolentry row added above, with the
                    // pool the save created for it; only the first row is linked to the protocol.
                    DynamicObject protocolentry = protocolentries.get(0);
                    // The goods pk was assigned before the save, so it still finds the protocol in
                    // goodsMatProtocolMap.
                    protocolentry.set("protocol_id", goodsMatProtocolMap.get(prodDyn.getPkValue()).getPkValue());

                    // Each reloaded protocol row must already carry a pool, because the pool's pk
                    // is read here with no null check.
                    Object prodPoolPkId = protocolentry.getDynamicObject("prodpool").getPkValue();
                    prodPoolPkIds.add(prodPoolPkId);

                    // Both maps are keyed by pool pk, so the pool loop can find its material and
                    // protocol.
                    prodPoolMatMaterialMap.put(prodPoolPkId, prodDyn.getDynamicObject("materiel").getLong("id"));
                    prodPoolMatProtocolMap.put(prodPoolPkId, goodsMatProtocolMap.get(prodDyn.getPkValue()).getPkValue());
                }

                //保存商品数据，关联上协议
                SaveServiceHelper.save(prodDyns);

                //查找商品池数据
                String selector = "id,protocol,protocolentry.id,isgoodvisible,priceeffectdate,priceinvaliddate,taxprice,pricetype,taxrateid,minorderqty,centralpurtype,leadtime,price,taxrate,entryentity,entryentity.orgname";
                // Loads only the pools created for the goods saved in this call.
                QFilter qFilter = new QFilter("id", "in", prodPoolPkIds);
                DynamicObject[] prodPoolDyns = BusinessDataServiceHelper.load("pmm_prodpool", selector, qFilter.toArray());

                //遍历商品数据，通过商品id找到商品关联的协议，设置到商品池中去
                for (DynamicObject prodPoolDyn : prodPoolDyns) {
                    Long materialId = prodPoolMatMaterialMap.get(prodPoolDyn.getPkValue());
                    Object protocolId = prodPoolMatProtocolMap.get(prodPoolDyn.getPkValue());

                    // Material id and protocol id are recovered through the pool pk from the maps
                    // filled as the saved goods were linked to their protocols. The pair must match
                    // one put as the goods were built, or the lookup returns null.
                    DynamicObject protocolEntry = materialIdMatProtocolentryMap.get(materialId).get(protocolId);
                    // Visibility and purmode come from the protocol, while the fields set below
                    // come from its price row.
                    Boolean goodVisible = protocolIdMatGoodVisibleMap.get(protocolId);
                    String purmode = protocolIdMatPurmodeMap.get(protocolId);
                    //将协议及协议分录数据设置到商品池
                    prodPoolDyn.set("protocol_id", protocolId);
                    prodPoolDyn.set("protocolentry_id", protocolEntry.getLong("id"));

                    prodPoolDyn.set("isgoodvisible", goodVisible);
                    prodPoolDyn.set("priceeffectdate", protocolEntry.getDate("priceeffectdate"));
                    prodPoolDyn.set("priceinvaliddate", protocolEntry.getDate("priceinvaliddate"));
                    prodPoolDyn.set("taxprice", protocolEntry.getBigDecimal("taxprice"));
                    prodPoolDyn.set("pricetype", protocolEntry.getString("entrypricetype"));
                    // Tax rate code, minimum order quantity, lead time, price and tax rate are
                    // copied as they stand on the protocol row.
                    prodPoolDyn.set("taxrateid", protocolEntry.get("taxrateid"));
                    prodPoolDyn.set("minorderqty", protocolEntry.get("minorderqty"));
                    prodPoolDyn.set("leadtime", protocolEntry.get("leadtime"));
                    prodPoolDyn.set("price", protocolEntry.get("price"));
                    prodPoolDyn.set("taxrate", protocolEntry.get("taxrate"));

                    // The pool's centralpurtype takes the protocol's purmode value.
                    prodPoolDyn.set("centralpurtype", purmode);

                    DynamicObjectCollection orgEntryCol = prodPoolDyn.getDynamicObjectCollection("entryentity");
                    // Clearing first leaves only the protocol's orgs on the pool, whatever the
                    // save put there.
                    orgEntryCol.clear();
                    // Null for purmode "1" protocols, which leaves their pools with no org rows.
                    if (protocolIdMatOrgId.get(protocolId) != null) {
                        List<Long> orgIdList = protocolIdMatOrgId.get(protocolId);
                        //组织需要在商品池内去重、保存
                        Set<Long> dupSet = new HashSet<>(orgIdList.size());
                        for (Long orgId : orgIdList) {
                            // add returns false for an org already seen, so orgs [A, B, A] give
                            // rows A and B.
                            if (dupSet.add(orgId)) {
                                DynamicObject newProdPoolEntryEntity = orgEntryCol.addNew();
                                newProdPoolEntryEntity.set("orgname_id", orgId);
                            }
                        }
                    }
                }
                //保存商品池
                SaveServiceHelper.save(prodPoolDyns);

                // One mapping per reloaded goods, tying the goods to its material on platform "1".
                List<DynamicObject> prodMappingList = new ArrayList<>(1024);
                for (DynamicObject prodDyn : prodDyns) {
                    DynamicObject prodmapping = ORM.create().newDynamicObject("pmm_prodmatmapping");
                    // The pk is assigned before the save, like for the goods.
                    ORM.create().setPrimaryKey(prodmapping);
                    //商品
                    prodmapping.set("goods_id", prodDyn.getLong("id"));
                    // The goods is set both by id and as an object.
                    prodmapping.set("goods",prodDyn);
                    //物料
                    prodmapping.set("material_id", prodDyn.getLong("materiel.id"));
                    //商品平台
                    prodmapping.set("platform", "1");
                    prodmapping.set("creator_id", RequestContext.get().getCurrUserId());
                    prodMappingList.add(prodmapping);
                }
                //将list转为数组
                DynamicObject[] prodMappingArray = new DynamicObject[prodMappingList.size()];
                // Copies the list into an array of the same size, in the same order.
                for (int i = 0; i < prodMappingList.size(); i++) {
                    prodMappingArray[i] = prodMappingList.get(i);
                }
                OperateOption option = OperateOption.create();
                // This save passes ignoreValidation "true" and ishasright "true".
                option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                try {
                    // Any exception from the save or from CommonUtil.check is caught below and
                    // logged, so a mapping failure never fails the audit.
                    CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmatmapping", prodMappingArray, option));
                } catch (Exception e) {
                    log.error("商品与物料的关系建立失败：" + ExceptionUtil.getStackTrace(e));
                }

            }
        }

    }

    /**
     * 根据商品类目处理物料分组
     *
     * @param materialGroupIds          传入的物料分组
     * @param materialGroupMatCategoryMap 行商品类目
     */
    private void dealCategoryByMaterialGroupIds(Set<Long> materialGroupIds, Map<Long, List<Long>> materialGroupMatCategoryMap) {
        //使用商品类目映射关系，通过物料分组获取商品类目id，pmm_categorymatmapping商品类目物料映射
        QFilter mappingQFilter = new QFilter("materialgroup.id", "in", materialGroupIds);
        // Only mappings to enabled categories of the standard held in GOODSCATEGORY_STANDARD_ID
        // count.
        mappingQFilter.and("goodscategory.standard.id", "=", GOODSCATEGORY_STANDARD_ID);
        mappingQFilter.and("goodscategory.enable", "=", "1");
        // The class name is passed as the algo key; sorting by modifytime descending is what puts
        // the newest category first in each list.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pmm_categorymatmapping",
                "materialgroup,goodscategory,modifytime",
                mappingQFilter.toArray(),
                "modifytime desc");
        try {
            // Each row adds its category to its group's list, in query order.
            dataSet.forEach(row -> {
                List<Long> categoryIds = materialGroupMatCategoryMap.computeIfAbsent(row.getLong("materialgroup"),
                        k -> new ArrayList<>());
                categoryIds.add(row.getLong("goodscategory"));
            });
        } finally {
            // Closing in finally frees the data set even when a row handler throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
