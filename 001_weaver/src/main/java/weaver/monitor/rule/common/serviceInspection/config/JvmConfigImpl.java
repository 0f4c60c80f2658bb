/*
 * Collects the JVM startup options listed in the JVM group of ConfigRules from every E10_MICRO
 * server. For each server, fileExit runs a shell test that picks the first existing startup file,
 * in the order catalina.sh, external.vmoptions, domain.xml. config then greps that file for all
 * option names in one command and hands the output to ConfigPraseUtil to build StaticConfig rows.
 * Servers that have none of these files add nothing.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class JvmConfigImpl implements Config {

    public static final String TOMCAT_CONFIG_PATH = "/bin/catalina.sh ";
    public static final String TONGWEB_CONFIG_PATH = "/bin/external.vmoptions ";
    public static final String APUSIC_CONFIG_PATH = "/config/domain.xml";

    @Override
    public String groupName() {
        return "服务Jvm启动参数配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<String> list = ConfigRules.getItemsByGroupName("JVM");

        // 需要比对的JVM启动参数初始化
        Map<String, String> jvmMap = new HashMap<>();

        for (String i : list) {
            // Every listed option starts with a null value. The same map is passed to the parser
            // for every server.
            jvmMap.put(i, null);
        }

        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");

        list.forEach(joiner::add);
        //先获取需要加载的JVM启动文件
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if ("E10_MICRO".equals(serverInfo.getServertype())) {
                String response = null;

                // 查询JVM配置所在的文件（TOMCAT：bin/catalina.sh 、TONGWEB_CONFIG_PATH：bin/external.vmoptions、APUSIC_CONFIG_PATH：config/domain.xml）
                String filePath = fileExit(serverInfo);

                // 存在目标文件则加载JVM配置
                if (!filePath.equals("None")) {
                    // 拼装批量JVM配置查询SHELL
                    String cmd = "grep  " + joiner.toString().replace("-", "\\-" )+ filePath;

                    String mark = "grep";

                    response = ExecShellUtil.execShell(serverInfo, cmd, mark);

                    // The parser receives the chosen path, the option map, the item list and the
                    // raw grep output.
                    resultList.addAll(ConfigPraseUtil.praseJVMConfigItemsFormFile(filePath, jvmMap, serverInfo, list, response));
                }

            }
        }
        return resultList;

    }

    // 通过返回filePath
    // 如果返回None,证明上面都不满足，这种情况是返回空的
    private String fileExit(ServerInfo serverInfo) {
        // The test order sets precedence: catalina.sh wins if several files exist, and "None" is
        // printed when none exists.
        String cmd = "if [ -f \"serverDir/bin/catalina.sh\" ];" +
                "     then " +
                "       echo \"serverDir/bin/catalina.sh\"; " +
                "    elif [ -f \"serverDir/bin/external.vmoptions\" ]; " +
                "    then " +
                "       echo \"serverDir/bin/external.vmoptions\"; " +
                "    elif [ -f \"serverDir/config/domain.xml\" ]; " +
                "    then " +
                "       echo \"serverDir/config/domain.xml\"; " +
                "    else " +
                "       echo \"None\"; " +
                "    fi";

        // Replaces every serverDir placeholder with this server's real directory.
        String fcmd = cmd.replace("serverDir", serverInfo.getServerDir());
        String mark = "file";

        String response = ExecShellUtil.execShell(serverInfo, fcmd, mark);
        // Newlines are stripped so the echoed path, or "None", compares cleanly and can be
        // appended to the grep command.
        return response.replace("\n", "");
    }


}
