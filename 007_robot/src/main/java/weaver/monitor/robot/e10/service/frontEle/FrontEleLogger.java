/*
 * A shared singleton that writes info and error messages to a log named "front-ele-robot-" plus
 * the current date, for example front-ele-robot-2024-01-31. The date is formatted on each call, so
 * output moves to a new name when the day changes.
 */
package weaver.monitor.robot.e10.service.frontEle;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import weaver.monitor.robot.core.util.LogUtil;

/**
 * 机器人日志工具类，按日期写入本地日志
 */

public class FrontEleLogger {

    private static FrontEleLogger instance = new FrontEleLogger();

    private static final String logPath = "front-ele-robot";

    public static FrontEleLogger getInstance(){
        return instance;
    }

    public void info(String msg){
        LogUtil.writeLog(logPath + "-" +DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),"",msg);
    }

    public void error(String msg , Exception e){
        LogUtil.writeErrorLog(logPath + "-" +DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),msg,e);
    }

    public void printStackTrace(){
        // Logs each frame of the current thread's stack as its own info line, starting with the
        // frames of this method itself.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace){
            info(element.toString());
        }
    }
}
