// Stand-in of the hosting platform: transactions; the store has none, so a handle commits nothing more than it.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
