/*
 * Wraps a log4j2 logger and sends every call through logIfEnabled, so nothing is formatted at a
 * disabled level. Each level takes a plain message, a message with a Throwable, or a {} pattern
 * with parameters. errorOneDay adds a throttle per key, and its timestamps sit in one static map
 * that all instances share.
 */
package weaver.monitor.log;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * The platform server's logger: a thin wrapper over log4j2 with {}-style placeholders. Loggers
 * made from a LoggerType write to the log4j logger named by the type's string, so each business
 * area can be routed to its own file in the log4j2 configuration.
 */
public final class Logger implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed with every call so that log4j skips this class's frames when it finds the caller;
     * without it, location patterns would point into this wrapper.
     */
    private static final String FQCN = Logger.class.getName();

    /** Last time each errorOneDay key was written. */
    private static final Map<String, Long> logTimeMark = new ConcurrentHashMap<>();

    private final ExtendedLoggerWrapper logger;

    private Logger(org.apache.logging.log4j.Logger logger) {
        // The cast needs LogManager to return an AbstractLogger, as log4j-core loggers are; any
        // other kind fails here with ClassCastException.
        this.logger = new ExtendedLoggerWrapper((AbstractLogger) logger, logger.getName(), logger.getMessageFactory());
    }

    public static Logger getLogger(Class<?> clazz) {
        // Each call makes a new wrapper, but log4j gives back the same underlying logger for the
        // same name.
        return new Logger(LogManager.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(LogManager.getLogger(name));
    }

    public static Logger getLogger(LoggerType loggerType) {
        return new Logger(LogManager.getLogger(loggerType.getName()));
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(Object message) {
        logger.logIfEnabled(FQCN, Level.DEBUG, null, message, null);
    }

    public void debug(Object message, Throwable t) {
        logger.logIfEnabled(FQCN, Level.DEBUG, null, message, t);
    }

    public void debug(String message, Object... params) {
        logger.logIfEnabled(FQCN, Level.DEBUG, null, message, params);
    }

    public void info(Object message) {
        logger.logIfEnabled(FQCN, Level.INFO, null, message, null);
    }

    public void info(Object message, Throwable t) {
        logger.logIfEnabled(FQCN, Level.INFO, null, message, t);
    }

    public void info(String message, Object... params) {
        logger.logIfEnabled(FQCN, Level.INFO, null, message, params);
    }

    public void warn(Object message) {
        logger.logIfEnabled(FQCN, Level.WARN, null, message, null);
    }

    public void warn(Object message, Throwable t) {
        logger.logIfEnabled(FQCN, Level.WARN, null, message, t);
    }

    public void warn(String message, Object... params) {
        logger.logIfEnabled(FQCN, Level.WARN, null, message, params);
    }

    public void error(Object message) {
        logger.logIfEnabled(FQCN, Level.ERROR, null, message, null);
    }

    public void error(Object message, Throwable t) {
        logger.logIfEnabled(FQCN, Level.ERROR, null, message, t);
    }

    /**
     * As in log4j's parameterized messages, a Throwable passed as the extra last parameter is
     * logged as the exception.
     */
    public void error(String message, Object... params) {
        logger.logIfEnabled(FQCN, Level.ERROR, null, message, params);
    }

    public void fatal(Object message) {
        logger.logIfEnabled(FQCN, Level.FATAL, null, message, null);
    }

    public void fatal(Object message, Throwable t) {
        logger.logIfEnabled(FQCN, Level.FATAL, null, message, t);
    }

    public void fatal(String message, Object... params) {
        logger.logIfEnabled(FQCN, Level.FATAL, null, message, params);
    }

    public void log(Level level, String message, Object... params) {
        logger.logIfEnabled(FQCN, level, null, message, params);
    }

    /**
     * Writes an error for a key at most once in 24 hours; later calls within that window are
     * dropped.
     */
    public void errorOneDay(String message, String key, Object... params) {
        long now = System.currentTimeMillis();
        Long last = logTimeMark.get(key);
        // The key must not be null, because ConcurrentHashMap rejects null keys. For example, a
        // first call at time 0 logs and stores 0. A call 23 hours later is dropped and leaves the
        // mark at 0. A call at exactly 24 hours has a gap of 86,400,000 ms, which is not below the
        // limit, so it logs and starts a new window.
        if (last != null && now - last < 24L * 60 * 60 * 1000) {
            return;
        }
        // The mark is stored even when ERROR is disabled, so that window still counts.
        logTimeMark.put(key, now);
        logger.logIfEnabled(FQCN, Level.ERROR, null, message, params);
    }
}
