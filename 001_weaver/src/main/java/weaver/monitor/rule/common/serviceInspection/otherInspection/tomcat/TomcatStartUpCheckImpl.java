/*
 * For each server whose type is E10_MICRO, read the `ulimit -n` lines of its bin/startup.sh and
 * turn them into inspection entries, but only when the platform reports Tomcat services. config()
 * gets the servers from ServerInfoManager, filters them by type, and passes each one to
 * loadTomcatStartUp. That method runs the shell command through ExecShellUtil and turns a usable
 * reply into one StaticConfig keyed tomcat_ulimit.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class TomcatStartUpCheckImpl implements Config {


    @Override
    public String groupName() {
        return null;
    }

    @Override
    public List<StaticConfig> config() {

        List<StaticConfig> resultList = new ArrayList<>();
        // If the platform check fails, no server is scanned and an empty list is returned, not
        // null.
        if (PlatformConfigHelper.isServicesTomcat()) {
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            for (ServerInfo serverInfo : serverInfoList) {
                // The comparison is exact and case-sensitive, so only servers typed exactly
                // E10_MICRO are inspected.
                if (serverInfo.getServertype().equals("E10_MICRO")) {
                    resultList.addAll(loadTomcatStartUp(serverInfo));
                }
            }
        }
        return resultList;
    }

    private List<StaticConfig> loadTomcatStartUp(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = serverInfo.getServerDir();
        String response = null;
        String cmd = " cat "+serverDir+"/bin/startup.sh | grep 'ulimit -n' ";
        String mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // A null or empty reply, or one containing the shell's missing-file message, adds no
        // entry. Otherwise the whole grep output becomes the value, including several lines if
        // several match.
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory")) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "tomcat_ulimit", response));
        }
        return resultList;
    }
}
