/*
 * Stops the monitoring platform process and records that it is stopped. Loading the class resets
 * the state: the static block writes disable=0 into the monitorX.conf marker and, on Windows, sets
 * the MONITOR_CLIENT service to start automatically. closeMonitor reverses both, setting the
 * service to demand start and disable=1. Only then does it stop the service and kill the processes
 * through ExecSysCommandUtil. queryMonitorSystem reports the OS family.
 */
package weaver.monitor.rule.common.ui.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.serverOperation.ExecSysCommandUtil;

/**
 * 管理运维平台
 */
public class StopMonitorService {
	
	private static final Logger logger = Logger.getLogger(StopMonitorService.class);
	private static StopMonitorService single = new StopMonitorService();
	private static final String FILE_MONITORX_PROP = "monitorX.conf";

    /**
     * Runs once when the class is first used, so getInstance re-enables the platform before
     * closeMonitor can ever disable it.
     */
    static
    {
		updateMonitorStartState("0");
		// 系统类型
		String osname = System.getProperty("os.name");
		if(osname.indexOf("Windows")!=-1){
			updateMonitorWinService("auto");
		}
    }

	public static StopMonitorService getInstance() {
		return single;
	}

	/***
	 * 停止运维平台
	 */
	public void closeMonitor() {
		// 系统类型
		String osname = System.getProperty("os.name");
		if(osname.indexOf("Windows")!=-1){
			updateMonitorWinService("demand");
		}
		// The marker and the start mode are updated before the kill commands run, so they are in
		// place whatever stopMonitor does.
		updateMonitorStartState("1");
		stopMonitor(osname);
	}

	/***
	 * 修改运维平台启动标记文件
	 * @param state --- 1：停止；0：正常
	 * */
	private static boolean updateMonitorStartState(String state){
		try {
			String resinHome = RuntimeUtil.E_MONITOR_ROOT_PATH;
			if (resinHome == null || resinHome.trim().length() == 0) {
				logger.info("resin.home is empty, can not check and start monitor process...");
				return false;
			}
			
			// The marker's directory is E_MONITOR_ROOT_PATH with its last 14 characters cut off. A
			// shorter path makes substring throw, which the outer catch logs before returning
			// false.
			File resinfile = new File(resinHome.substring(0, resinHome.length() - 14), FILE_MONITORX_PROP);
			String monitorConfPath = "";

			if(!resinfile.exists())
			{
				resinfile.createNewFile();
			}
			monitorConfPath = resinfile.getPath();

			logger.error("修改运维平台启动标记配置文件："+monitorConfPath);
			FileInputStream monitorConf = null;
			FileOutputStream monitorConfout = null;
			try
			{
				// Reads the existing properties, then reopens the same file for writing, which
				// truncates it. Every loaded key is therefore stored again below. Only disable
				// changes, plus three port defaults when appPort is absent.
				monitorConf = new FileInputStream(monitorConfPath);
				Properties prop = new Properties();
				prop.load(monitorConf);
				monitorConf.close();
				monitorConfout = new FileOutputStream(monitorConfPath);
				prop.setProperty("disable", state);

				if (prop.getProperty("appPort") == null)
				{
					prop.setProperty("watchdogPort", "7601");
					prop.setProperty("serverPort", "7800");
					prop.setProperty("appPort", "9081");
				}

				prop.store(monitorConfout, "");
				monitorConfout.close();
			}
			finally
			{
				try
				{
					// Both streams are closed again here; a second close on a file stream has no
					// effect, and any exception, including one from a null stream, is swallowed.
					monitorConf.close();
					monitorConfout.close();
				}
				catch (Exception ex)
				{
				}
			}
		} catch (Throwable t) {
			logger.error("修改运维平台启动标记配置文件失败！:","msg: " + t.getMessage());
			return false;
		}
		return false;
	}

	/***
	 * win服务化重启方法
	 * @param action ---- demand：停止 ；  auto：启动
	 * */
	private static boolean updateMonitorWinService(String action){
		try {
			String cmd = "start="+action;
			// Runs "sc config MONITOR_CLIENT start=<action>". Success is judged only by the
			// command output containing ChangeServiceConfig.
			List<String> command = Arrays.asList("sc", "config", "MONITOR_CLIENT", cmd);
			String str = ExecSysCommandUtil.execSysCommand(command);
			logger.warn("正在停止运维平台:"+str);
			if(str.indexOf("ChangeServiceConfig")==-1){
				return false;
			}
			return true;
		} catch (Throwable t) {
			logger.error("停止运维平台失败！:","msg: " + t.getMessage());
			return false;
		}
	}

	private boolean stopMonitor(String os) {

		try {
			logger.warn("正在停止运维平台...");
			if (os.indexOf("Windows") != -1) {
				// Stops the service first, then force-kills monitorw.exe together with its child
				// processes (/t).
				List<String> stopServiceCmd = Arrays.asList("net", "stop", "MONITOR_CLIENT");
				ExecSysCommandUtil.execSysCommand(stopServiceCmd);
				List<String> killCmd = Arrays.asList("taskkill", "/f", "/t", "/im","monitorw.exe");
				ExecSysCommandUtil.execSysCommand(killCmd);
				return false;
			} else {
				// On any other OS, every process named monitor receives SIGKILL.
				List<String> killCmd = Arrays.asList("killall", "-9", "monitor");
				ExecSysCommandUtil.execSysCommand(killCmd);
				return false;
			}
		} catch (Throwable t) {
			logger.error("停止运维平台失败！:", "msg: " + t.getMessage());
			return false;
		}
	}

	/***
	 * 判断操作系统类型,返回Linux或Windows
	 * */
	public String queryMonitorSystem() {
		String osname = System.getProperty("os.name");
		// Any OS whose name lacks "Windows", macOS included, is reported as "Linux".
		if(osname.indexOf("Windows")!=-1){
			return "Windows";
		}else{
			return "Linux";
		}
	}
}
