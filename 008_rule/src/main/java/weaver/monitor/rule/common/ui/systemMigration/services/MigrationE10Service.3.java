package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class MigrationE10Service {
    protected MigrationWsUtil wsUtil = null;


    protected static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    public static Set<String> updateE10ServerMachineSet = new HashSet<>();



    /**
     * 迁移E10微服务：向目标节点传输迁移包，调用代理节点解压和修改配置，再修改Tomcat端口和shutdown端口
     */
    public void migrationE10Server(String taskId) {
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
        if (!roboCheckResFlag) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务",1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return;
        }
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
        boolean isWinToLinuxMigration  = false;
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()){
            boolean windowsToLinuxFlag = new WinParsePackToLinuxService().parsePackToLinux(wsUtil);
            if(!windowsToLinuxFlag){
                wsUtil.sendWsMessage("windwos迁移linux过程，处理E10文件失败，请检查日志",1);
                return;
            }
        }
        //为了将weaver-im尽可能后执行，集合确定顺序迁移，单个处理
        List<MigrationDistributeEntity> listEntity = new ArrayList<>();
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
            int shutDownStart = 9300;
            for (MigrationDistributeEntity entity : listEntity) {
                String isMasterNode = entity.getIsMasterNode();
                if(SystemUtils.IS_OS_WINDOWS) {
                    wsUtil.sendWsMessage("开始迁移服务:" + entity.getSourceFileName() + "//迁移目标服务器：" + entity.getIp(), 0);
                }
                SystemMigrationLogger.info("开始迁移服务:" + entity.getSourceFileName() + "//迁移目标：" + entity.getIp() + "///迁移目标服务器是否是主节点:" + isMasterNode);
                if ("1".equals(isMasterNode)) {
                    boolean masterMigrationFlag = migrationServerToMasterNode(entity, migration_uuid);
                    if (!masterMigrationFlag) {
                        wsUtil.sendWsMessage("迁移该服务失败:" + entity.getServerName(), 0);
                        SystemMigrationLogger.info("迁移该服务失败:" + entity.getServerName());
                        continue;
                    }
                } else {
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
                        isWindowsToLinux = true;
                        if(lastInstallPath.contains("weaver-secondev-")){
                            serverDirName ="weaver-secondev-service";
                        }else if(lastInstallPath.contains("weaver-intunifyauth-backserver")){
                            serverDirName ="weaver-intunifyauth-backserver-service";
                        }else if(lastInstallPath.contains("E10")){
                            serverDirName ="E10";
                        }
                    }else{
                        String[] arr = lastInstallPath.split(File.separator);
                        serverDirName = arr[arr.length - 1];
                        if (entity.getServerName().contains("weaver-im-leveldb")) {
                            serverDirName = "weaver-im-leveldb-install";
                        }
                    }
                    if(isWindowsToLinux){
                        SystemMigrationLogger.info(serverDirName+",windwos环境迁移Linux环境installPath："+installPath);
                    }else{
                        if(null == lastInstallPath || lastInstallPath.length()<1 || !lastInstallPath.contains(File.separator)){
                            SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停该服务迁移lastInstallPath:"+lastInstallPath);
                            continue;
                        }
                        if(lastInstallPath.endsWith(File.separator)){
                            lastInstallPath = lastInstallPath.substring(0,lastInstallPath.length()-1);
                        }
                    }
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
                            respon = HttpClient.doPostSecurity("migrationWindowsToLinux", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        }else{
                            respon = HttpClient.doPostSecurity("migrationE10MicroServer", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        }
                        SystemMigrationLogger.info(entity.getServerName()+"调用代理节点迁移返回值:" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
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
                if(new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()){
                    SystemMigrationLogger.info("windows迁移linux独有逻辑，处理基础数据和Tomcat配置修复");
                    isWinToLinuxMigration = true;
                }

                if(!isWinToLinuxMigration){
                    if(entity.getServerName().contains("weaver-im")||entity.getServerName().contains("gateway")||entity.getServerName().contains("serverless")){
                        SystemMigrationLogger.info("wevaer-im，gateway不修改中间件配置");
                        continue;
                    }
                    //除了IM、gateway、serverless，其它服务都要修改端口
                    String port = entity.getPort();
                    if(null != port && port.length()>0){
                        //替换tomcat端口
                        File lastDir = new File(entity.getLastInstallPath());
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
                    shutDownStart = shutDownStart + 15;
                }
            }
            for(String sql : updateE10ServerMachineSet){
                SystemMigrationLogger.info("执行脚本:"+sql);
                jdbcTemplate.execute(sql);
            }
            updateE10ServerMachineSet = new HashSet<>();

            //windows迁移linux，Tomcat基础配置修复（catalina.sh）
            if(isWinToLinuxMigration){
                String resWinToLinux = WinParsePackToLinuxService.fixCatalinaShForMasterService();
                SystemMigrationLogger.info("windows迁移linux修改catalina.sh文件结果："+resWinToLinux);
                wsUtil.sendWsMessage("windows迁移Linux修改Tomcat基础信息处理结果:"+resWinToLinux);
            }
            if (!NacosService.isStandAlone()) {
                NacosBakProperties.updateRpcPortMigration(MigrationService.getMaxTomcatPort());
            }
            //覆盖前端文件
            try {
                handlerE10Build(migration_uuid);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("覆盖前端文件抛出异常:" + e.toString());
            }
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

}
