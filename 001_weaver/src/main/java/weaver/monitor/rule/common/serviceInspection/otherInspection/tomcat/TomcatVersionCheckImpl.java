/*
 * Reports the Tomcat version of each E10_MICRO server as a digit string. When
 * PlatformConfigHelper.isServicesTomcat() holds, config() runs bin/catalina.sh version on each
 * such server through ExecShellUtil. It scans the output lines for Server number and turns the
 * dotted number found there into a StaticConfig under the item tomcatVersion.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class TomcatVersionCheckImpl implements Config {
    @Override
    public String groupName() {
        return "Tomcat版本检查";
    }

    /*
        解析 catalina.sh version 输出中 "Server number" 行的版本号
     */
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        if (PlatformConfigHelper.isServicesTomcat()) {
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            for (ServerInfo serverInfo : serverInfoList) {
                if (serverInfo.getServertype().equals("E10_MICRO")) {
                    // The pattern needs four dot-separated numbers, so a line carrying only three
                    // parts does not match and is reported as -1.
                    String pattern = "(\\d+\\.\\d+\\.\\d+\\.\\d+)";
                    Pattern r = Pattern.compile(pattern);

                    String tomcatHome = serverInfo.getServerDir();
                    String cmd = tomcatHome.concat("/bin/./catalina.sh version");
                    String mark = "tomcatVersion";
                    String response = null;

                    response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                    // No output, empty output or a missing catalina.sh adds nothing for this
                    // server, while a matching line without a version adds -1.
                    if (response != null && !response.isEmpty() && !response.contains("No such file or directory")) {
                        List<String> list = Arrays.asList(response.split("\n"));
                        for (String s : list) {
                            // Each matching line adds its own entry, so output with two Server
                            // number lines gives two entries for one server.
                            if (s.contains("Server number")) {
                                Matcher m = r.matcher(s);
                                String tomcatVersion = "";
                                if (m.find()) {
                                    tomcatVersion = m.group(1).replaceAll("\\.", "");
                                } else {
                                    tomcatVersion = "-1"; //获取不到版本号
                                }
                                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),
                                        "-", "tomcatVersion", tomcatVersion));

                            }
                        }

                    }
                }
            }
        }
        return resultList;
    }
}
