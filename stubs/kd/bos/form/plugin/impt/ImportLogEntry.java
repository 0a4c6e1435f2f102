// Stand-in of the hosting platform: one message of an import about a row; fail() marks the row as failed.
package kd.bos.form.plugin.impt;

public class ImportLogEntry {
    public final int row;
    public final String message;
    private boolean failed;

    public ImportLogEntry(int row, String message) {
        this.row = row;
        this.message = message;
    }

    public void fail() {
        failed = true;
    }

    public boolean isFailed() {
        return failed;
    }
}
