/*
 * Inspects the JVM options of the two gateway services, weaver-gateway and weaver-open-gateway, on
 * E10_MICRO servers. config walks every server known to the OTHER server manager. For each gateway
 * it reads the JAVA_OPTS lines of bin/startup.sh through a shell call. It then records "true" or
 * "false" under the nacosipportcheck item, according to whether the config-center address is
 * passed as a -D system property.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class GateWayJvmArgsCheckImpl implements Config {
    @Override
    public String groupName() {
        // No group name is supplied for these records.
        return null;
    }

    @Override
    public List<StaticConfig> config() {

        List<StaticConfig> resultList = new ArrayList<>();

        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("E10_MICRO")) {
                // Server names are matched case-insensitively, so WEAVER-GATEWAY also qualifies.
                if (serverInfo.getServerName().equalsIgnoreCase("weaver-gateway") || serverInfo.getServerName().equalsIgnoreCase("weaver-open-gateway")) {
                   resultList.add( new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),"-","nacosipportcheck",getServerNacosIpPortConfig(serverInfo)));
                }
            }
        }
        return resultList;
    }

    public String getServerNacosIpPortConfig(ServerInfo serverInfo) {
        // Stays "false" when the script is missing, grep finds nothing, or no token mentions
        // either address property.
        String isStartD = "false";

        // 服务环境脚本中启动引入的这个参数
        String serverDir = serverInfo.getServerDir();
        String response = null;

        // 判断配置参数为true或者false
        String cmd = " cat " + serverDir + "/bin/startup.sh | grep JAVA_OPTS= ";
        String mark = "cat";
        response =  ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory")) {
            // Splitting on whitespace makes each option its own token, so the -D prefix test
            // (after any leading variable assignment or quote) covers that option alone.
            List<String> args = Arrays.asList(response.split("\\s+"));
            for (String arg : args) {
                if (arg.contains("spring.cloud.nacos.config.server-addr") || arg.contains("weaver.framework.configcenter.address")) {
                    // The first token naming either property decides the result:
                    // JAVA_OPTS="-Dspring.cloud.nacos.config.server-addr=h:8848 gives "true",
                    // while a bare weaver.framework.configcenter.address=h gives "false".
                    isStartD = String.valueOf(arg.matches("(?:[A-Za-z_][A-Za-z0-9_]*=)?[\"']?-D.*"));
                    return isStartD;
                }
            }

        }
        return isStartD;
    }

}
