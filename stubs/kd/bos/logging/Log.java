/*
 * Stand-in for the platform's logging facade kd.bos.logging.Log; LogFactory hands it on to log4j.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void error(Object msg);

    void error(String msg, Throwable e);
}
