/*
 * Moves packaged services onto target machines, then rewrites their start scripts and config files
 * so that addresses, ports, paths and namespaces point at the new environment. migrationE10Server
 * walks MigrationService.distributeEntities. For the machine with the fixed id it unpacks packages
 * through migrationServerToMasterNode; for other machines it uploads them by ssh or HTTP and asks
 * the e-monitor-robot-e10 agent to unpack and edit them. Each successful move queues a
 * server_machine update in the static updateE10ServerMachineSet, and the queued statements run
 * once every entity has been handled. Most edits go through replaceFileStr, a literal replace over
 * a whole file, with old and new addresses read from around_server_migration and around_server.
 * Most progress messages go out through wsUtil, which several paths call without a null check, so
 * it must be set before those calls.
 */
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
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import java.util.HashSet;
import org.apache.commons.lang.SystemUtils;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import com.alibaba.fastjson.JSONArray;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.YMLUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.util.FileUtil;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs the migration's catalina.sh fixes and checks, editing files on the machine with the fixed
 * id directly and reaching every other machine through its agent by HTTP.
 *
 * Rewrites addresses in the migrated imConfig.txt and leveldb cfg-slave.yml files, then pushes the
 * results to the IM nodes, either by local copy or through the robot agent.
 *
 * Rewrites start scripts and catalina.sh after a migration: install paths, JAVA_HOME, namespace,
 * the dubbo and escheduler ip, and the nacos or, standalone, nginx address.
 *
 * Rewrites catalina.sh for each Java server after a Windows-to-Linux move. wsUtil must be assigned
 * before the call, because the early exits report through it.
 */
public class MigrationE10Service {

    /**
     * Channel for progress and warning messages, set by the one-argument constructor or assigned
     * by the caller. showMsg skips a null channel, but the direct sendWsMessage calls elsewhere in
     * the class do not check for null.
     */
    protected MigrationWsUtil wsUtil = null;

    public MigrationE10Service() {
    }

    public MigrationE10Service(MigrationWsUtil wsUtilInput) {
        this.wsUtil = wsUtilInput;
    }

    /**
     * Lists the ip of every machine_info_migration row except the one carrying the fixed machine
     * id that the rest of the class treats as the local machine. getSourceMachineIp runs it, and
     * the IPs it returns are the strings the checks below look for in the current environment's
     * files.
     */
    String queryLastMachineSql = "select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";

