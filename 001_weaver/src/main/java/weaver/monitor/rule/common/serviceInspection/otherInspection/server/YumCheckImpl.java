/*
 * Gathers the raw yum installed-package listing from each distinct server host. config() takes
 * every server info from the OTHER manager, keeps the first one per IP, and runs "yum list
 * installed" on each. It adds the whole output as one locale_yum StaticConfig per host, skipping
 * hosts with empty output or a missing-file error.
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

public class YumCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器yum已安装列表检查";
    }

    @Override
    public List<StaticConfig> config() {

        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();

        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Servers are de-duplicated by IP only, with no server-type filter, so every host is
            // queried at most once.
            if (!ips.contains(serverInfo.getMachineInfo().getIp())){
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }

        for (ServerInfo serverInfo : serverInfos) {
            String cmd = "yum list installed", mark = "yum list";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            if (response != null && !response.isEmpty()) {
                // Output containing the shell's missing-file message, as on hosts without yum, is
                // treated as no result rather than as a package list.
                if (!response.contains("No such file or directory")) {
                    List<String> yumList = Arrays.asList(response.split("\n"));
                    resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "locale_yum", response));
                }
            }
        }
        return resultList;
    }
}
