package weaver.monitor.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared Logger per business log type.
 */
public class LoggerUtil {

    private static final Map<LoggerType, Logger> TYPE_LOGGERS = new ConcurrentHashMap<>();

    private LoggerUtil() {
    }

    public static Logger createNewTypeLog(LoggerType loggerType) {
        return TYPE_LOGGERS.computeIfAbsent(loggerType, Logger::getLogger);
    }
}
