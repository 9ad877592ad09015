// Stand-in for the platform's distributed data set engine: a function that reduces a group of rows into output rows.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {

    /** The layout of the rows handed to reduce; the session sets it before each call. */
    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> iterable, Collector collector);
}
