/*
 * Checks that each E10_MICRO service points at the same Nacos address as the nacos server itself.
 * config first takes the ip:port of the server named nacos as the standard value. For each
 * E10_MICRO service it then reads the -Dspring.cloud.nacos.config.server-addr value from the
 * startup file, using two shell calls, and compareNacosIpPort turns a mismatch into a "false"
 * record under nacos_ipportcheck. Only mismatches are reported; services that agree, or whose
 * address cannot be read, add nothing.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.nacos;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.util.StringUtils;

public class NacosIpPortCheckImpl implements Config {
    @Override
    public String groupName() {
        return null;
    }

    @Override
    public List<StaticConfig> config() {

        List<StaticConfig> resultList = new ArrayList<>();

        //以nacos服务的ip及端口作为标准值
        String standardNacosIpPort = "";

        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        for(ServerInfo serverInfo: allServerInfos){
            if(serverInfo.getServerName().equalsIgnoreCase("nacos")){
                // Names match case-insensitively, and the last nacos server in the list wins if
                // several exist.
                standardNacosIpPort = serverInfo.getIpPortServer();
            }
        }

        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if(serverInfo.getServertype().equals("E10_MICRO")){   //Only Check E10_MICRO
               //获取服务启动参数中配置的nacos ip及端口
               String actualNacosIpPort = getServerNacosIpPortConfig(serverInfo);

               //将目标值与实际值比对
               resultList.addAll(compareNacosIpPort(serverInfo,standardNacosIpPort,actualNacosIpPort));
            }

        }

        return resultList;
    }

    public List<StaticConfig> compareNacosIpPort(ServerInfo serverInfo,String standardNacosIpPort,String actualNacosIpPort) {

        List<StaticConfig> resultList = new ArrayList<>();
        //比对不一致的服务记为false
        if (StringUtils.isNotBlank(actualNacosIpPort) && !standardNacosIpPort.equals(actualNacosIpPort)) {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "nacos_ipportcheck", "false"));
        }

        return resultList;
    }

    public String getServerNacosIpPortConfig(ServerInfo serverInfo) {
        String serverNacosIpPortConfig  = "";
        String key = "JAVA_OPTS=";

        // 服务环境脚本中启动引入的这个参数
        String cmd = "if [ -f \"serverDir/bin/catalina.sh\" ]; " +
                "    then" +
                "        echo \"serverDir/bin/catalina.sh\"; " +
                "    elif [ -f \"serverDir/bin/external.vmoptions\" ]; " +
                "    then" +
                "        echo \"serverDir/bin/external.vmoptions\"; " +
                "    elif [ -f \"serverDir/config/domain.xml\" ]; " +
                "    then" +
                "        echo \"serverDir/config/domain.xml\"; " +
                "    else" +
                "        echo \"None\"; " +
                "    fi";
        String fcmd = cmd.replace("serverDir",serverInfo.getServerDir());
        String mark = "file";
        String response =  ExecShellUtil.execShell(serverInfo, fcmd, mark);
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && !response.trim().equals("None")) {
            // The path printed by the first call becomes the grep target for lines holding
            // JAVA_OPTS=.
            cmd = "grep  " + key + " " + response;
            mark = "grep";
            response =  ExecShellUtil.execShell(serverInfo, cmd, mark);
            String[] lines = response == null ? new String[0] : response.split(" ");
            for (String line : lines) {
                if(StringUtils.isNotBlank(line) && line.contains("-Dspring.cloud.nacos.config.server-addr")){
                    serverNacosIpPortConfig = line.substring(line.indexOf("=") + 1) ;
                    return serverNacosIpPortConfig;
                }
            }

        }

        return serverNacosIpPortConfig;
    }

}