    /**
     * Runs two catalina.sh rewrites, both only in standalone mode: first the remote discovery
     * addresses, then the configcenter address. In a non-standalone setup both are skipped and
     * true comes back. An exception in either step is logged and turns into false. A plain false
     * from fixCatalinaShRemoteConfig only sends a warning, and the second step still runs.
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

        // The standalone test is repeated here so that this step runs after the remote step
        // whether that step returned true or false. Only an exception in the remote step keeps
        // this one from running.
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

    /**
     * Calls fixConfig first, so the scans below see catalina.sh files that have already been
     * rewritten. Source IPs come from machine_info_migration, and with none found both scans are
     * skipped. The scans only report through wsUtil and change no files. Any exception ends the
     * whole check with a single warning message.
     */
    public void checkSourceIpExistNowEnv(String migrationUuid){
        // 先处理配置
        SystemMigrationLogger.info("配置处理结果:"+fixConfig());
        try {
            SystemMigrationLogger.info("开始检查当前环境是否包含了源环境的IP信息"+ migrationUuid);
            List<String> ipList = new ArrayList<>();
            getSourceMachineIp(ipList);
            // Example: with migrationUuid abc the folder is EnvCheck.emonitorRootPath followed by
            // migration/abc. checkNacosData looks in it for subdirectories whose names start with
            // nacosData; a missing folder skips that scan only.
            String migrationUuidDir = EnvCheck.emonitorRootPath + "migration" + File.separator + migrationUuid;
            File dir = new File(migrationUuidDir);
            if(dir.exists() && dir.isDirectory() && ipList.size() > 0){
                checkNacosData(ipList,dir);
            }
            // The catalina.sh scan needs at least one registered server as well as at least one
            // source IP. It runs even when the nacosData scan was skipped.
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

        // A length above one means at least one URL was added. With no E10 servers the secondev
        // catalina.sh files are left unchanged.
        if(e10AddressUrl.length() > 1){
            e10AddressUrl = e10AddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给二开服务配置catalina.sh中的remote参数："+e10AddressUrl);

            for(ServerInfo info : secondevServerList){
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                // Only the machine with the fixed id is edited in place. Any other machine gets
                // the script path and URL list posted to its agent's fixCatalinaShRemoteConfig
                // handler, with the same timeout arguments as the other agent calls in this class.
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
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
                        // The agent's reply is logged whatever it contains. A reply that is not
                        // JSON throws, is logged, and the loop moves to the next server.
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

        // Same flow for the E10 servers, with one difference. A local E10 catalina.sh that lacks
        // the remote setting returns false at once, so any remaining E10 servers in the list are
        // not handled.
        if(otherAddressUrl.length() > 1){
            otherAddressUrl = otherAddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:"+otherAddressUrl);

            for(ServerInfo info : e10ServerList){
                String catalinaFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    boolean flag = remoteConfigReplace(catalinaFilePath,otherAddressUrl);
                    if(!flag){
                        SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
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
     * Finds the first text that runs from Dweaver.remote.discovery.server-addr= up to and
     * including the next space. Every occurrence of that exact text is replaced by the same key,
     * the new URL list and a space. The trailing space in the pattern limits the match to one
     * argument. A value that ends its line without a space is not found, and the method returns
     * false. A missing file, no match or an exception also give false.
     */
    public boolean remoteConfigReplace(String catalinaFilePath,String url){
        // 接下来进行替换操作
        try{
            File filePath = new File(catalinaFilePath);
            if (filePath.exists() && filePath.isFile()){
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // 提取remote信息
                String regexStr = "Dweaver.remote.discovery.server-addr=.*? ";

                // The dots in the key are not escaped, so each one matches any character. Because
                // the pattern has no DOTALL flag, a match cannot cross a line break.
                Pattern pattern = Pattern.compile(regexStr);
                Matcher m = pattern.matcher(fileStr);
                String sourceStr = null;
                // The loop stops at the first match. Later occurrences with a different value are
                // left unchanged. Occurrences identical to the first are replaced as well, because
                // replaceFileStr replaces every occurrence.
                while(m.find()){
                    sourceStr = m.group();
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

    public void replaceCatalinaShConfigAddress(){
        SystemMigrationLogger.info("处理所有业务服务的weaver.allinone.configcenter.address配置");
        String url = "";
        try {

            // Only the first nginx row is used. A lookup exception is logged and leaves url empty,
            // which stops the method at the length check below.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null != infoList && infoList.size() > 0 && null != infoList.get(0)){
                ServerInfo info = infoList.get(0);
                String ip = info.getMachineInfo().getIp();
                String port = info.getServerport();
                if(null != ip && ip.length()>0 && null != port && port.length() > 0){
                    url = "http://" + ip + ":" + port;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取E10访问地址出现错误"+e.toString());
        }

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
                    // The name tests use substrings, so any server name containing gateway,
                    // including weaver-open-gateway, is skipped, and so is any name containing
                    // weaver-im.
                    if(info.getServerName().contains("weaver-im") || info.getServerName().contains("serverless") || info.getServerName().contains("gateway") ){
                        SystemMigrationLogger.info("不需要处理catalina.sh检测:" + info.getServerName());
                        continue ;
                    }
                    String catalinaShPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    // A local catalina.sh that is missing is only logged and sends no message. A
                    // local file without the setting sends a warning through wsUtil.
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
                            // The agent receives the script path and the nginx URL; the request
                            // and reply handling match fixCatalinaShRemoteConfig.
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

    /**
     * Fetched once from the Spring context when the class is initialised. Every instance and every
     * static query in the class shares it.
     */
    protected static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * 替换catalina.sh中allinone配置中心地址
     *
     * @param catalinaFilePath catalinaFilePath
     * @param url              替换的中心地址
     * @return 替换结果
     */
    public boolean allinoneConfigCenterAddress(String catalinaFilePath, String url) {
        try {
            if (new File(catalinaFilePath).exists() && new File(catalinaFilePath).isFile()) {
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                Pattern pattern = Pattern.compile("weaver.allinone.configcenter.address=.*? ");
                Matcher m = pattern.matcher(fileStr);
                // The method returns inside the first iteration, so the loop acts as a single
                // find.
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr) {
                        String targetStr = "weaver.allinone.configcenter.address=" + url + " ";
                        SystemMigrationLogger.info("替换后的configcenter也就是E10访问地址信息为:" +targetStr);
                        boolean flag = replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                        SystemMigrationLogger.info("替换结果:" + flag);
                        return flag;
                    }
                }
                return false;
            } else {
                SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:" + catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常：" + e.toString());
            return false;
        }
    }


    /**
     * 检查catlina.sh中是否还存在源环境IP配置
     * @param ipList 源环境IP列表
     * @param infoList 服务信息列表
     */
    private void checkCatalinaSh(List<String> ipList, List<ServerInfo> infoList) {
        // Only E10_MICRO servers whose name lacks weaver-im are checked. On the fixed-id machine
        // the files are read directly: regist.sh and start.sh in the install folder for gateway
        // servers, and bin/catalina.sh for all others. A warning is sent for each source IP found
        // as a plain substring. An IP that is the leading part of a longer one therefore also
        // counts as found.
        for (ServerInfo info : infoList) {
            if (info.getServertype().equals("E10_MICRO") && !info.getServerName().contains("weaver-im")) {
                SystemMigrationLogger.info("开始检测:" + info.getServerName() + "的中间件配置是否正常");
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    // gateway servers are checked in regist.sh and start.sh instead of
                    // catalina.sh. The continue keeps them out of the catalina.sh check below.
                    if (info.getServerName().contains("gateway")) {
                        String registerSh = info.getInstallPath() + File.separator + "regist.sh";
                        String contentStr = NacosBakProperties.readFileToString(registerSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + ",regist.sh中存在源环境IP" + ip + "配置，联系张三或李四确认是否要调整", 0);
                            }
                        }
                        String startSh = info.getInstallPath() + File.separator + "start.sh";
                        String gatewayContentStr = NacosBakProperties.readFileToString(startSh);
                        for (String ip : ipList) {
                            if (gatewayContentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + ",start.sh中存在源环境IP" + ip + "配置，联系张三或李四确认是否要调整", 0);
                            }
                        }
                        continue;
                    }
                    // A missing catalina.sh is passed over silently. The continue keeps a local
                    // server from also being sent to an agent.
                    String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    File file = new File(catalinaSh);
                    if (file.exists() && file.isFile()) {
                        String contentStr = NacosBakProperties.readFileToString(catalinaSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + "的catalina.sh中存在源环境IP配置" + ip + "，联系张三或李四确认是否要调整", 0);
                            }
                        }
                    }
                    continue;
                }

                //其他机器上的服务交由该机器的代理节点检测
                String serverName = info.getServerName();
                // Servers on other machines are checked by their own agent. It receives the server
                // name, the install path and the IP list joined with a leading comma, so IPs a and
                // b are sent as ",a,b".
                String installPath = info.getInstallPath();
                String ips = "";
                for (String ip : ipList) {
                    ips += "," + ip;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", serverName);
                map.put("installPath", installPath);
                map.put("ips", ips);
                try {

                    String respon = HttpClient.doPostSecurity("checkSourceIpExistNowEnv", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                    SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                    JSONObject jsonObject = JSON.parseObject(respon);

                    // Only a reply with status 1 forwards the agent's msg to the user. Any other
                    // reply is logged and nothing more.
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        String msg = jsonObject.getString("msg");
                        wsUtil.sendWsMessage(msg,0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("checkSourceIpExistNowEnv解析代理节点返回值异常:" + e.toString());
                }
            }
        }
    }


    /**
     * 检测nacosData生成的配置文件中是否还存在源IP环境初始配置信息
     *
     * @param ipList 源环境IP列表
     * @param dir 包含nacosData目录的目录
     */
    private void checkNacosData(List<String> ipList, File dir) {
        // Loads every file in each subdirectory of dir whose name starts with nacosData as a
        // properties file. A value is reported when it contains a source IP, unless it also
        // contains jdbc, contains database in any letter case, contains elk., or starts with #.
        // Keys that contain weaver.eteams.internal.url are skipped. Any exception, including a dir
        // that cannot be listed, ends the whole scan with one log line.
        try {
            for (File fi : dir.listFiles()) {
                if (fi.isDirectory() && fi.getName().startsWith("nacosData")) {
                    SystemMigrationLogger.info("开始解析处理当前"+fi.getAbsolutePath()+"配置文件是否还包含历史IP");
                    File[] nacosFiles = fi.listFiles();
                    if (null != nacosFiles && nacosFiles.length > 0) {
                        for (File file : nacosFiles) {
                            // Every entry is loaded as properties, whatever its name or type; a
                            // nested subdirectory goes to PropUtil like any file.
                            Properties prop = PropUtil.getProperties(file);
                            Set<Object> keySet = prop.keySet();
                            if (null != keySet && keySet.size() > 0) {
                                for (Object key : keySet) {

                                    if(null != key && key.toString().contains("weaver.eteams.internal.url")){
                                        continue;
                                    }

                                    // Each value is tested against every source IP, so a value
                                    // holding two different source IPs produces two messages.
                                    String value = prop.get(key).toString();
                                    for (String ip : ipList) {
                                        if ((value.contains(ip))
                                                && !value.contains("jdbc") && !value.toLowerCase().contains("database")
                                                && !value.startsWith("#") && !value.contains("elk.")
                                        ) {
                                            wsUtil.sendWsMessage("配置文件" + file.getAbsolutePath() + "//中存在源环境的IP："+ip+"//对应key为："+key+"请联系张三或李四确认修复", 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacosData配置文件中是否存在源环境IP信息失败:" + e.toString());
        }

    }

    /**
     * Fills the caller's list instead of returning a new one. Each row's ip column is turned into
     * a string, and rows with an empty ip are dropped. Duplicate IPs are kept, so a repeated IP
     * leads to repeated warnings in the scans.
     */
    private void getSourceMachineIp(List<String> ipList) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(queryLastMachineSql);
        if (null != list && list.size() > 0) {
            for (Map<String, Object> map : list) {
                String ip = map.get("ip").toString();
                if (null != ip && ip.length() > 0) {
                    ipList.add(ip);
                }
            }
        }
    }

    /**
     * Used by initE10MicroConfig to store each entry of E10MicroServer.json.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Shorthand that sends the message with type 0.
     */
    protected void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /**
     * Writes to the migration log, the websocket and the xcMigation log, but only when wsUtil is
     * set. With no channel the message goes nowhere, not even to the logs. sendWsMessage is called
     * with 0 whatever type holds.
     */
    protected void showMsg(String msg, Integer type) {
        if (wsUtil != null) {
            SystemMigrationLogger.info(msg);
            wsUtil.sendWsMessage(msg,0);
            LogUtil.writeLog("xcMigation", "", msg);
        }
    }

    /**
     * 根据分发节点保存服务与机器的对应关系
     *
     * @return 始终返回true
     */
    public boolean insertServerMachine() {
        // Saves one server_machine record per distribute entity, each with a fresh UUID with the
        // dashes removed and the server type E10_MICRO. For weaver-im the source port and source
        // install path (getLastPort, getLastInstallPath) are recorded instead of the target
        // values. The product name is looked up from the server name through MicroServerManager. A
        // null or empty entity list saves nothing and still returns true.
        if (null != MigrationService.distributeEntities && MigrationService.distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                ServerMachine serverMachine = new ServerMachine();
                // A new random id is made on every call, so calling the method twice saves each
                // entity twice under different ids.
                serverMachine.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                serverMachine.setTaskId(entity.getTaskId());
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setServerName(entity.getServerName());
                serverMachine.setMachineId(entity.getMachineId());
                if (entity.getServerName().equals("weaver-im")) {
                    serverMachine.setServerPort(entity.getLastPort());
                    serverMachine.setInstallPath(entity.getLastInstallPath());
                    SystemMigrationLogger.info("weaver-im:installPath:" + entity.getLastInstallPath());
                } else {
                    serverMachine.setServerPort(entity.getPort());
                    serverMachine.setInstallPath(entity.getInstallPath());
                }
                String productName = MicroServerManager.getInstance().getProductByServerName(entity.getServerName());
                SystemMigrationLogger.info("根据serverName:" + entity.getServerName() + "//找对应的productName:" + productName);
                serverMachine.setProductName(productName);
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
            }
        }
        return true;
    }

    /**
     * 检测执行结果是否OK
     *
     * @param str 入参
     * @return true成功/false失败
     */
    public boolean checkResult(String str) {
        // XcUtils.getJsonStr prepares the text first, then the boolean status field decides the
        // result. A parse failure, a missing status or a false status all give false, and any
        // exception is written to the transfer log. Boolean.TRUE.equals avoids unboxing a null
        // status.
        Boolean status = false;
        try {
            str = XcUtils.getJsonStr(str);
            status = JSON.parseObject(str).getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return Boolean.TRUE.equals(status);
    }

    /**
     * 准备安装包
     *
     * @return true成功/false失败
     */
    public synchronized boolean prepareInstallPacket() {
        // synchronized only serialises calls on the same instance. Separate instances can still
        // reach MiddlewareContext.prepareInstallPacket at the same time.
        return MiddlewareContext.prepareInstallPacket();
    }

    public boolean updateRegisterMode(String ip, String doInstallPath) {
        String mode = "";
        try {
            try {
                // A mode file that cannot be read falls back to the value instance.
                mode = XcUtils.readContent2String(ZipFolderService.REGISTER_MODE).trim();
            } catch (Exception e) {
                mode = "instance";
            }
            // This flag decides both the read and the write below, so the file is always written
            // back on the same side it was read from.
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry :
                        properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    showMsg("未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry :
                        propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                showMsg("未获取到Other_Args");
                return false;
            }

            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (ObjectUtils.isEmpty(otherArgs)) {
                showMsg("未获取到" + installConfPath);
                return false;
            }
            // Only the exact forms "registermode=" followed by a space and "registermode=null"
            // followed by a space are filled in. A value that is already set, or an empty one at
            // the very end of the string with no space after it, is left unchanged. Example: with
            // mode instance, "...registermode= -Dx" becomes "...registermode=instance -Dx".
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ")
                    .replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            // The configcenter address is filled only when it appears empty and followed by a
            // space. Only the first nginx row from MicroServerManager is used, and only when both
            // its ip and server_port are non-blank.
            if (otherArgs.contains("-Dweaver.allinone.configcenter.address= ")) {
                List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByServerName("nginx");
                if (!CollectionUtils.isEmpty(mapList)) {
                    Map<String, Object> objectMap = mapList.get(0);
                    String nginx_ip = (String) objectMap.get("ip");
                    String nginx_serverPort = (String) objectMap.get("server_port");
                    if (StringUtils.isNotBlank(nginx_ip) && StringUtils.isNotBlank(nginx_serverPort)) {
                        otherArgs = otherArgs.replace("-Dweaver.allinone.configcenter.address= ", "-Dweaver.allinone.configcenter.address=" + "http://" + nginx_ip + ":" + nginx_serverPort);
                    }
                }
            }
            propMap.put("Other_Args", otherArgs);

            // The whole map is written back, so every key read at the start is written again
            // alongside Other_Args.
            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }

            return succ;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * Reads install.conf locally or remotely in the same way as updateRegisterMode. putIfAbsent
     * adds XMS 1024 and XMX 2048 only where those keys are missing, so existing heap settings stay
     * as they are. The whole map is then written back and the write result is returned. A missing
     * file or an exception gives false.
     */
    public boolean addXmsXmX(String ip, String doInstallPath) {

        try {

            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry :
                        properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    showMsg("未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry :
                        propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }

            boolean succ = false;

            propMap.putIfAbsent("XMS", "1024");
            propMap.putIfAbsent("XMX", "2048");

            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }

            return succ;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "addXmsXmX异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }


    /**
     * Static queue of server_machine update statements collected from successful moves, shared by
     * all instances. migrationE10Server runs the statements after its loop and then puts a new
     * empty set in its place. Because this is a HashSet, identical statements run only once, and
     * they do not run in the order they were added.
     */
    public static Set<String> updateE10ServerMachineSet = new HashSet<>();



    /**
     * 迁移E10微服务：向目标节点传输迁移包，调用代理节点解压和修改配置，再修改Tomcat端口和shutdown端口
     */
    public void migrationE10Server(String taskId) {
        // An empty taskId stops the run with the message that another migration is still active.
        // The uuid read from uuidFile.txt names the folder that holds the packages. A missing
        // uuid, or a failed agent connectivity check, also stops the run before anything is moved.
        if (null == taskId || taskId.length() < 1) {
            wsUtil.sendWsMessage("已有迁移任务,请等待上次迁移完成", 1);
            SystemMigrationLogger.info("已有迁移任务,请等待上次迁移完成");
            return;
        }
        String migration_uuid  = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR  + File.separator + "uuidFile.txt");
        if(null == migration_uuid || migration_uuid.length() < 1){
            wsUtil.sendWsMessage("未读取到持久化的migration_uuid值,暂停迁移微服务",1);
            SystemMigrationLogger.info("未读取到持久化的migration_uuid值");
            return;
        }
        //检查代理节点
        boolean roboCheckResFlag = EnvCheck.checkRobotStatus();
        // EnvCheck.checkRobotStatus must pass before any package is sent; a failure stops the run
        // with a type 1 message.
        if (!roboCheckResFlag) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务",1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return;
        }
        // The marker file uuidFileWindowsToLinux.txt inside the uuid folder turns on the
        // Windows-to-Linux path. The packages are first converted by WinParsePackToLinuxService,
        // and a failure there stops the run.
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
        boolean isWinToLinuxMigration  = false;
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()){
            // The conversion runs whenever the marker exists. Standalone mode is only checked
            // later, when the folder names and the request are chosen.
            boolean windowsToLinuxFlag = new WinParsePackToLinuxService().parsePackToLinux(wsUtil);
            if(!windowsToLinuxFlag){
                wsUtil.sendWsMessage("windwos迁移linux过程，处理E10文件失败，请检查日志",1);
                return;
            }
        }
        //为了将weaver-im尽可能后执行，集合确定顺序迁移，单个处理
        List<MigrationDistributeEntity> listEntity = new ArrayList<>();
        // The master node's weaver-im entity is held back and added after every other entity.
        // weaver-im entities on other nodes keep their place in the list. Example: the list [im on
        // master, A, im on agent, B] is processed as A, im on agent, B, im on master.
        MigrationDistributeEntity masterWeaverImEntity = null;
        for(MigrationDistributeEntity entity : MigrationService.distributeEntities){
            String serverName = entity.getServerName();
            String masterNode = entity.getIsMasterNode();
            //主节点上的weaver-im最后处理
            if(serverName.equals("weaver-im") && masterNode.equals("1")){
                masterWeaverImEntity = entity;
                continue;
            }
            listEntity.add(entity);
        }
        if(null != masterWeaverImEntity && masterWeaverImEntity.getServerName().equals("weaver-im")){
            listEntity.add(masterWeaverImEntity);
        }
        try {
            // shutDownStart is the lowest port searched for each server's Tomcat shutdown port. It
            // rises by 15 after each server that reaches the port step, so three such servers are
            // searched from 9300, 9315 and 9330.
            int shutDownStart = 9300;
            for (MigrationDistributeEntity entity : listEntity) {
                String isMasterNode = entity.getIsMasterNode();
                if(SystemUtils.IS_OS_WINDOWS) {
                    wsUtil.sendWsMessage("开始迁移服务:" + entity.getSourceFileName() + "//迁移目标服务器：" + entity.getIp(), 0);
                }
                SystemMigrationLogger.info("开始迁移服务:" + entity.getSourceFileName() + "//迁移目标：" + entity.getIp() + "///迁移目标服务器是否是主节点:" + isMasterNode);
                // Entities whose isMasterNode is 1 are unpacked on this machine. A failure sends a
                // message and skips the port step for that entity.
                if ("1".equals(isMasterNode)) {
                    boolean masterMigrationFlag = migrationServerToMasterNode(entity, migration_uuid);
                    if (!masterMigrationFlag) {
                        wsUtil.sendWsMessage("迁移该服务失败:" + entity.getServerName(), 0);
                        SystemMigrationLogger.info("迁移该服务失败:" + entity.getServerName());
                        continue;
                    }
                } else {
                    // For other machines, weaver-im goes to the parent folder of its source
                    // install path. Before it is sent, the package is unpacked, edited and zipped
                    // again here by handleRobotNodeWeaverImMsg, and a failure there skips the
                    // entity.
                    String ip = entity.getIp();
                    String installPath = entity.getInstallPath();
                    if (entity.getServerName().equals("weaver-im")) {
                        //从原始服务器中取得实际的部署路径，而不是从机器列表的"/"来确定最后一个路径
                        installPath = new File(entity.getLastInstallPath()).getParent();
                        //提前处理代理节点上的IM配置信息
                        boolean robotIMFlag = handleRobotNodeWeaverImMsg(entity, migration_uuid, ip);
                        SystemMigrationLogger.info("迁移IM提前处理im配置信息robotImFlag:" + robotIMFlag);
                        if (!robotIMFlag) {
                            wsUtil.sendWsMessage("IM处理配置文件失败，停止迁移IM，请后续手动处理", 0);
                            continue;
                        }
                    }
                    //读取leveldb的安装路径要特殊处理，取值为lastInstallPath的属性值中包含：weaver-im-leveldb-install
                    if (entity.getServerName().equals("weaver-im-leveldb") && entity.getLastInstallPath().contains("weaver-im-leveldb-install")) {
                        // For weaver-im-leveldb the target is the part of the source path before
                        // weaver-im-leveldb-install. Example: /data/x/weaver-im-leveldb-install
                        // gives /data/x/.
                        installPath = entity.getLastInstallPath().substring(0, entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
                    }
                    boolean isWindowsToLinux = false;
                    String lastInstallPath = entity.getLastInstallPath();
                    //目标服务压缩包的绝对路径
                    String sourceFileName = entity.getSourceFileName();
                    String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
                    if (!new File(sourceFileAbsPath).exists()) {
                        SystemMigrationLogger.info("所需迁移的服务压缩包不存在，本服务迁移失败:" + sourceFileAbsPath);
                        continue;
                    }
                    XcShellResult xcRes = null;
                    // The copy through XcShellUtils over ssh is tried first. An exception or an
                    // unsuccessful result falls back to an upload through the agent's HTTP
                    // endpoint, and the entity is skipped only when that upload also fails.
                    try {
                        //优先使用信创的ssh传输文件
                        xcRes = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, installPath);
                        SystemMigrationLogger.info("优先使用信创ssh传输文件,传输结果：" + xcRes);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    //ssh传输失败时通过代理节点接口上传
                    if(null == xcRes || !xcRes.isSuccess()){
                        List<String> uploadList = new ArrayList<>();
                        uploadList.add(sourceFileAbsPath);
                        SystemMigrationLogger.info("开始向代理节点传输迁移包："+sourceFileAbsPath+"//installPath:"+installPath);
                        String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
                        boolean result = parseRs(resp);
                        SystemMigrationLogger.info("传输补丁包返回值:" + result);
                        if (!result) {
                            SystemMigrationLogger.info("传输迁移包失败：" + sourceFileAbsPath);
                            wsUtil.sendWsMessage("暂停迁移，向代理节点" + ip + "传输迁移包失败，路径:" + installPath + "，请联系管理员：" + sourceFileAbsPath, 4);
                            continue;
                        }
                    }
                    //weaver-im的gcc包如果存在，也要往代理节点传输。
                    if(entity.getServerName().equals("weaver-im")){
                        // gcc.zip from the migration root is sent along with weaver-im when it
                        // exists. Its upload result is only logged.
                        File gccLibPathFile = new File(ZipFolderService.MIGRATION_DIR + File.separator+"gcc.zip");
                        if(gccLibPathFile.exists() && gccLibPathFile.isFile()){
                            SystemMigrationLogger.info("开始向代理节点传输gcc包:"+gccLibPathFile.getAbsolutePath());
                            List<String> uploadList2 = new ArrayList<>();
                            uploadList2.add(ZipFolderService.MIGRATION_DIR + File.separator+"gcc.zip");
                            String resp2 = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList2);
                            boolean result2 = parseRs(resp2);
                            SystemMigrationLogger.info("传输gcc包返回值:" + result2);
                        }
                    }
                    wsUtil.sendWsMessage("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置", 0);
                    SystemMigrationLogger.info("传输迁移包完成，开始调用代理节点逻辑，解压和修改配置:");
                    String serverDirName = "";
                    //windows迁移linux，原部署路径不一致，服务目录名按原路径特殊处理
                    if(new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()){
                        // On the Windows-to-Linux path in standalone mode, the folder name depends
                        // on which known name the source path contains. If none of them matches,
                        // serverDirName stays empty.
                        isWindowsToLinux = true;
                        if(lastInstallPath.contains("weaver-secondev-")){
                            serverDirName ="weaver-secondev-service";
                        }else if(lastInstallPath.contains("weaver-intunifyauth-backserver")){
                            serverDirName ="weaver-intunifyauth-backserver-service";
                        }else if(lastInstallPath.contains("E10")){
                            serverDirName ="E10";
                        }
                    }else{
                        // Pattern.quote is needed because the Windows separator is a backslash,
                        // which split would otherwise read as a regex escape. Outside leveldb, the
                        // last path element becomes the folder name; for example, /opt/app/E10
                        // gives E10.
                        String[] arr = lastInstallPath.split(Pattern.quote(File.separator));
                        serverDirName = arr[arr.length - 1];
                        if (entity.getServerName().contains("weaver-im-leveldb")) {
                            serverDirName = "weaver-im-leveldb-install";
                        }
                    }
                    if(isWindowsToLinux){
                        SystemMigrationLogger.info(serverDirName+",windwos环境迁移Linux环境installPath："+installPath);
                    }else{
                        // Outside the Windows-to-Linux path, a source path with no separator skips
                        // the entity. A trailing separator is removed before the path is sent;
                        // split drops trailing empty parts, so serverDirName is already correct.
                        if(null == lastInstallPath || lastInstallPath.length()<1 || !lastInstallPath.contains(File.separator)){
                            SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停该服务迁移lastInstallPath:"+lastInstallPath);
                            continue;
                        }
                        if(lastInstallPath.endsWith(File.separator)){
                            lastInstallPath = lastInstallPath.substring(0,lastInstallPath.length()-1);
                        }
                    }
                    // The agent request carries everything the agent needs to unpack and rewrite
                    // the package: the package name, the JDK folder from the install config, the
                    // old and new namespace, the old and new IP and port, the target path, the
                    // standalone flag, the source path (or the word windows on that path), the
                    // folder name, and the old and new nginx and nacos host:port pairs.
                    String lastIp = entity.getLastIp();
                    String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                    String newNameSpace = EnvCheck.getParamConfigNameSpace();
                    String jdkPath =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("sourceFileName", sourceFileName);
                    map.put("jdkPath", jdkPath);
                    map.put("sourceNameSpace", sourceNameSpace);
                    map.put("newNameSpace", newNameSpace);

                    map.put("ip", ip);
                    map.put("lastPort", entity.getLastPort());
                    map.put("nowPort", entity.getPort());
                    map.put("lastIp", lastIp);
                    map.put("installPath", installPath);
                    map.put("standAlone", NacosService.isStandAlone());
                    if(isWindowsToLinux){
                        map.put("lastInstallPath", "windows");
                    }else{
                        //使用上一次的安装目录
                        map.put("lastInstallPath", lastInstallPath);
                    }
                    map.put("serverDirName", serverDirName);
                    //新旧nginx的ip和端口
                    Map<String,Map<String,String>> aroundMap = getAroundInstallMsg();
                    // The old nginx address comes from around_server_migration and the new one
                    // from around_server. If either table lacks an nginx row, the lookup below
                    // throws, the error is logged, and both URLs are sent as empty strings.
                    Map<String,Map<String,String>> migrationArondMap = getAroundInstallMsgMigration();
                    Map<String,String> nginxMap = aroundMap.get("nginx");
                    Map<String,String> nginxMigrationMap = migrationArondMap.get("nginx");
                    String lastNginxUrl = "";
                    String nowNginxUrl = "";
                    try {
                        String lastNginxIp = nginxMigrationMap.get("ip");
                        String lastNginxPort = nginxMigrationMap.get("port");
                        String nowNginxIp = nginxMap.get("ip");
                        String nowNginxPort = nginxMap.get("port");
                        lastNginxUrl = lastNginxIp + ":" + lastNginxPort;
                        nowNginxUrl = nowNginxIp + ":" + nowNginxPort;
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("获取lastNginxUrl和nowNginxUrl抛出异常:" + e.toString());
                    }
                    map.put("lastNginxUrl", lastNginxUrl);
                    map.put("nowNginxUrl", nowNginxUrl);
                    // getNacosMap runs its queries again on each of these calls. A null result
                    // sends both nacos URLs as empty strings.
                    if(null != getNacosMap()) {
                        String lastNacosUrl = getNacosMap().get("lastNacosUrl");
                        String nowNacosUrl = getNacosMap().get("nowNacosUrl");
                        map.put("lastNacosUrl", lastNacosUrl);
                        map.put("nowNacosUrl", nowNacosUrl);
                    }else{
                        map.put("lastNacosUrl", "");
                        map.put("nowNacosUrl", "");
                    }
                    try {
                        String respon = "";
                        //逻辑标识windows迁移linux走这条分支
                        if(isWindowsToLinux){
                            // The Windows-to-Linux path calls the agent's migrationWindowsToLinux
                            // handler. All other moves call migrationE10MicroServer.
                            respon = HttpClient.doPostSecurity("migrationWindowsToLinux", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        }else{
                            respon = HttpClient.doPostSecurity("migrationE10MicroServer", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        }
                        SystemMigrationLogger.info(entity.getServerName()+"调用代理节点迁移返回值:" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Only status 1 counts as success. It queues a server_machine update with
                        // status 4, enable 1 and the new install path: the target path plus the
                        // folder name, or the source path for names containing weaver-im. The
                        // statement runs after the loop.
                        if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                            wsUtil.sendWsMessage(entity.getServerName() + "迁移成功", 0);
                            //迁移成功后记录更新server_machine的语句：status=4，install_path为新路径
                            String machineId = entity.getMachineId();
                            SystemMigrationLogger.info("迁移"+serverDirName+"成功，修改server_machine值");
                            String updatInstallPath = entity.getInstallPath() + File.separator + serverDirName;
                            if(entity.getServerName().contains("weaver-im")){
                                updatInstallPath = entity.getLastInstallPath();
                            }
                            String update_server_machineSql = " update server_machine set status =4 ,install_path='" + updatInstallPath + "',enable=1 where task_Id='" + entity.getTaskId() + "' and server_name='" + entity.getServerName() + "'  and machine_id='" + machineId + "'";
                            updateE10ServerMachineSet.add(update_server_machineSql);
                        } else {
                            SystemMigrationLogger.info("迁移失败-->解压，赋权，修改中间件过程某一环失败:" + sourceFileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                // The marker file and standalone mode do not change during the loop. So either
                // every entity that gets this far skips the port step or none does, and the
                // catalina.sh fix after the loop follows the same flag.
                if(new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()){
                    SystemMigrationLogger.info("windows迁移linux独有逻辑，处理基础数据和Tomcat配置修复");
                    isWinToLinuxMigration = true;
                }

                if(!isWinToLinuxMigration){
                    // Names containing weaver-im, gateway or serverless keep their ports. Every
                    // other entity has its Tomcat HTTP port and its shutdown port rewritten in
                    // conf/server.xml.
                    if(entity.getServerName().contains("weaver-im")||entity.getServerName().contains("gateway")||entity.getServerName().contains("serverless")){
                        SystemMigrationLogger.info("wevaer-im，gateway不修改中间件配置");
                        continue;
                    }
                    //除了IM、gateway、serverless，其它服务都要修改端口
                    String port = entity.getPort();
                    if(null != port && port.length()>0){
                        //替换tomcat端口
                        File lastDir = new File(entity.getLastInstallPath());
                        // The server.xml path is the target install path plus the last element of
                        // the source path. Example: source /old/E10 and target /new give
                        // /new/E10/conf/server.xml. A port that is not a number makes
                        // Integer.parseInt throw into the outer catch, which ends the whole loop.
                        String dirName = lastDir.getName();
                        boolean tomcatPortFlag = TomcatUtil.updateTomcatPort(entity.getMachineId(),entity.getInstallPath()+File.separator + dirName + File.separator + "conf" + File.separator + "server.xml", Integer.parseInt(port),dirName);
                        SystemMigrationLogger.info(entity.getServerName()+"修改端口是否成功:"+tomcatPortFlag);
                        if(!tomcatPortFlag){
                            wsUtil.sendWsMessage(entity.getServerName()+"修改tomcat端口失败，请联系管理员处理", 0);
                        }
                    }else{
                        SystemMigrationLogger.info("无法修改tomcat端口，获取到端口为空entity.getPort()："+entity.getPort());
                    }
                    //server.xml中shutdown端口替换
                    List<Integer> ports = InstallMicroService.getAvailablePorts(shutDownStart, 1,entity.getMachineId());
                    // Asks for one free port at or above shutDownStart on the entity's machine. On
                    // the fixed-id machine server.xml is edited and the CATALINA_PID file deleted
                    // here; other machines get a post to the agent's MIGRATION_SHUTDOWN_PORT
                    // handler with the port and both paths.
                    if (null != ports && ports.size() > 0) {
                        Integer shutdownPort = ports.get(0);
                        File lastDir = new File(entity.getLastInstallPath());
                        String dirName = lastDir.getName();
                        SystemMigrationLogger.info("server.xml路径:"+entity.getInstallPath() + File.separator + dirName + File.separator + "conf" + File.separator + "server.xml");
                        String catalina_path = entity.getInstallPath() + File.separator + dirName + File.separator + "conf" + File.separator + "server.xml";
                        String pidFile = entity.getInstallPath() + File.separator + dirName + File.separator + "bin" + File.separator + "CATALINA_PID";
                        //该机器直接在本地替换，其它机器调用代理节点接口
                        if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(entity.getMachineId())){
                            if(new File(catalina_path).exists()){
                                SystemMigrationLogger.info("替换" + entity.getServerName()+"对应的shutdown端口:" + NacosBakProperties.replaceShutDown(shutdownPort,catalina_path));
                            }
                            if(new File(pidFile).exists() && new File(pidFile).isFile()){
                                new File(pidFile).delete();
                            }
                        }else{
                            Map<String, Object> paramMap = new HashMap<>();
                            paramMap.put("port", shutdownPort);
                            paramMap.put("catalina_path", catalina_path);
                            paramMap.put("pidFile", pidFile);
                            String response = HttpClient.doPostSecurityByIp("MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10", entity.getIp(), paramMap, 120000, 5000);
                            JSONObject jsonObject = JSON.parseObject(response);
                            SystemMigrationLogger.info("对应的shutdown端口:" + jsonObject);
                        }
                    }
                    // The start value rises even when no free port was found, so the next server's
                    // search still begins 15 higher.
                    shutDownStart = shutDownStart + 15;
                }
            }
            // Runs the statements queued here and in migrationServerToMasterNode one at a time. A
            // statement that fails throws into the outer catch, and the set is then not replaced.
            for(String sql : updateE10ServerMachineSet){
                SystemMigrationLogger.info("执行脚本:"+sql);
                jdbcTemplate.execute(sql);
            }
            updateE10ServerMachineSet = new HashSet<>();

            //windows迁移linux，Tomcat基础配置修复（catalina.sh）
            if(isWinToLinuxMigration){
                // On the Windows-to-Linux path the catalina.sh fixes for the servers are done once
                // here, after every package has been unpacked.
                String resWinToLinux = WinParsePackToLinuxService.fixCatalinaShForMasterService();
                SystemMigrationLogger.info("windows迁移linux修改catalina.sh文件结果："+resWinToLinux);
                wsUtil.sendWsMessage("windows迁移Linux修改Tomcat基础信息处理结果:"+resWinToLinux);
            }
            // Non-standalone setups get the RPC port updated from
            // MigrationService.getMaxTomcatPort.
            if (!NacosService.isStandAlone()) {
                NacosBakProperties.updateRpcPortMigration(MigrationService.getMaxTomcatPort());
            }
            //覆盖前端文件
            try {
                // An exception while overwriting the front-end files is logged and the run
                // continues with the server sync.
                handlerE10Build(migration_uuid);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("覆盖前端文件抛出异常:" + e.toString());
            }
            // Waits two seconds, then syncs every registered server through SyncServerIdService
            // before sending the end message.
            Thread.sleep(2 * 1000);
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null != infoList && infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    SyncServerIdService.syncServerInfo(info);
                }
            }
            wsUtil.sendWsMessage("迁移微服务过程结束", 0);
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("迁移微服务过程抛出异常，迁移失败:" + e.toString(),1);
            SystemMigrationLogger.info("迁移微服务过程抛出异常，迁移失败:" + e.toString());
        }
    }

    public static boolean handlerStandAloneProperties(ServerInfo serverInfo) {
        serverInfo.getServerName();
        String installPath = serverInfo.getInstallPath();
        serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();
        String configPath = installPath+ File.separator+"webapps"+File.separator+"ROOT"
                +File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"config"
                +File.separator+"config-center";
        if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
            File file = new File(configPath);
            if(!file.exists()){
                SystemMigrationLogger.info("handlerStandAloneProperties找不到配置文件信息，configPath："+configPath);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true only when resp parses as JSON with an integer status of 1. A null resp, invalid
     * JSON, a missing status (unboxing null throws) or any other value give false.
     */
    public boolean parseRsFs(String resp) {
        try{
            if(resp==null){
                return false;
            }
            JSONObject obj = JSONObject.parseObject(resp);
            if(obj.getInteger("status") == 1){
                return true;
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * e10-front 不存在时，改用 nginx 服务及迁移目录下的 build.zip 覆盖前端
     * */
    public void handlerE10Build(String migrationUUid) {
        // The build source is chosen once. When any e10-front server is registered, the last file
        // in the uuid folder whose name contains e10-front is used. Otherwise the nginx servers
        // are the targets and the source is that folder's build.zip. With no source found the
        // method ends.
        boolean nginxBuildFlag = false;
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (null == serverInfoList || serverInfoList.size() < 1) {
            nginxBuildFlag = true;
        }
        if (nginxBuildFlag) {
            // With no e10-front servers, every registered nginx server becomes a target for the
            // build.zip package.
            serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        }
        SystemMigrationLogger.info("开始覆盖前端文件:" + migrationUUid);
        String path = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid;
        File dirFile = new File(path);
        String sourcceFileName = "";
        // In the nginx case the name is set without checking that the file exists, so the length
        // check below only guards the e10-front case.
        if(nginxBuildFlag){
            sourcceFileName = path +File.separator+"build.zip";
        } else{
            if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                // When several files match, the last one listed wins. File.listFiles does not
                // promise any order.
                for(File fi:files){
                    if(fi.isFile() && fi.getName().contains("e10-front")){
                        sourcceFileName = fi.getAbsolutePath();
                    }
                }
            }
        }
        if(sourcceFileName.length()<1){
            SystemMigrationLogger.info("找不到打包后的e10-front(nginx)迁移包,暂停对前端服务覆盖原始包");
            return;
        }
        for(ServerInfo info: serverInfoList){
            String installPath = info.getInstallPath();
            String machineId = info.getMachineInfo().getId();
            boolean isMasterNode = false;
            String ip = info.getMachineInfo().getIp();
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                isMasterNode = true;
            }
            File sourceFile = new File(sourcceFileName);
            // e10-front targets receive the package in installPath/nginx, and nginx targets in
            // installPath itself.
            String destFilePath = installPath + File.separator + "nginx";
            if(nginxBuildFlag){
                destFilePath = installPath;
            }
            if(isMasterNode){//目标文件是主节点本地
                File destFile = new File(destFilePath);
                if(null != destFile && destFile.isDirectory()){//目标路径由安装路径拼接而成
                    // A local target folder that is missing ends the whole method, so servers
                    // later in the list are not updated.
                    ZipUtils.unpack(sourceFile,destFile);
                    SystemMigrationLogger.info("开始解压覆盖前端文件"+sourceFile.getName()+"//到对应目录:"+destFilePath+"完成");
                    wsUtil.sendWsMessage("前端历史包覆盖完成", 0);
                }else{
                    SystemMigrationLogger.info("检查配置文件中映射关系，destFilePath："+destFilePath);
                    return ;
                }
            }else{//目标文件是代理节点
                List<String> uploadList = new ArrayList<String>();
                uploadList.add(sourcceFileName);
                SystemMigrationLogger.info("前端历史包开始向代理节点传输迁移包："+sourcceFileName+"//installPath:"+installPath);
                // An upload failure also ends the whole method. A reply from the agent's
                // e10frontBuildHandler without status 1 is only logged, and the loop continues.
                String resp = HttpClient.postUpdateSecurity(ip,false,installPath,uploadList);
                boolean result = parseRsFs(resp);
                if(!result){//传输失败时记录日志并停止
                    SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败："+sourcceFileName);
                    return ;
                }
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("ip",ip);
                if (nginxBuildFlag) {
                    map.put("mergeNginxFront", "1");
                } else {
                    map.put("mergeNginxFront", "0");
                }
                // The agent is pointed at installPath plus the package's file name, the folder the
                // upload above was sent to. mergeNginxFront tells it which kind of target it is: 1
                // for nginx, 0 for e10-front.
                map.put("sourceFileName",installPath+File.separator+sourceFile.getName());
                map.put("installPath",installPath);
                //调用前端文件打包规则
                String respon = HttpClient.doPostSecurity("e10frontBuildHandler", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("前端历史包覆盖调用文件打包返回值:" + respon);
                if (null != respon) {
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null != jsonObject && null != jsonObject.getString("status")) {
                        if ("1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据成功");
                            wsUtil.sendWsMessage("前端包文件覆盖完成", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 用于记录迁移列表信息
     * */
    public boolean initE10MicroConfig() {
        // Reads E10MicroServer.json from the migration root. It holds an array of objects with
        // sourceFileName, installPath, port, ip and machinId, and each object is saved through
        // migrationServerMpper. A missing file, an empty array or a parse error gives false.
        SystemMigrationLogger.info("初始化读取配置文件中迁移信息");
        String path = ZipFolderService.MIGRATION_DIR + File.separator + "E10MicroServer.json";
        boolean fileExt = new File(path).exists();
        if(!fileExt){
            SystemMigrationLogger.info("未读取到E10MicroServer.json配置信息，无法进行微服务迁移");
            return false;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
        String masterIp = machineInfo.getIp().trim();
        String microServerStr = ZookeeperService.readFileToString(path);
        try{
            JSONArray array = JSONArray.parseArray(microServerStr);
            if (null == array || array.size() <= 0) {
                return false;
            }
            for (Object obj : array) {
                JSONObject jsonObject = (JSONObject) obj;
                String sourceFileName = jsonObject.getString("sourceFileName");
                String installPath = jsonObject.getString("installPath");
                String port = jsonObject.getString("port");
                String ip = jsonObject.getString("ip").trim();
                String isMaster = "0";
                // isMaster is 1 when the entry's trimmed ip equals the trimmed IP of the fixed-id
                // machine, and 0 otherwise.
                if (masterIp.equals(ip)) {
                    isMaster = "1";
                }
                String machinId = jsonObject.getString("machinId");
                migrationServerMpper.updateMigrationMessge(installPath, ip, machinId, port, isMaster, sourceFileName);
            }
            SystemMigrationLogger.info("读取微服务迁移列表配置文件json结束");
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("解析微服务配置文件抛出异常:"+e.toString());
            return false;
        }
    }

    /**
     * Same rule as parseRsFs: true only for a reply that parses, with an integer status of 1.
     */
    private boolean parseRs(String resp) {
        try{
            if(resp==null){
                return false;
            }
            JSONObject obj = JSONObject.parseObject(resp);
            if(obj.getInteger("status") == 1){
                return true;
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * 获取周边服务信息，按类型组织 ip、端口、用户名、密码
     */
    public static Map<String,Map<String,String>> getAroundInstallMsg() {
        // Reads every around_server row through AroundServerManager and keys the result by type.
        // Each entry holds ip, port, username and password as strings. Values are built by string
        // concatenation, so a null column becomes the text null rather than a missing entry. A
        // later row of the same type replaces an earlier one. An empty table gives an empty map,
        // never null.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAll();
        Map<String,Map<String,String>> resultMap = new HashMap<String,Map<String,String>>();
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String,String> singleAroundMap = new HashMap<String,String>();
                singleAroundMap.put("ip",ip);
                singleAroundMap.put("port",port);
                singleAroundMap.put("username",username);
                singleAroundMap.put("password",password);
                resultMap.put(type,singleAroundMap);
            }
        }
        return resultMap;
    }

    /**
     * 获取迁移用的周边服务信息，按类型组织 ip、端口、用户名、密码
     */
    public static Map<String,Map<String,String>> getAroundInstallMsgMigration() {
        // Same shape as getAroundInstallMsg, read through queryAllMigration. Callers in this class
        // use it for the addresses of the environment being migrated from.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAllMigration();
        Map<String,Map<String,String>> resultMapMigration = new HashMap<String,Map<String,String>>();
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String,String> singleAroundMap = new HashMap<String,String>();
                singleAroundMap.put("ip",ip);
                singleAroundMap.put("port",port);
                singleAroundMap.put("username",username);
                singleAroundMap.put("password",password);
                resultMapMigration.put(type,singleAroundMap);
            }
        }
        return resultMapMigration;
    }

    /**
     * 从迁移实例信息成员集合中获取IM节点iP地址信息
     * */
    public List<String> getImNodeIp(){
        // Returns the target IP of every distribute entity whose name is exactly weaver-im, in
        // list order and with duplicates kept. A null entity list, or any other exception, returns
        // null instead of a list.
        List<String> imNodeIpList = new ArrayList<String>();
        try{
            for(MigrationDistributeEntity entity: MigrationService.distributeEntities){
                if(entity.getServerName().equals("weaver-im")){
                    String ip = entity.getIp();
                    imNodeIpList.add(ip);
                }
            }
            return imNodeIpList;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("getImNodeIp判断迁移后环境失败:"+e.toString());
            return null;
        }
    }

    /**
     * 按IM节点iP生成proxy.yml，备份IM安装目录config/etc下的原文件后，
     * 通过mv命令将新文件移动过去
     */
    public boolean productProxyYmlAndReplaceSource(String weaverImPath){
        // Writes a fresh proxy.yml from the IM node IPs into the migration folder, deleting any
        // earlier copy first. It then renames the installed config/etc/proxy.yml to bak_, a
        // fourteen-digit timestamp and _proxy.yml, and moves the new file in with a shell mv.
        // Success is judged only by proxy.yml existing afterwards; anything else is logged and
        // returns false.
        List<String> imNodeIpList = getImNodeIp();
        String proxy = new StringBuilder().append(EnvCheck.emonitorRootPath)
            .append("migration").append(File.separator)
            .append("proxy").append(".yml").toString();
        File file = new File(proxy);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        try {
            // YMLUtil.writerForYml must report success, otherwise nothing in the IM folder is
            // touched.
            boolean makeFileFlag = YMLUtil.writerForYml(proxy , imNodeIpList);
            if(makeFileFlag){
                String proxyPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "proxy.yml";
                String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                String bakProxtPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "bak_" + date+"_proxy.yml";
                // If the rename does not happen, the mv below still replaces proxy.yml in place.
                new File(proxyPath).renameTo(new File(bakProxtPath));
                SystemMigrationLogger.info("把"+proxyPath+"文件重命名为:"+bakProxtPath+"///开始将修改后的文件拷贝过来");
                // The move goes through a Linux shell mv, not the Java file API.
                String commond = "mv "+proxy+" "+weaverImPath
                    +File.separator+"config"+File.separator+"etc"+File.separator;
                SystemMigrationLogger.info("执行拷贝命令:"+commond);
                UtilShell.getInstance();
                String mvFileRest = UtilShell.doLinuxShellByJava(commond,0L,null,null);
                SystemMigrationLogger.info("mvFileRest:"+mvFileRest);
                if(new File(proxyPath).exists() && new File(proxyPath).isFile()){
                    SystemMigrationLogger.info(new StringBuilder()
                            .append("proxy.yml").append("文件处理完成").toString());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("productProxyYmlAndReplaceSource抛出异常:"+e.toString());
        }
        SystemMigrationLogger.info("yml文件处理失败，请排查处理过程");
        return false;
    }

	/**
	 * 修改weaver-im中的前端地址及周边服务地址信息
	 */
	public boolean weaverImAroundMsg(String weaverImPath) {
		try {
			String weaverImBaseProperties = weaverImPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes"
					+ File.separator + "weaver" + File.separator + "config" + File.separator + "config-center" + File.separator + "weaver-im-base.properties";
			//获取当前环境的nginx信息，获取前端的地址信息
			String nowNginxUrl = "";
			List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
			// Rows without an ip or a port are removed first, so the URL never contains the text
			// null.
			mapList.removeIf(map -> map.get("ip") == null || map.get("port") == null);
			if (null != mapList && mapList.size() >= 1) {
				// Each pass overwrites nowNginxUrl, so only the last nginx row is written.
				for (Map<String, Object> map : mapList) {
					String ip = map.get("ip") + "";
					String port = map.get("port") + "";
					nowNginxUrl = "http://" + ip + ":" + port;
				}
				SystemMigrationLogger.info("开始修改weaver-im-base.properties文件中的前端地址信息:" + nowNginxUrl);
				File file = new File(weaverImBaseProperties);
				if (file.exists() && file.isFile()) {
					Properties properties = PropUtil.getProperties(file);
					properties.setProperty("HTTPS_WEAPP_ENV", nowNginxUrl);
					PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
					SystemMigrationLogger.info("weaver-im-base.properties文件中的前端地址信息修改成功");
				} else {
					SystemMigrationLogger.info("weaver-im-base.properties文件不存在，无法修改前端地址信息");
				}
			} else {
				SystemMigrationLogger.info("未查询到nginx信息，暂停修改weaver-im-base.properties文件中的前端地址信息");
			}
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("weaver-im-base.properties文件修改失败，请排查处理过程");
		}
		Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
		Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
		if (null != aroundMap && aroundMap.size() >= 1 && null != migrationArondMap && migrationArondMap.size() >= 1) {
			//获取对应yml的路径地址
			String dbproxMysqlYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";//数据库配置yml
			String mongoYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mongodb.yml";//mongo配置yml
			String redisYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_redis.yml";//redis配置yml
			String redisYmlPath_state = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_state_redis.yml";//state-redis配置yml
			String mqUserYmlpath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "mq_user.yml";//rabbitmq配置yml
			String imCommYml = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "im_comm.yml";//im通用配置yml
			File redisStateFile = new File(redisYmlPath_state);//state-redis配置yml文件
			// Both redis files are handled the same way. Each match from addrs to the next ]
			// becomes "addrs: [" plus the list plus "]". The list has one entry per
			// comma-separated redis IP, all with the one port. Example: ip a,b and port 6379 give
			// "addrs: [a:6379,b:6379]". These lookups are outside the try above, so a missing
			// redis row throws to the caller.
			if (redisStateFile.exists() && redisStateFile.isFile()) {
				Map<String, String> redisMap = aroundMap.get("redis");
				String ip = redisMap.get("ip");
				String url = "";
				String port = redisMap.get("port");
				if (ip.contains(",")) {
					String[] ips = ip.split(",");
					for (String strIp : ips) {
						url += "," + strIp + ":" + port;
					}
					url = url.replaceFirst(",", "");
				} else {
					url = ip + ":" + port;
				}
				String targetStr = "addrs: [" + url + "]";
				SystemMigrationLogger.info("目标redis信息:" + targetStr);
				String fileStr = ZookeeperService.readFileToString(redisYmlPath_state);
				// The lazy pattern stops at the first ], and a match cannot cross a line break.
				// Each match is searched in the text read before the loop and then replaced in the
				// file by its own replaceFileStr pass.
				Pattern pattern = Pattern.compile("(addrs).*?(\\])");
				Matcher m = pattern.matcher(fileStr);
				while (m.find()) {
					String sourceStr = m.group();
					if (null != sourceStr) {
						SystemMigrationLogger.info("源redis需要被替换的信息:" + sourceStr);
						boolean replaceFlag = replaceFileStr(redisYmlPath_state, sourceStr, targetStr);
						SystemMigrationLogger.info("文件修改结束:" + redisYmlPath_state + "//replaceFlag:" + replaceFlag);
					}
				}
			} else {
				SystemMigrationLogger.info("需要修改的文件不存在:" + redisYmlPath_state);
			}
			File redisYmlFile = new File(redisYmlPath);//redis配置yml文件
			if (redisYmlFile.exists() && redisYmlFile.isFile()) {
				Map<String, String> redisMap = aroundMap.get("redis");
				String ip = redisMap.get("ip");
				String url = "";
				String port = redisMap.get("port");
				if (ip.contains(",")) {
					String[] ips = ip.split(",");
					for (String strIp : ips) {
						url += "," + strIp + ":" + port;
					}
					url = url.replaceFirst(",", "");
				} else {
					url = ip + ":" + port;
				}
				String targetStr = "addrs: [" + url + "]";
				SystemMigrationLogger.info("目标redis信息:" + targetStr);
				String fileStr = ZookeeperService.readFileToString(redisYmlPath);
				Pattern pattern = Pattern.compile("(addrs).*?(\\])");
				Matcher m = pattern.matcher(fileStr);
				while (m.find()) {
					String sourceStr = m.group();
					if (null != sourceStr) {
						SystemMigrationLogger.info("源redis需要被替换的信息:" + sourceStr);
						replaceFileStr(redisYmlPath, sourceStr, targetStr);
						SystemMigrationLogger.info("文件修改结束:" + redisYmlPath);
					}
				}
			} else {
				SystemMigrationLogger.info("需要修改的文件不存在:" + redisYmlPath);
			}
			File imCommFile = new File(imCommYml);//配置文件
			if (imCommFile.exists() && imCommFile.isFile()) {
				Map<String, String> nginxMap = aroundMap.get("nginx");
				Map<String, String> nginxMigrationMap = migrationArondMap.get("nginx");
				if (null != nginxMap && nginxMap.size() >= 1 && null != nginxMigrationMap && nginxMigrationMap.size() >= 1) {
					String lastIp = nginxMigrationMap.get("ip");
					String lastPort = nginxMigrationMap.get("port");
					String ip = nginxMap.get("ip");
					String port = nginxMap.get("port");
					// nginx rule: when the old port is set and does not contain 80, old ip:port
					// becomes new ip:port, or just the new ip when the new port contains 80.
					// Otherwise only the old ip is replaced by the new ip. Because contains is
					// used, a port such as 8080 counts as containing 80. Example: old a:8080 is
					// treated as having no port, so every a becomes b.
					if (null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")) {
						SystemMigrationLogger.info("replaceFileStr入参:" + lastIp + ":" + lastPort + "///////" + ip + ":" + port);
						if (null != port && port.length() > 0 && !port.contains("80")) {
							replaceFileStr(imCommYml, lastIp + ":" + lastPort, ip + ":" + port);
						} else {
							replaceFileStr(imCommYml, lastIp + ":" + lastPort, ip);
						}
					} else {
						replaceFileStr(imCommYml, lastIp, ip);
					}
					SystemMigrationLogger.info(imCommYml + "文件修改完成");
				} else {
					SystemMigrationLogger.info("nginx信息读取不到，请检查数据库表数据");
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + imCommYml);
			}
			File mongoFile = new File(mongoYmlPath);//mongo配置yml文件
			if (mongoFile.exists() && mongoFile.isFile()) {
				// For mongodb and rabbitmq only the IP text changes. Every occurrence of the old
				// IP in the file is replaced, including ones that belong to other settings.
				Map<String, String> mongoMap = aroundMap.get("mongodb");
				Map<String, String> migrationMongoMap = migrationArondMap.get("mongodb");
				if (null != mongoMap && mongoMap.size() >= 1 && null != migrationMongoMap && migrationMongoMap.size() >= 1) {
					String lastIp = migrationMongoMap.get("ip");
					String ip = mongoMap.get("ip");
					replaceFileStr(mongoYmlPath, lastIp, ip);
					SystemMigrationLogger.info(mongoYmlPath + "文件修改完成");
				} else {
					SystemMigrationLogger.info("mongo信息读取不到，请检查数据库表数据");
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + mongoYmlPath);
			}
			File mqUserFile = new File(mqUserYmlpath);//mq配置文件
			if (mqUserFile.exists() && mqUserFile.isFile()) {
				Map<String, String> mqMap = aroundMap.get("rabbitmq");
				Map<String, String> mqMigratioMap = migrationArondMap.get("rabbitmq");
				if (null != mqMap && mqMap.size() >= 1 && null != mqMigratioMap && mqMigratioMap.size() >= 1) {
					String ip = mqMap.get("ip");
					String lastIp = mqMigratioMap.get("ip");
					replaceFileStr(mqUserYmlpath, lastIp, ip);
					SystemMigrationLogger.info(mqUserYmlpath + "文件修改完成");
				} else {
					SystemMigrationLogger.info("rabbitmq信息读不到，请检查数据库表数据");
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + mqUserYmlpath);
			}
		} else {
			SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
			return false;
		}
		return true;
	}

	/**
	 * 处理weaver-im所需的gcc库，已存在bin/libc目录时直接返回true
	 */
	public boolean gccLibHandler(String imInstallPath) {
		// An existing bin/libc folder counts as already handled and returns true. Otherwise
		// bin/libc is created and gcc.zip from the migration root is unpacked next to itself.
		// gcc/lib/libstdc++.so.6.0.20 is then copied in as libstdc++.so.6, and start-all.sh gets
		// an export of LD_LIBRARY_PATH inserted after the startup prompt. true comes back only
		// when that script edit succeeds; every other outcome ends in false.
		String libcPath = imInstallPath + File.separator + "bin" + File.separator + "libc";
		File libcFile = new File(libcPath);
		if (null != libcFile && libcFile.exists() && libcFile.isDirectory()) {
			SystemMigrationLogger.info("新版本im迁移时已不再需要处理gcc问题");
			return true;
		} else {
			libcFile.mkdirs();
			String gccLibPath = ZipFolderService.MIGRATION_DIR + File.separator + "gcc.zip";
			SystemMigrationLogger.info("开始处理weaver-im所需的gcc的包:" + gccLibPath);
			File gccFile = new File(gccLibPath);
			if (gccFile.exists() && gccFile.isFile()) {
				// gcc.zip is unpacked into the migration root, and the gcc folder is then expected
				// there.
				ZipUtils.unpack(new File(gccLibPath), new File(gccFile.getParent()));
				SystemMigrationLogger.info("解压gcc.zip结束，开始给gcc文件夹赋权");
				File gccDir = new File(gccFile.getParent() + File.separator + "gcc");
				if (gccDir.exists() && gccDir.isDirectory()) {
					File libstdcFile = new File(gccDir.getAbsoluteFile() + File.separator + "lib" + File.separator + "libstdc++.so.6.0.20");
					if (null != libstdcFile && libstdcFile.exists() && libstdcFile.isFile()) {
						boolean cpoyFlag = FileUtil.copyFileUsingFileChannels(libstdcFile.getAbsolutePath(), libcPath + File.separator + "libstdc++.so.6");
						if (cpoyFlag) {
							SystemMigrationLogger.info("拷贝libstdc++.so.6完成，开始修改start-all.sh脚本");
							File startAllSh = new File(imInstallPath + File.separator + "bin" + File.separator + "start-all.sh");
							if (null != startAllSh && startAllSh.exists() && startAllSh.isFile()) {
								String content = ZookeeperService.readFileToString(startAllSh.getAbsolutePath());
								//在启动提示之后加入LD_LIBRARY_PATH的导出
								Pattern pattern = Pattern.compile("(正在启动IM服务).*?(\\\")");
								// The pattern runs from the startup prompt to the next double
								// quote. The match is replaced by the prompt, a closing quote, a
								// blank line, the export of bin/libc ahead of the existing
								// LD_LIBRARY_PATH, and a final line break. The method returns
								// inside the first iteration, so only the first match is handled.
								String target = "正在启动IM服务...\"\n\n" +
										"export LD_LIBRARY_PATH=" + imInstallPath + "/bin/libc/:$LD_LIBRARY_PATH\n";
								Matcher m = pattern.matcher(content);
								while (m.find()) {
									String sourceStr = m.group();
									if (null != sourceStr) {
										boolean flag = replaceFileStr(startAllSh.getAbsolutePath(), sourceStr, target + "\n");
										SystemMigrationLogger.info("gccLibHandler--->flag:" + flag);
										return flag;
									}
								}
							} else {
								SystemMigrationLogger.info("拷贝libstdc++.so.6失败libstdcFile:" + libstdcFile.getAbsolutePath());
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 向代理节点传输im配置文件
	 */
	public boolean tarnsportFileToRobotIM(String migrationUUid, String ip) {
		// On an XC platform the ssh-based variant is used instead. Otherwise imConfig.txt and
		// fileConfig.properties are uploaded together to two agent folders under the machine's
		// monitor folder: app/importantConfig and package/weaver-im-install/config. Only the
		// second upload decides the result; a failed first upload is only logged. When either
		// source file is missing, nothing is sent and true comes back.
		if (PlatformConfigHelper.isXC()) {
			return tarnsportFileToRobotIMXc(migrationUUid, ip);
		}
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		String robotImConfigPath = machineInfo.getMonitorDir() + File.separator + "app" + File.separator + "importantConfig";
		String robotImConfigPath2 = machineInfo.getMonitorDir() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config";
		boolean result;
		String resp;
		String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
		String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "fileConfig.properties";
		if (new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
			List<String> uploadList = new ArrayList<>();
			uploadList.add(imConfigPath);
			uploadList.add(fileConfigPath);
			SystemMigrationLogger.info("开始向代理节点传输迁移包：" + imConfigPath);
			resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath, uploadList);
			result = parseRs(resp);
			if (!result) {
				SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
			}
			resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath2, uploadList);
			SystemMigrationLogger.info("传输imConfig.txt--->resp：" + resp);
			result = parseRs(resp);
			if (!result) {
				SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
				return false;
			}
		}
		return true;
	}

	/**
	 * 信创环境下向代理节点传输im配置文件
	 */
	public boolean tarnsportFileToRobotIMXc(String migrationUUid, String ip) {
		// Sends each of the two files separately over ssh to both folders. The first folder path
		// goes through XcUtils.transToDomainsPath and the second does not. The results are only
		// shown to the user, and the method returns true in every case that does not throw.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		String robotImConfigPath = XcUtils.transToDomainsPath(machineInfo.getMonitorDir()) + File.separator + "app" + File.separator + "importantConfig";
		String robotImConfigPath2 = machineInfo.getMonitorDir() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config";
		String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
		String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "fileConfig.properties";
		if (new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
			List<String> uploadList = new ArrayList<>();
			uploadList.add(imConfigPath);
			uploadList.add(fileConfigPath);
			for (String conf : uploadList) {
				XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath);
				showMsg(String.format("向%s位置%s传输%s结果%s", ip, robotImConfigPath, conf, result.isSuccess()));
				XcShellResult result1 = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath2);
				showMsg(String.format("向%s位置%s传输%s结果%s", ip, robotImConfigPath2, conf, result1.isSuccess()));
			}
		}
		return true;
	}

    /**
     * @description: 替换imConfig.txt中的字符串，替换成功后将文件分发到各weaver-im节点
     * @return: void
     */
    public void updateImConfigTxt(String migrationUuid,String sourceStr,String targetStr){
        //文件路径
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
        // Nothing happens when no weaver-im server is registered or imConfig.txt is missing. After
        // sourceStr is replaced by targetStr, inputs in ip:port form also have their IP and port
        // replaced separately. Example: a:3306 to b:3307 also turns every remaining a into b and
        // every 3306 into 3307, including a 3306 that is part of a longer number.
        File file = new File(imConfigPath);
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        //没有weaver-im服务信息则不需要进行处理
        if(null == infoList || infoList.size() < 1){
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
            return;
        }
        boolean portFlag = sourceStr.contains(":");

        if(file.exists() && file.isFile()){
            try{
                // The call goes through the class name because replaceFileStr is static.
                boolean flagReplace = MigrationE10Service.replaceFileStr(file.getAbsolutePath(),sourceStr,targetStr);
                //再分别单独替换一次ip和端口
                if(portFlag && sourceStr.split(":").length > 1 && targetStr.contains(":") && targetStr.split(":").length > 1){
                    //数据库地址变更
                    String dbIp = sourceStr.split(":")[0];
                    String nowDbIp = targetStr.split(":")[0];

                    String nowPort = targetStr.split(":")[1];
                    String dbPort = sourceStr.split(":")[1];

                    MigrationE10Service.replaceFileStr(file.getAbsolutePath(),dbIp,nowDbIp);
                    MigrationE10Service.replaceFileStr(file.getAbsolutePath(),dbPort,nowPort);
                }
                SystemMigrationLogger.info("替换Imconfig.txt中的："+sourceStr+"为："+targetStr+"//是否成功:"+flagReplace);
                // The file is sent out only after the first replacement succeeds. Each IM node
                // gets it by a local copy on the fixed-id machine, or through its agent on any
                // other machine.
                if(flagReplace){
                    //装备都需要进行修改
                    //对于远程部署的，需要将该文件发送到对应装备进行处理
                    for(ServerInfo serverInfo : infoList){
                        boolean flag = false;
                        //E10一体化镜像用本地化方法进行搞定
                        if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                            flag = tarnsportFileToMasterIM(migrationUuid);
                        }else {
                            //进行远程调用
                            flag = tarnsportFileToRobotIM(migrationUuid,serverInfo.getMachineInfo().getIp());
                        }
                        SystemMigrationLogger.info("将处理好的imConfig.txt分发到对应节点是否完成:"+flag);
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理imConfig.txt替换curl中的字符串：抛出异常"+e.toString());
            }
        }
    }
    /**
     * @description: 主节点的IM的迁移更改，则直接将修改后的文件拷贝到对应的安装目录去
     * @param: migrationUUid
     * @return: boolean
     */
    public boolean tarnsportFileToMasterIM(String migrationUUid){
        //获取文件路径
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid+ File.separator + "imConfig.txt";
        String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid+ File.separator + "fileConfig.properties";
        // Copies imConfig.txt into package/weaver-im-install/config and app/importantConfig under
        // the monitor root, creating both folders when needed. It then copies
        // fileConfig.properties to the same two places. The result is true only when
        // fileConfig.properties exists; the copy results are logged, not checked.
        if(new File(imConfigPath).exists()){
            //Weaver-Im-Install目录的拷贝
            String targetImconfigPath = EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config"+File.separator+ "imConfig.txt";
            File imConfigDir1 = new File(EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config");
            if (!imConfigDir1.exists()) {
                imConfigDir1.mkdirs();
            }
            String targetImconfigPath2 = EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig"+File.separator+ "imConfig.txt";
            File imConfigDir2 = new File(EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig");
            if (!imConfigDir2.exists()) {
                imConfigDir2.mkdirs();
            }

            String targetFileConfigPath = EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config"+File.separator+ "fileConfig.properties";
            String targetFileConfigPath2 = EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig"+File.separator+ "fileConfig.properties";

            SystemMigrationLogger.info("拷贝文件targetImconfigPath:"+FileUtil.copyFileUsingFileChannels(imConfigPath,targetImconfigPath));
            SystemMigrationLogger.info("拷贝文件targetImconfigPath2:"+FileUtil.copyFileUsingFileChannels(imConfigPath,targetImconfigPath2));

            if(new File(fileConfigPath).exists()){
                SystemMigrationLogger.info("拷贝文件targetFileConfigPath:"+FileUtil.copyFileUsingFileChannels(fileConfigPath,targetFileConfigPath));
                SystemMigrationLogger.info("拷贝文件targetFileConfigPath2:"+FileUtil.copyFileUsingFileChannels(fileConfigPath,targetFileConfigPath2));
                return true;
            }
        }
        return false;
    }

    /**
     * @descriptiion: 修改imConfig.txt中迁移前后变化的地址：
     *          1、Nginx地址与端口变化
     *          2、redis地址变化、端口变化
     *          3、RabbitMQ地址变化
     *          4、mongodb地址变化
     *          5、nacos地址变化
     *          6、leveldb地址变化
     * @param: migrationUUid
     * @param: entity
     * @return: boolean
     */
    public boolean modifyImConfig(String migrationUUid, MigrationDistributeEntity entity) {
        //获取文件路径
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid+ File.separator + "imConfig.txt";
        // Rewrites imConfig.txt from old to new addresses in a fixed order: nginx, redis ip:port,
        // rabbitmq host keys, mongodb, nacos when a new nacos row exists, and finally leveldb.
        // Each service after nginx has its own try, so a missing row there is logged and the rest
        // continue. Missing nginx rows throw out of the method. The result is true only when both
        // leveldb IPs are known and that last replacement was made.
        File file = new File(imConfigPath);
        if(file.exists() && file.isFile()){
            //处理Nginx地址
            Map<String,Map<String,String>> map = getAroundInstallMsg();
            Map<String,String> nginxMap = map.get("nginx");
            String nowNginxIp = nginxMap.get("ip");
            String nowPort = nginxMap.get("port");
            //迁移前的地址
            Map<String,Map<String,String>> lastMap = getAroundInstallMsgMigration();
            Map<String,String> lastNginxMap = lastMap.get("nginx");
            String lastNginxIp = lastNginxMap.get("ip");
            String lastPort = lastNginxMap.get("port");
            SystemMigrationLogger.info("imConfig中前端地址修复:lastNginx:"+lastNginxIp+"//now:"+nowNginxIp);
            // Port rule as in weaverImAroundMsg: an old port that is empty or contains 80 means
            // only the IP is replaced. Otherwise old ip:port becomes new ip:port, or just the new
            // IP when the new port is empty or contains 80. Example: old a:9000 and new b:80 turn
            // every a:9000 into b.
            if(null == lastPort || lastPort.length() <= 0 || lastPort.contains("80")){
                //迁移前没有端口
                MigrationE10Service.replaceFileStr(imConfigPath,lastNginxIp,nowNginxIp);
            }else{
                //迁移前原来有端口
                if(null == nowPort || nowPort.length() <= 0 || nowPort.contains("80")){
                    //迁移后没有端口
                    MigrationE10Service.replaceFileStr(imConfigPath,(lastNginxIp+":"+lastPort),nowNginxIp);
                }else{
                    //迁移后有端口
                    MigrationE10Service.replaceFileStr(imConfigPath,(lastNginxIp+":"+lastPort),(nowNginxIp+":"+nowPort));
                }
            }
            //处理redis地址
            try{
                // redis is replaced as a single ip:port pair, so a comma-separated ip list is used
                // as one piece of text.
                Map<String,String> redisMap = map.get("redis");
                //格式为：192.168.1.1:6379
                String nowIpPort = redisMap.get("ip")+":"+redisMap.get("port");
                //迁移前的地址
                Map<String,String> lastRedisMap = lastMap.get("redis");
                //格式为：192.168.1.1:6379
                String lastIpPort = lastRedisMap.get("ip")+":"+lastRedisMap.get("port");
                boolean flag = MigrationE10Service.replaceFileStr(imConfigPath,lastIpPort,nowIpPort);
                SystemMigrationLogger.info("imConfig中redis地址修复:nowIpPort:"+nowIpPort+"//lastIpPort:"+lastIpPort+"///flag:"+flag);
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的redis地址异常:"+e.toString());
            }
            //处理rabbitmq地址
            try{
                // RABBITMQHOST and WEAVER_IM_ROCKERMQ_ADDR are replaced as key=ip text, so a line
                // changes only where the old IP directly follows the = sign.
                Map<String,String> mongoMap = map.get("rabbitmq");
                String nowMongoIp = "RABBITMQHOST="+mongoMap.get("ip");
                Map<String,String> lastMongoMap = lastMap.get("rabbitmq");
                String lastMongoIp = "RABBITMQHOST="+lastMongoMap.get("ip");
                boolean flag = MigrationE10Service.replaceFileStr(imConfigPath,lastMongoIp,nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:"+nowMongoIp+"//lastMongoIp:"+lastMongoIp+"///flag:"+flag);
                nowMongoIp = "WEAVER_IM_ROCKERMQ_ADDR="+mongoMap.get("ip");
                lastMongoIp = "WEAVER_IM_ROCKERMQ_ADDR="+lastMongoMap.get("ip");
                flag = MigrationE10Service.replaceFileStr(imConfigPath,lastMongoIp,nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:"+nowMongoIp+"//lastMongoIp:"+lastMongoIp+"///flag:"+flag);

            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的rabbitmq地址异常:"+e.toString());
            }
            //处理mongodb地址
            try{
                Map<String,String> mongoMap = map.get("mongodb");
                String nowMongoIp = "WEAVER_IM_MONGODB_IP="+mongoMap.get("ip");
                Map<String,String> lastMongoMap = lastMap.get("mongodb");
                String lastMongoIp = "WEAVER_IM_MONGODB_IP="+lastMongoMap.get("ip");
                boolean flag = MigrationE10Service.replaceFileStr(imConfigPath,lastMongoIp,nowMongoIp);
                SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:"+nowMongoIp+"//lastMongoIp:"+lastMongoIp+"///flag:"+flag);
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的mongodb地址异常:"+e.toString());
            }
            //WEAVER_IM_NACOS_IP
            try{
                //nacos地址
                if(map.containsKey("nacos")) {
                    // The nacos step runs only when the current table has a nacos row. A missing
                    // old nacos row throws into this catch.
                    Map<String,String> mongoMap = map.get("nacos");
                    String nowMongoIp = "WEAVER_IM_NACOS_IP="+mongoMap.get("ip");
                    Map<String,String> lastMongoMap = lastMap.get("nacos");
                    String lastMongoIp = "WEAVER_IM_NACOS_IP="+lastMongoMap.get("ip");
                    boolean flag = MigrationE10Service.replaceFileStr(imConfigPath,lastMongoIp,nowMongoIp);
                    SystemMigrationLogger.info("imConfig中mongo地址修复:nowMongoIp:"+nowMongoIp+"//lastMongoIp:"+lastMongoIp+"///flag:"+flag);
                }
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的nacos地址异常:"+e.toString());
            }
            //处理leveldb地址
            String nowLevelDbIp = getLeveldbMsg(migrationUUid,entity);
            // New leveldb IP: that of the first weaver-im-leveldb distribute entity, or this
            // entity's IP when there is none. Old IP: lastIp from migration_server_message for
            // weaver-im-leveldb, else for weaver-im. Every occurrence of the old IP text is
            // replaced.
            SystemMigrationLogger.info("获取到当前需要变更的leveldb地址为:"+nowLevelDbIp);
            String lastLeveDbIp =  getLastLevelDbIp();
            if(null != nowLevelDbIp && nowLevelDbIp.length() > 0 && null != lastLeveDbIp && lastLeveDbIp.length() > 0){
                MigrationE10Service.replaceFileStr(imConfigPath,lastLeveDbIp,nowLevelDbIp);
                return true;
            }
        }
        return false;
    }

    /**
     * @description:处理weaver-im-leveldb中的    cfg-slave:
     * 	                                  - addr: 172.27.2.91:31004
     *                                    keepalive: 0s
     *                                    role: 1
     *                                    state: 1 中的ip地址
     *                                   需要进行换ip
     * @return: void
     */
    public void handlerLeveldbCfg(){
        // For each registered weaver-im-leveldb server, the four cfg-slave.yml files under
        // etc/ppchat1, ppchat2, group1 and group2 get every IPv4-like address replaced by the
        // server's own IP. The fixed-id machine is edited here through replaceCfgSlave. Other
        // machines get a post to the agent's handlerLeveldbCfg handler, and a reply with status 0
        // forwards its msg as a warning.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
        if(null != infoList && infoList.size() > 0){
            //leveldb 一体化和单独部署的唯一区别就是 单独进行远程机器执行对应的处理就好
            for(ServerInfo serverInfo : infoList){
                String ip = serverInfo.getMachineInfo().getIp();
                String installPath = serverInfo.getInstallPath();
                //获取到对应文件目录
                String ppchatCfgSlavePath1 = installPath + File.separator + "etc" +File.separator + "ppchat1"+File.separator + "cfg-slave.yml";
                // The four paths are built the same way for local and remote servers, so the agent
                // receives the exact files to edit.
                String ppchatCfgSlavePath2 = installPath + File.separator + "etc" +File.separator + "ppchat2"+File.separator + "cfg-slave.yml";

                String graoupCfgSlavePath1 = installPath + File.separator + "etc" +File.separator + "group1"+File.separator + "cfg-slave.yml";
                String graoupCfgSlavePath2 = installPath + File.separator + "etc" +File.separator + "group2"+File.separator + "cfg-slave.yml";

                //本地化执行
                if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    //替换对应的文件
                    replaceCfgSlave(ppchatCfgSlavePath1,ip);
                    replaceCfgSlave(ppchatCfgSlavePath2,ip);
                    replaceCfgSlave(graoupCfgSlavePath1,ip);
                    replaceCfgSlave(graoupCfgSlavePath2,ip);
                }else{
                    //远程调用代理机器进行处理
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("ip",ip);
                    map.put("installPath",installPath);
                    map.put("ppchatCfgSlavePath1",ppchatCfgSlavePath1);
                    map.put("ppchatCfgSlavePath2",ppchatCfgSlavePath2);
                    map.put("graoupCfgSlavePath1",graoupCfgSlavePath1);
                    map.put("graoupCfgSlavePath2",graoupCfgSlavePath2);
                    String respon = HttpClient.doPostSecurity("handlerLeveldbCfg", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("处理handlerLeveldbCfg结果:"+respon);
                    try{
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null != jsonObject && null != jsonObject.getString("status") && "0".equals(jsonObject.getString("status"))){
                            String msg = jsonObject.getString("msg");
                            wsUtil.sendWsMessage(msg+",请联系李明确认是否可以忽略",0);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        wsUtil.sendWsMessage("修改代理节点leveldb中cfg-salve配置文件异常，联系李明确认是否可以忽略",0);
                        SystemMigrationLogger.info("处理handlerLeveldbCfg代理节点修改返回值抛出异常:"+e.toString());
                    }
                }
            }
        }else{
            SystemMigrationLogger.info("当前客户没有单独的weaver-im-leveldb不需要处理");
        }
    }


    /**
     * 将文件中出现的所有IPv4地址替换为指定ip
     */
    public void replaceCfgSlave(String filePath,String ip){
        // Each dotted group of four numbers is replaced by ip wherever that exact text appears in
        // the file, with one file-wide pass per match. Example: addr: a.b.c.d:31004 becomes addr:
        // ip:31004, keeping the port after the colon. The pattern does not check number ranges, so
        // a version string of four dotted numbers is replaced too. A missing file is reported to
        // the user.
        File file = new File(filePath);
        if(file.exists() && file.isFile()){
            String conent = NacosBakProperties.readFileToString(filePath);
            Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            Matcher  m = pattern.matcher(conent);
            while(m.find()){
                String sourceStr = m.group();
                if(null != sourceStr){
                    SystemMigrationLogger.info("handlerLeveldbCfg--->sourceStr:"+sourceStr+"///targetIp："+ip);
                    boolean flag = MigrationE10Service.replaceFileStr(file.getAbsolutePath(),sourceStr,ip);
                    SystemMigrationLogger.info("文件修改结束:"+file.getAbsolutePath()+"//flag:"+flag);
                    if(!flag){
                        SystemMigrationLogger.info(filePath+"修改IP失败,请联系李明确认是否有影响");
                        //主动发送消息告知
                        wsUtil.sendWsMessage(filePath+"修改IP失败,请联系李明确认是否有影响",0);
                    }
                }
            }
        }else{
            SystemMigrationLogger.info("该文件不存在，不进行修改王强要求的IP信息:"+filePath);
            wsUtil.sendWsMessage("该文件不存在，不进行修改王强要求的IP信息:"+filePath,0);
        }
    }
    /**
     * 将redis地址和IM集群IP写入imConfig.txt，并分发到各IM节点
     *
     * @param migrationUUid 迁移uuid
     */
    public void imconfigRedisConfig(String migrationUUid) {
        // Runs handlerLeveldbCfg first and only logs its failure. It then rebuilds imConfig.txt
        // line by line into imConfig.txt_bak. Any line containing WEAVER_DBPROXY_REDIS_IP,
        // WEAVER_STATE_REDIS_ADDR or WEAVER_HOOK_REDIS_ADDR becomes that key with the redis list
        // as its value. A line containing WEAVER_IM_CLUSTER_IPS becomes that key with the IM node
        // IPs. The _bak file replaces the original, and the result is pushed to every IM node.
        try {
            handlerLeveldbCfg();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理leveldb中的cfg-slave.yml异常:" + e.toString());
        }
        Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
        Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
        if (null == aroundMap || aroundMap.size() < 1 || null == migrationArondMap || migrationArondMap.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
            return;
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");// 获取部署完成后的im信息
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
            return;
        }
        //收集拼凑好的 WEAVER_DBPROXY_REDIS_IP
        String url = "";
        // Redis list: ip a,b with port 6379 gives a:6379,b:6379, and a single ip gives ip:port. A
        // missing redis row throws here and is not caught inside this method.
        String ip = aroundMap.get("redis").get("ip");
        String port = aroundMap.get("redis").get("port");
        if (ip.contains(",")) {
            String[] ips = ip.split(",");
            for (String strIp : ips) {
                url = url + "," + strIp + ":" + port;
            }
            url = url.replaceFirst(",", "");
        } else {
            url = (ip + ":" + port);
        }
        SystemMigrationLogger.info("imconfigRedisConfig---》" + url);
        //获取WEAVER_IM_CLUSTER_IPS
        String weaverIMIps = "";
        // The cluster IPs are the machine IPs of the registered weaver-im servers in registry
        // order. They are joined with commas once the leading comma is removed.
        try {
            for (ServerInfo info : infoList) {
                weaverIMIps = weaverIMIps + "," + info.getMachineInfo().getIp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取weaverIMIps抛出异常:" + weaverIMIps);
            return;
        }
        //去掉weaverIMIps 多余的逗号，如果一个都没有，就不进行文件处理了
        if (weaverIMIps.length() > 1) {
            weaverIMIps = weaverIMIps.replaceFirst(",", "");
        }
        SystemMigrationLogger.info("WEAVER_IM_CLUSTER_IPS:" + weaverIMIps);
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        if (!file.exists() || !file.isFile() || weaverIMIps.length() <= 0) {
            SystemMigrationLogger.info("找不到imconfig.txt文件，不需要进行处理");
            return;//直接退出不处理
        }
        //生成一个新的文件，新文件中存放变动后的内容
        SystemMigrationLogger.info("开始生成新的imConfig.txt_bak文件");
        try {
            File modifyBefore = new File(imConfigPath);
            File modifAfter = new File(imConfigPath + "_bak");
            BufferedReader reader = null;
            BufferedWriter writer = null;
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // contains finds the key anywhere in the line, so a line holding the key behind a
                // comment marker, or with extra text, is also replaced as a whole line.
                if (line.contains("WEAVER_DBPROXY_REDIS_IP")) {
                    line = "WEAVER_DBPROXY_REDIS_IP=" + url;
                }
                if (line.contains("WEAVER_STATE_REDIS_ADDR")) {
                    line = "WEAVER_STATE_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_HOOK_REDIS_ADDR")) {
                    line = "WEAVER_HOOK_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_IM_CLUSTER_IPS")) {
                    line = "WEAVER_IM_CLUSTER_IPS=" + weaverIMIps;
                }
                writer.write(line);
                writer.newLine();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理imConfig.txt信息抛出异常:" + e.toString());
        }
        //将新文件替换之前的旧文件
        File fileBak = new File(imConfigPath + "_bak");
        // The original is replaced only when the _bak file exists and holds more than one byte, so
        // an empty rewrite leaves the old file in place.
        if (fileBak.exists() && fileBak.isFile() && fileBak.length() > 1) {
            File fileBast = new File(imConfigPath);
            fileBast.delete();//删除旧文件
            fileBak.renameTo(new File(imConfigPath));//将新文件修改为原文件名
        }
        SystemMigrationLogger.info("imConfig.txt处理完成--》imconfigRedisConfig，将处理后的文件发发到对应im所在服务器");
        try {
            // The file is pushed to every IM node whether or not the rewrite above took place.
            for (ServerInfo serverInfo : infoList) {
                boolean flag = false;
                if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    flag = tarnsportFileToMasterIM(migrationUUid);
                } else {
                    flag = tarnsportFileToRobotIM(migrationUUid, serverInfo.getMachineInfo().getIp());
                }
                SystemMigrationLogger.info("将处理好的imConfig.txt分发到对应节点是否完成:" + flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("向各节点推送处理好的imConfig.txt报错:" + e.toString());
        }
    }

    /**
     * 迁移结尾处理leveldb中的数据
     *
     * @param migrationUUid 迁移uuid
     */
    public void migrationEndHandlerLevelDb(String migrationUUid) {
        //单机windows迁移到Linux的情况，不处理leveldb
        boolean isWindowsToLinux = false;
        // Skipped entirely for a standalone Windows-to-Linux migration. Otherwise imConfig.txt is
        // first refreshed and pushed by imconfigRedisConfig. Then, when more than one weaver-im
        // server is registered, each IM node's leveldb config files are pointed at one IP: the
        // first weaver-im-leveldb server's machine, or the first weaver-im server's machine when
        // no leveldb server exists.
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                + File.separator + "uuidFileWindowsToLinux.txt";
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()) {
            isWindowsToLinux = true;
        }
        if (isWindowsToLinux) {
            SystemMigrationLogger.info("当前为" + "windows迁移Linux，不需要处理leveldb相关问题");
            return;
        }
        try {
            imconfigRedisConfig(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //1.1获取leveldb所在节点IP，没有leveldb服务时取IM节点IP
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
            // With no leveldb server registered, the first weaver-im server's machine supplies the
            // IP.
            if (null == infoList || infoList.size() < 1) {
                infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            }
            if (null == infoList || infoList.size() < 1 || null == infoList.get(0) || null == infoList.get(0).getMachineInfo()) {
                return;
            }
            String ip = infoList.get(0).getMachineInfo().getIp();
            //2.1循环IM节点，远程操作leveldb
            List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            // With exactly one weaver-im server the method stops here, before any leveldb file is
            // touched.
            if (null != imInfoList && imInfoList.size() == 1) {
                SystemMigrationLogger.info("不存在多节点IM情况，不需要处理多节点levedb配置问题");
                return;
            }
            for (ServerInfo info : imInfoList) {
                //3.master节点本地处理，其余节点通过接口远程处理
                String weaverImPath = info.getInstallPath();
                // IM nodes on the fixed-id machine are edited through levelDbModify; others get a
                // post to the agent's migrationEndHandlerLevelDb handler, and the reply is only
                // logged.
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    SystemMigrationLogger.info("处理levlebdb:" + levelDbModify(weaverImPath, ip));
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ip", ip);
                    map.put("installPath", weaverImPath);
                    String respon = HttpClient.doPostSecurity("migrationEndHandlerLevelDb",
                            "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("处理leveldb结果:" + respon);

                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("处理leveldb问题抛出异常:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * leveldb处理真实方法实现
     */
    public boolean levelDbModify(String weaverImPath, String ip) {
        // Points six leveldb config files under config/etc at ip by running modifyLevelMsg on each
        // in turn. A missing file is only logged, and the rest continue. false comes back only
        // when an exception escapes one of those calls, so missing files still give true.
        File ppchatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_ppchat_leveldb.xml");
        File groupLevelXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_group_leveldb.xml");
        File groupLevelYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "leveldb-group.yml");
        File ppchatYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "leveldb-ppchat.yml");
        File helperGroupXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_helper_group-ldb.xml");
        File helperppChatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_helper_ppchat-ldb.xml");
        try {
            boolean flag = modifyLevelMsg(ppchatXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + ppchatXml + "失败");
            }
            flag = modifyLevelMsg(groupLevelXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + groupLevelXml + "失败");
            }
            flag = modifyLevelMsg(groupLevelYml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + groupLevelYml + "失败");
            }
            flag = modifyLevelMsg(ppchatYml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + ppchatYml + "失败");
            }
            flag = modifyLevelMsg(helperGroupXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + helperGroupXml + "失败");
            }
            flag = modifyLevelMsg(helperppChatXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + helperppChatXml + "失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 修改levledb文件配置文件中的ip，文件不存在时返回false
     */
    public boolean modifyLevelMsg(File file, String targetIp) {
        // Every address with four parts of 0 to 255 is replaced by targetIp, with one file-wide
        // literal replace per match. The separator in the pattern is an unescaped dot, which
        // matches any character, so number groups split by other characters, such as 10-20-30-40,
        // also match. true comes back whenever the file exists, even after an exception while
        // reading it.
        if (file.exists() && file.isFile()) {
            try {
                String fileStr = ZookeeperService.readFileToString(file.getAbsolutePath());
                Pattern pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))).){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))");
                Matcher m = pattern.matcher(fileStr);
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr) {
                        SystemMigrationLogger.info("leveldb中需要被替换的信息sourceStr:" + sourceStr + "///targetIp：" + targetIp);
                        replaceFileStr(file.getAbsolutePath(), sourceStr, targetIp);
                        SystemMigrationLogger.info("文件修改结束:" + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改leveldb中的信息出现异常:" + e.toString());
            }
        } else {
            SystemMigrationLogger.info("需要改文件不存在:" + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * 获取leveldb所在节点的IP，找不到leveldb服务时使用当前节点的IP
     *
     * @param migrationUUid 迁移uuid
     * @param entityNow     当前迁移节点实例对象
     * @return IP
     */
    public static String getLeveldbMsg(String migrationUUid, MigrationDistributeEntity entityNow) {
        // Returns the target IP of the first distribute entity whose name contains
        // weaver-im-leveldb. When no such entity exists it returns entityNow's IP.
        String ip = "";
        for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
            String serverName = entity.getServerName();
            if (serverName.contains("weaver-im-leveldb")) {
                ip = entity.getIp();
                SystemMigrationLogger.info("getLeveldbMsg:" + ip);
                return ip;
            }
        }
        ip = entityNow.getIp();
        SystemMigrationLogger.info("getLeveldbMsg-->IM:" + ip);
        return ip;
    }

    /**
     * 代理节点的weaver-im迁移包处理：解压、修改配置、重新打包
     *
     * @param entity         应用迁移节点实例对象
     * @param migration_uuid 迁移uuid
     * @param ip             代理节点IP
     * @return 是否处理成功
     */
    public boolean handleRobotNodeWeaverImMsg(MigrationDistributeEntity entity, String migration_uuid, String ip) {
        // Edits the weaver-im package before it leaves this machine. It unpacks the package into
        // the entity's source install path here and edits the unpacked weaver-im folder:
        // addresses, proxy.yml in standalone mode, leveldb IPs and imConfig.txt. It then pushes
        // imConfig.txt to the agent and zips the folder again under the original package name. The
        // edits therefore travel inside the package that migrationE10Server sends.
        String installPath = entity.getLastInstallPath();
        String sourceFileName = entity.getSourceFileName();
        String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
        File file = new File(sourceFileAbsPath);//找到通过接口传输过来的异地迁移包
        if (!file.exists()) {
            showMsg("严重问题，找不到打包文件:" + sourceFileAbsPath);
            return false;
        }
        String lastInstallPath = entity.getLastInstallPath();//取被记录的之前的部署目录
        if (null == lastInstallPath || lastInstallPath.length() < 1 || !lastInstallPath.contains(File.separator)) {
            showMsg("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath);
            return false;
        }
        if (lastInstallPath.endsWith(File.separator)) {
            lastInstallPath = lastInstallPath.substring(0, lastInstallPath.length() - 1);
        }
        String unzipServerPath = installPath;//实际需要部署在新的安装路径下
        if (new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory()) {
            SystemMigrationLogger.info("该路径已存在:" + unzipServerPath);
        }
        if (!new File(unzipServerPath).exists()) {
            new File(unzipServerPath).mkdirs();
        }
        try {
            //开始解压weaver-im
            SystemMigrationLogger.info("开始解压迁移包:" + sourceFileAbsPath + "//到指定文件夹下:" + unzipServerPath);
            // The package is unpacked into the source install path, and the weaver-im folder is
            // expected at installPath plus the server name.
            ZipUtils.unpack(new File(sourceFileAbsPath), new File(installPath));
            String weaverImDir = installPath + File.separator + entity.getServerName();//实际需要部署在新的安装路径下
            SystemMigrationLogger.info("weaverImDir：" + weaverImDir);
            //处理周边服务信息
            boolean flag = weaverImAroundMsg(weaverImDir);
            SystemMigrationLogger.info("修改im信息:" + flag);
            if (NacosService.isStandAlone()) {
                flag = productProxyYmlAndReplaceSource(weaverImDir);//单机版本修改proxy.yml文件
            }
            SystemMigrationLogger.info("修改proxy.yml文件结果:" + flag);
            // leveldb files are pointed at the entity's own target IP here, not at a separate
            // leveldb machine.
            flag = levelDbModify(weaverImDir, entity.getIp());//处理leveldb文件
            SystemMigrationLogger.info("修改levledb信息:" + flag);
            //修改imConfig.txt文件
            flag = modifyImConfig(migration_uuid, entity);
            SystemMigrationLogger.info("修改放入imconfig.txt信息:" + flag);
            //向代理节点放入imconfig.txt
            flag = tarnsportFileToRobotIM(migration_uuid, ip);
            SystemMigrationLogger.info("代理节点放入修改后的imconfig.txt信息:" + flag);
            if (flag) {
                //文件修改完成后重新打包，并删除临时解压目录
                File sourceFile = new File(sourceFileAbsPath);
                sourceFile.delete();
                boolean rebuilt = new ZipFolderService().zipForMigration(weaverImDir, sourceFileAbsPath, weaverImDir);
                File rebuildFile = new File(sourceFileAbsPath);
                // Only a rebuilt archive lets the whole installPath tree, not only weaverImDir, be
                // deleted; a failed rezip keeps the unpacked folder, the only copy left, and fails.
                if (rebuilt && rebuildFile.exists()) {
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + installPath);
                    deleteRecursively(new File(installPath));
                    return true;
                } else {
                    SystemMigrationLogger.info("重新打包失败，保留临时解压的iM文件夹:" + installPath);
                    return false;
                }
            } else {
                SystemMigrationLogger.info("处理替换weaver-im文件失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("robot节点处理IM信息抛出异常:" + e.toString());
        }
        return false;
    }

    /**
     * Deletes depth first. A symbolic link to a folder is not entered; only the link itself is
     * removed, so nothing outside the tree is deleted. Failed deletes are ignored.
     */
    private static void deleteRecursively(File target) {
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        target.delete();
    }

	/**
	 * 功能描述:实现将压缩包解压到目标主节点，更新server_machine中的数据
	 */
	public boolean migrationServerToMasterNode(MigrationDistributeEntity entity, String migration_uuid) {
		// Chooses the target path: the parent of the source path for weaver-im, the part before
		// weaver-im-leveldb-install for weaver-im-leveldb, and the entity's install path for
		// everything else. The package is then unpacked there. gateway and open-gateway scripts
		// are rewritten, weaver-im gets its full config rework, leveldb only a chmod, and other
		// services a catalina.sh rewrite. On success the server_machine update is queued in
		// updateE10ServerMachineSet.
		String installPath = entity.getInstallPath();
		boolean imflag = false;
		if (entity.getServerName().equals("weaver-im")) {
			/** weaver-im 解压到原安装路径的上级目录 */
			imflag = true;
			installPath = new File(entity.getLastInstallPath()).getParent();
		}

		if (entity.getServerName().equals("weaver-im-leveldb") && entity.getLastInstallPath().contains("weaver-im-leveldb-install")) {
			installPath = entity.getLastInstallPath().substring(0, entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
		}

		String sourceFileName = entity.getSourceFileName();
		String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
		File file = new File(sourceFileAbsPath);
		if (!file.exists()) {
			wsUtil.sendWsMessage("严重问题，找不到打包文件:" + sourceFileAbsPath, 0);
			SystemMigrationLogger.info("严重问题，找不到打包文件:" + sourceFileAbsPath);
			return false;
		}
		String lastInstallPath = entity.getLastInstallPath();

		String serverDirName = "";

		/** 判断子迁移程序是否windows迁移到linux */
		boolean isWindowsToLinux = false;
		String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
		// On the Windows-to-Linux path the folder name follows the same known-name rules as in
		// migrationE10Server. When no known name matches, serverDirName stays empty and the target
		// path itself is used.
		if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()
				&& NacosService.isStandAlone()) {
			isWindowsToLinux = true;

			if (lastInstallPath.contains("weaver-secondev-")) {
				serverDirName = "weaver-secondev-service";
			} else if (lastInstallPath.contains("weaver-intunifyauth-backserver")) {
				serverDirName = "weaver-intunifyauth-backserver-service";
			} else if (lastInstallPath.contains("E10")) {
				serverDirName = "E10";
			}
		} else {

			if (null == lastInstallPath || lastInstallPath.length() < 1 || !lastInstallPath.contains(File.separator)) {
				wsUtil.sendWsMessage("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath, 0);
				SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath);
				return false;
			}
			/**按照路径分割，拿到最后一层文件夹名称*/
			if (lastInstallPath.endsWith(File.separator)) {
				lastInstallPath.substring(0, lastInstallPath.length() - 1);
			}

			// The last path element becomes the folder name; for example, /old/svc/E10 gives E10.
			String[] arr = lastInstallPath.split(Pattern.quote(File.separator));
			serverDirName = arr[arr.length - 1];

			if (entity.getServerName().contains("weaver-im-leveldb")) {
				serverDirName = "weaver-im-leveldb-install";
			}

		}

		/**部署路径下的文件夹名称 eg:E10 ,file/E10/bin*/
		String unzipServerPath = installPath + File.separator + serverDirName;

		SystemMigrationLogger.info("unzipServerPath:" + unzipServerPath);

		if (new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory()) {
			SystemMigrationLogger.info("该路径已存在，进行强制覆盖迁移:" + unzipServerPath);
		}
		if (!new File(unzipServerPath).exists()) {
			new File(unzipServerPath).mkdirs();
		}
		try {
			SystemMigrationLogger.info("开始解压迁移包:" + sourceFileAbsPath + "//到指定文件夹下:" + unzipServerPath);
			File unzipFile = new File(installPath);
			// The package is unpacked into installPath. unzipServerPath is only created in
			// advance, and is used later for the logs folder and catalina.sh.
			ZipUtils.unpack(new File(sourceFileAbsPath), unzipFile);

			/** weaver-gateway特殊处理,修改启动脚本 */
			if (entity.getServerName().contains("weaver-gateway")) {

				SystemMigrationLogger.info("开始处理weaver-gateway启动脚本");

				// start.sh and stop.sh in the weaver-gateway folder get three literal swaps in
				// turn: old port to new, old nacos host:port to new, and the parent of the source
				// path to the new install path. These are plain text replaces, so any other
				// occurrence of the old port text in the scripts changes too.
				String lastNacosUrl = getNacosMap().get("lastNacosUrl");
				String nowNacosUrl = getNacosMap().get("nowNacosUrl");
				String lastport = entity.getLastPort();
				String nowPort = entity.getPort();
				//E10\weaver-gateway
				String startSh = installPath + File.separator + "weaver-gateway" + File.separator + "start.sh";
				String stopSh = installPath + File.separator + "weaver-gateway" + File.separator + "stop.sh";

				if (new File(startSh).exists() && new File(stopSh).exists()) {
					replaceFileStr(startSh, lastport, nowPort);
					replaceFileStr(stopSh, lastport, nowPort);
					SystemMigrationLogger.info("开始修改gateway的start.sh和stop.sh脚本中端口:" + lastport + "---->" + nowPort);

					replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
					SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本nacos地址:" + lastNacosUrl + "---->" + nowNacosUrl);

					String lastPath = new File(lastInstallPath).getParent();
					String nowPath = installPath;
					replaceFileStr(startSh, lastPath, nowPath);
					replaceFileStr(stopSh, lastPath, nowPath);
					SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本中安装路径:" + lastPath + "---->" + nowPath);
				} else {
					SystemMigrationLogger.info("找不到gateway的start.sh和stop.sh脚本:" + startSh + "//" + stopSh);
				}

				// When the entity's install path already contains weaver-gateway, regist.sh and
				// the unit file sit directly in installPath; otherwise they sit inside its
				// weaver-gateway folder. The unit file name carries the old port, for example
				// weaver-gateway_8090.service.
				String register_sh = "";
				String servicePath = "";
				if (entity.getInstallPath().contains("weaver-gateway")) {
					register_sh = installPath + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-gateway_" + entity.getLastPort() + ".service";
				} else {
					register_sh = installPath + File.separator + "weaver-gateway" + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-gateway" + File.separator + "weaver-gateway_" + entity.getLastPort() + ".service";
				}

				String lastPath = new File(entity.getLastInstallPath()).getParent();
				String nowPath = entity.getInstallPath();
				if (null != lastPath && null != nowPath) {
					boolean flag_register = replaceFileStr(register_sh, lastPath, nowPath);
					boolean flag_service = replaceFileStr(servicePath, lastPath, nowPath);
					SystemMigrationLogger.info("flag_register：" + flag_register + "//flag_service:" + flag_service);
				}

				// The nacos swap and a swap of every bare old IP happen only when both nacos URLs
				// are non-empty. When that branch runs, the dubbo host and escheduler executor
				// keys already hold the new IP before their own keyed swaps below.
				if (null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl
						&& nowNacosUrl.length() > 0) {
					boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(register_sh, entity.getLastIp(), entity.getIp());
					if (!nacosFlag) {
						wsUtil.sendWsMessage("waver-gateway修改sh文件失败,请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-gateway修改nacos配置是否成功:" + nacosFlag);
				} else {
					SystemMigrationLogger.info(
							"修改weaver-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:" + lastNacosUrl
									+ "//nowNacosUrl:" + nowNacosUrl);
				}

				String lastDubboIp = "dubbo.protocol.host=" + entity.getLastIp();
				String nowDubboIp = "dubbo.protocol.host=" + entity.getIp();
				boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
				if (!dubboFlag) {
					wsUtil.sendWsMessage("waver-gateway修改dubboFlag配置失败，请联系管理员", 0);
				}
				SystemMigrationLogger.info("waver-gateway修改dubbo配置是否成功:" + dubboFlag);

				String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getLastIp();
				String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getIp();
				boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix);
				SystemMigrationLogger.info("waver-gateway修改esFlag配置是否成功:" + esFlag);

				// Every occurrence of the old port text in regist.sh is replaced, not only the
				// gateway port setting.
				if (lastport.length() > 0 && nowPort.length() > 0) {

					boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
					if (!portFlag) {
						wsUtil.sendWsMessage("waver-gateway修改端口配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-gateway修改portFlag配置是否成功:" + portFlag);
				} else {
					SystemMigrationLogger.info("修改weaver-gateway/register.sh文件中port信息异常,lastport:" + lastport + "//nowPort:" + nowPort);
				}

				File lastServiceFile = new File(servicePath);
				if (!lastServiceFile.exists()) {
					SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:" + servicePath);
				}
				/**给安装目录赋权:chmod -R 755*/
				String command = "chmod -R 755 " + installPath;
				// chmod -R 755 covers the whole installPath. The unit file is then copied into
				// /lib/systemd/system under a name with the new port, and systemd is reloaded only
				// when the copy succeeded.
				UtilShell.getInstance();

				UtilShell.doLinuxShellByJava(command, 0L, null, null);

				String newServicePath = "/lib/systemd/system" + File.separator + "weaver-gateway_" + entity.getPort()
						+ ".service";

				boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
				if (newFlag) {
					String systemctlShell = "systemctl  daemon-reload";
					UtilShell.getInstance();

					UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
				}
				wsUtil.sendWsMessage("weaver-gateway启动脚本处理完成", 0);
			}
			/** weaver-open-gateway启动脚本处理 */

			if (entity.getServerName().contains("weaver-open-gateway")) {
				// Same steps as the gateway branch, applied to weaver-open-gateway, except that a
				// failed dubbo swap is only logged and no completion message is sent. A name
				// containing weaver-open-gateway does not contain weaver-gateway, so at most one
				// of the two branches runs.
				String lastNacosUrl = getNacosMap().get("lastNacosUrl");
				String nowNacosUrl = getNacosMap().get("nowNacosUrl");
				String startSh = installPath + File.separator + "weaver-open-gateway" + File.separator + "start.sh";
				String stopSh = installPath + File.separator + "weaver-open-gateway" + File.separator + "stop.sh";

				if (new File(startSh).exists() && new File(stopSh).exists()) {
					String lastPort = entity.getLastPort();
					String nowPort = entity.getPort();

					replaceFileStr(startSh, lastPort, nowPort);
					replaceFileStr(stopSh, lastPort, nowPort);
					SystemMigrationLogger.info("开始修改open-gateway的start.sh和stop.sh脚本中端口:" + lastPort + "---->" + nowPort);

					replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
					SystemMigrationLogger
							.info("修改opengateway的start.sh和stop.sh脚本nacos地址:" + lastNacosUrl + "---->" + nowNacosUrl);

					String lastPath = new File(lastInstallPath).getParent();
					String nowPath = installPath;
					replaceFileStr(startSh, lastPath, nowPath);
					replaceFileStr(stopSh, lastPath, nowPath);
					SystemMigrationLogger.info("修改open-gateway的start.sh和stop.sh脚本中安装路径:" + lastPath + "---->" + nowPath);
				} else {
					SystemMigrationLogger.info("找不到open-gateway的start.sh和stop.sh脚本:" + startSh + "//" + stopSh);

				}

				String register_sh = "";
				String servicePath = "";
				if (entity.getInstallPath().contains("weaver-open-gateway")) {
					register_sh = installPath + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-open-gateway_" + entity.getLastPort()
							+ ".service";
				} else {
					register_sh = installPath + File.separator + "weaver-open-gateway" + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-open-gateway" + File.separator
							+ "weaver-open-gateway_" + entity.getLastPort() + ".service";
				}
				String lastPath = new File(entity.getLastInstallPath()).getParent();
				String nowPath = entity.getInstallPath();
				if (null != lastPath && null != nowPath) {
					boolean flag_register = replaceFileStr(register_sh, lastPath, nowPath);
					boolean flag_service = replaceFileStr(servicePath, lastPath, nowPath);
					SystemMigrationLogger.info("flag_register：" + flag_register + "//flag_service:" + flag_service);
				}

				String lastport = entity.getLastPort();
				String nowPort = entity.getPort();
				if (null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl
						&& nowNacosUrl.length() > 0) {
					boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(register_sh, entity.getLastIp(), entity.getIp());
					if (!nacosFlag) {
						wsUtil.sendWsMessage("waver-open-gateway修改nacos配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-open-gateway修改nacos配置是否成功:" + nacosFlag);
				} else {
					SystemMigrationLogger
							.info("修改weaver-open-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:" + lastNacosUrl
									+ "//nowNacosUrl:" + nowNacosUrl);
				}

				String lastDubboIp = "dubbo.protocol.host=" + entity.getLastIp();
				String nowDubboIp = "dubbo.protocol.host=" + entity.getIp();
				boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
				if (!dubboFlag) {
					SystemMigrationLogger.info("waver-open-gateway修改dubboFlag配失败，请联系管理员");
				}
				SystemMigrationLogger.info("waver-open-gateway修改dubbo配置是否成功:" + dubboFlag);

				String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getLastIp();
				String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getIp();
				boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix);
				SystemMigrationLogger.info("waver-open-gateway修改esFlag配置是否成功:" + esFlag);

				if (lastport.length() > 0 && nowPort.length() > 0) {
					boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
					if (!portFlag) {
						wsUtil.sendWsMessage("waver-open-gateway修改端口配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-open-gateway修改portFlag配置是否成功:" + portFlag);
				} else {
					SystemMigrationLogger.info(
							"修改weaver-open-gateway/register.sh文件中port信息异常,lastport:" + lastport + "//nowPort:" + nowPort);
				}

				File lastServiceFile = new File(servicePath);
				if (!lastServiceFile.exists()) {
					SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:" + servicePath);
				}
				/**给安装目录赋权:chmod -R 755*/
				String command = "chmod -R 755 " + installPath;
				UtilShell.getInstance();

				UtilShell.doLinuxShellByJava(command, 0L, null, null);

				String newServicePath = "/lib/systemd/system" + File.separator + "weaver-open-gateway_"
						+ entity.getPort() + ".service";

				boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);

				if (newFlag) {
					String systemctlShell = "systemctl  daemon-reload";
					UtilShell.getInstance();

					UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
				}

			}

			/** 确保logs目录存在 */
			if (!new File(installPath + File.separator + serverDirName + File.separator + "logs").exists()) {
				// Creates installPath/serverDirName/logs when it is missing; for weaver-im this is
				// under the parent folder chosen above.
				new File(installPath + File.separator + serverDirName + File.separator + "logs").mkdirs();
			}

			boolean modfiyFlag = true;

			// weaver-im on this machine gets the same edits as in handleRobotNodeWeaverImMsg.
			// imConfig.txt is copied locally instead of pushed, and the gcc library step also
			// runs. The results are logged or reported, and none of them changes the return value.
			if (imflag) {
				/****** 进入主节点 ****/
				String weaverImDir = installPath + File.separator + entity.getServerName();
				SystemMigrationLogger.info("weaverImDir：" + weaverImDir);

				boolean flag = weaverImAroundMsg(weaverImDir);
				SystemMigrationLogger.info("修改im信息:" + flag);

				if (NacosService.isStandAlone()) {
					flag = productProxyYmlAndReplaceSource(weaverImDir);
				}

				SystemMigrationLogger.info("主节点weaver-im，修改proxy.yml是否成功" + flag);

				flag = levelDbModify(weaverImDir, entity.getIp());

				SystemMigrationLogger.info("修改levledb信息:" + flag);

				/**修改imconfig.txt*/
				flag = modifyImConfig(migration_uuid, entity);
				SystemMigrationLogger.info("修改放入imconfig.txt信息:" + flag);

				/**将修改后的imconfig.txt文件放入主节点*/
				flag = tarnsportFileToMasterIM(migration_uuid);
				SystemMigrationLogger.info("主节点放入修改后的imconfig.txt信息:" + flag);
				/**处理gcc等相关的包*/
				flag = gccLibHandler(weaverImDir);
				// A failed gcc step only warns the user; the chmod and the server_machine update
				// still follow.
				if (!flag) {
					wsUtil.sendWsMessage(
							"im所需gcc包处理失败，请手动核查检查weaver-im/bin/libc/下是否有libstdc++.so.6"
							, 0);
				}
				SystemMigrationLogger.info("开始处理gcc的包返回结果:" + flag);

				String cmd = "chmod -R  755 " + weaverImDir;
				UtilShell.getInstance();

				String responese = UtilShell.doLinuxShellByJava(cmd, 0L, null, null);
				SystemMigrationLogger.info("给IM文件夹赋权:" + cmd + "//赋权返回结果:" + responese);
			}
			/** 主节点leveldb赋权 */

			else if (entity.getServerName().contains("weaver-im-leveldb")) {
				// leveldb on this machine only has chmod -R 755 applied to its install path; its
				// config IPs are changed elsewhere.
				SystemMigrationLogger.info("主节点修改" + installPath + "启动脚本");
				String command = "chmod -R 755 " + installPath;
				UtilShell.getInstance();
				UtilShell.doLinuxShellByJava(command, 0L, null, null);
			}
			/**修改catalina.sh文件*/
			else if (!entity.getServerName().contains("weaver-im")) {
			
					// Other services have their catalina.sh rewritten through
					// modifyServerCatalinaSh. On the Windows-to-Linux path only chmod runs here,
					// and catalina.sh is left for the step after the loop in migrationE10Server.
					if (!isWindowsToLinux) {
						modfiyFlag = modifyServerCatalinaSh(unzipServerPath, entity.getLastIp(), entity.getIp(),
								entity.getLastInstallPath());
						if (!modfiyFlag) {
							wsUtil.sendWsMessage("修改" + entity.getServerName() + "catalina.sh脚本失败，请联系管理员", 0);
						}
					}else {
						SystemMigrationLogger.info("Windows迁移linux处理暂不处理catalina.sh脚本，最后调用WinParsePackToLinuxService.fixCatalinaShForAllService()统一处理");
						String command = "chmod -R 755 " + installPath;
						UtilShell.getInstance();
						UtilShell.doLinuxShellByJava(command, 0L, null, null);
					}
				
			}

			if (!modfiyFlag) {
				SystemMigrationLogger.info("赋权，修改catalina.sh脚本失败");

			} else {
				SystemMigrationLogger.info("迁移" + serverDirName + "成功，修改server_machine值");

				String machineId = entity.getMachineId();
				// The recorded path is the target install path plus the folder name, or the source
				// path for weaver-im and weaver-im-leveldb. The Windows-to-Linux form has no task
				// id condition, so it updates rows of that server name on that machine from any
				// task.
				String updateInstallPath = entity.getInstallPath() + File.separator + serverDirName;
				if (entity.getServerName().equals("weaver-im")) {
					updateInstallPath = entity.getLastInstallPath();
				}
				if (entity.getServerName().equals("weaver-im-leveldb")) {
					updateInstallPath = entity.getLastInstallPath();
				}

				String update_server_machineSql = " update server_machine set status =4 ,install_path='"
						+ updateInstallPath + "',enable=1 where task_Id='" + entity.getTaskId() + "' and server_name='"
						+ entity.getServerName() + "' and machine_id='" + machineId+"'";
				
				if (isWindowsToLinux) {
					
					update_server_machineSql = " update server_machine set status =4 ,install_path='"
							+ updateInstallPath + "',enable=1 where server_name='"
							+ entity.getServerName() + "' and machine_id='" + machineId+"'";
				}
				updateE10ServerMachineSet.add(update_server_machineSql);
				wsUtil.sendWsMessage("修改" + entity.getServerName() + "迁移配置完成", 0);
			}
			return modfiyFlag;
		} catch (Exception e) {
			SystemMigrationLogger.info("迁移抛出异常:" + e.toString());
			e.printStackTrace();
			return false;
		}
	}

    /**
     *  替换IM的include脚本及各weaver-im子服务start.sh中的源安装路径
     */
    public boolean handleWeaverImStartSh(String installPath,String sourceStartPath){

        // Replaces sourceStartPath with installPath in bin/include.sh and bin/include_stop.sh. It
        // then does the same in the start.sh of every direct subfolder whose lower-cased name
        // contains weaver-im. Missing include files are skipped by replaceFileStr. true comes back
        // when installPath lists at least one entry and no per-folder exception occurred; an empty
        // or unreadable installPath gives false.
        File[] fileImDir = new File(installPath).listFiles();
        String include_start_sh = installPath+File.separator+"bin"+File.separator+"include.sh";
        String include_stop_sh = installPath+File.separator+"bin"+File.separator+"include_stop.sh";
        try{
            boolean flag = replaceFileStr(include_start_sh,sourceStartPath,installPath);

            SystemMigrationLogger.info("修改"+include_start_sh+"//"+flag);
            flag =  replaceFileStr(include_stop_sh,sourceStartPath,installPath);
            SystemMigrationLogger.info("修改"+include_stop_sh+"//"+flag);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(null != fileImDir && fileImDir.length >0){
            for(File file : fileImDir){
                try{
                    String startPath = file.getAbsoluteFile()+File.separator+"start.sh";

                    // A folder whose start.sh is missing is passed over without failing the
                    // method.
                    if(file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile() ){

                        //修改start.sh中的源安装路径
                        boolean flag = replaceFileStr(startPath,sourceStartPath,installPath);
                        SystemMigrationLogger.info("修改"+file.getName()+"启动脚本："+flag);

                    }

                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("wevaer-im服务获取statr.sh脚本信息异常:"+e.toString()+"//path:"+file.getAbsolutePath());
                    return false;
                }
            }

            return true;
        }

        SystemMigrationLogger.info("严重异常：检测不到IM子服务文件夹:"+installPath);
        return false;
    }


    /**
     *  处理catalina.sh 文件中的JDK export 路径问题
     */
    public boolean exportJavaHomePath(String jdkPath,String catalinaPath){
        // Collects every line that matches export, whitespace, JAVA_HOME and then anything. It
        // then replaces that line's text, wherever it appears in the file, with export
        // JAVA_HOME=jdkPath. matches() needs the whole line to fit, so an indented export line is
        // not collected. false comes back when no line is found, or on any error, including a
        // missing file; otherwise true, whatever the replacements return.
        try{
            List<String> exportJDKList = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new FileReader(catalinaPath));
            String line;
            // 使用正则表达式匹配包含export JAVA_HOME 的行
            Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");

            while ((line = reader.readLine()) != null) {
                Matcher matcher = regex.matcher(line);
                if (matcher.matches()) {
                    exportJDKList.add(line);
                }
            }
            reader.close();
            if(null != exportJDKList && exportJDKList.size() >0){
               for(String str : exportJDKList){
                   //替换为配置的JDK路径
                   String target = "export JAVA_HOME="+jdkPath;
                   // Each collected line is replaced in its own file-wide pass, so identical lines
                   // are all changed by the first pass.
                   replaceFileStr(catalinaPath,str,target);
               }
               return true;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理catalina.sh中的export jdk问题");
            return false;
        }
    }

    /**
     * The first two branches compare the whole path by equals, so they apply only when installPath
     * is exactly weaver-im or weaver-im-leveldb. The gateway branches use contains and return true
     * at once. Otherwise, for a folder, bin/catalina.sh gets JAVA_HOME, namespace and install path
     * rewritten, then dubbo, escheduler and nacos or nginx. The result is that of
     * replaceFileDubboAndNacosStr.
     */
    public  boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp,String sourceInstallPath){
        if(installPath.equals("weaver-im") ){

            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");

            String command = "chmod -R 755 "+installPath;
            UtilShell utilshell = UtilShell.getInstance();
            utilshell.doLinuxShellByJava(command, 0L, null, null);

           return handleWeaverImStartSh(installPath,sourceInstallPath);


        }else if(installPath.equals("weaver-im-leveldb")){

            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");

            String command = "chmod -R 755 "+installPath;
            UtilShell utilshell = UtilShell.getInstance();
            utilshell.doLinuxShellByJava(command, 0L, null, null);

            return true;
        }else if(installPath.contains("weaver-gateway")){

            SystemMigrationLogger.info("修改gateWay信息在上一步已完成");

            return true;
        }else if(installPath.contains("weaver-open-gateway")){

            SystemMigrationLogger.info("修改open-gateWay信息在上一步已完成");

            return true;
        }else {

            SystemMigrationLogger.info("修改常规服务启动");

            if (null != new File(installPath) && new File(installPath).isDirectory()){

                String catalina_sh_path = installPath+File.separator +"bin"+File.separator+"catalina.sh";
                // The JDK folder comes from jdk_dir in the install config. A false from
                // exportJavaHomePath is only logged.
                String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
                //处理JAVA_HOME
                boolean falg = exportJavaHomePath(jdkPath,catalina_sh_path);

                SystemMigrationLogger.info("JDK路径处理结果:"+falg+"///jdkPath:"+jdkPath);


                String newNameSpace = EnvCheck.getParamConfigNameSpace();
                SystemMigrationLogger.info("newNameSpace:"+newNameSpace);
                // The namespace swap runs only when both the new and the old namespace have more
                // than one character.
                if(null != newNameSpace && newNameSpace.length() >1) {
                    String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                    SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                    if(null != sourceNameSpace && sourceNameSpace.length() >1) {
                        boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                        SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                    }
                }

                // chmod -R 755 runs on the service folder before the path and IP swaps, and only
                // when catalina.sh exists.
                if(null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()){
                    //catalina.sh文件中源服务器ip替换成目标服务器ip--dubbo
                    String command = "chmod -R 755 "+installPath;
                    UtilShell utilshell = UtilShell.getInstance();
                    utilshell.doLinuxShellByJava(command, 0L, null, null);

                    SystemMigrationLogger.info("开始替换："+catalina_sh_path+"//中的源ip为目标ip");
                    //catalina.sh中的源安装路径替换为目标路径
                     String sourceStrtPath = new File(sourceInstallPath).getAbsolutePath();
                     if(sourceStrtPath.endsWith(File.separator)){
                         sourceStrtPath = sourceStrtPath.substring(0,sourceStrtPath.length()-1);
                     }

                     String targetPath = installPath;
                    if(targetPath.endsWith(File.separator)){
                        targetPath = targetPath.substring(0,targetPath.length()-1);
                    }

                     replaceFileStr(catalina_sh_path,sourceStrtPath,targetPath);

                    return replaceFileDubboAndNacosStr(catalina_sh_path,sourceIp,targetIp);
                }else{
                    SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                    return false;
                }
            }else{
                SystemMigrationLogger.info("当前路径不是一个文件夹installPath:"+installPath);
                return false;
            }

        }

    }




    /**
     *  替换dubbo和escheduler中的ip配置，以及nacos（单体环境为nginx）地址
     */
    public static boolean replaceFileDubboAndNacosStr(String filePath,String sourceStr,String targetStr){
        // Makes three rewrites of filePath, each reading the whole file and writing it back.
        // dubbo.protocol.host=sourceStr becomes the target IP,
        // weaver.escheduler.executor.ip=sourceStr likewise, and then either the nginx address
        // (standalone) or the nacos host:port (otherwise) is replaced. A read or write error in
        // the first two steps gives false at once.
        String sourceStrDubbo = "dubbo.protocol.host="+sourceStr;
        String targetStrDubbo = "dubbo.protocol.host="+targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) { // 循环读取
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            // Keyed replace: the IP changes only where it directly follows dubbo.protocol.host=.
            str = str.replace(sourceStrDubbo, targetStrDubbo);

            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }

        //weaver.escheduler.executor.ip
        String sourceStrEs = "weaver.escheduler.executor.ip="+sourceStr;
        // Same keyed replace for the escheduler executor IP, on a fresh read of the file the dubbo
        // step just wrote.
        String targetStrEs = "weaver.escheduler.executor.ip="+targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) { // 循环读取
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            str = str.replace(sourceStrEs, targetStrEs);

            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }

        //获取新老服务的nacos主机信息，进行替换
       if(NacosService.isStandAlone()){
           // In standalone mode the result is true once the nginx replace has run, whatever
           // replaceFileStr returns. Missing nginx rows in either table throw, and that exception
           // is not caught inside this method.
           SystemMigrationLogger.info("单体环境，中间件不需要替换nacos相关配置,替换nginx地址开始");
           Map<String,Map<String,String>> aroundMap = getAroundInstallMsg();
           Map<String,Map<String,String>> migrationArondMap = getAroundInstallMsgMigration();
           Map<String,String> nginxMap = aroundMap.get("nginx");
           Map<String,String> nginxMigrationMap = migrationArondMap.get("nginx");

           String lastIp = nginxMigrationMap.get("ip");
           String lastPort = nginxMigrationMap.get("port");

           String ip = nginxMap.get("ip");
           String port = nginxMap.get("port");

           //源环境nginx端口不含80时，新环境端口含80则只替换为ip，否则替换为ip:端口
           if(null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")){
               String lastNginxUrl = lastIp+":"+lastPort;
               String nowNginxUrl = ip+":"+port;
               if(null != port && port.length() > 0 && port.contains("80")){
                   replaceFileStr(filePath,lastNginxUrl,ip);
               }else{
                   replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
               }
           }else {
               // This branch is reached when the old port is empty or contains 80, and ip:port is
               // still used on both sides. Example: old a:80 and new b:8080 turn every a:80 into
               // b:8080.
               String lastNginxUrl = lastIp+":"+lastPort;
               String nowNginxUrl = ip+":"+port;
               replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
           }
          return true;
       }else{
           SystemMigrationLogger.info("dubbo配置修改完成，开始修改nacos配置");
           Map<String,String> nacosMap = getNacosMap();
           // getNacosMap returns either null or a map with exactly two keys, so this check fails
           // only when the nacos rows could not be read.
           if(null != nacosMap && nacosMap.size() ==2){
               String lastNacosUrl = nacosMap.get("lastNacosUrl");
               String nowNacosUrl = nacosMap.get("nowNacosUrl");
               SystemMigrationLogger.info("开始修改配置，将"+lastNacosUrl+"///修改为:"+nowNacosUrl);
               try{
                   FileReader fis = new FileReader(filePath);
                   char[] data = new char[1024];
                   int rn = 0;
                   StringBuilder sb = new StringBuilder();

                   while ((rn = fis.read(data)) > 0) { // 循环读取
                       String str = String.valueOf(data, 0, rn);
                       sb.append(str);
                   }
                   fis.close();
                   String str = sb.toString();
                   // Plain replace of old nacos host:port with the new one anywhere in the file.
                   str = str.replace(lastNacosUrl, nowNacosUrl);

                   FileWriter out = new FileWriter(filePath);
                   out.write(str.toCharArray());
                   out.close();

                   SystemMigrationLogger.info("修改"+filePath+"//中nacos配置成功");
               }catch (Exception e){
                   e.printStackTrace();
                   return  false;
               }
           }else{
               SystemMigrationLogger.info("修改tomcat中间件的catalina.sh中nacos配置失败:");
               return false;
           }
            return true;
       }
    }

    /**
     * Selects ip and port of the non-deleted nginx rows in around_server_migration;
     * getSourceNginxPort uses the first row.
     */
    private static String querySourceNginxPortSql = "select ip,port from around_server_migration where deleted =0 and type ='nginx'";

    /**
     * Returns the first row's port as text, or an empty string when no row is found or the port is
     * empty. A row whose port is null throws from toString.
     */
    public static  String getSourceNginxPort(){
        List<Map<String,Object>> souceNgList = jdbcTemplate.queryForList(querySourceNginxPortSql);
        if(null != souceNgList && souceNgList.size() >0){
            Map<String,Object> map = souceNgList.get(0);
            if(null != map && map.size() >0){
                String port = map.get("port").toString();
                SystemMigrationLogger.info("获取到源Nginx端口为:"+port);
                if (null != port && port.length() > 0) {
                    return port;
                }
            }
        }
        SystemMigrationLogger.info("获取源nginx端口失败，"+querySourceNginxPortSql +"，查询到的结果异常");
        return "";
    }


    /**
     *  批量替换配置方法
     */
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr){
        // Reads the whole file in 1024-character chunks, replaces every literal occurrence of
        // sourceStr with targetStr (no regex) and writes the text back over the file. true means
        // the file was written, not that anything changed: no match still gives true. A missing
        // file is logged and also gives true. false comes back only when reading or writing
        // throws.
        if(new File(filePath).exists() && new File(filePath).isFile()) {

            try {
                // FileReader and FileWriter use the platform default charset, so the text is
                // decoded and written back in that charset.
                FileReader fis = new FileReader(filePath);
                char[] data = new char[1024];
                int rn = 0;
                StringBuilder sb = new StringBuilder();
                while ((rn = fis.read(data)) > 0) { // 循环读取
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
                fis.close();
                String str = sb.toString();
                // String.replace with an empty sourceStr inserts targetStr between every pair of
                // characters, so callers must not pass an empty search text.
                str = str.replace(sourceStr, targetStr);

                FileWriter out = new FileWriter(filePath);
                out.write(str.toCharArray());
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            SystemMigrationLogger.info("批量替换配置，但配置文件不存在："+filePath);
            return true;
        }

    }

    /**
     * Returns the source-side leveldb IP: lastIp of the first migration_server_message row for
     * weaver-im-leveldb. A null or empty ip, no row at all, or a query error give null. An empty
     * leveldb ip does not fall back to weaver-im.
     */
    public static String getLastLevelDbIp(){

        String sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im-leveldb'" ;

        try{

            List<Map<String,Object>> levelDbList = jdbcTemplate.queryForList(sql);
            if(null != levelDbList && levelDbList.size() >0){
                Map<String,Object> lastDBMap = levelDbList.get(0);
                String ip = lastDBMap.get("ip").toString();
                if(null != ip && ip.length() >0){
                    return ip;
                }else{
                    return null;
                }
            }else{
                //没有weaver-im-leveldb记录时取weaver-im的ip
                sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im'" ;
                // Fallback used only when no weaver-im-leveldb row exists: the first weaver-im
                // row's lastIp.
                levelDbList = jdbcTemplate.queryForList(sql);
                if(null != levelDbList && levelDbList.size() >0){
                    Map<String,Object> lastDBMap = levelDbList.get(0);
                    String ip = lastDBMap.get("ip").toString();
                    if(null != ip && ip.length() >0){
                        return ip;
                    }else{
                        return null;
                    }
                }else{
                    return null;
                }
            }


        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取源环境leveldb信息失败");
            return null;
        }
    }

    /**
     * Both queries select the ip and port of the non-deleted nacos rows: the first from
     * around_server_migration, the second from around_server.
     */
    private static String query_bak_nginxSql = " select ip,port from around_server_migration where deleted=0 and type='nacos' " ;
    private static String query_now_nginxSql = " select ip,port from around_server where deleted=0 and type='nacos' " ;


    /**
     * Returns lastNacosUrl and nowNacosUrl as ip:port strings. It returns null when there is no
     * old nacos row, when there is no new row (get(0) on an empty list throws and is caught), or
     * on any query error. Null columns become the text null.
     */
    public static Map<String,String> getNacosMap(){
        try{
            List<Map<String,Object>> bakMapList = jdbcTemplate.queryForList(query_bak_nginxSql);
            if (null != bakMapList && bakMapList.size() >0){
                String bak_ip = bakMapList.get(0).get("ip")+"";
                String bak_port = bakMapList.get(0).get("port")+"";
                Map<String,String> resultMap = new HashMap<>();
                resultMap.put("lastNacosUrl",bak_ip+":"+bak_port);

                List<Map<String,Object>> nowMapList = jdbcTemplate.queryForList(query_now_nginxSql);
                String now_ip = nowMapList.get(0).get("ip")+"";
                String now_port = nowMapList.get(0).get("port")+"";
                resultMap.put("nowNacosUrl",now_ip+":"+now_port);
                return resultMap;

            }else{
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取新老nacos地址失败");
            return null;
        }
    }

    /**
     * Rewrites the Tomcat catalina.sh settings (paths, JDK, namespace, nginx and
     * service addresses) when a Windows environment is migrated to Linux.
     */
    public void hanlderWindowsToLinuxCatalinash(){
        // For each E10 Java server on the fixed-id machine, rewrites bin/catalina.sh: JAVA_HOME,
        // namespace, and fixed literal path prefixes, which become the parent of the install path
        // and the configured JDK folder. A fixed literal host:port becomes the current nginx. For
        // weaver-secondev-service and E10 servers, fixed literal URLs become the live server
        // lists. Servers on other machines are only logged. A missing install parent or no E10
        // server ends the whole method.
        SystemMigrationLogger.info("windows迁移linux环境，开始处理Tomcat的catailin.sh脚本");

        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        if(null == infoList || infoList.size() < 1){
            wsUtil.sendWsMessage("没有找到tomcat服务，请联系王工排查",1);
            return;
        }
        List<Map<String,Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        // As in weaverImAroundMsg, rows lacking an ip or a port are removed before the URL is
        // built.
        mapList.removeIf(map -> map.get("ip") == null || map.get("port") == null);
        if(null == mapList || mapList.size() < 1 ){
            SystemMigrationLogger.info("Windows迁移linux环境，无法获取当前nginx地址，请联系王工排查");
            return;
        }
        // Only the last nginx entry is kept. With two entries, the second one's ip:port wins.
        String nowNginxUrl = "";
        for(Map<String,Object> map : mapList){
            String ip = map.get("ip") + "";
            String port = map.get("port") + "";
            nowNginxUrl = ip + ":" + port;
        }
        for (ServerInfo serverInfo : infoList) {
            String machineId = serverInfo.getMachineInfo().getId();
            String installPath = serverInfo.getInstallPath();
            // The parent of the install path replaces the literal prefixes below. Example: install
            // path /new/E10 gives /new.
            String parentInstallPath = new File(installPath).getParent();
            if(null == parentInstallPath || parentInstallPath.length() < 1){
                wsUtil.sendWsMessage("找不到"+serverInfo.getIpPortServerName()+"服务安装路径，请联系王工排查",1);
                return;
            }
            if(parentInstallPath.endsWith(File.separator)){
                parentInstallPath = parentInstallPath.substring(0,parentInstallPath.length() - 1);
            }

            String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)){
                boolean falg = exportJavaHomePath(jdkPath,catalina_sh_path);
                SystemMigrationLogger.info("JDK路径处理结果:"+falg+"///jdkPath:"+jdkPath);
                String newNameSpace = EnvCheck.getParamConfigNameSpace();
                SystemMigrationLogger.info("newNameSpace:"+newNameSpace);
                if(null != newNameSpace && newNameSpace.length() > 1){
                    String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                    SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                    if(null != sourceNameSpace && sourceNameSpace.length() > 1 ){
                        boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                        SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                    }
                }
                // A missing catalina.sh is only logged. The replaces below then skip it, because
                // replaceFileStr ignores missing files.
                if(null==new File(catalina_sh_path) || !new File(catalina_sh_path).isFile()){
                    SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                }
                String command = "chmod -R 755 "+installPath;
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(command,0L,null,null);

                SystemMigrationLogger.info("开始处理路径问题");
                // The two longer literals are replaced before the shorter one they begin with. In
                // the reverse order the shorter swap would change them first, and they would no
                // longer match.
                boolean replaceFlag = replaceFileStr(catalina_sh_path,"/opt/3242/e10-server0",parentInstallPath);
                if(!replaceFlag){
                    wsUtil.sendWsMessage("替换"+serverInfo.getIpPortServerName()+"部署路径路径失败，请联系王工排查",0);
                }
                replaceFileStr(catalina_sh_path,"/opt/3242/jdk",jdkPath);
                replaceFlag = replaceFileStr(catalina_sh_path,"/opt/3242",parentInstallPath);
                SystemMigrationLogger.info("开始处理nginx端口信息");
                // The nginx literal is replaced by ip:port of the last nginx row kept above. A
                // false here is reported to the user.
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

                if(e10AddressUrl.length() < 1){
                    wsUtil.sendWsMessage("找不到E10服务地址，请联系王工排查",0);
                    return;
                }

                if(otherAddressUrl.length() < 1){
                    SystemMigrationLogger.info("获取不到除E10外其他业务服务");
                }

                // The leading comma is removed only when the list is non-empty. An empty list
                // stays empty for the E10 fallback below.
                if(otherAddressUrl.contains(",")){
                    otherAddressUrl = otherAddressUrl.replaceFirst(",","");
                }
                e10AddressUrl = e10AddressUrl.replaceFirst(",","");
                // A weaver-secondev-service server gets its fixed literal URL replaced by the E10
                // list.
                if(serverInfo.getServerName().contains("weaver-secondev-service")){
                    replaceFlag = replaceFileStr(catalina_sh_path,"http://10.12.251.55:23000",e10AddressUrl);
                    SystemMigrationLogger.info( replaceFlag + "替换secondev服务catalinas.sh中E10地址信息:"+e10AddressUrl);
                }
                // An E10 server with no secondev servers registered gets the E10 list itself in
                // place of the other-service list.
                if(serverInfo.getServerName().contains("E10")){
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
