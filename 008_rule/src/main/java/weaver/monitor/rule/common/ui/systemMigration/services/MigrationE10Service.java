package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * Runs the migration's catalina.sh fixes and checks, editing files on the machine with the fixed
 * id directly and reaching every other machine through its agent by HTTP.
 */
public class MigrationE10Service {

    protected MigrationWsUtil wsUtil = null;

    /**
     * Leaves wsUtil null, so paths that send a ws message need the constructor that takes a
     * MigrationWsUtil.
     */
    public MigrationE10Service() {
    }

    public MigrationE10Service(MigrationWsUtil wsUtilInput) {
        this.wsUtil = wsUtilInput;
    }

    /**
     * Selects the ip of every machine row except the one with the fixed id that the methods below
     * treat as local.
     */
    String queryLastMachineSql = "select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";

    /**
     * Both fixes run only in standalone mode, remote addresses first and then the configcenter
     * address. Only an exception gives false; a false result from the remote step just sends a ws
     * message and carries on.
     */
    public boolean fixConfig(){
        if(NacosService.isStandAlone()){
            try {

                boolean flag = fixCatalinaShRemoteConfig();
                if(!flag){
                    wsUtil.sendWsMessage("请联系张三，李四检测各个服务catalina.sh中的配置是否包含源环境地址信息，以及配置的对不对",0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理remote配置抛出异常");
                return false;
            }
        }

        try {
            if(NacosService.isStandAlone()) {
                this.replaceCatalinaShConfigAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理configcenter配置异常1111:"+e.toString());
            return false;
        }

        return true;
    }

    public void checkSourceIpExistNowEnv(String migrationUuid){
        // 先处理配置
        SystemMigrationLogger.info("配置处理结果:"+fixConfig());
        try {
            SystemMigrationLogger.info("开始检查当前环境是否包含了源环境的IP信息"+ migrationUuid);
            List<String> ipList = new ArrayList<>();
            getSourceMachineIp(ipList);
            String migrationUuidDir = EnvCheck.emonitorRootPath + "migration" + File.separator + migrationUuid;
            File dir = new File(migrationUuidDir);
            // Both checks are skipped when no source IP was collected; the Nacos check also needs
            // the migration directory to exist.
            if(dir.exists() && dir.isDirectory() && ipList.size() > 0){
                checkNacosData(ipList,dir);
            }
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

            if(null != infoList && infoList.size() > 0 && ipList.size() > 0){
                // 检测catalina.sh中的数据
                checkCatalinaSh(ipList,infoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检查当前环境是否包含了源环境的IP信息抛出异常:"+e.toString());
            wsUtil.sendWsMessage("检查当前环境是否包含了源环境的IP信息失败，联系张三，李四手动检查catalina.sh中的配置是否正常",0);
        }

    }

    /**
     * Cross-wires the addresses: E10 servers' URLs go into the weaver-secondev-service files, and
     * the secondev and backserver URLs go into the E10 files. Agent results never change the
     * return value.
     */
    public boolean fixCatalinaShRemoteConfig(){
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        String e10AddressUrl = "";
        String otherAddressUrl = "";
        if(null != e10ServerList && e10ServerList.size() > 0){
            for(ServerInfo info : e10ServerList){
                String url = "http://"+info.getMachineInfo().getIp() +":"+info.getServerport();
                e10AddressUrl += ("," + url);
            }
        }

        if(null != secondevServerList && secondevServerList.size() > 0){
            for(ServerInfo info : secondevServerList){
                String url = "http://"+info.getMachineInfo().getIp() +":"+info.getServerport();
                otherAddressUrl += ("," + url);
            }
        }

        if(null != backserverList && backserverList.size() > 0){
            for(ServerInfo info : backserverList){
                String url = "http://"+info.getMachineInfo().getIp() +":"+info.getServerport();
                otherAddressUrl += ("," + url);
            }
        }

        // A length above 1 means at least one URL was added; with no source servers the block is
        // skipped and no file is touched.
        if(e10AddressUrl.length() > 1){
            e10AddressUrl = e10AddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给二开服务配置catalina.sh中的remote参数："+e10AddressUrl);

            for(ServerInfo info : secondevServerList){
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                // Only the machine with this fixed id is edited in place. Every other machine gets
                // a POST to the agent on its IP.
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    // Here a local failure is only logged and the loop goes on to the next server.
                    boolean flag = remoteConfigReplace(catalinaFilePath,e10AddressUrl);
                    if(!flag){
                        SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                    } else{
                        SystemMigrationLogger.info("remote处理成功:" + catalinaFilePath);
                    }
                } else{
                    // 否则代理节点，调用接口处理
                    Map<String,Object> map = new HashMap<>();
                    map.put("catalinaFilePath",catalinaFilePath);
                    map.put("url",e10AddressUrl);
                    try {
                        String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig","e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                        SystemMigrationLogger.info("代理节点"+info.getIpPortServerName() + "检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                        } else{
                            SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaFilePath +",remote参数失败，请联系张三，李四手动配置");
                            wsUtil.sendWsMessage( "处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaFilePath +",remote参数失败，请联系张三，李四手动配置",0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:"+e.toString());
                    }
                }
            }
        }

        if(otherAddressUrl.length() > 1){
            otherAddressUrl = otherAddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:"+otherAddressUrl);

            for(ServerInfo info : e10ServerList){
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    boolean flag = remoteConfigReplace(catalinaFilePath,otherAddressUrl);
                    if(!flag){
                        SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                        // Unlike the secondev loop, a local failure here returns false at once, so
                        // the remaining E10 servers are not handled.
                        return flag;
                    }
                } else{
                    // 否则代理节点，调用接口处理
                    Map<String,Object> map = new HashMap<>();
                    map.put("catalinaFilePath",catalinaFilePath);
                    map.put("url",otherAddressUrl);
                    try {
                        String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig","e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                        SystemMigrationLogger.info("代理节点"+info.getIpPortServerName() + "检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                        } else{
                            SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaFilePath +",remote参数失败，请联系张三，李四手动配置");
                            wsUtil.sendWsMessage( "处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaFilePath +",remote参数失败，请联系张三，李四手动配置",0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:"+e.toString());
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true only when the file exists, the setting is found and the replace call does not
     * throw. A missing file, no match or an exception gives false.
     */
    public boolean remoteConfigReplace(String catalinaFilePath,String url){
        // 接下来进行替换操作
        try{
            File filePath = new File(catalinaFilePath);
            if (filePath.exists() && filePath.isFile()){
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // 提取remote信息
                String regexStr = "Dweaver.remote.discovery.server-addr=.*? ";

                Pattern pattern = Pattern.compile(regexStr);
                Matcher m = pattern.matcher(fileStr);
                String sourceStr = null;
                while(m.find()){
                    sourceStr = m.group();
                    // A successful find always has a non-null group, so this keeps the first
                    // occurrence only.
                    if(null != sourceStr){
                        break;
                    }
                }
                // 未找到remote配置时不做替换
                if(null == sourceStr){
                    return false;
                }
                String targetStr = "Dweaver.remote.discovery.server-addr="+url+" ";
                SystemMigrationLogger.info("替换后的remote信息为:"+targetStr);
                // 接下来进行替换
                replaceFileStr(catalinaFilePath,sourceStr,targetStr);
                return true;


            } else{
                SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:"+catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常："+e.toString());
            return false;
        }

    }

    /**
     * Points every E10_MICRO service at the first nginx server's address as its configcenter.
     */
    public void replaceCatalinaShConfigAddress(){
        SystemMigrationLogger.info("处理所有业务服务的weaver.allinone.configcenter.address配置");
        String url = "";
        try {

            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null != infoList && infoList.size() > 0 && null != infoList.get(0)){
                ServerInfo info = infoList.get(0);
                String ip = info.getMachineInfo().getIp();
                String port = info.getServerport();
                // If the IP or port is empty, url stays "" and the method returns below without
                // touching any file.
                if(null != ip && ip.length()>0 && null != port && port.length() > 0){
                    url = "http://" + ip + ":" + port;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取E10访问地址出现错误"+e.toString());
        }

        // With no nginx address there is nothing to write, so no service is changed.
        if(url.length() < 1 ){
            SystemMigrationLogger.info("未获取到NG地址信息:" + url);
            return ;
        }

        try{
            // 处理相关catalina参数
            // 先查服务
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            if(infoList.size() > 0){
                for(ServerInfo info : infoList){
                    // Names are matched as substrings, so any service whose name contains one of
                    // these words is skipped.
                    if(info.getServerName().contains("weaver-im") || info.getServerName().contains("serverless") || info.getServerName().contains("gateway") ){
                        SystemMigrationLogger.info("不需要处理catalina.sh检测:" + info.getServerName());
                        continue ;
                    }
                    String catalinaShPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    // Uses the same rule as the remote fix: the fixed-id machine is edited
                    // locally, and the others through their agent.
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                        // 本地处理
                        // 检测是否存在
                        if(new File(catalinaShPath).exists() && new File(catalinaShPath).isFile() ){
                            SystemMigrationLogger.info("处理：" + info.getIpPortServerName() + "中catalian.sh的configcenter配置");
                            boolean flag = allinoneConfigCenterAddress(catalinaShPath,url);
                            if(!flag){
                                wsUtil.sendWsMessage("更换weaver.allinone.configcenter.addres失败，请联系张三协助确认" + info.getIpPortServerName() + ",服务catalina.sh的启动参数",0);
                            }

                        } else{
                            SystemMigrationLogger.info("找不到改文件，不进行weaver.allinone.configcenter.address配置修改，catalinaShPath:" + catalinaShPath);
                        }
                    } else{
                        // 否则代理节点，调用接口处理
                        Map<String,Object> map = new HashMap<>();
                        map.put("catalinaFilePath",catalinaShPath);
                        map.put("url",url);
                        try {
                            String respon = HttpClient.doPostSecurity("replaceCatalinaShConfigAddress","e-monitor-robot-e10",info.getMachineInfo().getIp(),map,21600000,15000);
                            SystemMigrationLogger.info("代理节点"+info.getIpPortServerName() + "检测结果："+respon);
                            JSONObject jsonObject = JSON.parseObject(respon);
                            if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                                SystemMigrationLogger.info(info.getMachineInfo().getIp()+"//"+respon);
                            } else{
                                SystemMigrationLogger.info("处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaShPath +",configcenter参数失败，请联系张三，李四手动配置");
                                wsUtil.sendWsMessage( "处理"+info.getMachineInfo().getIp()+",节点的"+ catalinaShPath +",configcenter参数失败，请联系张三，李四手动配置",0);
                            }
                        } catch (Exception e) {
                            // Each agent call has its own catch, so one failing node does not stop
                            // the rest of the loop.
                            e.printStackTrace();
                            SystemMigrationLogger.info(info.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:"+e.toString());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理业务服务配置抛出异常:"+e.toString());
        }

    }

}
