/*
 * Runs after the upgrade SQL and appends permission-item authorizations for a fixed list of
 * entries through PermissionServiceHelper.appendPermItemAuthUpgrade. The outcome is reported as an
 * UpgradeResult at level "warning": a result that is not OK returns normally with success false
 * and the collected process text as error info, while an exception is logged and rethrown as
 * KDBizException carrying the trace text from the inherited printMyStatckTrace.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PmmExpensePermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmExpensePermItemUpgradeService.class);

    /**
     * Each row has five elements: an entity number and an id, a second entity number and an id,
     * and a trailing null, in the order the permission helper expects.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[]{"pmm_goods_use", "47156aff000000ac", "pmm_goods_use", "4715a0df000000ac", null},
            new Object[]{"pmm_goods_use", "47156aff000000ac", "pmm_use_type", "47156aff000000ac", null},
            new Object[]{"pmm_goods_use", "47156aff000000ac", "pmm_use_type", "4715a0df000000ac", null},
            new Object[]{"pmm_goods_use", "4715e1f1000000ac", "pmm_use_type", "4715e1f1000000ac", null},
            new Object[]{"pmm_prodattributegroup", "47156aff000000ac", "pmm_prodattributegroup", "4715a0df000000ac", null},
            new Object[]{"pmm_prodattributevalue", "47156aff000000ac", "pmm_prodattributevalue", "4715a0df000000ac", null},
            new Object[]{"pmm_prodattributevalue", "47156aff000000ac", "pmm_prodattributeclass", "47156aff000000ac", null},
            new Object[]{"pmm_prodattributevalue", "47156aff000000ac", "pmm_prodattributeclass", "4715a0df000000ac", null},
            new Object[]{"pmm_prodattributevalue", "4715e1f1000000ac", "pmm_prodattributeclass", "4715e1f1000000ac", null},
            new Object[]{"pmm_goods_expense", "47156aff000000ac", "pmm_goods_expense", "4715a0df000000ac", null},
            new Object[]{"pmm_commentlabel", "47156aff000000ac", "pmm_commentlabel", "4715a0df000000ac", null}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is filled in before the try block so the catch block can still record the
        // error on it.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("start " + PmmExpensePermItemUpgradeService.class.getSimpleName() + ".afterExecuteSqlWithResult");
            // The helper writes its progress into pProcessInfo, which becomes the error info only
            // when the helper does not report OK.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(appIdEntNumMapObjList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("end " + PmmExpensePermItemUpgradeService.class.getSimpleName() + ".afterExecuteSqlWithResult");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = PmmExpensePermItemUpgradeService.class.getSimpleName()
                    + ".afterExecuteSqlWithResult error ";
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
