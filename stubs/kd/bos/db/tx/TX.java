// Stand-in for the host platform's transactions: the in-memory store has none.
package kd.bos.db.tx;

public class TX {

    public static TXHandle beginNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
