/*
 * Stops a node's server before an upgrade. The first ServerInfo registered for the node's id is
 * used. The "e10-front" server is not stopped and counts as success; any other server is stopped
 * through ServerAction, and its boolean result is returned. An exception yields false, except for
 * a server named "IM", which still counts as stopped.
 */
package weaver.monitor.cloudupgrade.services;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

public class CloudStartAndStopService {
	public boolean stopUpgradeServer(CloudNodeUpgradeFileStatus nodeStatus) {
		Map<String, Object> map = new HashMap<String, Object>();
		boolean stopFlag = false;
		String serverId = nodeStatus.getServerId();
		CloudUpgradeLogger.info("开始停服操作:" + nodeStatus.getServerName() + "//serevrId:" + nodeStatus.getServerId());
		// Runs outside the try, so an id with no ServerInfo throws to the caller instead of
		// returning false.
		ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
		try {
			boolean res = true;
			if ("e10-front".equalsIgnoreCase(serverInfo.getServerName())) {
				CloudUpgradeLogger.info("升级前停止服务,前端服务无需停止，已跳过");
				return true;
			} else {
				CloudUpgradeLogger.info("---开始停服");
				Map<String, Object> stopPar = new HashMap<String, Object>();
				stopPar.put("id", serverInfo.getId());
				res = ServerAction.getInstance().stopServer(stopPar);
				CloudUpgradeLogger.info("停服返回值信息res:" + res);
			}
			if (res) {
				stopFlag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			CloudUpgradeLogger.info("---停止服务出现异常:" + e.getMessage());
			if ("IM".equalsIgnoreCase(serverInfo.getServerName())) {
				return true;
			}
			return false;
		}
		return stopFlag;
	}
}
