// Stand-in for the platform's data set engine: a function that reduces one group of rows into output rows.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> iterator, Collector collector);
}
