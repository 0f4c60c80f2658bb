package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.AutoDistributeResponse;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.helper.DockerInstallHelper;
import weaver.monitor.rule.common.ui.httpsConfig.BakupSystemLogger;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationWsUtilForNode;
import weaver.monitor.rule.common.ui.systemMigration.entity.NodeCopyNextEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * 节点复制的接口
 *
 */
public class NodeCopyMigrtaionService {

    /**
     * Set together with TASKID when a task is created and cleared only by cleanTask; while it is
     * true, migrationCreateTask refuses a second task. Because it is static, only one node-copy
     * task can be open per JVM, however many instances of this service exist.
     */
    public static boolean copyFlag =false;

    /**
     * Id of the single open task, empty when there is none. getAllServiceObj,
     * saveMigrationSourceObj and getAllBindListObj compare their taskId argument against it; the
     * later steps look the id up in distributeEntiryMap instead.
     */
    private static String TASKID ="";

    /**
     * Millisecond timestamp set only when a task is created, so the stale-task timeout in
     * migrationCreateTask counts from creation, not from the user's last step. cleanTask does not
     * reset it; TASKID and copyFlag are what block a new task, so the stale value does no harm.
     */
    private static Long queryTime = 0L;

    /**
     * True from the start of the copy in migrationStart or migrationStartXc until cleanTask.
     */
    private static boolean migrationRunning = false;


    /**
     * 点击复制节点点击时，手动创建taskId并缓存
     *
     * @param requestBody
     * @return
     */
    public JSONObject migrationCreateTask(Map<String,Object> requestBody) {
        // A task created more than 7.2 minutes ago is reset, unless its copy is running.
        if(!migrationRunning && System.currentTimeMillis() > queryTime+432000){
            // Resetting drops TASKID, copyFlag, the selected services and every distribution
            // result, so the guards below then let a fresh task through instead of reporting the
            // abandoned one.
            cleanTask();
        }

        //判断是不是ipv6的环境，如果是就不让使用
        List<MachineInfo> listIp = MachineInfoManager.getInstance().getEnableMachineInfo();
        // The guards run in a fixed order and the first failing one decides the message the page
        // sees; none of them changes state, so a refused request leaves no task behind. Any
        // enabled machine with an IPv6 address blocks the feature, not only the machines a copy
        // would touch.
        if (null != listIp && listIp.size() > 0){
            for (MachineInfo info :listIp){
                String ip = info.getIp();
                if (ServiceUtil.isIpv6(ip)){
                    return failNew("IPV6环境暂不支持该功能");
                }
            }
        }

        if(ContainerUtil.isContainerDeploy()) {
            return failNew("容器环境不支持使用该功能");
        }

        // copyFlag and TASKID are set and cleared together, so either one still being set means an
        // earlier task is open; checking both means a leftover of either one keeps blocking.
        if(copyFlag){
            return failNew("已有节点复制的任务存在，请等待上次完成，或者取消任务，重新开始。");
        }

        if(null != TASKID && TASKID.length()>0){
            return failNew("已有节点复制的任务存在TASKID，请等待上次完成，或者取消任务，重新开始。");
        }


        if(!EnvCheck.checkRobotStatus()){
            return failNew("检查代理节点联通性不通过");
        }

        if(SystemUtils.IS_OS_WINDOWS){
            return failNew("windows环境不支持使用该功能");
        }

        //判断各个服务器jdk版本是否一致
        MigrationJDKVersion.checkJDKVersion();
        // checkJDKVersion reports through the static messageString rather than a return value; any
        // non-empty text means the servers disagree, and that text is appended to the refusal.
        if(MigrationJDKVersion.messageString.length()>0){

            SystemMigrationLogger.info("jdk版本不匹配，请联系张工协助处理"+MigrationJDKVersion.messageString);

            String message = "当前环境各个服务JDK版本不一致，禁止迁移。"+MigrationJDKVersion.messageString;
            return failNew(message);
        }


        //如果是单体单机的就不支持
        if(NacosService.isStandAlone()){
            // In standalone mode the task is refused when checkQuickSingleAlone reports the quick
            // single-machine layout, and also when that check throws, so a layout that cannot be
            // determined never starts a copy.
            try {
                boolean flag = NodeE10StandAloneService.checkQuickSingleAlone();
                if(flag){
                    return failNew("单体单机请参考该文档处理：https://docs.example/standalone-node-copy ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failNew("获取是否是单体单机情况异常，请联系管理员");
            }
        }


        // State is committed only after every guard has passed: a random UUID becomes TASKID,
        // copyFlag is raised and queryTime starts the stale-task clock. The id is returned as data
        // so the page can send it back on every later step.
        String taskId = UUID.randomUUID().toString();

        TASKID = taskId;
        copyFlag = true;
        SystemMigrationLogger.info("节点复制动作开始，创建taskId:"+taskId);
        queryTime = System.currentTimeMillis();

        return successedNew(taskId);
    }


    /**
     * 获取所有的可复制服务的服务名
     *
     * @param requestBody
     * @return
     */
    public JSONObject getAllServiceObj(Map<String,Object> requestBody){
        // Requires the id issued by migrationCreateTask; a missing or different id is rejected
        // before any server lookup is made.
        String taskId = (String)requestBody.get("taskId");
        if(null == taskId || taskId.length()<1){
            return failNew("未传入迁移任务号,请检查入参");
        }else if(!taskId.equals(TASKID)){
            return failNew("taskId不一致,请检查入参");
        }
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        SystemMigrationLogger.info("迁移接口一获取所有服务信息");
        if(null != serverInfosList && serverInfosList.size() > 0) {
            Map<String, List<String>> serviceMap = new HashMap<>();
            for (ServerInfo info : serverInfosList) {
                if (!info.getServertype().equals("E10_MICRO")) {
                    continue;
                }
                String serverName = info.getServerName();
                if(ServiceUtil.isEbService(serverName) || serverName.toLowerCase().contains("weaver-ebuilder-")){
                    //独立部署的服务不支持扩展
                    SystemMigrationLogger.info("独立部署的服务不支持节点扩展："+serverName);
                    continue;
                }
                if (serverName.toLowerCase().contains("intunifyauth-backserver")) {
                    SystemMigrationLogger.info("backserver不支持节点扩展，因为无法适配ng代理地址,安装的时候也没法适配多节点backserver,20250221李工回复");
                    continue;
                }

                // weaver-im is offered only when the current version is present, longer than one
                // character, and VersionUtil.compareVersion ranks it above 10.0.2409.29; a version
                // that compares equal returns 0 and is skipped like an older one.
                if (serverName.toLowerCase().equals("weaver-im")) {
                    String versionEcNow =    new DashBoardService().getVersion();//先获取到当前环境的版本号

                    SystemMigrationLogger.info("initZxbsChoose--->versionEcNow:"+versionEcNow);
                    if (null == versionEcNow || versionEcNow.length()<=1
                            || VersionUtil.compareVersion(versionEcNow,"10.0.2409.29") <=0){
                        SystemMigrationLogger.info("低于0901的IM不支持扩展节点");
                        continue;
                    }else {
                        SystemMigrationLogger.info("IM的版本达到了0901以上，支持扩展节点");
                    }
                }

                if (serverName.toLowerCase().equals("weaver-im-leveldb")) {
                    SystemMigrationLogger.info("leveldb不支持节点扩展");
                    continue;
                }

                if (serverName.toLowerCase().contains("weaver-intunifyauth-backserver")) {
                    SystemMigrationLogger.info("weaver-intunifyauth-backserver不支持节点扩展");
                    continue;
                }

                // Groups hosts by service name: two instances of the same service on host A and
                // host B give {name: [A, B]}, which tells the page where each service already
                // runs. The first branch only covers the empty map and builds the same fresh list
                // as the inner else.
                String ip = info.getMachineInfo().getIp();
                List<String> serviceIpList = null;
                if (null == serviceMap || serviceMap.size() <= 0) {
                    serviceIpList = new ArrayList<>();
                    serviceIpList.add(ip);
                } else {
                    if (serviceMap.containsKey(serverName)) {
                        serviceIpList = serviceMap.get(serverName);
                        serviceIpList.add(ip);
                    } else {
                        serviceIpList = new ArrayList<>();
                        serviceIpList.add(ip);
                    }
                }
                serviceMap.put(serverName, serviceIpList);
            }
            if (serviceMap.size() > 0) {
                SystemMigrationLogger.info("---获取到的服务数量为："+serviceMap.size());
                return successedNew(serviceMap);
            }
        }
        // Reached both when no server info exists at all and when every entry was filtered out by
        // the skips above.
        return failNew("未查询到可迁移的服务");
    }


    //先获取页面上需要复制的服务，缓存到本地
    public static List<NodeCopyNextEntity> copyNextList = null;


    /**
     * 保存页面勾选中的服务列表信息
     * @param requestBody
     * @return
     */
    public JSONObject saveMigrationSourceObj(Map<String,Object> requestBody) {
        try {
            // migrationMsg maps each service name to the single source host ip picked on the page.
            // A missing map or a non-string value throws, and the catch below turns that into a
            // failure reply.
            String taskId = (String)requestBody.get("taskId");
            Map migrationMsgMap = (Map) requestBody.get("migrationMsg");

            if(null == taskId || !taskId.equals(TASKID)){
                return failNew("taskId不一致,请检查入参");
            }

            // Each save replaces the whole selection instead of merging, so the last page state
            // submitted is the one later steps use.
            copyNextList = new ArrayList<>();

            Set<String> keySet = migrationMsgMap.keySet();
            for (String serverName : keySet) {
                String ip = (String) migrationMsgMap.get(serverName);

                NodeCopyNextEntity entity = new NodeCopyNextEntity();
                entity.setIp(ip);
                entity.setServerName(serverName);
                entity.setTaskId(taskId);
                SystemMigrationLogger.info("将页面勾选需要扩展节点的服务保存到内存中souce服务ip:"+ip+"//name:"+serverName+"//任务号:"+taskId);
                copyNextList.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("节点复制保存页面信息失败saveMigrationSourceObj");
            return failNew("节点复制保存页面信息失败saveMigrationSourceObj");
        }

        return successedNew("保存成功");
    }

    /**
     * 获取所有勾选中的节点详细情况
     * @param requestBody
     * @return
     */
    public JSONObject getAllBindListObj(Map<String,Object> requestBody){
        //copyNextList 保存了你需要迁移哪些服务。通过这个找到machine_id
        String taskId = (String)requestBody.get("taskId");
        if(null == taskId || !taskId.equals(TASKID)){
            return failNew("taskId入参不对："+taskId);
        }
        // Needs the selection saved by saveMigrationSourceObj; without it there is nothing to
        // show.
        if(null == copyNextList || copyNextList.size()<1){
            return failNew("未勾选需要复制哪些服务节点信息");
        }
        List<Map<String,Object>> serverMachineList = new ArrayList<>();
        // Before distributeMachine has stored a result for this task, each selected service is
        // shown with its module and existing placement; after distribution, the assigned target
        // machines are shown instead.
        if(null == distributeEntiryMap || distributeEntiryMap.size() <=0
                || null == distributeEntiryMap.get(taskId)){
            try {
                //直接获取的以前的数据，没人工分配
                for(NodeCopyNextEntity entity:copyNextList){
                    Map<String,Object> machineMap = new HashMap<>();
                    machineMap.put("serverName",entity.getServerName());

                    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                    if (map != null){
                        machineMap.put("moduleName",map.get("module"));
                    }
                    // Only the first row returned is kept, so in this branch the page sees at most
                    // one machine per service.
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(), taskId);
                    List<Map<String, Object>> newMaps = new ArrayList<>();

                    if (null != maps && maps.size() > 0) {
                        newMaps.add(maps.get(0));
                    }

                    machineMap.put("id",entity.getServerName());
                    machineMap.put("machineList",newMaps);

                    serverMachineList.add(machineMap);
                }
                SystemMigrationLogger.info("展示当前需要复制哪些信息完成");
                return successedNew(serverMachineList);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("====getAllBindListObj获取勾选了哪些服务信息展示异常:"+e.toString());

            }
        }else {
            // Distributed branch: one row per assigned ServerMachine with that machine's ip, name,
            // port and install path. moduleName is filled with the service name here, not with the
            // module looked up in the other branch.
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            List<ServerMachine> list = entiry.getServerMachineList();
            Set<String> serverNameSet = new HashSet<>();
            for(ServerMachine machine:list){
                Map<String,Object> machineMap = new HashMap<>();
                machineMap.put("serverName",machine.getServerName());
                machineMap.put("id",machine.getId());
                machineMap.put("moduleName",machine.getServerName());

                List<Map<String,Object>> maps = new ArrayList<>();
                Map<String,Object> restMap = new HashMap<>();
                restMap.put("installPath",machine.getInstallPath());
                restMap.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp());
                restMap.put("serverPort",machine.getServerPort());
                restMap.put("machineName",MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getMachineName());
                serverNameSet.add(machine.getServerName());
                maps.add(restMap);

                machineMap.put("machineList",maps);

                serverMachineList.add(machineMap);
            }
            //还需要处理那些没有分配的服务，直接也给放到展示界面里
            if(null != copyNextList && copyNextList.size()>0){
                // Selected services that got no assignment are still listed in the
                // pre-distribution form, so the page always shows the full selection. copyNextList
                // was checked non-empty above, so this branch always returns here.
                for (NodeCopyNextEntity entity : copyNextList){

                    if(serverNameSet.contains(entity.getServerName())){
                        continue;
                    }

                    Map<String,Object> machineMap = new HashMap<>();
                    machineMap.put("serverName",entity.getServerName());
                    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                    if (map != null){
                        machineMap.put("moduleName",map.get("module"));
                    }
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(), taskId);
                    List<Map<String, Object>> newMaps = new ArrayList<>();

                    if (null != maps && maps.size() > 0) {
                        newMaps.add(maps.get(0));
                    }

                    machineMap.put("id",entity.getServerName());
                    machineMap.put("machineList",newMaps);

                    serverMachineList.add(machineMap);
                }
                return successedNew(serverMachineList);
            }

        }
        // Reached only when the pre-distribution branch throws.
        return failNew("获取迁移服务详细信息失败");
    }

