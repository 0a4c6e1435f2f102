/*
 * After the upgrade SQL runs, appends report permission items for a fixed list of entries through
 * AppendPermBySureAppEntPermItemUtil.upgrade and reports the outcome as an UpgradeResult at level
 * "warning". A result that is not OK returns normally with success false and the helper's process
 * text as error info. An exception is logged and rethrown as KDBizException with the trace text
 * from the inherited printMyStatckTrace.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PmmRptPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmRptPermItemUpgradeService.class);

    /**
     * The first row holds seven elements ending in null; the second row is empty. Both are passed
     * to the helper unchanged.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[]{"UUPIH+47DAK", "mal_order", "47150e89000000ac", "/FQ504NB63AY", "pmm_multidimamountrpt", "47150e89000000ac", null},
            new Object[]{}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("start " + PmmRptPermItemUpgradeService.class.getSimpleName() + ".afterExecuteSqlWithResult");
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper writes its progress into pProcessInfo, which is used as error info only
            // when the result is not OK.
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("end " + PmmRptPermItemUpgradeService.class.getSimpleName() + ".afterExecuteSqlWithResult");
            return result;
        } catch (Exception e) {
            // These settings never reach the caller, because this block always ends by throwing.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = PmmRptPermItemUpgradeService.class.getSimpleName()
                    + ".afterExecuteSqlWithResult error ";
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
