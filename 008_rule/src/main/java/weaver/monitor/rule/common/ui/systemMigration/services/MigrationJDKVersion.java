/*
 * Checks before migration that the E10 microservices run on one JDK version and compares it with
 * the JDK in the install package. checkJDKVersion reads JAVA_HOME from each service's catalina.sh
 * through getJDKPath, runs java -version locally or through the remote robot service, and groups
 * services by the version found. checkInstallJDKVersion reads the package's jdk_dir setting.
 * Results stay in static state: messageString holds the failure reason, jdk17Flag marks a 17
 * service when the package is also 17, and jdk17Map records each such machine's JAVA_HOME. None of
 * these is reset here, so values from an earlier call remain.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * 检查各服务及安装包的JDK版本
 */
public class MigrationJDKVersion {
    public static boolean jdk17Flag = false;//true为17版本，false为1.8.0的版本
    public static String messageString = "";
    /**
     * Maps a machine id to the JAVA_HOME of a service found running JDK 17. Entries accumulate
     * across calls.
     */
    public static Map<String,String> jdk17Map = new HashMap<>();

    /**
     * Returns true when EnvCheck turns the check off. On a non-Tomcat platform, or when the server
     * list is null or empty, it returns false. On Tomcat, the outcome depends on how many distinct
     * versions were found and on the package JDK, as decided after the loop.
     */
    public static boolean checkJDKVersion()
    {
        if (EnvCheck.migrationJDK17DontCheck()) {
            return true;
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if(infoList == null || infoList.isEmpty())
        {
            SystemMigrationLogger.info("ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos() is null or empty");
            messageString = "获取不到ServerInfo列表，请联系管理员";
            return false;
        }
        if(PlatformConfigHelper.isTomcat())
        {

            // The map is keyed by version, so each version keeps only the last server name seen.
            // That name is used in the mismatch message.
            Map<String,String> setJDKVersion = new HashMap<>();
            for (ServerInfo serverInfo : infoList) {
                String serverType = serverInfo.getServertype();
                // Only E10_MICRO services are probed. The serverless, gateway and IM services are
                // skipped and never affect the result.
                if("E10_MICRO".equals(serverType))//需要探测单纯的E10的tomcat版本
                {
                    String serverName = serverInfo.getServerName();
                    if(serverName.equals("weaver-serverless") || serverName.contains("gateway") || serverName.contains("weaver-im"))
                    {
                        //跳过服务，不拿来判断
                        continue;
                    }
                    String machineId = serverInfo.getMachineInfo().getId();
                    // For an install path /opt/app this gives /opt/app/bin/catalina.sh on Linux.
                    String catalinaShPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    String serverJavaHome = getJDKPath(catalinaShPath,machineId);
                    SystemMigrationLogger.info("serverJavaHome="+serverJavaHome);
                    if(serverJavaHome == null || serverJavaHome.isEmpty())
                    {
                        SystemMigrationLogger.info("serverJavaHome is null or empty, serverName="+serverName);
                        messageString = "获取"+catalinaShPath+"中jdk路径失败";
                        return false;
                    }
                    // With JAVA_HOME "/usr/jdk" this builds "/usr/jdk//bin/java -version". The
                    // doubled slash still resolves on Linux.
                    String javaVersionShell = serverJavaHome+File.separator +"/bin/java -version";
                    // The fixed machine id selects the branch that runs the command through
                    // UtilShell. Every other machine is asked through doPostSecurity to the
                    // e-monitor-robot-e10 service.
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId))//如果是本地执行
                    {
                        String shellExecuteStr = UtilShell.doLinuxShellByJava(javaVersionShell,0L,null,null);
                        SystemMigrationLogger.info("shellExecuteStr="+shellExecuteStr);
                        if(shellExecuteStr == null || shellExecuteStr.isEmpty())
                        {
                            SystemMigrationLogger.info("shellExecuteStr is null or empty, serverName="+serverName);
                            messageString = "执行"+javaVersionShell+"失败";
                            return false;
                        }
                        // The version is found by substring. "1.8.0" is tested first, then "1.17"
                        // or a quoted "17", as in version "17.0.2". Output matching neither, such
                        // as from JDK 11, adds nothing to the map.
                        if(shellExecuteStr.contains("1.8.0"))
                        {
                            setJDKVersion.put("1.8.0",serverInfo.getIpPortServerName());
                        }else if(shellExecuteStr.contains("1.17") || shellExecuteStr.contains("\"17")){
                            // jdk17Flag is set only when the install package is also 17.
                            if(checkInstallJDKVersion())
                            {
                                jdk17Flag = true;
                            }
                            setJDKVersion.put("1.17.0",serverInfo.getIpPortServerName());
                            jdk17Map.put(machineId,serverJavaHome);
                        }

                    }else{//如果是远程执行
                        Map<String,Object> map = new HashMap<>();
                        map.put("javaVersionShell",javaVersionShell);
                        String respon = HttpClient.doPostSecurity("checkJDKVersion", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 1000*60*60*6,15*1000);
                        SystemMigrationLogger.info("respon="+respon);
                        if(respon == null || respon.isEmpty())
                        {
                            SystemMigrationLogger.info("respon is null or empty, serverName="+serverName);
                            messageString = "代理节点"+serverInfo.getMachineInfo().getIp()+"执行"+javaVersionShell+"失败";
                            return false;
                        }
                        if(respon.contains("1.8.0"))
                        {
                            setJDKVersion.put("1.8.0",serverInfo.getIpPortServerName());
                        }else if(respon.contains("1.17") || respon.contains("\"17")){
                            if(checkInstallJDKVersion())
                            {
                                jdk17Flag = true;
                            }
                            jdk17Map.put(machineId,serverJavaHome);
                            setJDKVersion.put("1.17.0",serverInfo.getIpPortServerName());
                        }
                     }
                    }
                }

            // With one version, a jdk17 install package fails the check. Otherwise the single key
            // decides: 1.17.0 gives true and 1.8.0 gives false.
            if(setJDKVersion.size() == 1)//只有一个jdk版本
            {
                if(checkInstallJDKVersion())//如果安装包安装的是17，返回错误
                {
                    return false;
                }
                // The map has exactly one key here, so the loop body runs once and always returns.
                for(String key : setJDKVersion.keySet())
                {
                    if(key.equals("1.17.0"))
                    {
                        return true;
                    }else{
                        return false;
                    }
                }
            }else if(setJDKVersion.size() > 1) {
                // Several versions build and log this message, then return false.
                messageString = "服务JDK版本不一致，请检查服务配置，服务列表如下：\n";
                // Each line pairs a version with the one server kept for it, e.g. "1.8.0 :
                // ip:port:name".
                for(String key : setJDKVersion.keySet())
                {
                    messageString = messageString + key+" : "+setJDKVersion.get(key)+"\n";
                }
                messageString = messageString + "请先联系张三、李四将JDK版本统一";
                SystemMigrationLogger.info(messageString);
                return false;
            }
            // Reached when no probed service gave a 1.8.0 or 17 version, for example when all were
            // skipped.
            return true;
        }
        SystemMigrationLogger.info("not tomcat, skip checkJDKVersion");
        return false;
    }

    /**
     * 得到JDK路径
     */
    public static String getJDKPath(String catalinaShPath,String machineId)
    {
        // Lines containing "#" anywhere are skipped. The first "export JAVA_HOME=" line is cut
        // from its first separator, so "export JAVA_HOME=/usr/jdk" gives "/usr/jdk". An unreadable
        // file returns null, and no match returns "".
        List<String> lines = RemoteFileUtil.getLineContendForMachineId(catalinaShPath,machineId);
        // Null signals a read failure. checkJDKVersion treats both null and "" as a failed lookup
        // and stops.
        if(lines == null || lines.isEmpty())
        {
            SystemMigrationLogger.info("getLineContendForMachineId is null or empty");
            return null;
        }
        for (String line : lines) {
            if (line.contains("#")) continue;
            if (line.contains("export JAVA_HOME="))//fixme 这种赋值方式可能不准确
            {
                int index = line.indexOf(File.separator);
                if (index < 0) return "";
                String javaHome = line.substring(index, line.length());
                return javaHome;
            }
        }

        return "";
    }


    /**
     * 检查安装包中JDK版本号
     **/
    public static boolean checkInstallJDKVersion() {
        // True when the configured jdk_dir contains "jdk17", for example /opt/jdk17. Any other
        // directory counts as 1.8.
        String javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if (javaPath.contains("jdk17")) {
            return true;
        }
        return false;
    }
}
