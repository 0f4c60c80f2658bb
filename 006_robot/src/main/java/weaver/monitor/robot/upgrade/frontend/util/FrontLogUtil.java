/*
 * Sends front-end upgrade messages through LogUtil to a log named "front-upgrade-robot-" plus the
 * current date formatted as yyyy-MM-dd, so each day gets its own log; printStackTrace logs the
 * current thread's call stack, one frame per entry.
 */
package weaver.monitor.robot.upgrade.frontend.util;

import java.util.Date;

import weaver.monitor.robot.core.util.LogUtil;

public class FrontLogUtil {

    private static final String logPath = "front-upgrade-robot";

    public static void info(String msg){
        LogUtil.writeLog(logPath +"-"+ DateUtil.formateDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd"), "", msg);
    }

    public static void error(String msg, Exception e){
        LogUtil.writeErrorLog(logPath +"-"+ DateUtil.formateDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),msg, e);
    }

    public static void printStackTrace(){
        info("打印调用堆栈：");
        // The first frames are getStackTrace and this method themselves.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            info(element.toString());
        }
    }

}
