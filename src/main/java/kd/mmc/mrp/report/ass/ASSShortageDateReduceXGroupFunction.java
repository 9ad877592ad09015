/*
 * A grouped reduce function over RowX rows for the algox framework. It defines no fields.
 */
package kd.mmc.mrp.report.ass;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ASSShortageDateReduceXGroupFunction extends GroupReduceFunction {

	@Override
	public RowMeta getResultRowMeta() {
		
		return null;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
	}

}
