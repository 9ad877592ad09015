/*
 * Group reduce function whose result row layout is the RowMeta passed to its constructor;
 * getResultRowMeta returns that same instance.
 */
package kd.mmc.mrp.report.ass;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ASSShortageSatisfyGroupFunction  extends ReduceGroupFunctionWithCollector {

    private final RowMeta rowMeta;

    public ASSShortageSatisfyGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
