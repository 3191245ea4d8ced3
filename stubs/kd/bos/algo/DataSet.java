// Stand-in for the host platform's data set: the rows of a query.
package kd.bos.algo;

import java.util.ArrayList;

public class DataSet extends ArrayList<Row> {
}
