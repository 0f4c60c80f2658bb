package weaver.monitor.rule.base.frontend.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Log of the front-end file management of the platform: one log a day, named
 * "front-upgrade-" plus the date (yyyy-MM-dd).
 */
public class FrontLogUtil {

    private static final String LOG_NAME = "front-upgrade";

    private static String logName() {
        return LOG_NAME + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static void info(String msg) {
        LogUtil.writeLog(logName(), "", msg);
    }

    public static void error(String msg, Exception e) {
        LogUtil.writeErrorLog(logName(), msg, e);
    }

    /**
     * Writes the current call stack, one frame a line.
     */
    public static void printStackTrace() {
        info("打印调用堆栈：");
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            info(element.toString());
        }
    }
}
