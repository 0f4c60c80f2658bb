/*
 * Records the hostname of each machine that runs at least one E10_MICRO service, running hostname
 * once per IP and attaching the result to the first such service listed for that machine.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

/**
 * 应用服务的hostname配置
 */
public class ServerHostConfigImpl implements Config {

    @Override
    public String groupName() {
        return "应用服务hostname配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Holds the IPs already queried, so a machine running several microservices yields one
        // record, labelled with whichever server comes first in getAllServerInfos order.
        Set<String> ips=new HashSet<>();
        for (ServerInfo serverInfo : allServerInfos) {
            if (!serverInfo.getServertype().equals("E10_MICRO")) {
                continue;
            }
            if(ips.contains(serverInfo.getMachineInfo().getIp())){
                continue;
            }
            String response = null;
            String cmd = "hostname";
            String mark = "hostname";
            response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            if(response.isEmpty()){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "hostname"+serverInfo.getMachineInfo().getIp(), "hostname", ""));
            }else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "hostname"+serverInfo.getMachineInfo().getIp(), "hostname", response));
            }
            // The IP is added only after its record, so a later service on the same machine is
            // skipped.
            ips.add(serverInfo.getMachineInfo().getIp());
        }
        return resultList;
    }
}
