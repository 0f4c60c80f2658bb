/*
 * Wraps a Log4j logger in an ExtendedLoggerWrapper and forwards each call to it. Instances come
 * from three getLogger factories, keyed by class, by name or by LoggerType. Info output is gated
 * by a static flag. errorOneDay throttles messages per key through a static map of last print
 * times that every instance shares. The custom levels EXAMINE and AUTOPROCESS are registered with
 * Log4j when the class loads.
 */
package com.sd.wyx.log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

public final class Logger implements Serializable {

    private static final long serialVersionUID = 82224095608650L;

    private final ExtendedLoggerWrapper logger;

    /**
     * Fully qualified name of this wrapper, for callers of logIfEnabled that pass it as fqcn so
     * Log4j can locate the real caller frame.
     */
    public static final String FQCN = Logger.class.getName();

    /**
     * In Log4j a lower intensity is more severe, so 80 ranks above FATAL (100) and passes any
     * threshold that lets FATAL through.
     */
    public static final Level EXAMINE = Level.forName("EXAMINE", 80);

    public static final Level AUTOPROCESS = Level.forName("AUTOPROCESS", 90);

    /**
     * Every info overload logs only when this is not "1"; with the initial value "1", info output
     * is dropped.
     */
    private static String infoLogDisable = "1";

    //记录最近一次打印的时间
    private static Map<String, Long> logTimeMark = new HashMap<>();

    private Logger(final org.apache.logging.log4j.Logger logger) {
        // The cast requires the Log4j logger to be an AbstractLogger; any other implementation
        // fails here with ClassCastException.
        this.logger = new ExtendedLoggerWrapper((AbstractLogger) logger, logger.getName(),
            logger.getMessageFactory());
    }

    public static Logger getLogger(Class<?> loggerName) {
        org.apache.logging.log4j.Logger wrapped = LogManager.getLogger(loggerName);
        return new Logger(wrapped);
    }

    public static Logger getLogger(String name) {
        org.apache.logging.log4j.Logger wrapped = LogManager.getLogger(name);
        return new Logger(wrapped);
    }

    /**
     * Passes the caller-supplied fqcn and marker straight through; the wrapper checks the level
     * before building the event.
     */
    public void logIfEnabled(final String fqcn, final Level level, final Marker marker,
            final String message, final Object... params) {
        logger.logIfEnabled(fqcn, level, marker, message, params);
    }

    public static Logger getLogger(LoggerType loggerType) {
        org.apache.logging.log4j.Logger wrapped = LogManager.getLogger(loggerType.getName());
        return new Logger(wrapped);
    }

    public void logIfEnabled(final String fqcn, final Level level, final Marker marker,
            final String message, final Throwable t) {
        logger.logIfEnabled(fqcn, level, marker, message, t);
    }

    public void logIfEnabled(final String fqcn, final Level level, final Marker marker,
            final String message) {
        logger.logIfEnabled(fqcn, level, marker, message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void info(Object message, Throwable t) {
        if (!infoLogDisable.equals("1")) {
            logger.info(message, t);
        }
    }

    public void info(Object message) {
        if (!infoLogDisable.equals("1")) {
            logger.info(message);
        }
    }

    public void info(String message, Object... params) {
        if (!infoLogDisable.equals("1")) {
            logger.info(message, params);
        }
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void error(String message, Object... params) {
        logger.error(message, params);
    }

    /**
     * A key with no mark gets now recorded and is logged. Later calls are skipped until 86,400,000
     * ms have passed since the last actual print. Example: prints at t=0, skips at t=3,600,000,
     * prints again at t=86,400,000. Skipped calls leave the mark unchanged.
     */
    public void errorOneDay(String message, String key, Object... params) {
        Long now = System.currentTimeMillis();
        try {
            if (logTimeMark.get(key) == null) {
                logTimeMark.put(key, now);
            } else {
//            同一个key一天内只打印一次
                if (now - logTimeMark.get(key) < 60 * 60 * 24 * 1000L) {
                    return;
                }
            }
        } catch (Exception e) {
            // If the lookup throws, the trace is printed and the message is still logged below.
            e.printStackTrace();
        }

        logger.error(message, params);
        // Resets the window from this print, so the next one for this key comes no sooner than a
        // day later.
        logTimeMark.put(key, now);
    }

    public void fatal(String message, Object... params) {
        logger.fatal(message, params);
    }


    public void log(Level level, String message, Object... params) {
        logger.log(level, message, params);
    }

    public void warn(String message, Object... params) {
        logger.warn(message, params);
    }

}
