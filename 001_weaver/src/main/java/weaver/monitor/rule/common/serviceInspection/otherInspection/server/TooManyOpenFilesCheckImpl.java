/*
 * Reports two inotify kernel limits from sysctl, fs.inotify.max_user_instances and
 * fs.inotify.max_user_watches, for each distinct machine IP of any server type. This gives up to
 * two rows per machine. The two probes are independent, so a missing answer to one does not
 * suppress the other row.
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

public class TooManyOpenFilesCheckImpl implements Config {
    @Override
    public String groupName() {
        return "服务器TooManyOpenFiles优化配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Only the first server seen for each IP is probed, so each machine is queried once.
            if (!ips.contains(serverInfo.getMachineInfo().getIp())) {
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        for (ServerInfo serverInfo : serverInfos) {
            String cmd = " sysctl fs.inotify.max_user_instances ";
            String mark = "max_user_instances";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            // Empty output, or output containing "No such file or directory", adds no row for this
            // limit, and the watches probe below still runs.
            if (response == null || response.isEmpty() || response.contains("No such file or directory")) {
            } else {
                // The exact prefix sysctl prints is removed, so "fs.inotify.max_user_instances =
                // 128" becomes "128". No trim is applied, so any trailing whitespace or newline
                // stays in the value.
                String maxUserInstances = response.replace("fs.inotify.max_user_instances = ", "");
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "fs.inotify.max_user_instances", maxUserInstances));
            }
            cmd = " sysctl fs.inotify.max_user_watches ";
            mark = "max_user_watches";
            response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            if (response == null || response.isEmpty() || response.contains("No such file or directory")) {
            } else {
                // The same prefix removal gives the max_user_watches value. The local here is
                // named maxUserInstances but holds the watches number.
                String maxUserInstances = response.replace("fs.inotify.max_user_watches = ", "");
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "fs.inotify.max_user_watches", maxUserInstances));
            }
        }
        return resultList;
    }
}
