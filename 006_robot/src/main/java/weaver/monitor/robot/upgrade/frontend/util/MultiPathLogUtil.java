/*
 * Singleton logger for front-end multi-path work that writes to a log named
 * "front-multipath-robot" plus the current yyyy-MM-dd date, so each day gets its own log. It also
 * writes the calling thread's stack trace there, one frame per line.
 */
package weaver.monitor.robot.upgrade.frontend.util;

import java.util.Date;

import cn.hutool.core.date.DateUtil;
import weaver.monitor.robot.core.util.LogUtil;

public class MultiPathLogUtil {

	private static final MultiPathLogUtil instance = new MultiPathLogUtil();

	public static MultiPathLogUtil getInstance(){
		return instance;
	}

	private static final String logPath = "front-multipath-robot";

	public void info(String msg){
		LogUtil.writeLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),"",msg);
	}

	public void error(String msg,Exception e){
		LogUtil.writeErrorLog(logPath + "-" + DateUtil.format(new Date(System.currentTimeMillis()),"yyyy-MM-dd"),msg,e);
	}

	public void printStackTrace(){

		for(StackTraceElement traceElement : Thread.currentThread().getStackTrace()){
			this.info(traceElement.toString());
		}

	}

}
