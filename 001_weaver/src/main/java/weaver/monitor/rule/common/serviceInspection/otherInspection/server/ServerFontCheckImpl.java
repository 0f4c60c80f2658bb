/*
 * Reports whether the font list from fc-list contains two Source Han variable font files, giving
 * two true/false rows for each around_server or E10_MICRO server. Servers are not deduplicated by
 * IP, so two qualifying servers on one machine produce the same pair of rows twice.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class ServerFontCheckImpl implements Config {
    @Override
    public String groupName() {
        return "服务器必要字体检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for(ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()){
            // Any server type other than these two is skipped before a command is run.
            if(!serverInfo.getServertype().equals("around_server") && !serverInfo.getServertype().equals("E10_MICRO")){
                continue;
            }
            String cmd = "fc-list";
            String mark = "sh";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            // Empty output or a missing fc-list adds no rows at all. Such a server is therefore
            // absent from the result rather than reported as "false".
            if(StringUtils.isEmpty(response) || response.contains("fc-list: command not found")){
                continue;
            }
            // Each font is a plain substring test on the file name, so a match in any listed
            // directory counts. Both checks always run, giving exactly two rows per server that
            // answered.
            if (response.contains("SourceHanSerif-VF.ttf")) {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "server.font.Serif", "true"));
            } else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "server.font.Serif", "false"));
            }
            if (response.contains("SourceHanSans-VF.ttf")) {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "server.font.Sans", "true"));
            } else {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "server.font.Sans", "false"));
            }
        }
        return resultList;
    }
}
