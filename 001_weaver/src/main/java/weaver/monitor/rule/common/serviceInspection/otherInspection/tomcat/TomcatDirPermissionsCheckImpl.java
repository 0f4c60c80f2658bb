/*
 * Reports the octal permission bits of each E10_MICRO service's Tomcat bin directory. config()
 * returns an empty list at once when this JVM runs on Windows or when services are not
 * Tomcat-based. Otherwise it calls loadTomcatDirPermissions for each matching server. That method
 * runs stat through ExecShellUtil on the server and stores the trimmed result under
 * "tomcat.dir.permissions".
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

/**
 * Tomcat bin目录权限检查
 *
 */
public class TomcatDirPermissionsCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat目录权限检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        //目前只有Linux可以获取，Windows暂时屏蔽
        String osName = System.getProperty("os.name");
        // The OS test reads the os.name property of the JVM running this code, not of the target
        // servers.
        if (osName.toLowerCase().startsWith("windows")) {
            return resultList;
        }

        if (PlatformConfigHelper.isServicesTomcat()) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
                // Unlike the XML-based Tomcat checks, no service names are excluded here.
                if (serverInfo.getServertype().equals("E10_MICRO")) {
                    List<StaticConfig> tmpResultList = loadTomcatDirPermissions(serverInfo);
                    resultList.addAll(tmpResultList);
                }
            }
        }
        return resultList;
    }

    private List<StaticConfig> loadTomcatDirPermissions(ServerInfo serverInfo) {

        String response = null;
        List<StaticConfig> resultList = new ArrayList<>();

        // stat -c "%a" prints the mode in octal, for example "755" for rwxr-xr-x. A serverDir of
        // "/opt/tomcat" is checked as "/opt/tomcat/bin".
        String cmd = "stat -c \"%a\" " + serverInfo.getServerDir() + "/bin", mark = "stat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response != null && !response.isEmpty()) {
            // Output reporting a missing directory is dropped, so only real permission values
            // become rows.
            if (!response.contains("No such file or directory")) {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "tomcat.dir.permissions", response.trim()));
            }
        }
        return resultList;
    }
}
