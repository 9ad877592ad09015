// Stand-in for the platform's distributed data set engine: an AlgoX input read through the ORM when the job session commits.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput {

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** Runs the query (the session calls this at commit). */
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** The fields the query yields, learnt from a one-row query (for a pipeline set up before the commit). */
    public RowMeta readRowMeta() {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null, 1)) {
            return dataSet.getRowMeta();
        }
    }
}