    //复制节点的临时数据缓存，会在最后一步彻底删除
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();

    /**
     * Ports handed out by distributeMachine, keyed by task id and appended to across repeated
     * distribution calls. cleanTask sets it to null, which is why distributeMachine recreates it
     * before use.
     */
    public static Map<String, List<Integer>> userPortNodeCopy = new HashMap<>();


    /**
     * 优先使用源服务端口
     * @param serverName
     * @return
     */
     public int useSourceServerPort(String serverName,String machineId){
         // Uses the port of the first recorded instance of the service as the preferred port. A
         // missing or empty port gives 0, and a non-numeric one throws NumberFormatException to
         // the caller; 0 is the answer for every case where no usable source port is found.
         List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if(null != serverInfos && serverInfos.size()>0){
            String portString = serverInfos.get(0).getServerport();
            if(null != portString && portString.length()>0){

                int port  = Integer.parseInt(portString);
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                // For the machine whose id equals this fixed constant, the test runs in this JVM
                // by trying to bind the port locally; every other machine is asked through the
                // agent's checkPortUsed endpoint.
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())){
                    if(checkPortUsed(port)){
                        return 0;
                    }
                    return port;
                }


                Map<String,Object> map = new HashMap<>();
                map.put("port",portString);
                String respon = HttpClient.doPostSecurity("checkPortUsed", "e-monitor-robot-e10", machineInfo.getIp(), map, 3600 * 6 * 1000, 15000);
                BakupSystemLogger.info("checkPortUsed:"+respon);
                // Any non-empty agent answer returns the source port without its content being
                // parsed; a null or empty answer yields 0.
                if(respon == null || respon.length()<1){
                    return 0;
                }
                return port;

            }else {
                return 0;
            }
        }
        return 0;
    }


    /**
     * Probes by binding a ServerSocket to the port on all local interfaces, closed at once by
     * try-with-resources. Any bind failure, including lacking permission for ports below 1024 on
     * Linux, is reported as in use.
     */
    public boolean checkPortUsed(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            // 成功创建ServerSocket，说明端口未使用
            return false;
        } catch (IOException e) {
            // 创建ServerSocket失败，说明端口被占用
            return true;
        }
    }


    /**
     * 服务机器自动分配
     *
     * 1.前端记录taskId
     * @param requesBody
     * @return
     */
    public JSONObject distributeMachine(Map<String,Object> requesBody){
        // serverList entries carry serverName and count; machineIds holds the candidate target
        // machine ids. Validation below runs before any placement is made, so a refusal leaves
        // earlier distribution results untouched.
        String taskId = (String)requesBody.get("taskId");
        List<Map> serverList = (List<Map>)requesBody.get("serverList");
        List<String> machineList = (List<String>)requesBody.get("machineIds");

        if(serverList == null || serverList.size() == 0){
            return failNew("请选择服务");
        }

        if(machineList == null || machineList.size() == 0){
            return failNew("请选择服务器");
        }

        // With a single service, none of the chosen machines may already run it, since each copy
        // must land on a machine without that service.
        if(serverList.size() == 1){
            String serverName = serverList.get(0).get("serverName").toString();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if(null == infoList || infoList.size()<=0){
                //直接放行，说明以前没有这个服务
            }else {
                for(ServerInfo serverInfo:infoList){
                    if(machineList.contains(serverInfo.getMachineInfo().getId())){
                        return failNew("选择的服务器"+serverInfo.getMachineInfo().getIp()+",上已有"+serverName+"服务，请重新选择服务器");
                    }
                }
            }
        }

        // With a single machine, that machine must not already host any chosen service. The test
        // uses contains on the recorded machine id, so the chosen id also matches as a substring
        // of a longer id.
        if(machineList.size() == 1){
            String id = machineList.get(0);
            for(Map map:serverList){
                String name = map.get("serverName").toString();
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                if(null == infoList || infoList.size()<=0){
                    //直接放行，说明以前没有这个服务

                }else {
                    for(ServerInfo serverInfo:infoList){
                        if(serverInfo.getMachineInfo().getId().contains(id)){
                            return failNew("选择的服务器"+serverInfo.getMachineInfo().getIp()+"上包含"+name+"服务，请重新选择服务器");
                        }
                    }
                }
            }
        }


        // Each service needs at least as many machines as requested copies: count 3 with 2
        // machines is refused, count 2 with 2 machines passes.
        for(Map map:serverList){
            int count = Integer.parseInt(map.get("count").toString());
            if(count > machineList.size()){
                return failNew("选择的服务器数必须大于要扩展的节点数，请排查"+map.get("serverName").toString()+"需要扩展的节点数是否正确");
            }
        }


        SystemMigrationLogger.info("开始自动分配服务复制的节点信息");
        //先将就着用安装的接口用用
        JSONObject object = new InstallMicroService().distributeMachine(serverList,machineList,taskId);
        // Placement itself is delegated to InstallMicroService; its status is read as text, "0"
        // meaning failure with the reason in msg, and "1" meaning success with the ServerMachine
        // rows in data.
        String status = object.getString("status");


        if(null != status && "0".equals(status)){
            SystemMigrationLogger.info("自动分配失败："+object.getString("msg"));
            return failNew(object.getString("msg"));
        }

        try {

            SystemMigrationLogger.info("自动分配结束，开始组装数据返回给前端");
            //返回给前端分配的结果
            List<Integer> userPortList = null;

            // cleanTask leaves this map null, so it must be recreated before the task's port list
            // is read or stored.
            if(null == userPortNodeCopy){
                userPortNodeCopy = new HashMap<>();
            }

            if(null != userPortNodeCopy && userPortNodeCopy.containsKey(taskId)){
                userPortList = userPortNodeCopy.get(taskId);
            }else {
                userPortList = new ArrayList<>();
            }
            if("1".equals(status)) {
                List<ServerMachine> serverMachineList = (List<ServerMachine>) object.get("data");

                List<ServerMachine> newList =new ArrayList<>();
                // Keeps earlier assignments for services absent from this result, so services
                // distributed in separate rounds accumulate: round one assigns A, round two
                // assigns B, and the stored list holds B's new rows plus A's old ones.
                // Distributing A again replaces all of A's rows.
                if(null != distributeEntiryMap && distributeEntiryMap.size()>0
                    && null != distributeEntiryMap.get(taskId) && null != distributeEntiryMap.get(taskId).getServerMachineList()){
                    List<ServerMachine>  list =  distributeEntiryMap.get(taskId).getServerMachineList();
                    for(ServerMachine machineDis:list){
                        String serverName = machineDis.getServerName();
                        boolean flag = true;
                        for(ServerMachine machine:serverMachineList){
                            if(machine.getServerName().equals(serverName)){
                                flag = false;
                            }
                        }
                        if(flag){
                            newList.add(machineDis);
                        }
                    }
                }

                MigationAutoDistributeEntiry entiry = new MigationAutoDistributeEntiry();
                entiry.setTaskId(taskId);
                if(null != newList && newList.size()>0){
                    for(ServerMachine machine:newList){
                        serverMachineList.add(machine);
                    }
                }
                entiry.setServerMachineList(serverMachineList);
                // The stored entry is a new object, so an install path saved earlier by
                // saveTargetInstallPath is not carried over; that step has to run after the last
                // distribution round.
                distributeEntiryMap.put(taskId,entiry);
                List<AutoDistributeResponse> responseList = new ArrayList<>();
                for(ServerMachine machine:serverMachineList){
                    AutoDistributeResponse response = new AutoDistributeResponse();
                    String machineId = machine.getMachineId();
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    response.setIp(machineInfo.getIp());
                    response.setId(machine.getId());
                    response.setServerName(machine.getServerName());
                    response.setServerPort(machine.getServerPort());
                    // Assigned ports are also collected per task in userPortNodeCopy; repeated
                    // rounds keep appending to the same list, so it can hold ports of rows that
                    // were later replaced.
                    if(null !=machine.getServerPort())
                    {
                        userPortList.add(Integer.parseInt(machine.getServerPort()));
                    }
                    responseList.add(response);
                }
                userPortNodeCopy.put(taskId,userPortList);
                return successedNew(responseList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for a status other than "0" or "1" and when building the response throws; the
        // message then comes from InstallMicroService's msg.
        return failNew(object.getString("msg"));
    }


    // 前端尝试修改端口的情况，之前分配的端口信息需要修改一下
    public boolean saveAutoDistribute(Map<String, Object> requesBody) {
        // Applies ports edited on the page to the cached assignments only; unlike modifyPort it
        // does not touch the database. Each row is matched by the machine id resolved from its ip
        // plus the service name, and rows that match nothing are ignored without error.
        List<Map> serverList = (List<Map>)requesBody.get("serverList");
        String taskId = (String)requesBody.get("taskId");

        if(null != serverList && serverList.size()>0){
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            if(null == entiry){
                SystemMigrationLogger.info("未获取到上一步批量分配结果的信息");
                return false;
            }


            List<ServerMachine> serverMachineList = entiry.getServerMachineList();
            if(null == serverMachineList || serverMachineList.size()<1){
                SystemMigrationLogger.info("未获取到上一步自动分配结果的信息");
                return false;
            }
            SystemMigrationLogger.info("节点复制全部分配完成后，开始保存分配信息。");
            for(int i=0 ; i <serverList.size() ;i++){
                Map map = serverList.get(i);
                if(null == map){
                    continue;
                }
                String serverName = (String)map.get("serverName");
                String ip = (String)map.get("ip");
                String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                String serverPort = (String)map.get("serverPort");
                for(ServerMachine machine:serverMachineList){
                    if(machine.getMachineId().equals(machineId) && machine.getServerName().equals(serverName)){
                        machine.setServerPort(serverPort);
                    }
                }
            }

            // The list is the same object the entry already holds, so these two calls only restate
            // the existing mapping.
            entiry.setServerMachineList(serverMachineList);
            distributeEntiryMap.put(taskId,entiry);
            return true;
        }else{

            return false;
        }
    }


    /**
     * 保存服务部署路径和jdk地址
     * @param requesBody
     * @return
     */
    public JSONObject saveTargetInstallPath(Map<String,Object> requesBody) {
        String taskId = (String)requesBody.get("taskId");
        String installPath = (String)requesBody.get("installPath");
        // The JDK path is not taken from the request but from jdk_dir in the install
        // configuration, and is stored beside the install path for migrationStart to pass on to
        // each target.
        String javaPath =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if(null != javaPath && javaPath.length()>=1){

        }else {
            return failNew("保存失败，找不到install.properties中配置的jdk_dir");
        }

        // Both the task id and the install path must be non-empty; the path is stored as given,
        // without checking that it exists, because checkEnvMethod creates it on each target later.
        if(null != taskId && taskId.length()>=1 && null != installPath && installPath.length()>=1){

        }else {
            return failNew("保存失败，未传入正确入参");
        }

        try {
            // The entry exists only after distributeMachine; without it the NullPointerException
            // is caught below and reported as a plain save failure.
            MigationAutoDistributeEntiry entity = distributeEntiryMap.get(taskId);
            entity.setInstallPath(installPath);
            entity.setJavaPath(javaPath);
            SystemMigrationLogger.info("保存服务部署路径完成："+installPath);
            return successedNew("保存完成");
        } catch (Exception e) {
            e.printStackTrace();
            return failNew("保存失败");

        }

    }


    /**
     * 检测环境，目标服务器目录磁盘使用情况是否合规
     * @return
     */
    public JSONObject checkEnvMethod(Map<String,Object> requesBody){
        // targetPage names the page that receives progress messages through
        // MigrationWsUtilForNode; every failure below is both pushed there and returned.
        String taskId = (String)requesBody.get("taskId");
        String targetPage = (String)requesBody.get("targetPage");

        if(null == taskId){
            return failNew("taskId入参异常");
        }

        if(null == targetPage){
            return failNew("targetPage入参异常");
        }


        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);



        wsUtil.sendWsMessage("环境检查开始....");

        if(!EnvCheck.checkRobotStatus()){
            wsUtil.sendWsMessage("检查代理节点联通性不通过....");
            return failNew("检查代理节点联通性不通过");
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if(null == distributeEntiryMap || distributeEntiryMap.size()<1){
            wsUtil.sendWsMessage("需要复制的节点信息获取失败....");
            return failNew("需要复制的节点信息获取失败");
        }else {
            if(null == distributeEntiryMap.get(taskId)){
                SystemMigrationLogger.info("taskId获取不到distributeEntiryMap中内容");
                wsUtil.sendWsMessage("需要复制的节点信息获取失败....");
                return failNew("需要复制的节点信息获取失败");
            }
        }

        //做相关数据组装
        MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
        SystemMigrationLogger.info("insatllPath:"+entiry.getInstallPath()+"//jdk:"+entiry.getJavaPath());
        List<ServerMachine> serverMachineList = entiry.getServerMachineList();
        if(null == serverMachineList || serverMachineList.size()<1){
            //返回给前端
            SystemMigrationLogger.info("获取不到已经分配好的serverMachineList信息");
            wsUtil.sendWsMessage("获取不到已经分配好的serverMachineList信息");
            return failNew("需要复制的节点信息获取失败");
        }

        //desktop遍历那些需要创建文件夹的代理地址
        //检查目标目录是否满足迁移要求
        String desktop = entiry.getInstallPath();
        // The enabled-machine list is only tested for emptiness here; the per-assignment checks
        // below resolve machines by id on their own.
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        if( null == enableMachineInfo || enableMachineInfo.size()<1){
            SystemMigrationLogger.info("找不到当前环境里的MachineInfo");
            wsUtil.sendWsMessage("找不到当前环境里的MachineInfo");
            return failNew("获取不到当前环境服务器信息");
        }

        //判断目录是否满足，并且为之后的自动部署创建文件夹
        for(ServerMachine serverMachine:serverMachineList){
            // Each assignment's target machine is checked for the install path with 30.0 as the
            // threshold passed to EnvCheck.checkPathDisk; any result other than "success" is the
            // message shown. A machine holding several assignments is checked once per assignment.
            String checkRes = EnvCheck.checkPathDisk(30.0, serverMachine.getMachineId(), desktop);
            if("success".equals(checkRes)){

            }else {
                wsUtil.sendWsMessage(checkRes);
                // The failure message stays on the page for a minute before the request returns,
                // so a disk failure makes the caller wait at least 60 seconds.
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return failNew(checkRes);
            }
        }

        //在创建环境的时候，把jdk预部署一下，后面直接使用
        InstallMicroService installMicroService = new InstallMicroService();
        // The JDK is copied onto each target now so the later unpack and start steps can point at
        // it; createJdk returning false or throwing stops the whole check.
        for(ServerMachine serverMachine:serverMachineList){

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
            try {
                boolean flag = installMicroService.createJdk(machineInfo.getId());
                SystemMigrationLogger.info("拷贝jdk:"+flag);
                if(!flag){
                    wsUtil.sendWsMessage("拷贝JDK失败!");
                    return failNew("拷贝JDK失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("拷贝JDK出现异常!");
                SystemMigrationLogger.info("拷贝JDK出现异常");
                return failNew("拷贝JDK出现异常");
            }


            // The machine with this fixed id gets the install directory created with java.io.File
            // in this JVM, and continue skips the agent call used for every other machine.
            if(machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                try {
                    if(!new File(desktop).exists()){
                        new File(desktop).mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("无法创建页面设置的部署路径:"+desktop);
                    wsUtil.sendWsMessage("无法创建页面设置的部署路径:"+desktop);
                    return failNew("无法创建页面设置的部署路径:"+desktop);
                }
                continue;
            }

        Map<String,Object> map = new HashMap<>();
            map.put("installPath",desktop);
            // Other machines are asked through the agent's checkEnvNodeCopy endpoint to prepare
            // the install path; only a JSON reply whose status is "1" counts as success, and any
            // other reply stops the check.
            String respon = HttpClient.doPostSecurity("checkEnvNodeCopy", "e-monitor-robot-e10", machineInfo.getIp(), map, 3600 * 6 * 1000, 15000);
            SystemMigrationLogger.info("服务节点复制调用文件打包返回值:"+respon);
            JSONObject jsonObject = JSON.parseObject(respon);
            if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                wsUtil.sendWsMessage(machineInfo.getIp()+"服务器上创建该路径失败:"+desktop);
                return failNew(machineInfo.getIp()+"服务器上创建该路径失败:"+desktop);
            }
            SystemMigrationLogger.info("代理节点创建文件夹成功");
        }
        wsUtil.sendWsMessage("环境检查通过");
        return successedNew("环境检查通过");
    }

    /**
     * Resolved once from the Spring context when the class is initialized and shared by
     * modifyPort, migrationStart and removeMigrationInfo.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 物理id，serverPort,ip
     * @param id
     * @param port
     * @return
     */
    public boolean modifyPort(String id,String port,String taskId) {
        // Updates the port both in the cached assignment with this id and in its server_machine
        // row. An unknown task id throws inside the try and returns false; an id that matches no
        // assignment changes nothing and still returns true.
        try {
            if(null != distributeEntiryMap && distributeEntiryMap.size()>0){
                MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
                List<ServerMachine> list =entiry.getServerMachineList();
                for(ServerMachine machine:list){
                    if(machine.getId().equals(id)){
                        machine.setServerPort(port);
                        String updateSql = "update server_machine set server_port =? where id =?";
                        jdbcTemplate.update(updateSql, port, id);
                    }
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("修改端口号异常："+e.toString());
            return false;
        }
        return true;
    }

    /**
     * Raised by any transfer thread in migrationStart whose transFileAsync returned a failure;
     * reset to false before each transfer round and read only after every thread has counted down.
     */
    public static boolean asyncTransError = false;

    /**
     * 迁移逻辑
     * 1.给robot发送指令压缩文件
     * 2.下载代理的文件到本地，并且上传到对应的目录下
     * 3.开始处理
     * weaver-gateway（网关）
     * weaver-im
     * e10?
     * weaver-second
     * 其他的中间件
     * @param requesBody
     * @return
     */
    public JSONObject migrationStart(Map<String,Object> requesBody) {
        // Everything this method needs comes from earlier steps: copyNextList from
        // saveMigrationSourceObj, and the distribution entry with install and JDK paths from
        // distributeMachine and saveTargetInstallPath.
        String taskId = (String)requesBody.get("taskId");
        String targetPage = (String)requesBody.get("targetPage");

        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);

        if(null == taskId || taskId.length()<1 || null== targetPage || targetPage.length()<1){
            wsUtil.sendWsMessage("未传入正确入参");
            return failNew("未传入正确入参");
        }

        if(null == copyNextList || copyNextList.size()<1){
            wsUtil.sendWsMessage("无法获取需要迁移的服务信息");
            SystemMigrationLogger.info("无法获取需要迁移的服务信息:copyNextList");
            return failNew("无法获取需要迁移的服务信息");
        }

        if(null == distributeEntiryMap.get(taskId)){
            wsUtil.sendWsMessage("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制");
            return failNew("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制");
        }

        MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
        String totalInstallPath = distributeEntiry.getInstallPath();
        String javaPath = distributeEntiry.getJavaPath();
        List<ServerMachine> serverMachineList = distributeEntiry.getServerMachineList();

        if(null == totalInstallPath || null ==javaPath || totalInstallPath.length()<1 || javaPath.length()<1){
            SystemMigrationLogger.info("获取到的安装路径和jdk路径异常installPath:"+totalInstallPath+"//jdkPath:"+javaPath);
            wsUtil.sendWsMessage("获取到的安装路径和jdk路径异常，暂停节点复制");
            return failNew("获取到的安装路径和jdk路径异常，暂停节点复制");
        }


        //获取自动分配的结果
        if(null == serverMachineList || serverMachineList.size()<1){
            wsUtil.sendWsMessage("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            SystemMigrationLogger.info("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            return failNew("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
        }
        // From here on a failing return leaves migrationRunning set and the task open; only the
        // cleanTask at the end of the success path clears it, and until then migrationCreateTask
        // will not reset the task on its timeout.
        migrationRunning = true;
        wsUtil.sendWsMessage("开始打包服务，大概需要5-40分钟，请等待....");
        try {

            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }





        // A fresh timestamped folder under ZipFolderService.MIGRATION_DIR holds this run's zips,
        // one per service name, so separate runs never share files.
        String name = "node_copy_"+EnvCheck.getCurrentTimeString();
        String nodeCopyFileDir = ZipFolderService.MIGRATION_DIR + File.separator + name;
        if(!new File(nodeCopyFileDir).exists() || !new File(nodeCopyFileDir).isDirectory()){
            SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:"+nodeCopyFileDir);
            new File(nodeCopyFileDir).mkdirs();
        }

        //打包所有需要复制的服务
        List<ServerInfo> packageSerberInfoList = new ArrayList<>();

        // packageNodeFile fills packageSerberInfoList with the source ServerInfo of each selected
        // service and returns null once every zip is present; any other value is a failure to pass
        // straight back.
        JSONObject res = packageNodeFile(targetPage, nodeCopyFileDir, packageSerberInfoList);
        if (res != null) {
            return res;
        }

        int addWeaverImNode = 0;
        List<String> addWeaverImIpList = new ArrayList<>();
        List<ServerMachine> gatewayList = new ArrayList<>();
        List<ServerMachine> e10List = new ArrayList<>();
        List<ServerMachine> secondList = new ArrayList<>();
        // Assignments are sorted for the later fix-ups: weaver-im targets are counted and their
        // ips kept for weaver-im.properties, while gateway, E10 and weaver-second targets get
        // nginx upstream lines. gateway and weaver-second are substring matches, so one name can
        // land in more than one list.
        for(ServerMachine machine:serverMachineList){
            //寻找源服务的信息
            String serverName = machine.getServerName();
            if(serverName.equals("weaver-im")){
                addWeaverImNode++;
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                addWeaverImIpList.add(ip);
            }
            if(serverName.contains("gateway")){
                gatewayList.add(machine);
            }
            if(serverName.equals("E10")){
                e10List.add(machine);
            }
            if(serverName.contains("weaver-second")){
                secondList.add(machine);
            }
        }

        // One thread per assignment transfers and unpacks in parallel. The latch is sized to the
        // assignment count and each thread counts down in finally, so await returns even when a
        // transfer throws.
        CountDownLatch tansLatch = new CountDownLatch(serverMachineList.size());
        asyncTransError = false;

        //每个目标节点异步传输并解压文件包
        try {
            for(ServerMachine machine:serverMachineList){
                Thread thread = new Thread(() -> {
                    try {
                        JSONObject resObj = transFileAsync(targetPage, totalInstallPath, javaPath, nodeCopyFileDir, packageSerberInfoList, machine);
                        if (resObj != null) {
                            asyncTransError = true;
                        }
                    } finally {
                        tansLatch.countDown();
                    }
                });
                thread.start();
            }
            SystemMigrationLogger.info("等待打包后的文件传输到对应服务器上，大概5-40分钟，请等待....");
            wsUtil.sendWsMessage("等待打包后的文件传输到对应服务器上，大概5-40分钟，请等待....");
            tansLatch.await();
        }catch (InterruptedException e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包后的文件传输到对应服务器上抛出异常");
            wsUtil.sendWsMessage("打包后的文件传输到对应服务器上抛出异常");
            return failNew("打包后的文件传输到对应服务器上抛出异常");
        }


        //处理解压异常
        if(asyncTransError){
            // Any single failed transfer fails the whole copy here; targets that already succeeded
            // keep their unpacked files.
            SystemMigrationLogger.info("transFileAsync方法中对文件传输解压修改配置过程异常，需排查日志");
            wsUtil.sendWsMessage("文件传输解压失败，请联系管理员....");
            return failNew("文件传输解压失败，请联系管理员");
        }

        // Runs only after every transfer has succeeded; it returns null when no weaver-im node was
        // added or the Nacos update worked.
        JSONObject configFailure = weaverImConfigFix(addWeaverImNode, nodeCopyFileDir, targetPage, addWeaverImIpList, wsUtil);
        if (configFailure != null) {
            return configFailure;
        }

        //扩展节点后，需要关联处理一下nginx数据
        if(null !=secondList && secondList.size()>0){
            // For every nginx instance that has conf.d/e10.conf, a "server ip:port;" line for the
            // new node is inserted after each line containing the source's "ip:port;", taken from
            // the first recorded instance of the service. A line holding hostA:8080; gains server
            // hostB:8081; right after it. A backup named e10.conf_bak plus a yyyyMMddHHmmss stamp
            // is written first, and exceptions here are only logged.
            try {
                for(ServerMachine machine:secondList){
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String addLine = "server "+ip+":"+port+";\n";

                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp()+":"+infoList.get(0).getServerport()+";";

                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    SystemMigrationLogger.info("keyWord:"+keyWord+"//addLine:"+addLine);
                    for (ServerInfo serverInfo : serverInfos) {
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {

                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew =new ArrayList<>();
                            for (String line :lines){
                                linesNew.add(line);
                                if(line.contains(keyWord)){
                                    SystemMigrationLogger.info("line:"+line+"///addNewLine:"+addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                }
                            }

                            if(flag){
                                SystemMigrationLogger.info("111111");
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                // The two-second pause keeps the next backup's second-resolution
                                // stamp from matching this one when the loop handles several nginx
                                // instances or nodes.
                                Thread.sleep(2000);
                                File e10ConfBak = new File(serverInfo.getServerDir(),"conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                        String.join("\n", linesNew),
                                        serverInfo.getMachineInfo().getId()));
                            }else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }



                        }
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常："+e.toString());

            }
        }

        if(null !=e10List && e10List.size()>0){
            // Same insertion as for weaver-second, applied to E10 targets, so each new E10 node
            // appears in every nginx upstream that lists the source E10 instance; errors are again
            // only logged.
            try {
                for(ServerMachine machine:e10List){
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String addLine = "server "+ip+":"+port+";\n";

                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp()+":"+infoList.get(0).getServerport()+";";

                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    SystemMigrationLogger.info("keyWord:"+keyWord+"//addLine:"+addLine);
                    for (ServerInfo serverInfo : serverInfos) {
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {

                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew =new ArrayList<>();
                            for (String line :lines){
                                linesNew.add(line);
                                if(line.contains(keyWord)){
                                    SystemMigrationLogger.info("line:"+line+"///addNewLine:"+addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                }
                            }

                            if(flag){
                                Thread.sleep(2000);
                                SystemMigrationLogger.info("111111");
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");

                                File e10ConfBak = new File(serverInfo.getServerDir(),"conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                        String.join("\n", linesNew),
                                        serverInfo.getMachineInfo().getId()));
                            }else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }
                        }
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常："+e.toString());
            }
        }


        if(null !=gatewayList &&gatewayList.size()>0){
            // Gateway handling differs from the two blocks above in one way: an exception here
            // stops the copy with a failure, while theirs are only logged. A failed backup is
            // logged and the file is still rewritten.
            try {
                for(ServerMachine machine:gatewayList){
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp()+":"+infoList.get(0).getServerport()+";";
                    String addLine = "server "+ip+":"+port+";\n";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    for (ServerInfo serverInfo : serverInfos) {
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {

                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew =new ArrayList<>();
                            for (String line :lines){
                                linesNew.add(line);
                                if(line.contains(keyWord)){
                                    linesNew.add(addLine);
                                    SystemMigrationLogger.info("line:"+line+"///addNewLine:"+addLine);
                                    flag = true;
                                }
                            }
                            if(flag){
                                Thread.sleep(2000);
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis() , "yyyyMMddHHmmss" );
                                File e10ConfBak = new File(serverInfo.getServerDir() , "conf.d/e10.conf_bak" + dataStr);
                                try {
                                    SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +  RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath() ,serverInfo.getMachineInfo().getId()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SystemMigrationLogger.info("修改nginx配置,备份失败:" + e.toString());
                                }

                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +  RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                        String.join("\n", linesNew) ,   serverInfo.getMachineInfo().getId()));
                            }
                        }
                        wsUtil.sendWsMessage("网关复制节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("网关复制节点以后，修改nginx中e10.conf配置异常");
                wsUtil.sendWsMessage("网关复制节点以后，修改nginx中e10.conf配置异常");
                return failNew("网关复制节点以后，修改nginx中e10.conf配置异常");
            }
        }

        //记录数据库信息
        boolean E10Flag = false;
        boolean secondFlag = false;

        // The cluster-change record is written before the rows are updated, so it exists even when
        // an update below fails.
        ClusterChangeMsgMapper.insert("1","做了节点复制操作");

        // Each assignment's server_machine row becomes status 4, enabled and not deleted, with its
        // port, the install path and the task id from ServerInstallTaskManager.getSuccessTaskId. A
        // failed update stops the loop, leaving earlier rows already updated.
        for (ServerMachine machine : serverMachineList) {

            String id = machine.getId();
            String serverName = machine.getServerName();
            // The path is the target root plus the source folder name: root /data/e10 and source
            // /opt/weaver/weaver-base give /data/e10/weaver-base. weaver-im keeps its source path
            // below, matching where transFileAsync and masterHandle unpack it.
            String dirName = new File(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath()).getName();
            String updateInstallPath = totalInstallPath + File.separator + dirName;

            if(NacosService.isStandAlone() &&serverName.equals("E10")){
                E10Flag = true;
            }
            if(NacosService.isStandAlone() &&serverName.contains("weaver-secondev")){
                secondFlag = true;
            }

            if(serverName.contains("weaver-im")){
                updateInstallPath = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath();

            }
            String successTaskId =  ServerInstallTaskManager.getInstance().getSuccessTaskId();
            String update_server_machineSql = " update server_machine set status =4 ,server_port=? ,install_path=?,enable=1 ,deleted = 0, task_Id=? where  id=?";

            try {
                SystemMigrationLogger.info("开始执行"+update_server_machineSql+"//server_port:"+machine.getServerPort()+"//install_path:"+updateInstallPath+"//task_Id:"+successTaskId+"//id:"+id);
                jdbcTemplate.update(update_server_machineSql, machine.getServerPort(), updateInstallPath, successTaskId, id);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("执行修改server_machine数据库状态的脚本失败:"+e.toString());
                wsUtil.sendWsMessage("执行修改server_machine数据库状态的脚本失败:"+e.toString());
                return failNew("执行修改server_machine数据库状态的脚本失败，请联系管理员");
            }

        }

        // Only in standalone Nacos mode do E10 or weaver-secondev targets trigger
        // modifyStandAloneConfig; a result other than "success" is shown for two minutes, after
        // which the copy still continues.
        if(E10Flag || secondFlag){
            String msg =  NodeE10StandAloneService.modifyStandAloneConfig();
            if(!msg.equals("success")){
                wsUtil.sendWsMessage(msg);
                try {
                    Thread.sleep(2*60*1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }



        // Every host running an E10 Java service other than weaver-secondev, gateway, weaver-im or
        // backserver ones gets Docker installed once per ip; when that succeeds the libreoffice,
        // google-chrome and wkhtmltopdf helpers are run. Results are only logged, and an exception
        // here does not fail the copy.
        try {
           List<ServerInfo> infoList =  ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
           if(null != infoList && infoList.size()>0){

               Set<String> pluginSet =new HashSet<>();

               for(ServerInfo info:infoList){

                   String serverName = info.getServerName();
                   if(serverName.contains("weaver-secondev")
                       || serverName.contains("gateway")
                       || serverName.contains("weaver-im") || serverName.contains("backserver")){

                   }else {
                     pluginSet.add(  info.getMachineInfo().getIp());
                   }
               }

               if(pluginSet.size() >0){
                   SystemMigrationLogger.info("处理插件安装问题，先给各个业务服务节点安装docker插件");
                   for(String ip:pluginSet){

                       boolean result = new DockerInstallHelper().install(ip);
                       SystemMigrationLogger.info("安装docker插件结果:"+result);

                       if(result){
                           boolean libreofficeInstalled = new LibreofficeInstallHelper().install();
                           boolean chromeInstalled = new GoogleChromeInstallHelper().install();
                           boolean wkhtmltopdfInstalled = new WkhtmltopdfInstallHelper().install();
                           SystemMigrationLogger.info("安装libreoffice:"+libreofficeInstalled+",安装google-chrome:"+chromeInstalled+",安装wkhtmltopdf:"+wkhtmltopdfInstalled);

                       }

                   }
               }else {
                   SystemMigrationLogger.info("没有需要安装插件的节点,请联系系统管理员");
                   wsUtil.sendWsMessage("没有需要安装插件的节点,请联系系统管理员");
               }



           }else {
               SystemMigrationLogger.info("无法获取serverInfo信息，联系管理员处理");
               wsUtil.sendWsMessage("无法获取serverInfo信息，联系管理员处理");
           }
        } catch (Exception e) {
            e.printStackTrace();

            SystemMigrationLogger.info("处理插件安装问题失败:"+e.toString());
        }



        wsUtil.sendWsMessage("节点复制动作完成");



        // cleanTask runs only on this success path, five seconds after the final message has been
        // sent to the page.
        try {
            Thread.sleep(5000);
            cleanTask();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return successedNew("节点复制动作完成");

    }

    /**
     * Returns null when no weaver-im node was added or the Nacos file was updated, otherwise the
     * failure object the caller should return; exceptions from modifyNacosWeaverIm are turned into
     * a failure here instead of escaping.
     */
    private JSONObject weaverImConfigFix(int addWeaverImNode, String nodeCopyFileDir, String targetPage, List<String> addWeaverImIpList, MigrationWsUtilForNode wsUtil) {
        if(addWeaverImNode>0){
            try {
                //复制以后，需要配置weaver-im.properties
                boolean flag = modifyNacosWeaverIm(nodeCopyFileDir , targetPage ,addWeaverImNode,addWeaverImIpList);
                if(flag){
                    SystemMigrationLogger.info("处理weaver-im.properties完成");
                    wsUtil.sendWsMessage("处理weaver-im.properties完成");
                }else {
                    SystemMigrationLogger.info("处理weaver-im.properties失败");
                    wsUtil.sendWsMessage("处理weaver-im.properties失败");
                    return failNew("处理weaver-im.properties失败,请联系管理员");
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("处理weaver-im.properties抛出异常，请联系管理员");
                SystemMigrationLogger.info("处理weaver-im.properties新增weaver.im.server.list失败");
                return failNew("处理weaver-im.properties抛出异常，请联系管理员");
            }
        }
        return null;
    }

    /**
     * Adds upstream lines for one group of new nodes to every nginx e10.conf. The anchor is the
     * first recorded instance's "ip:port;" of the first node's service name, and the candidate
     * lines are deduplicated. Returns null on success; an empty group or an exception gives a
     * failure object, and the closing message is sent in finally for the non-empty case.
     */
    private JSONObject addNginxConfigLine(List<ServerMachine> gatewayList, MigrationWsUtilForNode wsUtil) {
        if(CollectionUtils.isEmpty(gatewayList)){
            wsUtil.sendWsMessage("需要扩展nginx的服务列表为空，跳过");
            return failNew("需要扩展nginx的服务列表为空，跳过");
        }
        String serverName = gatewayList.get(0).getServerName();
        wsUtil.sendWsMessage(serverName + "开始扩展nginx配置");
        try {
            List<String> configList = gatewayList.stream().map(l -> {
                String machineId = l.getMachineId();
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                return "server " + ip + ":" + l.getServerPort() + ";\n";
            }).distinct().collect(Collectors.toList());
            //获取nginx配置文件
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            String keyWord = infoList.get(0).getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            for (ServerInfo serverInfo : serverInfos) {
                File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    // The file is flattened once so a server line already present anywhere, not
                    // only near the anchor, blocks a duplicate; the trailing newline is stripped
                    // from each candidate before the test, which makes a repeat run add nothing.
                    String allText = lines.stream().collect(Collectors.joining(","));
                    boolean flag = false;
                    List<String> linesNew =new ArrayList<>();
                    for (String line :lines){
                        linesNew.add(line);
                        if(line.contains(keyWord)){
                            for(String s:configList){
                                if(!allText.contains(s.replace("\\n", "").replace("\n", ""))){
                                    linesNew.add(s);
                                    wsUtil.sendWsMessage("添加配置" + s);
                                }
                            }
                            flag = true;
                        }
                    }
                    // The file is rewritten only when an anchor line was found; the backup name
                    // carries the e10.conf_for_extended_bak prefix plus a second-resolution stamp.
                    if (flag) {
                        String dataStr = DateUtils.formateDate(System.currentTimeMillis() , "yyyyMMddHHmmss" );
                        File e10ConfBak = new File(serverInfo.getServerDir() , "conf.d/e10.conf_for_extended_bak" + dataStr);
                        SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +  RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(),
                                e10ConfBak.getAbsolutePath() ,serverInfo.getMachineInfo().getId()));

                        LogUtil.writeLog("xcMigation", "", "修改nginx配置:" + linesNew);

                        SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                String.join("\n", linesNew) ,serverInfo.getMachineInfo().getId()));
                    }
                }
                wsUtil.sendWsMessage(serverName + "复制节点以后，修改nginx配置完成，请重启nginx服务");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info(serverName + "复制节点以后，修改nginx中e10.conf配置异常");
            wsUtil.sendWsMessage(serverName + "复制节点以后，修改nginx中e10.conf配置异常");

            return failNew(serverName + "复制节点以后，修改nginx中e10.conf配置异常");
        } finally {
            // Sent on success and on failure alike, after the exception message when there was
            // one.
            wsUtil.sendWsMessage(serverName + "扩展nginx配置结束");
        }
        return null;
    }


    /**
     * 迁移逻辑
     * 1.调用迁移安装服务扩展节点
     * 2.处理weaver-im配置
     * 3.处理nginx配置
     * @param requesBody
     * @return
     */
    public JSONObject migrationStartXc(Map<String,Object> requesBody) {
        // Same outcome as migrationStart, but the copy itself is done by
        // MigrationInstallService.extensionNode and no zips are built here. Past the
        // blank-argument check, the finally block always sleeps five seconds and calls cleanTask,
        // whether the copy succeeded or failed.
        String taskId = (String)requesBody.get("taskId");
        String targetPage = (String)requesBody.get("targetPage");
        if(StringUtils.isBlank(taskId) || StringUtils.isBlank(targetPage)){
            return failNew("未传入正确入参");
        }
        // The cluster-change record is written before the selection and distribution are checked,
        // so it is logged even when the copy is refused.
        ClusterChangeMsgMapper.insert("1", "做了节点复制操作");
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        try {

            if(null == copyNextList || copyNextList.size()<1){
                wsUtil.sendWsMessage("无法获取需要迁移的服务信息");
                SystemMigrationLogger.info("无法获取需要迁移的服务信息:copyNextList");
                return failNew("无法获取需要迁移的服务信息");
            } else {
                // A missing distribution entry throws a NullPointerException on the next use,
                // which the catch below reports as an automatic migration failure.
                MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
                LogUtil.writeLog("xcMigation", "", "distributeEntiry " + JSONUtil.toJsonPrettyStr(distributeEntiry));
                String totalInstallPath = distributeEntiry.getInstallPath();
                List<ServerMachine> machineList = distributeEntiry.getServerMachineList();
                if (null == machineList || machineList.size() < 1) {
                    wsUtil.sendWsMessage("未获取到迁移后的服务信息");
                    return failNew("未获取到迁移后的服务信息");
                }

                List<ServerMachine> serverMachineList = distributeEntiry.getServerMachineList();
                int addWeaverImNode = 0;
                List<String> addWeaverImIpList = new ArrayList<>();
                List<ServerMachine> gatewayList = new ArrayList<>();
                List<ServerMachine> e10List = new ArrayList<>();
                List<ServerMachine> secondList = new ArrayList<>();
                for(ServerMachine machine:serverMachineList){
                    //寻找源服务的信息
                    String serverName = machine.getServerName();
                    if(serverName.equals("weaver-im")){
                        addWeaverImNode++;
                        String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                        addWeaverImIpList.add(ip);
                    }
                    if(serverName.contains("gateway")){
                        gatewayList.add(machine);
                    }
                    if(serverName.equals("E10")){
                        e10List.add(machine);
                    }
                    if(serverName.contains("weaver-second")){
                        secondList.add(machine);
                    }
                }
                migrationRunning = true;
                wsUtil.sendWsMessage("开始自动迁移");
                // 拷贝节点
                boolean succ = extensionNode(machineList, targetPage, "", taskId);
                // On failure extensionNode has already rolled back the server_machine rows it left
                // at status 0 for these services.
                if (succ) {
                    wsUtil.sendWsMessage("迁移动作完成，开始处理nginx配置");
                } else {
                    Thread.sleep(2000);
                    return failNew("自动迁移失败");
                }
                Thread.sleep(2000);


                // In this path the folder only holds the weaver-im.properties copy used by
                // weaverImConfigFix.
                String name = "node_copy_"+EnvCheck.getCurrentTimeString();
                String nodeCopyFileDir = ZipFolderService.MIGRATION_DIR + File.separator + name;
                if(!new File(nodeCopyFileDir).exists() || !new File(nodeCopyFileDir).isDirectory()){
                    SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:"+nodeCopyFileDir);
                    new File(nodeCopyFileDir).mkdirs();
                }
                JSONObject configResult = weaverImConfigFix(addWeaverImNode, nodeCopyFileDir, targetPage, addWeaverImIpList, wsUtil);
                if (configResult != null) {
                    return configResult;
                }
                // The nginx results are not checked, so an empty or failed group still ends in
                // success; an empty group only pushes a skip message to the page.
                addNginxConfigLine(secondList, wsUtil);
                addNginxConfigLine(e10List, wsUtil);
                addNginxConfigLine(gatewayList, wsUtil);

                // 删除存在缓存map
                migrationRemoveMapByTask(taskId);
                ToolUpgradeLogger.info("节点复制动作结束，返回完成状态");

                return successedNew("迁移动作完成");

            }
        } catch (Exception e) {

            wsUtil.sendWsMessage("自动扩节点失败" + XcUtils.getExceptionString(e));
            // On an exception the cached entry is dropped as well; the finally block then runs
            // cleanTask.
            migrationRemoveMapByTask(taskId);
            return failNew("自动迁移失败" + e.toString());
        }finally {
            try {
                Thread.sleep(5000);
                cleanTask();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Drops only this task's distribution entry; the other task state stays until cleanTask
     * replaces it.
     */
    public void migrationRemoveMapByTask(String taskId) {
        ToolUpgradeLogger.info("----移除本次升级内存中保存的数据taskId:"+taskId);
        distributeEntiryMap.remove(taskId);
    }

    /**
     * Wraps MigrationInstallService.extensionNode so that a false result or any exception triggers
     * removeMigrationInfo for the same list before false is returned.
     */
    public boolean extensionNode(List<ServerMachine> machineList, String targetPage, String dataType, String taskId) {
        try {
            boolean succ = new MigrationInstallService().extensionNode(machineList, targetPage, taskId);
            if (!succ) {
                removeMigrationInfo(machineList);
            }
            return succ;
        }catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            removeMigrationInfo(machineList);
            return false;
        }finally {
            LogUtil.writeLog("xcMigation", "", "迁移动作完成");
        }
    }

    /**
     * Soft-deletes server_machine rows still at status 0 for the listed service names, with one
     * placeholder per name: names A and B give "in (?,?)" bound to A and B. An empty list adds no
     * name filter, so every status-0 row is marked deleted.
     */
    public void removeMigrationInfo(List<ServerMachine> machineList) {
        String sql = "update server_machine  set deleted =1 where status = 0 ";
        List<String> serverNameList = machineList.stream().map(ServerMachine::getServerName).collect(Collectors.toList());
        String serverNames = serverNameList.stream().map(m-> "?").collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(serverNames)) {
            sql += "and server_name in (" + serverNames + ")";
        }
        LogUtil.writeLog("xcMigation", "", "回滚数据---" + sql + "//" + serverNameList);
        int update = jdbcTemplate.update(sql, serverNameList.toArray());
        LogUtil.writeLog("xcMigation", "", "回滚结果---" + update);
    }

    /**
     * Moves one assignment's zip to its target machine and has it unpacked and rewritten; returns
     * null on success, otherwise a failure object that the caller turns into asyncTransError. The
     * source ServerInfo is found by service name among the packaged entries. The machine with the
     * fixed id is handled in this JVM by masterHandle; others get the zip by XcShellUtils or else
     * HTTP upload into the install root, and the agent's robotCopyNodeHandle then unpacks it. Any
     * exception ends in a generic transfer failure.
     */
    private JSONObject transFileAsync(String targetPage, String totalInstallPath, String javaPath, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList, ServerMachine machine) {
        try {
            ServerInfo souceInfo = null;
            String serverName = machine.getServerName();
            String machineId = machine.getMachineId();
            String serverPort = machine.getServerPort();
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            for (ServerInfo info : packageSerberInfoList) {
                if (info.getServerName().equals(serverName)) {
                    souceInfo = info;
                    break;
                }
            }

            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
            String zipFileName = nodeCopyFileDir + File.separator + serverName + ".zip";
            if(new File(zipFileName).exists() && new File(zipFileName).isFile()){
            }else {
                wsUtil.sendWsMessage("找不到打包后的文件:" + zipFileName);
                return failNew("找不到打包后的文件:" + zipFileName);
            }

            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                try {
                    if (!masterHandle(zipFileName, totalInstallPath, targetPage, souceInfo, ip, serverPort, javaPath)) {
                        return failNew("主节点处理文件解压修改配置失败:" + serverName);
                    }
                    wsUtil.sendWsMessage(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理文件解压修改配置过程异常:" + e.toString());
                    wsUtil.sendWsMessage("主节点处理文件解压修改配置过程异常，请联系管理员");
                    return failNew("处理文件解压修改配置过程异常:" + e.toString());
                }
            }
            List<String> uploadList = new ArrayList<>();
            uploadList.add(zipFileName);

            // The zip is always uploaded into the install root, but weaver-im is unpacked into the
            // parent of its source path, so it ends up at the same path it has on the source
            // machine.
            String tarnsPath = totalInstallPath;
            if(serverName.equals("weaver-im")){
                tarnsPath = new File(souceInfo.getInstallPath()).getParent();
            }
            SystemMigrationLogger.info("开始向代理节点"+ip+"传输迁移包"+serverName+".zip,大概需要5-40分钟，请等待");
            wsUtil.sendWsMessage("开始向代理节点"+ip+"传输迁移包,大概需要5-40分钟，请等待");
            //传输前先让代理节点清理目标路径下的同名zip文件
            Map<String,Object> clearMap = new HashMap<>();
            String checkFilePath = totalInstallPath + File.separator + souceInfo.getServerName() + ".zip";
            clearMap.put("checkFilePath",checkFilePath);
            // The target is asked to remove a zip with the same name in the install root first;
            // the reply is only logged, and a failure does not stop the upload.
            String responClear = HttpClient.doPostSecurity("nodeCopyClearBeforeTrans", "e-monitor-robot-e10", ip, clearMap, 3600 * 6 * 1000, 15000);
            SystemMigrationLogger.info("nodeCopyClearBeforeTrans-->:"+responClear);

            XcShellResult xcRes =null;
            try {
                xcRes = XcShellUtils.sendFileRemoteWithResult(ip, zipFileName, totalInstallPath);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The transfer counts as done when XcShellUtils reports success; otherwise, including
            // when it threw, the HTTP upload is tried and its reply must parse to status 1.
            if(null != xcRes && xcRes.isSuccess()){
                SystemMigrationLogger.info("使用XcsendFileRemoteWithResult发送文件完成");
            }else {
                SystemMigrationLogger.info("使用信创发送文件逻辑失败，采用传统Http发送");
                // 向机器发送文件
                String resp = HttpClient.postUpdateSecurity(ip, false, totalInstallPath, uploadList);
                boolean result = parseRs(resp);
                SystemMigrationLogger.info(ip + "传输补丁包返回值:" + resp);
                if (!result) {
                    SystemMigrationLogger.info("传输迁移包失败："+ip+"///file:"+zipFileName+"///tarnsPath:"+tarnsPath);
                    wsUtil.sendWsMessage("向代理节点"+ip+",传输迁移包失败，传输路径:"+tarnsPath);
                    return failNew("向代理节点"+ip+",传输迁移包失败，传输路径:"+tarnsPath);
                }
            }
            Map<String,Object> map = new HashMap<>();
            map.put("installPath",tarnsPath);
            map.put("zipFileName",totalInstallPath+File.separator+serverName+".zip");
            map.put("serverPort",serverPort);
            map.put("javaPath",javaPath);
            map.put("serverName",serverName);
            map.put("soucePort",souceInfo.getServerport());
            map.put("sourceInstallPath",souceInfo.getInstallPath());
            map.put("sourceIp",souceInfo.getMachineInfo().getIp());
            SystemMigrationLogger.info("robotCopyNodeHandle入参installPath:"+tarnsPath+"//zipFileName:"+totalInstallPath+File.separator+serverName+".zip");
            SystemMigrationLogger.info("robotCopyNodeHandle入参serverPort:"+serverPort+"//javaPath:"+javaPath+"//serverName:"+serverName);
            SystemMigrationLogger.info("robotCopyNodeHandle入参soucePort:"+souceInfo.getServerport()+"//sourceInstallPath:"+souceInfo.getInstallPath()+"//sourceIp:"+souceInfo.getMachineInfo().getIp());
            String respon = HttpClient.doPostSecurity("robotCopyNodeHandle", "e-monitor-robot-e10", ip, map, 3600 * 6 * 1000, 15000);

            SystemMigrationLogger.info("节点复制调用代理节点robotCopyNodeHandle返回信息:"+respon);
            JSONObject jsonObject = JSON.parseObject(respon);
            // Any reply other than status "1" fails this assignment, using the reply's data as the
            // message when a reply was parsed.
            if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                String failData = null == jsonObject ? "节点复制调用代理节点robotCopyNodeHandle无返回信息:" + ip : jsonObject.getString("data");
                wsUtil.sendWsMessage(failData);
                return failNew(failData);
            }
            wsUtil.sendWsMessage(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
            SystemMigrationLogger.info(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return failNew("节点复制传输文件过程异常");
    }

    /**
     * Accepts only a JSON reply whose integer status is 1. A null reply, unparsable text, or a
     * missing status, whose unboxing throws, all return false.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }

            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * 节点复制（服务）-》 主节点处理流程
     * 解压文件包，修改端口、路径、dubbo地址、JDK地址等配置
     *
     * @param zipFileName 源文件名
     */
    public boolean masterHandle(String zipFileName, String installPath, String targetPage, ServerInfo souceInfo, String nowIp, String nowPort, String javaPath) throws Exception {

        // Works directly on this JVM's file system. The new folder keeps the source folder's name
        // under the chosen root: source /opt/weaver/weaver-base/ and root /data/e10 give
        // /data/e10/weaver-base once trailing separators are trimmed from both.
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        if(new File(zipFileName).exists() && new File(zipFileName).isFile()){
            wsUtil.sendWsMessage("开始解压文件"+souceInfo.getServerName()+".zip到主节点:");
        }else {
            wsUtil.sendWsMessage("找不到该文件"+zipFileName+",请联系管理员");
            return false;
        }

        String sourceInstallPath =souceInfo.getInstallPath();
        //拼接实际的安装路径
        if(sourceInstallPath.endsWith(File.separator)){
            sourceInstallPath = sourceInstallPath.substring(0,sourceInstallPath.length()-1);
        }
        String dirName = new File(sourceInstallPath).getName();

        if(installPath.endsWith(File.separator)){
            installPath = installPath.substring(0,installPath.length()-1);
        }
        String nowServerInstallPtah = installPath + File.separator + dirName;

        SystemMigrationLogger.info("当前服务所在文件夹："+nowServerInstallPtah);

        //开始解压文件，找到catalina.sh
        if(souceInfo.getServerName().equals("weaver-im")){
            // weaver-im is unpacked into its source parent instead and then kept at its source
            // path, matching the path migrationStart records for it.
            installPath = new File(souceInfo.getInstallPath()).getParent();
        }

        ZipUtils.unpack(new File(zipFileName),new File(installPath));

        if(souceInfo.getServerName().equals("weaver-im")){
            nowServerInstallPtah = souceInfo.getInstallPath();
        }

        // The unpacked folder must exist before any file is edited; this relies on the zip's top
        // folder carrying the source folder name, as packageNode builds it.
        if(new File(nowServerInstallPtah).exists() && new File(nowServerInstallPtah).isDirectory()){

            wsUtil.sendWsMessage("文件解压完成:"+souceInfo.getServerName()+".zip,开始修改catalina.sh中的配置");

            //开始修改catalina.sh中的配置
            if(souceInfo.getServerName().contains("gateway")){
                //不需要再处理catalina.sh，直接处理为regist.sh
                String sourcePort = souceInfo.getServerport();
                // Gateway instances are configured through shell scripts rather than catalina.sh.
                // regist.sh is tried first, then register.sh, and each gets the new path, port and
                // Dubbo host; when neither exists that edit is skipped.
                String registerSh =nowServerInstallPtah + File.separator + "regist.sh";
                if(!new File(registerSh).isFile()){
                    registerSh = nowServerInstallPtah + File.separator + "register.sh";
                }
                if(new File(registerSh).exists() && new File(registerSh).isFile()){
                    MigrationE10Service.replaceFileStr(registerSh,sourceInstallPath,nowServerInstallPtah);
                    MigrationE10Service.replaceFileStr(registerSh,sourcePort,nowPort);
                    String lastDubboIp= "dubbo.protocol.host="+souceInfo.getMachineInfo().getIp();
                    String nowDubboIp= "dubbo.protocol.host="+nowIp;
                    MigrationE10Service.replaceFileStr(registerSh,lastDubboIp,nowDubboIp);
                }else {
                    SystemMigrationLogger.info("找不到register.sh，可能网关服务版本较高,不需要改文件");
                }


                // start.sh and stop.sh, unlike the register script, must exist; either one missing
                // stops the copy for this node.
                String startSh =  nowServerInstallPtah + File.separator + "start.sh";

                if(new File(startSh).exists() && new File(startSh).isFile()){

                }else {
                    wsUtil.sendWsMessage("该文件找不到，"+startSh+"，严重异常，请联系管理员");
                    return false;
                }
                MigrationE10Service.replaceFileStr(startSh,sourceInstallPath,nowServerInstallPtah);
                MigrationE10Service.replaceFileStr(startSh,sourcePort,nowPort);
                String stop_sh =  nowServerInstallPtah + File.separator + "stop.sh";
                if(new File(stop_sh).exists() && new File(stop_sh).isFile()){

                }else {
                    wsUtil.sendWsMessage("该文件找不到，"+stop_sh+"，严重异常，请联系管理员");
                    return false;
                }
                MigrationE10Service.replaceFileStr(stop_sh,sourceInstallPath,nowServerInstallPtah);
                MigrationE10Service.replaceFileStr(stop_sh,sourcePort,nowPort);

                //把原始的服务文件复制到新的目录里
                String sourceServicePath = nowServerInstallPtah +File.separator+souceInfo.getServerName()+"_"+sourcePort+".service";
                // The unit file that packageNode copied into the install folder, named
                // service_port.service, is adapted to the new port and path, installed under
                // /lib/systemd/system and followed by systemctl daemon-reload. When it is absent
                // this step is skipped without error.
                if(new File(sourceServicePath).exists() && new File(sourceServicePath).isFile()){
                    // A renamed copy is made only when the port changed; with the same port the
                    // existing file is edited in place under its own name.
                    if(!sourcePort.equals(nowPort)){
                        boolean flag = FileUtil.copyFileUsingFileChannels(sourceServicePath,nowServerInstallPtah +File.separator+souceInfo.getServerName()+"_"+nowPort+".service");
                        if(flag &&new File(nowServerInstallPtah +File.separator+souceInfo.getServerName()+"_"+nowPort+".service").exists()){

                        }else {
                            SystemMigrationLogger.info("修改网关注册文件变更端口失败");
                            return false;
                        }
                    }

                    String nowServiceath = nowServerInstallPtah +File.separator+souceInfo.getServerName()+"_"+nowPort+".service";
                    MigrationE10Service.replaceFileStr(nowServiceath,sourcePort,nowPort);
                    MigrationE10Service.replaceFileStr(nowServiceath,sourceInstallPath,nowServerInstallPtah);
                    //处理到系统里面去
                    String newServicePath = "/lib/systemd/system" + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service";
                    boolean newFlag = weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(nowServiceath, newServicePath);
                    if(newFlag){
                        String systemctlShell = "systemctl  daemon-reload";
                        UtilShell.getInstance();
                        UtilShell.doLinuxShellByJava(systemctlShell,0L,null,null);
                    }else {
                        wsUtil.sendWsMessage("systemctl  daemon-reload处理失败，请联系管理员");
                    }
                }
            }else if(souceInfo.getServerName().contains("weaver-im")){
                //weaver-im的list参数在主线程处理
                SystemMigrationLogger.info("weaver-im.properties中的list参数修改放到主线程操作");
            }else {
                // Tomcat-style services: catalina.sh must exist. A Dubbo port already taken on
                // this machine is moved by handlerDubboPort, and errors in that step are logged
                // without stopping the copy.
                SystemMigrationLogger.info("开始替换中间件端口，路径信息");
                String catalinaPath  = nowServerInstallPtah + File.separator + "bin" + File.separator + "catalina.sh";
                String startSh = nowServerInstallPtah + File.separator +"bin" + File.separator + "startup.sh";
                String serverXmlPort = nowServerInstallPtah + File.separator+"conf" + File.separator + "server.xml";
                if(new File(catalinaPath).exists() && new File(catalinaPath).isFile()){

                }else {
                    SystemMigrationLogger.info("无法获取解压后的文件信息:"+catalinaPath);
                    wsUtil.sendWsMessage("无法获取解压后的文件信息:"+catalinaPath);
                    return false;
                }

                //判断是否需要处理rpc端口
                try {
                    handlerDubboPort(catalinaPath);
                    NacosBakProperties.replaceShutDown(-1,serverXmlPort);
                } catch (Exception e) {
                    e.printStackTrace();

                    SystemMigrationLogger.info("检测处理dubbo端口异常"+e.toString());
                }


                // The port edits use the source port text as the search value in catalina.sh and
                // server.xml.
                MigrationE10Service.replaceFileStr(catalinaPath,souceInfo.getServerport(),nowPort);
                MigrationE10Service.replaceFileStr(serverXmlPort,souceInfo.getServerport(),nowPort);

                // Path edits are needed only when the new folder differs from the source one; a
                // failed edit of catalina.sh stops the copy, while the startup.sh result is not
                // checked.
                if(!sourceInstallPath.equals(nowServerInstallPtah)){
                    //替换路径
                    String sourceStr = sourceInstallPath;
                    String targetStr = nowServerInstallPtah;
                    if(sourceInstallPath.endsWith(File.separator)){
                        sourceStr = sourceInstallPath.substring(0 ,sourceInstallPath.length()-1);
                        if(nowServerInstallPtah.endsWith(File.separator)){
                            targetStr = nowServerInstallPtah.substring(0,nowServerInstallPtah.length()-1);
                        }
                    }
                    boolean relpacleFlag = MigrationE10Service.replaceFileStr(catalinaPath, sourceStr, targetStr);
                     MigrationE10Service.replaceFileStr(startSh, sourceStr, targetStr);

                    if(!relpacleFlag){
                        SystemMigrationLogger.info("替换路径失败，sourceInstallPath："+sourceInstallPath+"//nowServerInstallPtah:"+nowServerInstallPtah);
                        wsUtil.sendWsMessage("替换路径失败,请查看日志");
                        return false;
                    }else {
                        SystemMigrationLogger.info("替换路径成功："+startSh+"//"+catalinaPath);
                    }

                }

                // The Dubbo host must be switched to the new ip and this edit's result must be
                // true; the escheduler executor ip below is switched without checking the result.
                String lastDubboIp= "dubbo.protocol.host="+souceInfo.getMachineInfo().getIp();
                String nowDubboIp= "dubbo.protocol.host="+nowIp;
                boolean dubboFlag = MigrationE10Service.replaceFileStr(catalinaPath, lastDubboIp, nowDubboIp);

                if(!dubboFlag){
                    wsUtil.sendWsMessage("替换dubbo地址失败,请查看日志");
                    return false;
                }

                wsUtil.sendWsMessage("替换catalina.sh中的dubbo地址完成");


                String lastEschedulePrefix = "weaver.escheduler.executor.ip="+souceInfo.getMachineInfo().getIp();
                String nowEschedulePrefix= "weaver.escheduler.executor.ip="+nowIp;
                MigrationE10Service.replaceFileStr(catalinaPath, lastEschedulePrefix, nowEschedulePrefix);


                // JAVA_HOME in catalina.sh is pointed at the JDK path stored by
                // saveTargetInstallPath; the result is only logged.
                boolean exportJavaHomePath = new MigrationE10Service().exportJavaHomePath(javaPath,catalinaPath);
                SystemMigrationLogger.info("设置JDK地址:"+exportJavaHomePath);
            }

            // logs is excluded from the zip by getEmonitorExcludePath, so it is recreated here
            // before the whole tree is set to 755.
            String logsDir = nowServerInstallPtah+File.separator+"logs";
            if(!new File(logsDir).isDirectory()){
                new File(logsDir).mkdirs();
            }

            setPermissionsRecursively(nowServerInstallPtah);
             wsUtil.sendWsMessage("主节点给"+nowServerInstallPtah+"文件夹赋755权限完成");

        }else {
            SystemMigrationLogger.info("无法获取解压后的文件信息:"+nowServerInstallPtah);
            wsUtil.sendWsMessage("无法获取解压后的文件信息:"+nowServerInstallPtah);
            return false;
        }

       return true;
    }

    /**
     * Gives every file and folder under dir, including dir itself, rwxr-xr-x. Symbolic links are
     * skipped so their targets are left alone; one failed path is logged and the walk continues,
     * while a failure to start the walk is logged once.
     */
    private static void setPermissionsRecursively(String dir) {
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            paths.filter(p -> !Files.isSymbolicLink(p)).forEach(p -> {
                try {
                    Files.setPosixFilePermissions(p, perms);
                } catch (Exception e) {
                    SystemMigrationLogger.info("设置权限失败:" + p + "//" + e.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("设置755权限异常:" + dir + "//" + e.toString());
        }
    }

    //主方法，直接处理weaver-im的配置
    /**
     * 1.先从nacos上下载配置文件
     * 2.将每次迁移的内容保存到p文件中
     * 3.将p文件推送到nacos上
     *
     * @return
     */
    public boolean modifyNacosWeaverIm(String dirPath , String targetPage , int addWeaverNode ,List<String> addWeaverImIpList) throws Exception {

        // The node count and ip list must agree, since each new weaver-im node gets exactly one
        // list line.
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);


        // A mismatch returns before anything is downloaded or written, so Nacos stays unchanged.
        if(addWeaverNode != addWeaverImIpList.size()){
            SystemMigrationLogger.info("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            wsUtil.sendWsMessage("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            return false;
        }

        //下载weaver-im.properties到本地
        if(getWeaverImProp(dirPath,targetPage)){

        }else {
            SystemMigrationLogger.info("下载weaver-im.properties失败");
            return false;
        }

        //复制以后，需要配置weaver-im.properties
        String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";
        // The local copy is loaded only to see which list indexes exist and must already contain
        // weaver.im.server.list[0]; new entries are then appended to the same file as raw text,
        // leaving its other lines untouched.
        Properties prop =    PropUtil.getProperties(new File(copyNodeImFilePath));

        //先判断前边有没有
        if(!prop.containsKey("weaver.im.server.list[0]")){
            SystemMigrationLogger.info("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            wsUtil.sendWsMessage("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            return false;
        }

        // start becomes the first index from 1 to 9 with no key: with list[0] and list[1] present
        // it is 2, so two new ips are written as list[2] and list[3]. If indexes 1 through 9 are
        // all present, the loop ends with start still 0.
        int start = 0;
        for(int index = 1 ;index < 10 ;index++){
            String key = "weaver.im.server.list["+index+"]";
            if(!prop.containsKey(key)){
                start =index;
                break;
            }
        }

        //然后直接将这里的数据往文件里追加就行了
        for(int i = 0; i< addWeaverNode ;i++){
            String addStr = "weaver.im.server.list["+start+"]="+addWeaverImIpList.get(i);
            // The file is opened in append mode for each line and closed in finally, so every line
            // is flushed before the next open and before the push.
            FileWriter fileWriter = new FileWriter(copyNodeImFilePath, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            try {
                bufferedWriter.write(addStr);
                bufferedWriter.newLine(); // 换行
                wsUtil.sendWsMessage("向weaver-im.properties文件中写入,"+addStr+"一行配置完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("向文件中写入一行配置抛出异常:"+e.toString());
                wsUtil.sendWsMessage("向weavre-im.properties文件中写入一行配置抛出异常,"+addStr);
                return false;
            }finally {
                bufferedWriter.close();
                fileWriter.close();
            }
            start ++;
        }

        SystemMigrationLogger.info("文件写入完成，开始推送到nasos上");
        wsUtil.sendWsMessage("weaver-im.properties文件写入完成，开始推送到nasos上");
        File file = new File(copyNodeImFilePath);
        // NacosUtil.push uploads the edited file as weaver-im.properties; a false result fails the
        // whole weaver-im step.
        boolean pushFlag = NacosUtil.push("weaver-im.properties", file.getAbsolutePath());
        SystemMigrationLogger.info("推送:"+file.getName()+"//结果:"+pushFlag);

        if(pushFlag){
            wsUtil.sendWsMessage("weaver-im.properties文件配置修复推送完成");
        }else {
            wsUtil.sendWsMessage("向nacos推送weavre-im.properties失败,请联系管理员,查看naocs_push日志");
            return false;
        }
        return true;
    }
    //从nacos获取weaver-im.properties并复制到节点复制目录
    public boolean getWeaverImProp(String dirPath , String targetPage) {
        // NacosUtil.getProp returns a local path to the downloaded config; it is copied into the
        // task folder, and both files must exist before the caller edits the copy.
        try {
            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
            String weaverimPropPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-im.properties");
            if(new File(weaverimPropPath).exists() && new File(weaverimPropPath).isFile()){

            }else {
                SystemMigrationLogger.info("下载weaver-im.properties文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载weaver-im.properties文件失败，请联系管理员");
                return false;
            }

            String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";
            FileUtil.copyFileUsingFileChannels(weaverimPropPath, copyNodeImFilePath);
            if(new File(copyNodeImFilePath).exists() && new File(copyNodeImFilePath).isFile()){

            }else {
                SystemMigrationLogger.info("下载"+copyNodeImFilePath+"文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载"+copyNodeImFilePath+"件失败，请联系管理员");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("下载weaver-im.properties抛出异常:"+e.toString());
            return false;
        }
    }

    /**
     * Resolves each selected service to its ServerInfo on the chosen source host, zips all of them
     * in parallel with one thread each, and waits for every thread. Success is judged by
     * nodeCopyFileDir/name.zip existing for each selection, not by packageNode's boolean. Returns
     * null when all zips exist, otherwise a failure object. Zips are named by service only, so
     * each service name maps to one file.
     */
    private JSONObject packageNodeFile(String targetPage, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList) {
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);

        for(NodeCopyNextEntity entity :copyNextList){
            String ip = entity.getIp();
            String serverName = entity.getServerName();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            // The service must exist on the chosen host under its exact name; otherwise packaging
            // stops before any thread starts.
            if(null  == infoList|| infoList.size()<1){
                wsUtil.sendWsMessage("在"+ip+"机器上，找不到"+serverName+"服务，停止节点复制打包动作");
                return failNew("在"+ip+"机器上，找不到"+serverName+"服务，停止节点复制打包动作");
            }else {
                boolean flag = false;
                for(ServerInfo info:infoList){
                    if(info.getServerName().equals(serverName)){
                        packageSerberInfoList.add(info);
                        flag = true;
                    }
                }
                if(!flag){
                    wsUtil.sendWsMessage("在"+ip+"机器上，找不到"+serverName+"服务，停止节点复制打包动作");
                    return failNew("在"+ip+"机器上，找不到"+serverName+"服务，停止节点复制打包动作");
                }
            }
        }



        if(packageSerberInfoList.size()<1){
            wsUtil.sendWsMessage("未解析获取到需要打包的服务信息,停止节点复制打包动作");
            return failNew("未解析获取到需要打包的服务信息,停止节点复制打包动作");
        }

        // The latch counts one per packaged entry; packageNode counts down in finally, so await
        // returns even when packaging fails or throws.
        CountDownLatch latch = new CountDownLatch(packageSerberInfoList.size());

        for(ServerInfo info:packageSerberInfoList){

            wsUtil.sendWsMessage("开始打包:"+info.getMachineInfo().getIp()+"服务器上的:"+info.getServerName());

            Thread thread = new Thread(() -> {
                packageNode(info,latch,targetPage,nodeCopyFileDir);
            });
            thread.start();

        }

        try {
            //等待打包全部完成，然后再给传输到主机上去
            latch.await();

            wsUtil.sendWsMessage("服务节点复制，打包源节点文件结束，正在继续后续动作，请等待...");
            //检测是否获取到了
            for(NodeCopyNextEntity entity: copyNextList){
                // Checked per selected service after all threads finish, so one missing zip stops
                // the copy before any transfer begins.
                String packZipFileName = nodeCopyFileDir + File.separator + entity.getServerName() + ".zip";
                if(new File(packZipFileName).exists() && new File(packZipFileName).isFile()){

                }else {
                    wsUtil.sendWsMessage("需要复制的"+entity.getServerName()+"服务，未获取到打包后的文件，停止节点复制打包动作");
                    SystemMigrationLogger.info("需要复制的"+entity.getServerName()+"服务，未获取到打包后的文件，停止节点复制打包动作");
                    return failNew("需要复制的"+entity.getServerName()+"服务，未获取到打包后的文件，停止节点复制打包动作");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测获取节点复制打包源文件异常:"+e.toString());
            return failNew("检测获取节点复制打包源文件异常:"+e.toString());
        }
        return null;
    }


    /**
     * Produces nodeCopyFileDir/serviceName.zip for one source instance and always counts the latch
     * down. weaver-im is stopped first, and packaging ends if stopping fails. For the machine with
     * the fixed id the install folder is zipped in this JVM minus the paths from
     * getEmonitorExcludePath; for others the agent's nodeCopyMethod builds the zip, returns its
     * path as data, and the file is fetched by XcShellUtils when it is visible there, else by HTTP
     * download.
     */
    public boolean  packageNode(ServerInfo info, CountDownLatch latch , String targetPage, String nodeCopyFileDir){

        FileOutputStream fos =null;
        ZipOutputStream zos =null;
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        try {

            //打包内容不包含logs、bin中的runtime、temp、data等文件夹
            //主节点直接本地打包，其他节点给对应的代理节点发送请求打包，然后再下载

            //IM需要提前停住该服务
            if(info.getServerName().equals("weaver-im")){
                // weaver-im must be stopped before its files are packed; a stop that throws is
                // logged and treated as a failed stop.
                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put("id",info.getId());

                boolean restartRes = false;
                try {
                    restartRes = ServerAction.getInstance().stopServer(requestBody);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("迁移停服抛出异常:"+e.toString());
                }
                if(!restartRes){
                    wsUtil.sendWsMessage("IM需要停服打包，当前停服失败，暂停打包:"+info.getServerName());
                    return false;
                }

            }
            String ip =  info.getMachineInfo().getIp();
            if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){

                //网关服务把对应的service文件拷贝到安装目录下
                if(info.getServerName().equals("weaver-gateway")){
                    // The gateway's systemd unit from /usr/lib/systemd/system is copied into the
                    // install folder so it travels inside the zip; masterHandle looks for this
                    // service_port.service file on the target.
                    String port = info.getServerport();
                    String fileName = "weaver-gateway_"+port+".service";
                    String filePath = "/usr/lib/systemd/system/" +fileName;
                    if(new File(filePath).exists()){
                        String destFilePath = info.getInstallPath() + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                        SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:"+copyFlag);
                    }
                }
                // weaver-open-gateway_9468.service
                else if(info.getServerName().equals("weaver-open-gateway")){
                    String port = info.getServerport();
                    String fileName = "weaver-open-gateway_"+port+".service";
                    String filePath = "/usr/lib/systemd/system/" +fileName;
                    if(new File(filePath).exists()){
                        String destFilePath = info.getInstallPath() + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                        SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:"+copyFlag);
                    }
                }

                String installPath = info.getInstallPath();
                String zipFileName = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                fos = new FileOutputStream(zipFileName);
                zos = new ZipOutputStream(fos);
                File sourceFile = new File(installPath);
                ZipFolderService zipFolderService = new ZipFolderService();
                // Entries are rooted at the install folder's own name, so unpacking into a root
                // recreates that folder, which masterHandle expects to find.
                zipFolderService.compressFolder(sourceFile, sourceFile.getName(), zos,getEmonitorExcludePath(installPath));
                wsUtil.sendWsMessage("该文件打包完成:"+info.getServerName()+".zip");
                if(new File(zipFileName).exists() && new File(zipFileName).isFile()){
                    return true;
                }else {
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:"+info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                }
            }else {
                // The agent gets the service name, this run's folder name, and the source install
                // path and port, and must reply with status "1" and the remote zip path as data.
                Map<String,Object>  map = new HashMap<>();
                map.put("serverName", info.getServerName());
                map.put("nodeCopyFileDir", nodeCopyFileDir);
                map.put("installPath", info.getInstallPath());
                map.put("serverPort", info.getServerport());
                String respon = HttpClient.doPostSecurity("nodeCopyMethod", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 3600 * 6 * 1000, 15000);

                SystemMigrationLogger.info("服务节点复制调用文件打包返回值:"+respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                //可能走httpfile下载，然后将文件直接下载到对应的文件夹里getFileFromRemote
                if(null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))){
                }else {
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:"+info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                }
                // A missing or one-character path counts as a failed packaging.
                String zipFilePath = jsonObject.getString("data");
                if(null == zipFilePath || zipFilePath.length()<=1){
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:"+info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                }else {
                    SystemMigrationLogger.info("开始下载文件到主节点:"+info.getMachineInfo().getIp()+"//:"+zipFilePath);
                    String filepath = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                    // XcShellUtils is tried only when it can see the remote zip; an exception
                    // there, such as a failed ssh connection, leaves xcFlag false and switches to
                    // HTTP.
                    boolean xcFlag = false;
                    try {
                        xcFlag = XcShellUtils.isRemoteFileExist(ip, zipFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询王工");
                    }
                    if(xcFlag){
                            boolean flagBoo = false;
                            XcShellResult fileFromRemote =null;
                        try {
                             fileFromRemote = XcShellUtils.getFileFromRemote(ip, zipFilePath, nodeCopyFileDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询王工");
                        }
                        // When XcShellUtils succeeds but the expected file is not found locally,
                        // control falls through to the final existence check rather than trying
                        // HTTP.
                        if(null != fileFromRemote && fileFromRemote.isSuccess()){
                                SystemMigrationLogger.info("下载"+zipFilePath+"完成");
                            if(new File(filepath).exists() && new File(filepath).isFile()){
                                wsUtil.sendWsMessage("该文件打包完成:"+info.getServerName()+".zip");
                                return true;
                            }
                        }else {
                             flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(),
                                     zipFilePath, filepath, 3600 * 6 * 1000, 60000);
                            if(!flagBoo){
                                wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:"+zipFilePath);
                                SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                            }
                        }
                    }else {
                        boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(),
                                zipFilePath, filepath, 3600 * 6 * 1000, 60000);
                        if(!flagBoo){
                            wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:"+zipFilePath);
                            SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                        }
                    }

                    // This check decides success for both download routes; a false HTTP result
                    // only adds messages before it.
                    if(new File(filepath).exists() && new File(filepath).isFile()){

                    }else {
                        wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:"+zipFilePath);
                        SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                        wsUtil.sendWsMessage("节点复制打包源节点文件失败:"+info.getIpPortServerName());
                        SystemMigrationLogger.info("节点复制打包源节点文件失败");
                        return false;
                    }
                    wsUtil.sendWsMessage("该文件打包完成:"+info.getServerName()+".zip");
                    return true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("文件打包失败："+info.getMachineInfo().getIp()+"//:"+info.getServerName()+"//e:"+e.toString());
            wsUtil.sendWsMessage("文件打包失败："+info.getMachineInfo().getIp()+"//:"+info.getServerName());
            return false;
        }finally {
            // Streams are closed innermost first, and the latch is counted down in an outer
            // finally so a close failure cannot leave packageNodeFile waiting forever.
            try {
                try {
                    if (zos != null) {
                        zos.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } finally {
                latch.countDown();
            }
        }
    }


    /**
     * Builds absolute paths left out of the zip. A trailing separator on installPath is trimmed
     * first so each entry has exactly one separator: /opt/svc/ gives /opt/svc/logs. Some entries
     * end with a separator and some do not; they are passed as written to
     * ZipFolderService.compressFolder.
     */
    public String[]  getEmonitorExcludePath(String installPath){
        if(installPath.endsWith(File.separator)){
            installPath = installPath.substring(0,installPath.length()-1);
        }
        String[] arrResult = {
                installPath + File.separator +"logs",
                installPath + File.separator +"bin" + File.separator+"runtime"+File.separator,
                installPath + File.separator + "bin" + File.separator +"weaver-editor-service",
                installPath + File.separator + "temp"+File.separator,
                installPath + File.separator + "data"+File.separator,
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log"
        };
        return arrResult;
    }


    /**
     * Reads the Dubbo port from catalina.sh and, when lsof shows it in use on this machine, writes
     * port plus 50 back through NacosBakProperties.replaceRpc: 20880 in use becomes 20930. The new
     * port is not probed itself. No port in the file, or a port of 0 or less, leaves the file
     * alone.
     */
    public void handlerDubboPort(String catalinaShPath) {
        String content = NacosBakProperties.readFileToString(catalinaShPath);
        Integer port = parseDubboPort(content);
        SystemMigrationLogger.info("port:"+port);
        if(null != port && port>0){
            // 端口被占用时替换端口
            String processInfo = getProcessUsingPort(port);
            if (processInfo != null) {
                SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
                port +=50;
                NacosBakProperties.replaceRpc(port,catalinaShPath);
            } else {
                SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            }
        }
    }





    /**
     * Returns the first -Ddubbo.protocol.port value in the text, or null when there is none:
     * "-Ddubbo.protocol.port=20880" gives 20880. A digit run too long for an int throws
     * NumberFormatException.
     */
    public static Integer parseDubboPort(String input) {
        // 定义正则表达式来匹配端口号
        String regex = "-Ddubbo\\.protocol\\.port=(\\d+)";

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // 查找匹配项
        if (matcher.find()) {
            // 提取并返回端口号
            return Integer.parseInt(matcher.group(1));
        }

        // 如果没有找到端口号，返回null
        return null;
    }


    /**
     * Runs lsof -i :port and returns its standard output, or null when it prints nothing. Any
     * exception, including lsof not being installed, also returns null, which handlerDubboPort
     * reads as the port being free. Only standard output is read.
     */
    public static  String getProcessUsingPort(int port) {
        try {
            // 执行lsof命令来查找占用指定端口的进程
            Process process = Runtime.getRuntime().exec("lsof -i :" + port);

            // 读取命令输出
            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } finally {
                process.destroy();
            }

            // 检查是否有输出
            if (result.length() > 0) {
                return result.toString();
            } else {
                return null; // 如果没有进程占用该端口，返回null
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resets every piece of static task state so migrationCreateTask can issue a new id.
     * distributeEntiryMap gets a new empty map rather than null because several methods call get
     * on it directly, userPortNodeCopy is nulled and recreated by distributeMachine, and readers
     * of copyNextList test it for null.
     */
    public void cleanTask(){
        copyFlag = false;
        migrationRunning = false;
        TASKID = "";
        copyNextList = null;
        userPortNodeCopy = null;
        distributeEntiryMap = new HashMap<>();
    }


    /**
     * Shape shared by the JSON replies: status 1, success true and the payload under data.
     */
    public static  synchronized JSONObject successedNew(Object data) {

        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("status", 1);
        resObj.put("data", data);

        return resObj;
    }

    /**
     * Failure counterpart of successedNew: status 0, success false, and the message or object
     * under data, which the page shows as the reason.
     */
    public static  synchronized JSONObject failNew(Object data){
        JSONObject resObj = new JSONObject();

        resObj.put("status", 0);
        resObj.put("success",false);
        resObj.put("data",data);

        return resObj;
    }
}
