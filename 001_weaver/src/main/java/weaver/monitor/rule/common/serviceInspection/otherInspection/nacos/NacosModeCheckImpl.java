/*
 * Reports, for each E10_MICRO service other than five excluded ones, which registry-center
 * register mode its JVM options set. config filters the services from the OTHER server manager and
 * adds one nacos_mode_check record per service. Each record holds the value returned by
 * getServerNacosModeConfig, which locates the startup file with one shell call and greps its
 * JAVA_OPTS lines with a second. Every eligible service gets a record, with an empty value when no
 * mode is found.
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

public class NacosModeCheckImpl implements Config {
    @Override
    public String groupName() {
        return null;
    }

    @Override
    public List<StaticConfig> config() {

        List<StaticConfig> resultList = new ArrayList<>();

        //遍历所有服务
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("E10_MICRO")) {  //获取e10服务
                // Excluded names are compared exactly and case-sensitively, so weaver-gateway,
                // weaver-open-gateway, weaver-intunifyauth-backserver, weaver-im-leveldb and
                // weaver-im are skipped, but differently cased names are still reported.
                if (!"weaver-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-intunifyauth-backserver".equals(serverInfo.getServerName()) &&
                        !"weaver-open-gateway".equals(serverInfo.getServerName()) &&
                        !"weaver-im-leveldb".equals(serverInfo.getServerName()) &&
                        !"weaver-im".equals(serverInfo.getServerName())) {
                    resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "nacos_mode_check", getServerNacosModeConfig(serverInfo)));
                }
            }

        }

        return resultList;
    }

    public String getServerNacosModeConfig(ServerInfo serverInfo) {
        //字符串规则：-Dweaver.framework.registrycenter.registermode=consul
        String nacosMode  = "";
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
        // Skips the grep when no candidate file exists or the shell reports a missing path,
        // leaving the mode empty.
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && !response.trim().equals("None")) {
            cmd = "grep  " + key + " " + response;
            mark = "grep";
            response =  ExecShellUtil.execShell(serverInfo, cmd, mark);
            String[] lines = response == null ? new String[0] : response.split(" ");
            for (String line : lines) {
                if(StringUtils.isNotBlank(line) && line.contains("weaver.framework.registrycenter.registermode")){
                    // Keeps the text after the first '=' of the first space-separated token naming
                    // the property; the token need not carry a -D prefix.
                    nacosMode = line.substring(line.indexOf("=") + 1) ;
                    return nacosMode;
                }
            }

        }

        return nacosMode;
    }

}
