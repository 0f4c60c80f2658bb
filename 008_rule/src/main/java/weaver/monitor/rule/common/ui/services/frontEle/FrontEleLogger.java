/*
 * Singleton logger that writes messages and errors under a log name that changes with the current
 * date, so each day gets its own log key. printStackTrace sends the calling thread's stack through
 * info, one frame per line.
 */
package weaver.monitor.rule.common.ui.services.frontEle;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import weaver.monitor.rule.common.ui.util.LogUtil;

public class FrontEleLogger {

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static FrontEleLogger instance = new FrontEleLogger();

    private static final String logPath = "front-ele";

    public static FrontEleLogger getInstance(){
        return instance;
    }

    public void info(String msg){
        // The log name is "front-ele-" plus today's date formatted as yyyy-MM-dd, computed on
        // every call.
        LogUtil.writeLog("front-ele-"+DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),"",msg);
    }

    public void error(String msg,Exception e){
        LogUtil.writeErrorLog("front-ele-"+DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd") ,msg,e);
    }

    public void printStackTrace(){
        // The first frames are getStackTrace and this method itself, so the real caller appears
        // after them.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element: stackTrace){
            info(element.toString());
        }
    }

}
