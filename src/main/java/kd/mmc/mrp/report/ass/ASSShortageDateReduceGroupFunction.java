/*
 * A grouped reduce function for DataSet processing. Its constructor accepts a data type filter, a
 * shortage-only flag and a map of date column lists, and keeps none of them.
 */
package kd.mmc.mrp.report.ass;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ASSShortageDateReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	public ASSShortageDateReduceGroupFunction(String dataTypeFilter, boolean onlyShortageFilter,
			Map<String, List<String>> showDateColumnMap) {
	}

	private static final String KEY_DATA_TYPE = "datatype";

	
	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {
	}

	
	@Override
	public RowMeta getResultRowMeta() {
		
		return null;
	}

}
