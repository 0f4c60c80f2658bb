package weaver.monitor.util;

/**
 * Business error log of the screens, written by the rule layer's LoggerUtil (error log type).
 */
public class LoggerUtil {

    private LoggerUtil() {
    }

    public static void writeErrorLog(Exception e, String message) {
        weaver.monitor.rule.common.util.LoggerUtil.writeErrorLog(e, message);
    }
}
