/*
 * A scheduled rule that deletes a `weaverAgent` directory under the server directory of each
 * "around_server" and "E10_ELK" server, on that server's own machine, through `RemoteFileUtil`.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;

public class AroundServerRepairRule extends CronScheduleRuleTemplate {
	@Override
	public void process(){
		List<ServerInfo> serverInfos =  ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
		// The E10_ELK servers are appended to the first list, so that a single loop handles both
		// types.
		serverInfos.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK"));
		for (ServerInfo serverInfo : serverInfos) {
			deleteWeaverAgentDir(serverInfo);
		}
	}

	public static void deleteWeaverAgentDir(ServerInfo serverInfo) {
		try {
			// E10_MICRO servers and servers whose name contains `weaver-im` are left alone; a null
			// type throws here, and the catch below swallows it.
			if(serverInfo.getServertype().equals("E10_MICRO")||serverInfo.getServerName().contains("weaver-im")){
				return;
			}
			if (StringUtils.isEmpty(serverInfo.getServerDir())) {
				return;
			}
			// ignore linux,window system root dir.
			if (serverInfo.getServerDir().equals("/") || serverInfo.getServerDir().contains("..") || new File(serverInfo.getServerDir()).getAbsolutePath().endsWith(":\\")) {
				return;
			}
			File weaverAgentDir = new File(serverInfo.getServerDir(),"weaverAgent");
				// The existence check and the delete both run against the remote machine chosen by
				// its id, not the local disk.
				if (RemoteFileUtil.existsForMachineId(weaverAgentDir.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
					RemoteFileUtil.deleteFileForMachineId(weaverAgentDir.getAbsolutePath(),serverInfo.getMachineInfo().getId());
				}

		} catch (Exception e) {
			// Failures are caught per server, so `process` moves on to the next server.
			e.printStackTrace();
		}
	}
}
