// Stand-in for the platform's distributed data set engine: receives the rows a GroupReduceFunction emits.
package kd.bos.algox;

public interface Collector {

    /** Keeps the row's values as they are now; the caller may reuse the row afterwards. */
    void collect(RowX row);
}
