// Stand-in for the platform's distributed data set engine: a job session whose inputs and steps run when it commits.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    private final String name;
    private final Map<DataSetOutput, DataSetX> pending = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();
    private final Map<String, RuntimeException> failures = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(this, input::readRowMeta, done -> {
            try (DataSet dataSet = input.read()) {
                return new DataSetX.Rows(dataSet.getRowMeta(), DataSetX.values(dataSet));
            }
        });
    }

    void addOutput(DataSetOutput output, DataSetX dataSet) {
        pending.put(output, dataSet);
    }

    /**
     * Computes every output registered since the last commit, reading its inputs afresh (a step
     * shared by several outputs runs once); the values take the output's field types. The session
     * may be given new inputs and outputs and committed again. The time limit is not enforced.
     */
    public void commit(int timeout, TimeUnit unit) {
        Map<DataSetX, DataSetX.Rows> done = new HashMap<>();
        try {
            for (Map.Entry<DataSetOutput, DataSetX> entry : pending.entrySet()) {
                DataSetBuilder builder = Algo.create(name).createDataSetBuilder(entry.getKey().getRowMeta());
                entry.getValue().compute(done).data().forEach(builder::append);
                results.put(entry.getKey().getId(), builder.build());
            }
        } catch (RuntimeException e) {
            pending.keySet().forEach(output -> failures.put(output.getId(), e));
            throw e;
        } finally {
            pending.clear();
        }
    }

    /** Reading an output of a failed commit throws that commit's failure. */
    public DataSet readDataSet(String outputId) {
        if (failures.containsKey(outputId)) {
            throw failures.get(outputId);
        }
        DataSet dataSet = results.get(outputId);
        if (dataSet == null) {
            throw new IllegalStateException("No committed output " + outputId + " in job session " + name);
        }
        return dataSet.copy();
    }
}
