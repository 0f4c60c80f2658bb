/*
 * Runs locale once per distinct machine IP, using the first registered server for each IP. It
 * reports every output line containing LANG that has a value after the "=" sign, as a "locale"
 * StaticConfig. The value is the text after the first "=" sign.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class LocaleCheckImpl implements Config {

	@Override
	public String groupName() {
		return "服务器编码检查";
	}

	@Override
	public List<StaticConfig> config() {
		List<StaticConfig> resultList=new ArrayList<>();
		List<ServerInfo> serverInfos = new ArrayList<>();
		Set<String> ips = new HashSet<>();
		List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
		for (ServerInfo serverInfo : allServerInfos) {
			// Deduplication by IP means each machine reports its locale once.
			if(!ips.contains(serverInfo.getMachineInfo().getIp())){
				serverInfos.add(serverInfo);
				ips.add(serverInfo.getMachineInfo().getIp());
			}
		}

		for (ServerInfo serverInfo : serverInfos) {
			String cmd=" locale ";
			String mark = "locale";
			String response=null;

			response= ExecShellUtil.execShell(serverInfo, cmd, mark);

			// Empty output, or output mentioning "No such file or directory", is ignored for that
			// machine.
			if(response!=null&&!response.isEmpty()&&!response.contains("No such file or directory")){
				List<String> list = Arrays.asList(response.split("\n"));
				for (String s :list) {
					// The substring test matches both LANG and LANGUAGE lines, so one machine can
					// add two rows. For example, "LANG=en_US.UTF-8" gives "en_US.UTF-8".
					if(s.contains("LANG")){
						String[] keyValue = s.split("=");
						//跳过无值的行，如 LANGUAGE=
						if(keyValue.length < 2){
							continue;
						}
						String locale=keyValue[1];
						resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
								"-",
								"-",
								"locale", locale));
					}
				}
			}
		}
		return resultList;
	}
}
