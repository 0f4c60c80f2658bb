/*
 * Inspects the startup script /etc/rc.d/rc.local on monitored servers by running shell commands
 * through ExecShellUtil. config walks every server known to the OTHER-scoped ServerInfoManager and
 * runs the permission check on the ones it selects, joining their results. Every result is a
 * StaticConfig keyed by the machine IP, with "-" in the next two fields, then a check name and a
 * string value. The public checkRabbitMq, checkNacos, checkEmonitor and checkNginx methods are not
 * called from config; each greps the script for one name.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class RcLocalCheckImpl implements Config {

    @Override
    public String groupName() {
        return null;
    }

    @Override
    public List<StaticConfig> config() {
        ServerInfoManager manager = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> allServerInfos = manager.getAllServerInfos();
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo s : allServerInfos) {
            // Only servers with type exactly "around_server" and name exactly nacos, nginx or
            // rabbitmq are checked. The match is case-sensitive, and all other servers add
            // nothing.
            if (s.getServertype().equals("around_server") &&
                    (s.getServerName().equals("nacos") || s.getServerName().equals("nginx") || s.getServerName().equals("rabbitmq"))) {
                resultList.addAll(checkRcLocalPermissions(s));
            }
        }
        return resultList;
    }

    /**
     * Runs ls -l on /etc/rc.d/rc.local and records a mode only when the output mentions
     * /etc/rc.d/rc.local. Null or empty output, or output with "No such file or directory", gives
     * an empty list.
     */
    private List<StaticConfig> checkRcLocalPermissions(ServerInfo s) {
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = s.getServerDir();
        String response = null;

        String cmd = " ls -l /etc/rc.d/rc.local";
        String mark = "sh";

        // The nested checks below treat a null or empty reply as "nothing to record".
        response = ExecShellUtil.execShell(s, cmd, mark);
        if (response != null && !response.isEmpty()) {
            if (!response.contains("No such file or directory")) {
                if (response.contains("/etc/rc.d/rc.local")) {
                    // Keeps the first field up to any '.'. For a line starting
                    // "-rwxr-xr-x. 1 root root" this is "-rwxr-xr-x".
                    String permissionsStr = response.trim().split("\\s+")[0].split("\\.")[0];

                    // 将权限字符串转换为数字收集结果
                    int permissionsInt = DataConvertUtil.convertPermissionStringToNumber(permissionsStr);
                    // The check name is "tomcat_permissions", and the value is the decimal text of
                    // whatever DataConvertUtil returns for the mode string.
                    resultList.add(new StaticConfig(s.getMachineInfo().getIp(), "-", "-", "tomcat_permissions", String.valueOf(permissionsInt)));
                }
            }
        }
        return resultList;
    }

    /**
     * Always returns exactly one entry. It holds "true" when grep prints any line containing
     * "rabbitmq", and "false" when the reply is null or empty. grep matches the text anywhere in a
     * line, so a commented-out line also counts as true.
     */
    public List<StaticConfig> checkRabbitMq(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        //检查/etc/rc.d/rc.local 中是否包含rabbitmq
        String cmd = "cat /etc/rc.d/rc.local | grep rabbitmq";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_rabbitmq", "true"));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_rabbitmq", "false"));
        }
        return resultList;
    }

    /**
     * Same pattern as checkRabbitMq, searching for "nacos" and recording the result under
     * "rc.local_nacos".
     */
    public List<StaticConfig> checkNacos(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        //检查/etc/rc.d/rc.local 中是否包含nacos
        String cmd = "cat /etc/rc.d/rc.local | grep nacos";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_nacos", "true"));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_nacos", "false"));
        }
        return resultList;
    }

    /**
     * Same pattern as checkRabbitMq, searching for "emonitor" and recording the result under
     * "rc.local_emonitor".
     */
    public List<StaticConfig> checkEmonitor(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        //检查/etc/rc.d/rc.local 中是否包含emonitor
        String cmd = "cat /etc/rc.d/rc.local | grep emonitor";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_emonitor", "true"));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_emonitor", "false"));
        }
        return resultList;
    }

    /**
     * Same pattern as checkRabbitMq, searching for "nginx" and recording the result under
     * "rc.local_nginx".
     */
    public List<StaticConfig> checkNginx(ServerInfo serverInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        //检查/etc/rc.d/rc.local 中是否包含nginx
        String cmd = "cat /etc/rc.d/rc.local | grep nginx";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_nginx", "true"));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rc.local_nginx", "false"));
        }
        return resultList;
    }

}
