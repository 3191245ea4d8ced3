// Stand-in for the host platform's transactions: each handle can put the in-memory store back as it began.
package kd.bos.db.tx;

public class TX {

    public static TXHandle beginNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
