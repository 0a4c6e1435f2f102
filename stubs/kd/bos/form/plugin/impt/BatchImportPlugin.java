// Stand-in of the hosting platform: base of a batch import plugin: the host hands it all rows,
// beforeSave may log and drop rows, save stores each remaining row as a record of the entity.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Importer;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    /** Host: runs the import of the rows: beforeSave, then save. */
    public ApiResult importRows(ImportContext ctx, List<ImportBillData> rows, ImportLogger logger) {
        this.ctx = ctx;
        beforeSave(rows, logger);
        return save(rows, logger);
    }

    /** Whether all rows come in one batch; here they always do. */
    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
    }

    /** Stores each row (as new, or by number when the import type is not "new"), putting its id into the row's data; a row whose ref is not found is logged as failed. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rows) {
            String error = Importer.store(ctx.getEntity(), row.getData(), ctx.getOption());
            if (error == null) {
                ids.add(row.getData().get("id"));
            } else {
                logger.log(row.getStartIndex(), error).fail();
            }
        }
        return new ApiResult(ids.size() == rows.size(), ids);
    }
}
