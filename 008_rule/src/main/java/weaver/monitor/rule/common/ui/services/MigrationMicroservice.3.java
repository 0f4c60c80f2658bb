package weaver.monitor.rule.common.ui.services;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.constant.OperationTaskType;
import weaver.monitor.rule.common.constant.StepOfMigrationMicroservice;
import weaver.monitor.rule.common.entity.AutoDistributeResponse;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.MigrationTargetServicesEntity;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {

    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);

    /**
     * Shared by every instance and keyed by taskId. It holds the latest machine distribution for
     * each task, which getAllBindList, modifyPort and commbineParam read back.
     */
    public static  Map<String,MigationAutoDistributeEntiry> distributeEntiryMap=new HashMap<>();

    /**
     * This one body is reused for every websocket message an instance sends, and its content is
     * overwritten before each send.
     */
    WebSocketBody body = new WebSocketBody();

    private static JdbcTemplate jdbcTemplate;

    static{
        // The template is looked up once, when the class is initialized, so the Spring context
        // must be ready before the first use of this class.
        jdbcTemplate=(JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    }


    /**
     * 缓存数据---自动分配机器
     */
    public JSONObject distributeMachine(Map<String,Object> requesBody){
        String taskId=(String)requesBody.get("taskId");
        List<Map> serverList=(List<Map>)requesBody.get("serverList");
        List<String> machineList=(List<String>)requesBody.get("machineIds");

        String step = StepOfMigrationMicroservice.AUTO_DISTRIBUTE;
        //step 1.记录日志
        JSONObject objectParam = new JSONObject();
        objectParam.put("taskId",taskId);
        objectParam.put("step",step);
        objectParam.put("serverList",serverList);
        objectParam.put("machineList",machineList);
        // The request is logged before machineIds is checked, so empty requests are still
        // recorded.
        boolean success = new MigrationMicroservice().saveMigrationTask(step,taskId, objectParam.toJSONString());
        if (!success) {
            ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
            return failNew("保存操作日志失败rc_migration_bind_machine_list");
        }
        if(null==machineList||machineList.size()==0){
            //未选择服务器时不进行分配
            return failNew("请选择服务器");
        }

        JSONObject object=new InstallMicroService().distributeMachine(serverList,machineList,taskId);
        String status = object.getString("status");
        // Status "0" fails with the callee's msg, and only "1" builds the response. Any other
        // status falls through to the final failNew.
        if(null!=status&&"0".equals(status)){
            return failNew(object.getString("msg"));
        }
        try {
            if("1".equals(status)){
                List<ServerMachine> serverMachineList=(List<ServerMachine>)object.get("data");
                List<ServerMachine> newList=new ArrayList<>();
                //保留之前步骤已分发、但本次结果中没有的服务
                if(null!= distributeEntiryMap &&distributeEntiryMap.size()>0){
                 if(null!= distributeEntiryMap .get(taskId)&&null!= distributeEntiryMap.get(taskId).getServerMachineList()){
                     List<ServerMachine> list= distributeEntiryMap.get(taskId).getServerMachineList();
                     for (ServerMachine machineDis:list) {//之前步骤分发的机器信息
                          String serverName=machineDis.getServerName();
                          boolean flag=true;
                          for (ServerMachine machine:serverMachineList){// 从新得到的分发机器中找某个微服务是否之前步骤有分发机器
                              if(machine.getServerName().equals(serverName)){
                                  flag=false;
                              }
                          }
                           if(flag){//新得到的serverMachineList里面缺少之前的分发机器信息，需要补回
                               newList.add(machineDis);
                           }
                     }
                 }
                }
                MigationAutoDistributeEntiry  entiry=new MigationAutoDistributeEntiry();
                entiry.setTaskId(taskId);
                if(null!=newList&&newList.size()>0){
                    for (ServerMachine machine:newList) {
                        // This appends to the list taken from the result's data, so that same list
                        // object becomes the cached one.
                        serverMachineList.add(machine);
                    }
                }
                entiry.setServerMachineList(serverMachineList);
                // The new entity only sets taskId and the list, so it replaces any earlier cached
                // entry for this task completely.
                distributeEntiryMap.put(taskId,entiry);
                List<AutoDistributeResponse> responseList=new ArrayList<>();
                for (ServerMachine machine:serverMachineList){
                    AutoDistributeResponse response=new AutoDistributeResponse();
                    String machineId=machine.getMachineId();
                    // A machine id with no MachineInfo throws here. The catch below then returns
                    // the result's msg, but the cache above has already been updated.
                    MachineInfo machineInfo=MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    response.setIp(machineInfo.getIp());
                    response.setId(machine.getId());
                    response.setServerName(machine.getServerName());
                    response.setServerPort(machine.getServerPort());
                    responseList.add(response);
                }
                return successedNew(responseList);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return failNew(object.getString("msg"));
    }



    //点击迁移操作的步骤时
    public List<Map<String,Object>> getAllBindList(String taskId){
       List<Map<String,Object>> serverMachineList=new ArrayList<>();
        // This branch is taken when a distribution is cached for the task. Each distributed
        // service gives one entry with a one-item machineList, and migration targets not yet
        // distributed are added after it.
        if(null!= distributeEntiryMap &&distributeEntiryMap.size()>0
                &&null!= distributeEntiryMap .get(taskId)){
            ToolUpgradeLogger.info("getAllBindList-->111");
            MigationAutoDistributeEntiry entiry= distributeEntiryMap.get(taskId);
            List<ServerMachine> list= entiry.getServerMachineList();
            Set<String> serverNameSet=new HashSet<>();
            for (ServerMachine machine:list) {
                Map<String, Object> machineMap = new HashMap<>();
                machineMap.put("serverName", machine.getServerName());
                machineMap.put("id", machine.getId());
                machineMap.put("moduleName", machine.getServerName());
                List<Map<String, Object>> maps = new ArrayList<>();
                Map<String, Object> restMap = new HashMap<>();
                restMap.put("installPath", machine.getInstallPath());
                restMap.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp());
                restMap.put("serverPort", machine.getServerPort());
                restMap.put("machineName", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getMachineName());
                serverNameSet.add(machine.getServerName());
                maps.add(restMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            //当前操作步骤已经绑定了服务，再把所有需要迁移的微服务查询出来
            Map<String, MigrationTargetServicesEntity>mapSource= MigrationTargetServicesEntity.migrationServiceMap;
            if(null!=mapSource&&mapSource.size()>0){
                MigrationTargetServicesEntity entity=mapSource.get(taskId);
                if(null!=entity&&null!=entity.getMigrationMap()&&entity.getMigrationMap().size()>0){
                    Map<String,String>  migrationMap=entity.getMigrationMap();
                    for (String serverName:migrationMap.keySet()) {
                        ToolUpgradeLogger.info("getAllBindList-->servername:"+serverName);
                          if(serverNameSet.contains(serverName)){
                              //已分发机器的服务上面已添加，不重复添加
                              continue;
                          }
                        Map<String, Object> machineMap = new HashMap<>();
                        machineMap.put("serverName", serverName);
                        Map<String,Object> map=MicroServerManager.getInstance().queryMicroByServerName(serverName);
                        if(map!=null){
                            machineMap.put("moduleName",map.get("module"));
                        }
                        List<Map<String, Object>> maps =MicroServerManager.getInstance().queryMigrationAndPort(serverName,taskId);
                        List<Map<String, Object>> newMaps=new ArrayList<>();
                        if(null!=maps&&maps.size()>0){
                            // Only the first row of the port query is used for a service that has
                            // not been distributed.
                            Map<String, Object> map1 = maps.get(0);
                            newMaps.add(map1);
                        }
                        // Services without a ServerMachine row use the server name as their id.
                        machineMap.put("id", serverName);
                        machineMap.put("machineList", newMaps);
                        serverMachineList.add(machineMap);
                    }
                }
            }
        }else{
            //当前操作步骤未绑定服务时，把所有需要迁移的微服务查询出来
            ToolUpgradeLogger.info("getAllBindList-->222");
            Map<String, MigrationTargetServicesEntity>mapSource= MigrationTargetServicesEntity.migrationServiceMap;
            if(null!=mapSource&&mapSource.size()>0){
                MigrationTargetServicesEntity entity=mapSource.get(taskId);
                if(null!=entity&&null!=entity.getMigrationMap()&&entity.getMigrationMap().size()>0){
                    Map<String,String>  migrationMap=entity.getMigrationMap();
                    for (String serverName:migrationMap.keySet()) {
                        ToolUpgradeLogger.info("getAllBindList-->servername:"+serverName);
                        Map<String, Object> machineMap = new HashMap<>();
                        machineMap.put("serverName", serverName);
                        Map<String,Object> map=MicroServerManager.getInstance().queryMicroByServerName(serverName);
                        if(map!=null){
                            machineMap.put("moduleName",map.get("module"));
                        }
                        List<Map<String, Object>> maps =MicroServerManager.getInstance().queryMigrationAndPort(serverName,taskId);
                        List<Map<String, Object>> newMaps=new ArrayList<>();
                        if(null!=maps&&maps.size()>0){
                            Map<String, Object> map1 = maps.get(0);
                            newMaps.add(map1);
                        }
                        machineMap.put("id", serverName);
                        machineMap.put("machineList", newMaps);
                        serverMachineList.add(machineMap);
                    }
                }else{
                    // When the task has no migration entry, this returns null. An empty
                    // migrationServiceMap returns an empty list instead, and getAllBindListObj
                    // treats both as failure.
                    return null;
                }
            }
        }
        return serverMachineList;
    }


    //修改已分配服务的端口，同时更新缓存和数据库
    public boolean modifyPort(String id,String port,String taskId){
        try{
            // This returns true when nothing is cached or no id matches. If other tasks are cached
            // but this taskId is not, the null entry throws and false is returned.
            if(null!=distributeEntiryMap &&distributeEntiryMap.size()>0){
                MigationAutoDistributeEntiry entiry=distributeEntiryMap.get(taskId);
                List<ServerMachine> list= entiry.getServerMachineList();
                for (ServerMachine machine:list) {
                    // Every cached machine with this id is updated in memory first, then its row
                    // in server_machine.
                    if(machine.getId().equals(id)){
                        machine.setServerPort(port);
                        String updateSql="update server_machine set server_port = ? where id = ?";
                        jdbcTemplate.update(updateSql, port, id);
                    }
                }
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    //点击迁移操作的步骤时----查询缓存或者数据库中的IP和端口等信息
    public JSONObject getAllBindListObj(Map<String,Object> requestBody){
        String taskId=(String)requestBody.get("taskId");
        String step = StepOfMigrationMicroservice.QUERY_BINDLIST;
        JSONObject object = new JSONObject();
        object.put("taskId",taskId);
        object.put("step",step);
        // The query step is logged before the lookup, so a failed lookup still leaves a log
        // record.
        boolean success = saveMigrationTask(step,taskId,object.toJSONString());
        if (!success) {
            ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
            return failNew("保存操作日志失败rc_migration_bind_machine_list");
        }
        List<Map<String,Object>>  list=getAllBindList(taskId);
        if(null!=list&&list.size()>0){
            return successedNew(list);
        }
        return failNew("获取迁移服务详细信息失败");
    }



    /**
     * 保存日志
     */
    public boolean saveMigrationTask(String step,String taskId, String inParam) {
        // This logs with the fixed label "Migration" and an empty ip, unlike the per-step logging
        // in handle.
        boolean success = super.saveStepTask(step, taskId, inParam, OperationTaskType.MIGRATION_Microservice.getName(),"Migration","");
        return success;
    }

    public boolean handle(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String ip = (String) requestBody.get("ip");
        String step = (String) requestBody.get("step");
        String inParam = (String) requestBody.get("inParam");
        String targetPage =(String) requestBody.get("targetPage");
        String dataType = (String) requestBody.get("dataType");
        // These fixed values are passed to the step handlers whatever the request holds.
        // commbineParam builds the same two formats from the caches instead.
        String targetMachineId = "16641bf9-bc14-462e-921b-f464302b3ae8";//迁移目的机器的服务器信息表ID
        String confMachines = "16641bf9-bc14-462e-921b-f464302b3ae8#######/data/weaver";//升级机器信息"MACHINE_ID#######INSTALL_PATH"
        String confServers = "16641bf9-bc14-462e-921b-f464302b3ae8#######f63a5938649f4420a6c634db08aadd45#######9090";//迁移前后服务部署对应关系MACHINE_ID#######SERVER_ID#######TO_PORT


        //校验step是否正确
        if(!StepOfMigrationMicroservice.stepMap.containsKey(step)){
            logger.error("步骤名非迁移微服务步骤枚举类中所存在！step:{}",new Object[]{step});
            return false;
        }
        //step 1.记录日志
        boolean success = super.saveStepTask(step, taskId, inParam, OperationTaskType.MIGRATION_Microservice.getName(),"微服务迁移", ip);
        if (!success) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "记录当前日志失败！");
            return false;
        }

        //step 2.根据步骤编码执行相应命令
        if( StepOfMigrationMicroservice.START.equals(step)){ // 开始升级
            return start();

        }else if(StepOfMigrationMicroservice.TARGET_CONFIG.equals(step)){ // 基础配置
            return targetConfig(confMachines,confServers,targetPage,dataType,"");

        }else if(StepOfMigrationMicroservice.ENV_CHECK.equals(step)){ //服务器环境检测
            return serverEnvcheck(confMachines,targetPage,dataType,"");

        }else if(StepOfMigrationMicroservice.AUTO_MIGRATION.equals(step)){ //自动迁移微服务
            return microserviceMigration(confMachines,confServers,targetPage,dataType,"");

        }else if(StepOfMigrationMicroservice.SUCCESS.equals(step)){ //升级成功
            return success(taskId);

        }
        // A step in stepMap that matches none of the branches is logged and reports success.
        return true;
    }



    //迁移目标结点扩容，当前始终返回false
    public boolean migrationNodeNex(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String ip = (String) requestBody.get("ip");
        String step = (String) requestBody.get("step");
        String inParam = (String) requestBody.get("inParam");
        String targetPage =(String) requestBody.get("targetPage");
    return false;
    }

    public boolean start() {
        return true;
    }


    //基础配置步骤，重新拼接参数
    public JSONObject commbineParam(String targetPage, String taskId){
        String confMachine="";
        String confServer="";
        try {
            // If either cache has no entry for taskId, the exception is logged below. targetConfig
            // is then still called with the empty strings.
            MigrationTargetServicesEntity sourceEntity =MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
            Map<String,String> migrationMap=sourceEntity.getMigrationMap();
            MigationAutoDistributeEntiry distributeEntiry= distributeEntiryMap.get(taskId);
            String installPath=distributeEntiry.getInstallPath();//安装路径所有机器保持一样的 比如/data/weaver
            List<ServerMachine> machineList=distributeEntiry.getServerMachineList();
            if(null==migrationMap||migrationMap.size()<1){
                ToolUpgradeLogger.info("无法获取需要迁移的服务信息");
                body.setContent("无法获取需要迁移的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("无法获取需要迁移的服务信息");
            }
            if(null==machineList||machineList.size()<1){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }
           Set<String> serverNameSet=migrationMap.keySet();
            Map<String,String> serverName_serverId_Map=new HashMap<>();// servername: serverId
            for (String serverName:serverNameSet) {
                List<ServerInfo> list= ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                if(null!=list&&list.size()>0){
                    for (ServerInfo info:list) {
                        // migrationMap maps each server name to the IP of its source machine. The
                        // server id is taken from the ServerInfo on that IP, and if several match,
                        // the last one wins.
                        if(info.getMachineInfo().getIp().equals(migrationMap.get(serverName))) {
                            ToolUpgradeLogger.info("serverId:" + info.getIpPortServerName());
                            serverName_serverId_Map.put(serverName,info.getId());
                        }
                    }
                }
            }
            //拼装confMachine和confServer
            for (ServerMachine machine:machineList) {// machineId#######installPath
                String machineId=machine.getMachineId();
                // Every entry is written with a leading comma, which replaceFirst strips later.
                // Example: machines m1,m2 and path /data/weaver give
                // ",m1<SEP>/data/weaver,m2<SEP>/data/weaver", and the first comma is then dropped.
                confMachine=confMachine+","+machineId+ScriptConstant.MIGRATION_CONF_SEPARATOR+installPath;

                String serverPort=machine.getServerPort();
                // If any distributed server has no matching source server id, the whole step
                // stops, so confServer is never partly built.
                if(serverName_serverId_Map.containsKey(machine.getServerName())){
                 String serverId=   serverName_serverId_Map.get(machine.getServerName());
                 confServer=confServer+","+machineId+ScriptConstant.MIGRATION_CONF_SEPARATOR+serverId+ScriptConstant.MIGRATION_CONF_SEPARATOR+serverPort;
                }else{
                    ToolUpgradeLogger.info("严重异常....无法获取需要迁移的服务信息");
                    body.setContent("无法获取需要迁移的服务信息，请排查升级过程");
                    new WebSocketSender().send(body, targetPage);
                    return failNew("无法获取需要迁移的服务信息，请排查升级过程");
                }
            }
            // This guards against an empty machine list reaching targetConfig, since at least one
            // ",id<SEP>path" entry is expected.
            if(confMachine.length()<2){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }
            confMachine= confMachine.replaceFirst(",","");
            ToolUpgradeLogger.info("组装后的confMachine为:"+confMachine);

            if(confServer.length()<2){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息confServer");
                body.setContent("未获取到迁移后的服务信息confServer");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息confServer");
            }
            // Only the leading comma is removed, and the separators between entries stay.
            confServer= confServer.replaceFirst(",","");
            ToolUpgradeLogger.info("组装后的confServer为:"+confServer);
        }catch (Exception e){
            ToolUpgradeLogger.info(e.toString());
            e.printStackTrace();
        }
        // Unlike handle, this passes taskId and an empty dataType.
        if(targetConfig(confMachine,confServer,targetPage,"",taskId)){
            body.setContent("基础配置成功");
            new WebSocketSender().send(body, targetPage);
            return successedNew("基础配置成功");
        }else{
            body.setContent("基础配置失败");
            new WebSocketSender().send(body, targetPage);
            return failNew("基础配置失败");
        }

    }

}
