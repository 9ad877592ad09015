// Stand-in for the platform's data set engine: the entry point that builds in-memory data sets.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    /** The key names the caller in the platform's logs; it changes nothing here. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
