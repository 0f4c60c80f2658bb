/*
 * Works out the current status of one monitored server and pushes it over WebSocket to the page
 * named by targetPage. It loads the server by appId, then takes one of two routes. If the server's
 * machine is the master monitor, it rescans the server's scan group and records the outcome
 * through updateAccessStatusById. Otherwise it asks RobotServerAction for the status. Every run
 * ends with exactly one send, falling back to a status-10 message when no result was produced.
 */
package weaver.monitor.rule.common.ui.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.ScanAppRule;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.websocket.WebSocketSender;

/**
 * @Description: 执行批量推送状态的任务类
 */

public class CheckServerTask implements Callable<Boolean> {

	/**
	 * Id used to look up the server; it is also sent back as "id" when the lookup itself fails.
	 */
	private String appId;

	private String targetPage;

	private static Logger logger = Logger.getLogger(CheckServerTask.class);

	public CheckServerTask(String appId, String targetPage) {
		this.appId = appId;
		this.targetPage = targetPage;
	}

	@Override
	public Boolean call() {
		ServerInfo resultServerInfo = null;
		ServerInfo serverInfo = null;
		long beginTime = System.currentTimeMillis();
		try {
			// Takes the first server for the id; an empty list throws here, the catch swallows it,
			// and serverInfo stays null.
			serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(this.appId).get(0);

			// On the master monitor the status is derived from a local scan; any other machine is
			// delegated to the robot.
			if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {// 本机
				List<ServerInfo> scanServer = new ScanAppRule()
						.scanByGroup(ScanRuleGroupManager.getScanRuleGroupByName(serverInfo.getScanGroupName()));
				boolean noSearch = true;
				for (ServerInfo serverInfo1 : scanServer) {
					// id相同，或者端口和目录都一样，才算是找到
					if (serverInfo1.getId().equals(serverInfo.getId()) || (serverInfo.getServerport().equals(
							serverInfo1.getServerport()) && serverInfo.getServerDir().equals(
							serverInfo1.getServerDir()))) {
						noSearch = false;
						break;
					}
				}
				// A server that no scan result matched gets serverstatus 1 before it is persisted.
				if (noSearch) {
					serverInfo.setServerstatus(1);
					resultServerInfo = serverInfo;
				}
				// Runs whether or not a match was found, so the result always comes from the
				// manager's update.
				resultServerInfo = ServerInfoManager.getInstance(ActionType.OTHER).updateAccessStatusById(serverInfo);
			}
			else {// 走机器人
				resultServerInfo = RobotServerAction.getInstance().getStatus(serverInfo);
			}
		}
		catch (Exception e) {
			// Errors are only printed, so the code below still sends a message to the page.
			e.printStackTrace();
		}
		// Logs the elapsed milliseconds only when the lookup succeeded.
		if (serverInfo != null) {
			logger.info(
					"批量推送状态--->:" + serverInfo.getServerName() + ":" + serverInfo.getServerport() + "==>ms" + (
							System.currentTimeMillis() - beginTime));
		}
		if (resultServerInfo == null) {
			Map<String, Object> resultMap = new HashMap<>();
			// Without a server object, only a map holding the id and monitorstatus 10 can be sent.
			if (serverInfo == null) {
				resultMap.put("id", this.appId);
				resultMap.put("monitorstatus", 10);
				new WebSocketSender().send(resultMap, this.targetPage);
			}
			else {
				serverInfo.setMonitorstatus(10);
				new WebSocketSender().send(serverInfo, this.targetPage);
			}
		}
		else {
			new WebSocketSender().send(resultServerInfo, this.targetPage);
		}
		// Always true, so callers cannot tell from the return value whether the check failed.
		return true;
	}
}
