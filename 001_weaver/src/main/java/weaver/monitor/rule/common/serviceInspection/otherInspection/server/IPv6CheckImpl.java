/*
 * Checks, on each machine that hosts a registered nginx around_server, whether IPv6 is disabled.
 * It reads net.ipv6.conf.all.disable_ipv6 with sysctl and reports the trimmed output as one
 * StaticConfig per distinct IP.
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
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class IPv6CheckImpl implements Config {

    @Override
    public String groupName() {
        return"服务器IPv6禁用检查";
    }

    //检查nginx所在服务器的IPv6禁用设置，值为1表示已禁用
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList=new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            // Only nginx around servers count, and a machine with several of them is queried once.
            if(serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("nginx")){
                if(!ips.contains(serverInfo.getMachineInfo().getIp())) {
                    serverInfos.add(serverInfo);
                    ips.add(serverInfo.getMachineInfo().getIp());
                }
            }
        }

        for (ServerInfo serverInfo : serverInfos) {
            // sysctl prints "net.ipv6.conf.all.disable_ipv6 = 1"; that whole line, not just the
            // number, becomes the reported value.
            String cmd=" sysctl net.ipv6.conf.all.disable_ipv6 ";
            String mark = "IPv6Disabled";
            String response=null;

            response= ExecShellUtil.execShell(serverInfo, cmd, mark);

            // Empty output, or output mentioning "No such file or directory", adds no row for that
            // machine.
            if(response!=null&&!response.isEmpty()&&!response.contains("No such file or directory")){
                // The replace removes literal backslash-n character pairs from the text; it does
                // not remove line breaks.
                response=response.trim().replace("\\n","");
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
                        "-",
                        "-",
                        "IPv6Disabled",
                        response));

            }
        }
        return resultList;
    }
}
