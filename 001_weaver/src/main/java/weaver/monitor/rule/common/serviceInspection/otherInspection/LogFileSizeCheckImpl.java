/*
 * Finds oversized log files on every E10_MICRO server. For each such server it runs a remote find
 * for regular "*.log" files over 1G under the server's directory. ConfigPraseUtil then turns the
 * output into StaticConfig items tagged with the machine IP and server name. Servers of any other
 * type are skipped.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class LogFileSizeCheckImpl implements Config {

    public static final String CONFIG_PATH = "webapps/ROOT/WEB-INF/classes/weaver/config";

    @Override
    public String groupName() {
        return "日志文件大小检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        ServerInfoManager manager = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> allServerInfos = manager.getAllServerInfos();
        for (ServerInfo s : allServerInfos) {
            // Only E10_MICRO servers are checked, and the comparison is case-sensitive.
            if (s.getServertype().equals("E10_MICRO")) {
                String response = null;

                // 查找服务目录下超过1G的日志文件
                String cmd = " find " + s.getServerDir() + " -name \"*.log\" -type f -size +1G";
                String mark = "find";

                // The command runs on the server's own machine through ExecShellUtil, and "find"
                // is passed as the mark for that call.
                response = ExecShellUtil.execShell(s, cmd, mark);
                // Each server's parsed items are appended in server order, so one list covers
                // every matching server.
                resultList.addAll(ConfigPraseUtil.praseLogFileSizeItems(s.getMachineInfo().getIp(), s.getServerName(), response));
            }
        }
        return resultList;
    }
}
