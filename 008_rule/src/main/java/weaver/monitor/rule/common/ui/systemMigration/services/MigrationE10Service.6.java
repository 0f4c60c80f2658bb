package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.FileUtil;

/**
 * Rewrites addresses in the migrated imConfig.txt and leveldb cfg-slave.yml files, then pushes the
 * results to the IM nodes, either by local copy or through the robot agent.
 */
public class MigrationE10Service{

    /**
     * Must be assigned before handlerLeveldbCfg or replaceCfgSlave sends a message, because both
     * call it without a null check.
     */
    protected MigrationWsUtil wsUtil = null;

    /**
     * @description: 替换imConfig.txt中的字符串，替换成功后将文件分发到各weaver-im节点
     * @return: void
     */
    public void updateImConfigTxt(String migrationUuid,String sourceStr,String targetStr){
        //文件路径
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        // If no weaver-im server is registered, the method returns here before the file is opened,
        // so a missing IM service leaves the file untouched.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        //没有weaver-im服务信息则不需要进行处理
        if(null == infoList || infoList.size() < 1){
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
            return;
        }
        boolean portFlag = sourceStr.contains(":");

        // If the file is missing, nothing is replaced, distributed or logged.
        if(file.exists() && file.isFile()){
            try{
                // The whole "ip:port" string is replaced first, so paired occurrences change as a
                // unit. The ip and the port are then replaced separately to catch places where
                // they appear apart.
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
                // Distribution depends only on the whole-string replacement. The results of the
                // separate ip and port replacements are ignored.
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
        // If imConfig.txt is absent, nothing is copied and the result is false.
        if(new File(imConfigPath).exists()){
            //Weaver-Im-Install目录的拷贝
            String targetImconfigPath = EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config"+File.separator+ "imConfig.txt";
            File imConfigDir1 = new File(EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config");
            if (!imConfigDir1.exists()) {
                // The target directories are created before copying so the copy has a place to
                // write.
                imConfigDir1.mkdirs();
            }
            String targetImconfigPath2 = EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig"+File.separator+ "imConfig.txt";
            File imConfigDir2 = new File(EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig");
            if (!imConfigDir2.exists()) {
                imConfigDir2.mkdirs();
            }

            String targetFileConfigPath = EnvCheck.emonitorRootPath+ "package"+ File.separator+ "weaver-im-install"+ File.separator+ "config"+File.separator+ "fileConfig.properties";
            String targetFileConfigPath2 = EnvCheck.emonitorRootPath+ "app"+ File.separator+ "importantConfig"+File.separator+ "fileConfig.properties";

            // Copy results are only logged and never change the return value.
            SystemMigrationLogger.info("拷贝文件targetImconfigPath:"+FileUtil.copyFileUsingFileChannels(imConfigPath,targetImconfigPath));
            SystemMigrationLogger.info("拷贝文件targetImconfigPath2:"+FileUtil.copyFileUsingFileChannels(imConfigPath,targetImconfigPath2));

            // This returns true only when fileConfig.properties also exists. If it doesn't,
            // imConfig.txt has already been copied to both places, but the result is still false.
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
                Map<String,String> redisMap = map.get("redis");
                //格式为：192.168.1.1:6379
                String nowIpPort = redisMap.get("ip")+":"+redisMap.get("port");
                //迁移前的地址
                Map<String,String> lastRedisMap = lastMap.get("redis");
                //格式为：192.168.1.1:6379
                String lastIpPort = lastRedisMap.get("ip")+":"+lastRedisMap.get("port");
                // Redis is matched as an "ip:port" pair, so an address with a different port is
                // left unchanged.
                boolean flag = MigrationE10Service.replaceFileStr(imConfigPath,lastIpPort,nowIpPort);
                SystemMigrationLogger.info("imConfig中redis地址修复:nowIpPort:"+nowIpPort+"//lastIpPort:"+lastIpPort+"///flag:"+flag);
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("修改imconfig.txt中的redis地址异常:"+e.toString());
            }
            //处理rabbitmq地址
            try{
                Map<String,String> mongoMap = map.get("rabbitmq");
                // The key prefix limits the replacement to the RABBITMQHOST assignment, and the
                // same ip is then applied to WEAVER_IM_ROCKERMQ_ADDR.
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
            SystemMigrationLogger.info("获取到当前需要变更的leveldb地址为:"+nowLevelDbIp);
            String lastLeveDbIp =  getLastLevelDbIp();
            // The result is true only when both leveldb ips are non-empty. Failures of earlier
            // replacements do not affect it.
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
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
        if(null != infoList && infoList.size() > 0){
            //leveldb 一体化和单独部署的唯一区别就是 单独进行远程机器执行对应的处理就好
            for(ServerInfo serverInfo : infoList){
                String ip = serverInfo.getMachineInfo().getIp();
                String installPath = serverInfo.getInstallPath();
                //获取到对应文件目录
                String ppchatCfgSlavePath1 = installPath + File.separator + "etc" +File.separator + "ppchat1"+File.separator + "cfg-slave.yml";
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
                    // The paths are built here but edited by the agent on the target machine.
                    String respon = HttpClient.doPostSecurity("handlerLeveldbCfg", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("处理handlerLeveldbCfg结果:"+respon);
                    try{
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Status "0" is treated as a failure, and the agent's message is forwarded
                        // to the user. A reply that cannot be parsed also produces a message.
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
            // An empty or null server list only logs and changes nothing.
            SystemMigrationLogger.info("当前客户没有单独的weaver-im-leveldb不需要处理");
        }
    }


    /**
     * 将文件中出现的所有IPv4地址替换为指定ip
     */
    public void replaceCfgSlave(String filePath,String ip){
        File file = new File(filePath);
        if(file.exists() && file.isFile()){
            String conent = NacosBakProperties.readFileToString(filePath);
            Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            // Matches come from the content read once at the start. Each match rewrites every
            // occurrence in the file, so a repeated address is replaced again on each later match.
            Matcher  m = pattern.matcher(conent);
            while(m.find()){
                String sourceStr = m.group();
                if(null != sourceStr){
                    SystemMigrationLogger.info("handlerLeveldbCfg--->sourceStr:"+sourceStr+"///targetIp："+ip);
                    boolean flag = MigrationE10Service.replaceFileStr(file.getAbsolutePath(),sourceStr,ip);
                    SystemMigrationLogger.info("文件修改结束:"+file.getAbsolutePath()+"//flag:"+flag);
                    // Each failed replacement sends its own message, so one file can produce
                    // several messages.
                    if(!flag){
                        SystemMigrationLogger.info(filePath+"修改IP失败,请联系李明确认是否有影响");
                        //主动发送消息告知
                        wsUtil.sendWsMessage(filePath+"修改IP失败,请联系李明确认是否有影响",0);
                    }
                }
            }
        }else{
            // A missing file is reported both to the log and to the user.
            SystemMigrationLogger.info("该文件不存在，不进行修改王强要求的IP信息:"+filePath);
            wsUtil.sendWsMessage("该文件不存在，不进行修改王强要求的IP信息:"+filePath,0);
        }
    }

}
