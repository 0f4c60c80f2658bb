/*
 * Writes messages through LogUtil to a log name made of front-multipath-master plus the current
 * date, so each day gets its own log name; one shared instance is created eagerly and returned by
 * getInstance.
 */
package weaver.monitor.rule.common.ui.services.multipath.util;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * @描述 日志管理器
 **/
public class MultiPathLogUtil {

    private static MultiPathLogUtil instance = new MultiPathLogUtil();

    private static final String logPath = "front-multipath-master";


    public static MultiPathLogUtil getInstance() {
        return instance;
    }

    /**
     * 记录普通日志
     *
     * @param msg
     *
     */
    public void info(String msg) {
        // The date is formatted on every call, so a long-running process moves to a new log name
        // when the day changes.
        LogUtil.writeLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd"),"",msg);
    }


    /**
     * 记录错误日志
     *
     */
    public void error(String msg, Exception e) {
        LogUtil.writeErrorLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd"),msg,e);
    }

    /**
     * 打印栈轨迹
     *
     */
    public void printStackTrace(){
        // The captured trace starts with frames for getStackTrace and this method itself, and each
        // frame is logged as a separate info entry.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            info(element.toString());
        }
    }

}
