/*
 * Collects, for each distinct E10_MICRO host whose OS release names Ubuntu, the user that owns its
 * monitor process. config() filters the server list and de-duplicates it by IP. It then reads
 * /etc/os-release on each host through a shell command. Only for Ubuntu hosts does it call
 * loadPidUser, which runs ps on the monitor pid and wraps the trimmed user name into a
 * StaticConfig keyed by the host IP.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class UbuntuCheckImpl implements Config{
    @Override
    public String groupName() {
        return null;
    }
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();

        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // The IP set keeps only the first matching server per IP, so a host running several
            // E10_MICRO services is queried once. Machines whose name contains the marker text are
            // skipped entirely.
            if (serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getMachineInfo().getMachineName().contains("运维平台主节点") && !ips.contains(serverInfo.getMachineInfo().getIp())){
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }

        for (ServerInfo serverInfo : serverInfos) {
            // The pid is looked up for every filtered host before the OS check, so it is resolved
            // even for hosts later found not to be Ubuntu.
            Integer monitorPid = ServerProcessPermissionHelper.getMonitorPid(serverInfo.getMachineInfo());

            // step1 获取 os 信息
            String cmd = "cat /etc/os-release |grep NAME=", mark = "cat";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            // The grep keeps both NAME= and PRETTY_NAME= lines, so a plain substring match on
            // "Ubuntu" is enough. Null or empty output skips the host.
            if (response != null && !response.isEmpty() && response.contains("Ubuntu")) {
                // step2 获取monitor进程pid的用户名信息
                resultList.addAll(loadPidUser(monitorPid, serverInfo));
            }
        }
        return resultList;
    }

    // ps pid ==> pid User
    public List<StaticConfig> loadPidUser(Integer monitorPid, ServerInfo serverInfo){

        List<StaticConfig> resultList = new ArrayList<>();
        // The empty header spec "user=" suppresses the column title, so the output is just the
        // name. For example, "root\n" becomes "root" after the trim below.
        String cmd = "ps -o user= -p " + monitorPid, mark = "ps";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // Null or empty output, as when no process has that pid, adds nothing, so the returned
        // list holds zero or one entry.
        if (!StringUtils.isEmpty(response)){
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "emonitor.robot.pid.user", response.trim()));
        }
        return resultList;
    }

}
