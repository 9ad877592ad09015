// Stand-in for the platform's distributed data set engine (AlgoX): runs jobs in memory, in process.
package kd.bos.algox;

public class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
