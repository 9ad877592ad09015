// Stand-in for the platform's data set engine: receives the rows a ReduceGroupFunctionWithCollector emits.
package kd.bos.algo;

public interface Collector {
}
