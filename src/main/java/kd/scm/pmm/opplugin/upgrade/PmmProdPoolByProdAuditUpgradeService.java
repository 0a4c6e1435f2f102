/*
 * Before the upgrade SQL runs, finds purchase-side listing applications in the listed bill and
 * confirmation statuses with business type '1', and marks the matching goods-pool rows with mall
 * status 'E'. upgrade chains three reads: application ids, then their entry goods and
 * protocol-entry pairs, then pool rows in the listed mall statuses for those goods. A pool row is
 * updated only if its goods id and protocol-entry id together match an entry pair. Updates go
 * through updateProdPool in pages of PAGE_SIZE ids. Counts written into pProcessInfo become the
 * error text when the step fails.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 审核单状态为（保存/提交/审核中，上架状态为（待上架，上架中，下架中，已拒绝），更改其商品看板的状态为已上架
 */
public class PmmProdPoolByProdAuditUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmProdPoolByProdAuditUpgradeService.class);
    /**
     * Upper bound on ids in a single update statement's IN list.
     */
    private static int PAGE_SIZE = 5000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is built before the try block so the catch block can put the process text
        // gathered so far, followed by the exception message, into the thrown KDBizException.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行上架申请单升级操作。", "PmmProdPoolByProdAuditUpgradeService_0", "scm-pmm-opplugin"));
            boolean upgradeResult = this.upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("执行上架申请单升级商品池脚本结束。", "PmmProdPoolByProdAuditUpgradeService_1", "scm-pmm-opplugin"));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("上架申请单升级商品池异常。", "PmmProdPoolByProdAuditUpgradeService_2", "scm-pmm-opplugin");
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // Reads always use the "pur" route, while the updates in updateProdPool use this route
        // built from dbKey.
        DBRoute dbRoute = new DBRoute(dbKey);
        //查询出所有的 状态为 保存/提交/审核中 操作类型为上架的 审核单
        String prodAuditSql = "select fid from t_mal_prodenter where fbillstatus in ('A','B','C') AND FCfmStatus in ('A','E') AND FBizType = '1'";
        List<Long> prodAuditIds = new ArrayList<>();
        // The ids come back as Long, so joining them into the next IN list gives plain numbers.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prodAuditSql)) {
            for (Row row : dataSet) {
                prodAuditIds.add(row.getLong("fid"));
            }
        }
        pProcessInfo.append(String.format(ResManager.loadKDString("保存/提交申请单数量为%s。", "PmmProdPoolByProdAuditUpgradeService_3", "scm-pmm-opplugin"), prodAuditIds.size())).append("\n");
        //如果申请单的数量为空则返回成功
        if (prodAuditIds.isEmpty()) {
            // With no matching applications there is nothing to update, and the result still
            // counts as success.
            return true;
        }
        //获取指定申请单的申请单行分录表的商品信息
        StringBuilder prodAuditEntrySql = new StringBuilder("select fgoodsid,fprotocolentryid from t_mal_prodenterentry where fid in (");
        for (int i = 0; i < prodAuditIds.size(); i++) {
            Long id = prodAuditIds.get(i);
            prodAuditEntrySql.append(id);
            if (i != prodAuditIds.size() - 1) {
                prodAuditEntrySql.append(",");
            }
        }
        prodAuditEntrySql.append(")");
        // Both collections are sized from the application count only as a starting capacity; they
        // grow as entries are added.
        Set<String> pmmProdAuditEntityKeyList = new HashSet<>(prodAuditIds.size() * 2);
        List<Long> goodsIds = new ArrayList<>(prodAuditIds.size() * 2);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prodAuditEntrySql.toString())) {
            for (Row row : dataSet) {
                //将审核单商品信息放到1个集合中,方便查询是否匹配 以便更新
                if (!"0".equals(row.getString("fgoodsid"))) {
                    // Example: goods 101 on protocol entry 7 gives key "101_7", which is later
                    // compared with the same form built from each pool row.
                    String prodEntryKey = row.getString("fgoodsid") + "_" + row.getString("fprotocolentryid");
                    pmmProdAuditEntityKeyList.add(prodEntryKey);
                    goodsIds.add(row.getLong("fgoodsid"));
                }
            }
        }
        //没有商品时无需更新商品池
        if (goodsIds.isEmpty()) {
            return true;
        }
        //查询商品池里面的待上架/上架中/已拒绝/下架中的商品信息
        StringBuilder prodPoolSql = new StringBuilder("select fid,fgoodsid,fprotocolentryid from t_mal_protocolprodpool where fmallstatus in (' ','F','','C') and fgoodsid in (");
        for (int i = 0; i < goodsIds.size(); i++) {
            Long goodsId = goodsIds.get(i);
            prodPoolSql.append(goodsId);
            if (i != goodsIds.size() - 1) {
                prodPoolSql.append(",");
            }
        }
        prodPoolSql.append(")");
        //如果商品池商品信息与上述查出的商品信息一致则将其商品池商品的上架状态更改为已上架
        List<Long> prodPools = new ArrayList<>(pmmProdAuditEntityKeyList.size() * 2);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), prodPoolSql.toString())) {
            for (Row row : dataSet) {
                // A goods id listed twice in the IN list still returns each pool row only once.
                if (pmmProdAuditEntityKeyList.contains(row.getString("fgoodsid") + "_" + row.getString("fprotocolentryid"))) {
                    prodPools.add(row.getLong("fid"));
                }
            }
        }
        pProcessInfo.append(String.format(ResManager.loadKDString("需要更新商品池的数量为%s。", "PmmProdPoolByProdAuditUpgradeService_4", "scm-pmm-opplugin"), prodPools.size())).append("\n");
        //分批次更新商品池，以免单次数据过载
        int pageCount = prodPools.size() / PAGE_SIZE;
        if (prodPools.size() % PAGE_SIZE != 0) {
            pageCount++;
        }
        pProcessInfo.append(String.format(ResManager.loadKDString("商品更新总页数为%s。", "PmmProdPoolByProdAuditUpgradeService_5", "scm-pmm-opplugin"), pageCount)).append("\n");
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Long> prodPoolSubList;
            // On the last page of that example, 3 * 5000 = 15000 exceeds 12001, so the sublist is
            // ids 10000 to 12000 rather than a full page.
            if ((pageIndex + 1) * PAGE_SIZE > prodPools.size()) {
                prodPoolSubList = prodPools.subList(pageIndex * PAGE_SIZE, prodPools.size());
            } else {
                prodPoolSubList = prodPools.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
            }
            if (!prodPoolSubList.isEmpty()) {
                updateProdPool(prodPoolSubList, dbRoute);
            }
        }
        return true;
    }

    private void updateProdPool(List<Long> prodPoolSubList, DBRoute dbRoute) {
        // Builds one UPDATE with the page's ids joined by commas in the IN list, with no comma
        // after the last id.
        StringBuilder updateSql = new StringBuilder("update t_mal_protocolprodpool set fmallstatus = 'E' where fid in (");
        for (int i = 0; i < prodPoolSubList.size(); i++) {
            Long id = prodPoolSubList.get(i);
            updateSql.append(id);
            if (i != prodPoolSubList.size() - 1) {
                updateSql.append(",");
            }
        }
        updateSql.append(")");
        DB.execute(dbRoute, updateSql.toString());
    }

}
