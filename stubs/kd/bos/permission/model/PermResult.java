// Stand-in of the hosting platform: the outcome of appending permission items.
package kd.bos.permission.model;

public class PermResult {
    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
