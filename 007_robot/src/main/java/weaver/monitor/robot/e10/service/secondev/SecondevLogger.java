/*
 * Writes thread-tagged messages and errors through LogUtil to a log named secondev-robot plus the
 * current date, using one shared instance obtained from getInstance.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import weaver.monitor.robot.core.util.LogUtil;

public class SecondevLogger {
    private static SecondevLogger instance = new SecondevLogger();

    private final static String logPath = "secondev-robot";

    public static SecondevLogger getInstance() {
        return instance;
    }

    public void info(String msg){
        StringBuilder logMsg = new StringBuilder();
        Thread currentThread = Thread.currentThread();
        logMsg.append(currentThread.getName()).append("-").append(currentThread.getId()).append(" ").append(msg);

        // The log name changes with the calendar day, so entries land in one log per yyyy-MM-dd
        // date, and each line starts with the calling thread's name and id.
        LogUtil.writeLog("secondev-robot-"+ DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"), "", logMsg.toString());
    }

    public void error(String msg,Exception e){
        LogUtil.writeErrorLog("secondev-robot-"+ DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"), msg, e);
    }

    /**
     * Logs each frame of the calling thread's current stack as a separate info line.
     */
    public void printStackTrace(){
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            info(element.toString());
        }
    }


}
