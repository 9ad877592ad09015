// Stand-in for the platform's logging: the logger interface.
package kd.bos.logging;

public interface Log {

    void error(String msg);

    void error(String msg, Throwable e);
}
