// Stand-in of the hosting platform: collects the messages of an import by row; the runner prints them.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.ImportLogEntry;

public class ImportLogger {
    private final List<ImportLogEntry> entries = new ArrayList<>();

    public ImportLogEntry log(int row, String message) {
        ImportLogEntry entry = new ImportLogEntry(row, message);
        entries.add(entry);
        return entry;
    }

    public List<ImportLogEntry> getEntries() {
        return entries;
    }

    /** A message of a row-wise import plugin about one field of the row. */
    public static class ImportLog {
        public final String message;

        public ImportLog(String field, String message) {
            this.message = message;
        }
    }
}
