// Stand-in for the platform's data mutex service: hands out the in-process data mutex.
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
