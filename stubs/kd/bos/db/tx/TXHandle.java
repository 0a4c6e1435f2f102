// Stand-in of the hosting platform: a transaction handle; the store saves at once, so commit and close do nothing.
package kd.bos.db.tx;

public class TXHandle {
    public void commit() {
    }

    public void close() {
    }
}
