/*
 * Writes diagnostic lines to a log file whose name is "secondev-master" plus the current day in
 * yyyy-MM-dd, so each day's entries land in their own file. One shared instance is created eagerly
 * and returned by getInstance. Info lines are prefixed with the calling thread's name and id.
 * Errors go through the error writer under the same daily name.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

public class SecondevFileLogger {


    private static SecondevFileLogger instance = new SecondevFileLogger();

    public static SecondevFileLogger getInstance() {
        return instance;
    }

    private static final String logPath = "secondev-master";

    public void info(String msg) {
        StringBuilder logMsg = new StringBuilder();
        Thread currentThread = Thread.currentThread();
        // The prefix reads "name-id message", for example "main-1 scan done", so interleaved lines
        // from several threads can be told apart.
        logMsg.append(currentThread.getName()).append("-").append(currentThread.getId()).append(" ").append(msg);
        weaver.monitor.rule.common.ui.util.LogUtil.writeLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd"), "", logMsg.toString());
    }

    public void error(String msg, Exception e) {
        weaver.monitor.rule.common.ui.util.LogUtil.writeErrorLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd"), msg, e);
    }

    /**
     * Logs each frame of the calling thread's current stack as a separate info line, innermost
     * frame first.
     */
    public void printStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            info(element.toString());
        }
    }

}
