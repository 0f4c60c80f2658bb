/*
 * Collects time-zone rows for each distinct machine IP of any server type. It runs timedatectl and
 * passes the output, together with the IP and server name, to ConfigPraseUtil.parseTimeZoneItems.
 * The parser decides which rows result, so a host may add several rows or none.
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

public class TimeZoneCheckImpl implements Config {
    @Override
    public String groupName() {
        return "服务器时区检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // The first server seen for each IP is kept in discovery order, and its server name is
            // the one passed to the parser.
            if (!ips.contains(serverInfo.getMachineInfo().getIp())) {
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        for (ServerInfo serverInfo : serverInfos) {
            String cmd = " timedatectl ";
            String mark = "timedatectl";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            // Machines with empty output, or where timedatectl is absent, are skipped and add no
            // rows.
            if (response == null || response.isEmpty() || response.contains("No such file or directory")) {
                continue;
            }
            resultList.addAll(ConfigPraseUtil.parseTimeZoneItems(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), response));

        }
        return resultList;
    }

}
