/*
 * Reports, for each host running an around_server or E10_MICRO server, whether a process matching
 * the name 360 is present, as one row per host. Hosts are keyed by the text before the first colon
 * of getIpPortServer(), and the last qualifying server seen on a host is the one used.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class ServerProcessCheckImpl implements Config {
    /** 命令：根据服务名检查指定进程是否存在，若有输出证明服务正在运行*/
    private static final String GREP_PROCESS = "ps -ef | grep {process_name} | grep -v grep";
    @Override
    public String groupName() {
        return "应用服务器进程检查";
    }

    @Override
    public List<StaticConfig> config() {
        List resultList = new ArrayList<>();
        Map<String, ServerInfo> machineMap = new HashMap<>();
        for(ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()){
            // Servers of any other type never enter machineMap, so their hosts are not checked.
            if(!serverInfo.getServertype().equals("around_server") && !serverInfo.getServertype().equals("E10_MICRO")){
                continue;
            }
            machineMap.put(serverInfo.getIpPortServer().split(":")[0], serverInfo);
        }

        for(Map.Entry<String, ServerInfo> entry : machineMap.entrySet()) {
            // The placeholder is replaced to give "ps -ef | grep 360 | grep -v grep", and the
            // final grep drops the grep command's own line. The match is a substring test on the
            // whole ps line, so the digits appearing in a PID or an argument also count.
            String cmd = GREP_PROCESS.replace("{process_name}", "360");
            String mark = "grep";
            String response = ExecShellUtil.execShell(entry.getValue(), cmd, mark);
            // The value is inverted. Any output, meaning a match was found, gives "false". No
            // output, including null, gives "true".
            if (!StringUtils.isEmpty(response)) {
                resultList.add(new StaticConfig(entry.getValue().getMachineInfo().getIp(),"-","-","360process","false"));
            }else {
                resultList.add(new StaticConfig(entry.getValue().getMachineInfo().getIp(),"-","-","360process","true"));
            }
        }

        return resultList;
    }
}
