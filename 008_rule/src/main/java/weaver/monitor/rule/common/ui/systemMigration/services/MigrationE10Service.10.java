package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.List;
import java.util.Map;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * Rewrites catalina.sh for each Java server after a Windows-to-Linux move. wsUtil must be assigned
 * before the call, because the early exits report through it.
 */
public class MigrationE10Service {
    protected MigrationWsUtil wsUtil = null;

    /**
     * Rewrites the Tomcat catalina.sh settings (paths, JDK, namespace, nginx and
     * service addresses) when a Windows environment is migrated to Linux.
     */
    public void hanlderWindowsToLinuxCatalinash(){
        SystemMigrationLogger.info("windows迁移linux环境，开始处理Tomcat的catailin.sh脚本");

        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        if(null == infoList || infoList.size() < 1){
            wsUtil.sendWsMessage("没有找到tomcat服务，请联系王工排查",1);
            return;
        }
        List<Map<String,Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if(null == mapList || mapList.size() < 1 ){
            SystemMigrationLogger.info("Windows迁移linux环境，无法获取当前nginx地址，请联系王工排查");
            return;
        }
        // Only the last nginx entry is kept. With two entries, the second one's ip:port wins. A
        // missing key is concatenated as the text "null".
        String nowNginxUrl = "";
        for(Map<String,Object> map : mapList){
            String ip = map.get("ip") + "";
            String port = map.get("port") + "";
            nowNginxUrl = ip + ":" + port;
        }
        for (ServerInfo serverInfo : infoList) {
            String machineId = serverInfo.getMachineInfo().getId();
            String installPath = serverInfo.getInstallPath();
            // A path with no parent yields null here. That ends the whole method, so the servers
            // after this one are left unchanged.
            String parentInstallPath = new File(installPath).getParent();
            if(null == parentInstallPath || parentInstallPath.length() < 1){
                wsUtil.sendWsMessage("找不到"+serverInfo.getIpPortServerName()+"服务安装路径，请联系王工排查",1);
                return;
            }
            // Drops a trailing separator so the substituted path does not end in one, e.g.
            // "/data/" becomes "/data".
            if(parentInstallPath.endsWith(File.separator)){
                parentInstallPath = parentInstallPath.substring(0,parentInstallPath.length() - 1);
            }

            String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
            // Only the server on this machine id is rewritten. Servers on any other machine are
            // just logged.
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)){
                boolean falg = exportJavaHomePath(jdkPath,catalina_sh_path);
                SystemMigrationLogger.info("JDK路径处理结果:"+falg+"///jdkPath:"+jdkPath);
                String newNameSpace = EnvCheck.getParamConfigNameSpace();
                SystemMigrationLogger.info("newNameSpace:"+newNameSpace);
                // The namespace is replaced only when both values are longer than one character.
                if(null != newNameSpace && newNameSpace.length() > 1){
                    String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                    SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                    if(null != sourceNameSpace && sourceNameSpace.length() > 1 ){
                        boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                        SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                    }
                }
                if(null==new File(catalina_sh_path) || !new File(catalina_sh_path).isFile()){
                    SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                }
                // Sets the whole install tree, catalina.sh included, to rwxr-xr-x.
                String command = "chmod -R 755 "+installPath;
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(command,0L,null,null);

                SystemMigrationLogger.info("开始处理路径问题");
                // The longer path must be replaced before its "/opt/3242" prefix. Otherwise the
                // prefix pass would leave parentInstallPath + "/e10-server0" behind.
                boolean replaceFlag = replaceFileStr(catalina_sh_path,"/opt/3242/e10-server0",parentInstallPath);
                if(!replaceFlag){
                    wsUtil.sendWsMessage("替换"+serverInfo.getIpPortServerName()+"部署路径路径失败，请联系王工排查",0);
                }
                replaceFlag = replaceFileStr(catalina_sh_path,"/opt/3242",parentInstallPath);
                replaceFileStr(catalina_sh_path,"/opt/3242/jdk",jdkPath);
                SystemMigrationLogger.info("开始处理nginx端口信息");
                replaceFlag = replaceFileStr(catalina_sh_path,"10.12.251.55:10600",nowNginxUrl);
                if(!replaceFlag){
                    wsUtil.sendWsMessage("替换"+serverInfo.getIpPortServerName()+"nginx端口失败，请联系王工排查",0);
                }

                SystemMigrationLogger.info("开始处理E10端口信息");
                List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
                List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");

                String e10AddressUrl = "";
                String otherAddressUrl = "";
                if(null!=e10ServerList && e10ServerList.size() > 0){
                    for(ServerInfo info : e10ServerList){
                        String ip = info.getMachineInfo().getIp();
                        String port = info.getServerport();
                        String url = "http://"+ip + ":" + port;
                        e10AddressUrl += "," + url;
                    }
                }

                if(null!=secondevServerList && secondevServerList.size() > 0){
                    for(ServerInfo info : secondevServerList){
                        String ip = info.getMachineInfo().getIp();
                        String port = info.getServerport();
                        String url = "http://"+ip + ":" + port;
                        otherAddressUrl += "," + url;
                    }
                }

                // This returns from the whole method, so the remaining servers in infoList are not
                // processed.
                if(e10AddressUrl.length() < 1){
                    wsUtil.sendWsMessage("找不到E10服务地址，请联系王工排查",0);
                    return;
                }

                if(otherAddressUrl.length() < 1){
                    SystemMigrationLogger.info("获取不到除E10外其他业务服务");
                }

                // replaceFirst removes only the leading comma and keeps the separators between
                // URLs.
                if(otherAddressUrl.contains(",")){
                    otherAddressUrl = otherAddressUrl.replaceFirst(",","");
                }
                e10AddressUrl = e10AddressUrl.replaceFirst(",","");
                // A name containing both service names gets both replacements.
                if(serverInfo.getServerName().contains("weaver-secondev-service")){
                    replaceFlag = replaceFileStr(catalina_sh_path,"http://10.12.251.55:23000",e10AddressUrl);
                    SystemMigrationLogger.info( replaceFlag + "替换secondev服务catalinas.sh中E10地址信息:"+e10AddressUrl);
                }
                if(serverInfo.getServerName().contains("E10")){
                    // With no secondev service found, the E10 server is pointed at the E10
                    // addresses instead.
                    if(otherAddressUrl.length() < 1){
                        otherAddressUrl = e10AddressUrl;
                    }
                    replaceFlag = replaceFileStr(catalina_sh_path,"http://10.12.251.55:23200",otherAddressUrl);
                    SystemMigrationLogger.info( replaceFlag + "替换E10服务catalinas.sh中其他业务服务地址信息:"+otherAddressUrl);
                }
            }else{
                SystemMigrationLogger.info("单体多机情况暂不处置");
            }
        }
    }
}
