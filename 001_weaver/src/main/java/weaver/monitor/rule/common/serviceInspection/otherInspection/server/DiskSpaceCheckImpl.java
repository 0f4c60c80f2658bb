/*
 * Runs df -Th once per distinct machine IP, using the first registered server for each IP, one
 * machine at a time. The text output goes to ConfigPraseUtil.parseDiskSpaceItems, and every item
 * it returns is added to the result together with that server's IP and name.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class DiskSpaceCheckImpl implements Config{
    @Override
    public String groupName() {
        return "服务器磁盘空间检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            // Deduplication by IP means every machine is queried once however many servers it
            // hosts.
            if(!ips.contains(serverInfo.getMachineInfo().getIp())){
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        for (ServerInfo serverInfo : serverInfos) {
            // -T adds the filesystem type column and -h prints human-readable sizes; the parser
            // receives that layout.
            String cmd=" df -Th ";
            String mark = "df";
            String response=null;

            response= ExecShellUtil.execShell(serverInfo, cmd, mark);

            // Output that is empty or mentions "No such file or directory" is skipped, so that
            // machine contributes no rows.
            if(response!=null&&!response.isEmpty()&&!response.contains("No such file or directory")){
                resultList.addAll(ConfigPraseUtil.parseDiskSpaceItems(serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),response));
            }
        }

        return resultList;
    }
}
