// Stand-in for the host platform's data set: the rows of a query.
package kd.bos.algo;

import java.util.ArrayList;

public class DataSet extends ArrayList<Row> implements AutoCloseable {

    /**
     * The stand-in's rows hold no connection, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
