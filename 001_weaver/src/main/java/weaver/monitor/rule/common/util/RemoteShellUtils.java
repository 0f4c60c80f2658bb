/*
 * Runs a shell command on a machine identified by id. For the master monitor the command runs
 * locally through UtilShell with the given working directory, timeout and mark. For any other
 * machine the same values are posted as an EXEC_SCRIPT_NORMAL request to the agent at the
 * machine's IP, and the data field of its JSON reply is returned. An empty agent reply raises
 * BaseException rather than returning null.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

public final class RemoteShellUtils {


	public static String executeCommand(String cmd,String mark,long overTime,String machineId) {
		// Convenience form that runs with no working directory.
		return executeCommand(null,cmd,mark,overTime,machineId);
	}
	public static String executeCommand(String dir,String cmd,String mark,long overTime,String machineId) {
		// Looked up first but used only on the agent path, for its IP.
		MachineInfo machineInfo= MachineInfoManager.getInstance().getMachineInfoById(machineId);
		//直接执行
		if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
			// The command string is split on every single space into arguments, e.g. ls -l /tmp
			// becomes [ls, -l, /tmp], so an argument containing a space is broken into pieces.
			List<String> cmds = new ArrayList<>(Arrays.asList(cmd.split(" ")));
			// A null dir is passed on as a null File instead of a directory.
			return UtilShell.getInstance().doLinuxShell(cmds,dir==null?null:new File(dir),"\n",overTime,mark);
		}

		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("shellPath", cmd);
		paramMap.put("execPath", dir);
		paramMap.put("overTime", overTime);
		paramMap.put("mark", mark);
		paramMap.put("targetPage","");
		paramMap.put("dataType", "");

		// The two numeric arguments evaluate to 600000 and 5000.
		String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 10000,5000);
		if (StringUtils.isEmpty(response)) {
			throw new BaseException("500",machineInfo.getIp()+"代理异常");
		}
		// Only the data field is returned; a reply without it yields null.
		return JSON.parseObject(response).getString("data");
	}
	public static String executeCommand(String dir,List<String> cmds,String mark,long overTime,String machineId) {
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

		//直接执行
		if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
			return UtilShell.getInstance().doLinuxShell(cmds, dir==null?null:new File(dir),"\n",overTime,mark);
		}else {
			Map<String, Object> paramMap = new HashMap<>();
			// The list is joined into one shellPath string with the ##monitor-split## separator,
			// e.g. [sh, a.sh] becomes sh##monitor-split##a.sh; the local path keeps the list as
			// given.
			String command = String.join("##monitor-split##", cmds);
			paramMap.put("shellPath", command);
			paramMap.put("execPath", dir);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", "");
			paramMap.put("dataType", "");

			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 10000, 5000);
			if (StringUtils.isEmpty(response)) {
				throw new BaseException("500", machineInfo.getIp() + "代理异常");
			}
			return JSON.parseObject(response).getString("data");
		}
	}
	private RemoteShellUtils() {
		// 私有构造函数
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
