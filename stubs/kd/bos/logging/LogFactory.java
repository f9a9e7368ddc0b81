/*
 * Stand-in for the platform's kd.bos.logging.LogFactory: a Log that writes through log4j.
 */
package kd.bos.logging;

import org.apache.log4j.Logger;

/**
 * Each Log forwards to the class's log4j Logger; error(Throwable) also logs the stack trace.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        final Logger logger = Logger.getLogger(cls);
        return new Log() {
            @Override
            public void debug(String msg) {
                logger.debug(msg);
            }

            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(Object msg) {
                if (msg instanceof Throwable) {
                    logger.error(((Throwable) msg).getMessage(), (Throwable) msg);
                } else {
                    logger.error(msg);
                }
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.error(msg, e);
            }
        };
    }
}
