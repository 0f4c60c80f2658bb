/*
 * Runs a multi-step service node copy that a browser page drives: creating a task, choosing one
 * source IP per micro-service, assigning target machines and ports, saving the install root,
 * checking the targets, and finally migrationStart. migrationStart packages each source, copies it
 * to its targets, rewrites ports, paths and addresses, edits nginx and Nacos config, registers the
 * new nodes and retires the sources. All task state lives in static fields, so every step reads
 * what earlier steps left in copyNextList and distributeEntiryMap, keyed or checked by the taskId
 * the page sends. Work on the master node happens locally, while other machines are driven by
 * robot HTTP calls, with XcShellUtils tried first for file transfer. cleanTask resets everything
 * at the end of a run, or when a new task is requested after the old one timed out.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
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
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Every field is static, so all instances of this service share one global task and see each
 * other's changes.
 */
public class NodeMigrationService {

    /**
     * Set by migrationCreateTask when a task is created and cleared only by cleanTask; while it is
     * true, another create request is refused.
     */
    public static boolean copyFlag = false;//默认不是服务节点复制

    /**
     * The one active task id, with an empty string meaning no task. getAllServiceObj,
     * saveMigrationSourceObj and getAllBindListObj compare the page's taskId with it. The later
     * steps only use the taskId as a key into distributeEntiryMap.
     */
    private static String TASKID = "";

    /**
     * Creation time of the current task in epoch milliseconds, written when a task is created and
     * read by the timeout test in migrationCreateTask.
     */
    private static Long queryTime = 0L;

    /**
     * True from the start of the copy in migrationStart until cleanTask.
     */
    private static boolean migrationRunning = false;

    /**
     * Creates the global task after a chain of refusals, checked in this order: an enabled machine
     * with an IPv6 address, container deployment, an existing task, failed robot connectivity,
     * non-Tomcat middleware, Windows, unequal JDK versions across services, and a quick standalone
     * layout. Only when all of these pass does it store a random UUID in TASKID, set copyFlag,
     * stamp queryTime and return the id as data. The request body is not read.
     */
    public JSONObject migrationCreateTask(Map<String, Object> requestBody) {
        // A null or empty machine list skips the IPv6 check instead of failing it.
        List<MachineInfo> listIp = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (null != listIp && listIp.size() > 0) {
            for (MachineInfo info : listIp) {
                String ip = info.getIp();
                if (ServiceUtil.isIpv6(ip)) {
                    return failNew("IPV6环境暂不支持该功能");
                }
            }
        }
        // queryTime is in milliseconds and starts at 0, so the first call always cleans. 432000 ms
        // is 7.2 minutes, so a task created more than 7.2 minutes ago is reset here. After that
        // reset, its copyFlag and TASKID no longer block the checks below. A task whose copy is
        // running is not reset.
        if (!migrationRunning && System.currentTimeMillis() > queryTime + 432000L) {
            //距上次创建任务超过一定时间，清理旧任务
            cleanTask();
        }
        //如果是容器环境，直接不支持该部署
        if (ContainerUtil.isContainerDeploy()) {
            return failNew("容器环境不支持使用该功能");
        }
        //全局只能同时存在一个服务节点复制
        if (copyFlag) {
            return failNew("已有节点复制的任务存在，请等待上次完成，或者取消任务，重新开始。");
        }
        if (null != TASKID && TASKID.length() > 0) {//已经存在节点复制的任务
            return failNew("已有节点复制的任务存在TASKID，请等待上次完成，或者取消任务，重新开始。");
        }
        boolean result_robot = EnvCheck.checkRobotStatus();
        if (!result_robot) {
            return failNew("检查代理节点联通性不通过");
        }
        if (!PlatformConfigHelper.isTomcat()) {
            return failNew("非tomcat环境不支持节点复制");
        }
        // Windows is refused because later steps run Linux commands such as mv, chmod, lsof and
        // systemctl.
        if (SystemUtils.IS_OS_WINDOWS) {
            return failNew("windows环境不支持使用该功能");
        }
        //检查jdk版本是否一致
        MigrationJDKVersion.checkJDKVersion();
        if (MigrationJDKVersion.messageString.length() > 0) {
            SystemMigrationLogger.info("jdk版本不匹配，请联系王磊协助处理" + MigrationJDKVersion.messageString);
            String message = "当前环境各个服务JDK版本不一致，禁止迁移。" + MigrationJDKVersion.messageString;
            return failNew(message);
        }
        // The quick-standalone probe only runs when Nacos reports standalone mode; a true result
        // or any exception from it refuses the task.
        if (NacosService.isStandAlone()) {
            try {
                boolean flag = NodeE10StandAloneService.checkQuickSingleAlone();
                if (flag) {
                    return failNew("单体单机请参考该文档处理：https://note.example/s/standalone ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failNew("获取是否是单体单机情况异常，请联系管理员");
            }
        }

        // The id is generated only after every check has passed, so a refused request leaves
        // TASKID untouched.
        String taskId = UUID.randomUUID().toString();//生成服务节点复制任务号
        TASKID = taskId;
        //默认可以开始
        copyFlag = true;
        SystemMigrationLogger.info("节点复制动作开始，创建taskId:" + taskId);
        queryTime = System.currentTimeMillis();
        return successedNew(taskId);
    }

    /**
     * getAllServiceObj
     * 第一步=》获取所有的服务信息，同时过滤单独部署及不支持扩展的服务
     *
     * @param requestBody
     * @return
     */
    public JSONObject getAllServiceObj(Map<String, Object> requestBody) {
        // Returns a map from micro-service name to the IPs of its registered instances, built from
        // the server records of type E10_MICRO. The page offers these as copy sources. Some
        // services are skipped: separately deployed ones, the auth back server, leveldb, and the
        // IM service unless its version is new enough. If nothing is left after filtering, the
        // method returns a failure instead of an empty map.
        String taskId = (String) requestBody.get("taskId");
        if (null == taskId || taskId.length() < 1) {
            return failNew("未传入迁移任务号,请检查入参");
        }
        // Because the id is compared with TASKID, a task id that cleanTask has already emptied is
        // refused here.
        if (!taskId.equals(TASKID)) {
            return failNew("taskId不一致,请检查入参");
        }
        //所有的服务信息，返回给前端展示
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        SystemMigrationLogger.info("迁移接口一获取所有服务信息");
        if (null != serverInfosList && serverInfosList.size() > 0) {
            Map<String, List<String>> serviceMap = new HashMap<>();
            for (ServerInfo info : serverInfosList) {
                if (!info.getServertype().equals("E10_MICRO")) {//只筛选微服务
                    continue;
                }
                String serverName = info.getServerName();
                //单独部署的服务不支持扩展节点，需要在前端页面把这几个service过滤
                if (ServiceUtil.isEbService(serverName) || serverName.toLowerCase().contains("weaver-ebuilder-")) {
                    SystemMigrationLogger.info("独立部署的服务不支持节点扩展：" + serverName);
                    continue;//ebs服务单独部署，不支持扩展返回给前端。
                }
                //backserver暂不开放，因为ng会有多地址配置，无法处理
                if (serverName.toLowerCase().contains("intunifyauth-backserver")) {
                    SystemMigrationLogger.info("backserver不支持节点扩展，因为无法适配ng代理地址,安装的时候也没法适配多节点backserver,20250221李军回复");
                    continue;
                }
                //低于0901的IM不支持扩展节点
                if (serverName.toLowerCase().equals("weaver-im")) {
                    String versionEcNow = new DashBoardService().getVersion();
                    SystemMigrationLogger.info("initZxbsChoose--->versionEcNow:" + versionEcNow);
                    // compareVersion returning zero or less means the current version is at or
                    // below 10.0.2409.29, so the IM service is offered only for strictly newer
                    // versions. A null or one-character version string is treated the same way.
                    if (null == versionEcNow || versionEcNow.length() <= 1 || VersionUtil.compareVersion(versionEcNow, "10.0.2409.29") <= 0) {//不可以扩展
                        SystemMigrationLogger.info("低于0901的IM不支持扩展节点");
                        continue;
                    } else {
                        SystemMigrationLogger.info("IM的版本达到了0901以上，支持扩展节点");
                    }
                }
                //im-leveldb单机安装，不支持扩展
                if (serverName.toLowerCase().equals("weaver-im-leveldb")) {
                    SystemMigrationLogger.info("leveldb不支持节点扩展");
                    continue;
                }
                String ip = info.getMachineInfo().getIp();
                List<String> serviceIpList = null;
                // Instances are appended in the order getAllServerInfos returns them. Example: a
                // service with instances on hostA then hostB maps to [hostA, hostB].
                if (null != serviceMap && serviceMap.size() > 0 && serviceMap.containsKey(serverName)) {
                    //该服务在map中已经存在，取出来添加到最后,重新set新的List
                    serviceIpList = serviceMap.get(serverName);
                    serviceIpList.add(ip);
                } else {
                    serviceIpList = new ArrayList<>();
                    serviceIpList.add(ip);
                }
                serviceMap.put(serverName, serviceIpList);
            }
            if (serviceMap.size() > 0) {//过滤后的所有服务
                SystemMigrationLogger.info("---获取到的服务数量为：" + serviceMap.size());
                return successedNew(serviceMap);
            }
        }

        return failNew("未查询到可迁移的服务");
    }


    /**
     * The sources chosen in step two, one entry per service carrying its source IP and the taskId.
     * Several later steps read it: the bind page, packaging, the gateway nginx anchor, the IM
     * config edit and source retirement. cleanTask sets it to null.
     */
    public static List<NodeCopyNextEntity> copyNextList = null;

    //第二步=》接收前端传递过来的信息，然后依次把所需要扩展的节点保存到内存中
    public JSONObject saveMigrationSourceObj(Map<String, Object> requestBody) {
        // Step two replaces copyNextList with the page's choice, after checking the taskId.
        try {
            String taskId = (String) requestBody.get("taskId");
            // migrationMsg maps a service name to one source IP, so only one source instance per
            // service can be chosen.
            Map migrationMsgMap = (Map) requestBody.get("migrationMsg");//格式{serverName:ip}
            if (null == taskId || !taskId.equals(TASKID)) {
                return failNew("taskId不一致,请检查入参");
            }
            // The list is rebuilt on every call. If migrationMsg is missing, keySet throws after
            // this reset, so the catch reports failure and leaves an empty list behind.
            copyNextList = new ArrayList<>();
            Set<String> keySet = migrationMsgMap.keySet();
            for (String serverName : keySet) {
                String ip = (String) migrationMsgMap.get(serverName);
                NodeCopyNextEntity entity = new NodeCopyNextEntity();
                entity.setIp(ip);
                entity.setServerName(serverName);
                entity.setTaskId(taskId);
                SystemMigrationLogger.info("将页面勾选需要扩展节点的服务保存到内存中souce服务ip:" + ip + "//name:" + serverName + "//任务号:" + taskId);
                copyNextList.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("节点复制保存页面信息失败saveMigrationSourceObj");
            return failNew("节点复制保存页面信息失败saveMigrationSourceObj");
        }
        return successedNew("保存成功");
    }

    /*第三步=》
    从内存中取值，然后根据服务名称获取服务端口等信息
    获取到之后把内容展示给前端
    返回格式：
       [
    {
      "serverName": "1",
      "id": "1",
      "machineList": [
        {
          "serverPort": 80,
          "installPath": "/desktop"
        }
      ]
    }
  ]
     */
    public JSONObject getAllBindListObj(Map<String, Object> requestBody) {
        // Builds the rows for the port and path page. Without an auto-distribution result, each
        // chosen service is listed with its module name and the first row from
        // queryMigrationAndPort, using the service name as id. With a result, assigned entries
        // come first with their ServerMachine id, target IP and machine name. They are followed by
        // chosen services that have no assignment yet.
        String taskId = (String) requestBody.get("taskId");
        if (null == taskId || !taskId.equals(TASKID)) {
            return failNew("taskId入参不对：" + taskId);
        }
        if (null == copyNextList || copyNextList.size() < 1) {
            return failNew("未勾选需要复制哪些服务节点信息");
        }
        //先判断自动分配过后的结果
        List<Map<String, Object>> serverMachineList = new ArrayList<>();
        // The first branch catches its own exceptions and then falls through to the final failure.
        // The else branch has no catch, and since copyNextList was checked as non-empty above, it
        // returns success whenever it completes.
        if (null == distributeEntiryMap || distributeEntiryMap.size() <= 0 || null == distributeEntiryMap.get(taskId)) {
            //自动分配没有完成
            try {
                for (NodeCopyNextEntity entity : copyNextList) {
                    Map<String, Object> machineMap = new HashMap<>();
                    machineMap.put("serverName", entity.getServerName());
                    //需要添加moduleName
                    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                    if (map != null) {
                        machineMap.put("moduleName", map.get("module"));
                    }
                    // queryMigrationAndPort also receives the taskId; only its first row is kept,
                    // so each unassigned service shows at most one suggested machine row.
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(),taskId);
                    List<Map<String, Object>> newMaps = new ArrayList<>();
                    //只取第一条
                    if (null != maps && maps.size() > 0) {
                        newMaps.add(maps.get(0));
                    }
                    machineMap.put("id", entity.getServerName());
                    machineMap.put("machineList", newMaps);
                    serverMachineList.add(machineMap);
                }
                SystemMigrationLogger.info("展示当前需要复制哪些信息完成");
                return successedNew(serverMachineList);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("====getAllBindListObj获取勾选了哪些服务信息展示异常:" + e.toString());
            }
        } else {
            //自动分配过后，优先从分配过后的结果中取数据
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            List<ServerMachine> list = entiry.getServerMachineList();
            //解析出已经分配过的服务名称
            Set<String> serverNameSet = new HashSet<>();
            for (ServerMachine machine : list) {
                Map<String, Object> machineMap = new HashMap<>();
                machineMap.put("serverName", machine.getServerName());
                machineMap.put("id", machine.getId());
                // Assigned rows carry the service name as moduleName, whereas unassigned rows take
                // it from the micro-service record's module field.
                machineMap.put("moduleName", machine.getServerName());
                List<Map<String, Object>> maps = new ArrayList<>();
                Map<String, Object> restMap = new HashMap<>();
                restMap.put("installPath", machine.getInstallPath());
                restMap.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp());
                restMap.put("serverPort", machine.getServerPort());
                String machineName = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getMachineName();
                restMap.put("machineName", machineName);
                serverNameSet.add(machine.getServerName());//保存服务名称
                maps.add(restMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            //没分配的服务，遍历勾选的服务
            if (null != copyNextList && copyNextList.size() > 0) {
                for (NodeCopyNextEntity entity : copyNextList) {
                    if (serverNameSet.contains(entity.getServerName())) {
                        continue;//已经分配过了，则跳过该服务展示。
                    }
                    Map<String, Object> machineMap = new HashMap<>();
                    machineMap.put("serverName", entity.getServerName());
                    //需要添加moduleName
                    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                    if (map != null) {
                        machineMap.put("moduleName", map.get("module"));
                    }
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(),taskId);
                    List<Map<String, Object>> newMaps = new ArrayList<>();
                    //只取第一条
                    if (null != maps && maps.size() > 0) {
                        newMaps.add(maps.get(0));
                    }
                    machineMap.put("id", entity.getServerName());//这里取服务名称，因为自动分配没有走机器id
                    machineMap.put("machineList", newMaps);
                    serverMachineList.add(machineMap);
                }
                return successedNew(serverMachineList);
            }
        }
        return failNew("获取迁移服务详细信息失败");
    }


    /**
     * 自动分配结果缓存，key为taskId
     */
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();
    /**
     * For each task, every port handed out by auto-distribution, kept across calls. Ports are only
     * appended, so placing a service again adds its new port beside the old one. cleanTask sets
     * the map to null, and distributeMachine recreates it.
     */
    public static Map<String, List<Integer>> userPortNodeCopy = new HashMap<>();//判断端口号不能重复

    /**
     * 自动分配接口
     * 根据上一个页面选择需要新增多少个节点，校验服务和服务器的选择后，调用自动分配，
     * 并把分配结果与内存中已有的分配结果合并后保存
     *
     * @param requesBody
     * @return
     */
    public JSONObject distributeMachine(Map<String, Object> requesBody) {
        // Validates the chosen services and machines, asks InstallMicroService to place the
        // requested node counts, then merges the placement into distributeEntiryMap for the task.
        // It returns one row per assignment with target IP, id, name and port. Assignments from an
        // earlier call survive only for services that this call did not place again.
        String taskId = (String) requesBody.get("taskId");
        List<Map> serverList = (List<Map>) requesBody.get("serverList");
        List<String> machineList = (List<String>) requesBody.get("machineIds");
        if (null == serverList || serverList.size() == 0) {
            return failNew("请选择服务");
        }
        if (null == machineList || machineList.size() == 0) {
            return failNew("请选择服务器");//这个时候前端页面不可以进行下一步操作
        }
        //如果传参有且只有一个服务，则判断机器和服务信息，若机器和服务的关联已经存在，则页面提示
        if (serverList.size() == 1) {
            String serverName = serverList.get(0).get("serverName").toString();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if (null != infoList && infoList.size() > 0) {//已经存在该服务
                for (ServerInfo serverInfo : infoList) {
                    if (machineList.contains(serverInfo.getMachineInfo().getId())) {
                        return failNew("选择的服务器" + serverInfo.getMachineInfo().getIp() + ",上已有" + serverName + "服务，请重新选择服务器");
                    }
                }
            }
        }
        //如果前端接收到一台机器，但是后面所有服务选择的都是这台服务器，则报错
        if (machineList.size() == 1) {
            String id = machineList.get(0);
            for (Map map : serverList) {
                String name = map.get("serverName").toString();//服务名称
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                if (null != infoList && infoList.size() > 0) {//已经存在该服务
                    for (ServerInfo serverInfo : infoList) {
                        //如果已经存在这个服务，则在该机器上
                        if (serverInfo.getMachineInfo().getId().contains(id)) {
                            return failNew("选择的服务器" + serverInfo.getMachineInfo().getIp() + "上包含" + name + "服务，请重新选择服务器");
                        }
                    }
                }
            }
        }
        //如果选择的服务器数量，小于需要扩展的节点，也提示页面报错
        for (Map map : serverList) {
            // count is parsed from its string form, and a non-numeric value throws
            // NumberFormatException out of this method. The request fails only when count exceeds
            // the number of chosen machines. Example: three machines allow up to three new nodes
            // per service, and four fails.
            int count = Integer.parseInt(map.get("count").toString());//真实需要的服务个数
            if (count > machineList.size()) {
                return failNew("选择的服务器数必须大于要扩展的节点数，请排查" + map.get("serverName").toString() + "需要扩展的节点数是否正确");
            }
        }
        SystemMigrationLogger.info("开始自动分配服务复制的节点信息");
        JSONObject object = new InstallMicroService().distributeMachine(serverList, machineList, taskId);
        String status = object.getString("status");
        // Status 0 is the only explicit failure code. Any status other than 0 or 1 skips the merge
        // and reaches the final failNew with the returned msg.
        if (null != status && "0".equals(status)) {
            SystemMigrationLogger.info("自动分配失败：" + object.getString("msg"));
            return failNew(object.getString("msg"));//将自动分配返回的错误做提示
        }
        try {
            SystemMigrationLogger.info("自动分配结束，开始组装数据返回给前端");
            List<Integer> userPortList = null;
            // cleanTask leaves this map null, so it is rebuilt before use.
            if (null == userPortNodeCopy) {
                userPortNodeCopy = new HashMap<>();
            }
            if (null != userPortNodeCopy && userPortNodeCopy.containsKey(taskId)) {
                userPortList = userPortNodeCopy.get(taskId);
            } else {
                userPortList = new ArrayList<>();
            }
            if ("1".equals(status)) {
                //1=>{"data":[服务集合]}
                //将数据保存到内存里
                List<ServerMachine> serverMachineList = (List<ServerMachine>) object.get("data");
                //可能存在自动分配多次，先从内存中读取数据,如果已经存在内存的数据，则需要找到那台机器，更新所在服务器信息
                List<ServerMachine> newList = new ArrayList<>();//保存内存中已经存在的数据
                // Merge rule: a stored entry is kept only when the new result has no entry with
                // the same service name, and kept entries are appended after the new ones.
                // Example: stored A on m1 and B on m2, with a new result of B on m3, leaves B on
                // m3 followed by A on m1.
                if (null != distributeEntiryMap && distributeEntiryMap.size() > 0
                        && null != distributeEntiryMap.get(taskId) && null != distributeEntiryMap.get(taskId).getServerMachineList()) {
                    List<ServerMachine> list = distributeEntiryMap.get(taskId).getServerMachineList();
                    //比较serverMachineList集合和list集合中serverName是否存在，如果不存在，则保存到newList中
                    for (ServerMachine machineDis : list) {
                        String serverName = machineDis.getServerName();
                        boolean flag = true;
                        for (ServerMachine machine : serverMachineList) {
                            if (machine.getServerName().equals(serverName)) {
                                flag = false;
                            }
                        }
                        if (flag) {//不存在，则保存到newList中
                            newList.add(machineDis);
                        }
                    }
                }
                //保存内容到内存中
                MigationAutoDistributeEntiry entiry = new MigationAutoDistributeEntiry();
                entiry.setTaskId(taskId);
                //添加不冲突的数据集合
                if (null != newList && newList.size() > 0) {
                    for (ServerMachine machine : newList) {
                        serverMachineList.add(machine);
                    }
                }
                entiry.setServerMachineList(serverMachineList);
                // The list stored here is the same object that saveAutoDistribute and modifyPort
                // later edit in place, and that checkEnvMethod and migrationStart read.
                distributeEntiryMap.put(taskId, entiry);
                List<AutoDistributeResponse> responseList = new ArrayList<>();
                //machineId获取不到ip,为了页面展示处理
                for (ServerMachine machine : serverMachineList) {
                    AutoDistributeResponse response = new AutoDistributeResponse();
                    String machineId = machine.getMachineId();
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    response.setIp(machineInfo.getIp());
                    response.setId(machine.getId());
                    response.setServerName(machine.getServerName());
                    response.setServerPort(machine.getServerPort());
                    if (null != machine.getServerPort()) {//保存所有已分配的端口号
                        // A port that is not a number makes parseInt throw. The catch swallows it
                        // and the method ends with failNew carrying the distributor's msg, by
                        // which time the merged result is already stored.
                        userPortList.add(Integer.parseInt(machine.getServerPort()));
                    }
                    responseList.add(response);
                }
                //保存端口号
                userPortNodeCopy.put(taskId, userPortList);
                return successedNew(responseList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return failNew(object.getString("msg"));
    }

    /**
     * 第四步=》
     * 自动分配结束操作，保存前端返回的端口号，更新内存中的自动分配数据
     *
     * @param requesBody
     * @return
     */
    public boolean saveAutoDistribute(Map<String, Object> requesBody) {
        // Copies the ports the user confirmed onto the stored assignments. Each request row is
        // matched by machine id, resolved from its IP, and by service name, and every stored entry
        // matching both gets the port. Rows without a match change nothing. An empty request, a
        // missing task or an empty stored list all return false.
        List<Map> serverList = (List<Map>) requesBody.get("serverList");//这里是自动分配返回的数据，而不是节点复制选择扩展节点的数据(已经过滤过一次)
        String taskId = (String) requesBody.get("taskId");
        if (null != serverList && serverList.size() > 0) {
            //从内存中获取结果
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            if (null == entiry) {
                SystemMigrationLogger.info("未获取到上一步批量分配结果的信息");
                return false;
            }
            List<ServerMachine> serverMachineList = entiry.getServerMachineList();//获取到的是自动分配时，全部的服务信息
            if (null == serverMachineList || serverMachineList.size() < 1) {
                SystemMigrationLogger.info("未获取到上一步自动分配结果的信息");
                return false;
            }
            //如果能获取到，遍历serverList，根据ip,服务名称，把对应的端口号找到
            SystemMigrationLogger.info("节点复制全部分配完成后，开始保存分配信息。");
            for (int i = 0; i < serverList.size(); i++) {
                Map map = serverList.get(i);//请求参数
                //根据ip，serverName取值
                if (null != map) {
                    String serverName = (String) map.get("serverName");
                    String ip = (String) map.get("ip");
                    // The IP is mapped back to a machine id because the stored entries carry
                    // machine ids only.
                    String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                    String serverPort = (String) map.get("serverPort");
                    //遍历查找到对应的信息
                    for (ServerMachine machine : serverMachineList) {
                        if (machine.getMachineId().equals(machineId) && machine.getServerName().equals(serverName)) {//找到此机器
                            machine.setServerPort(serverPort);
                        }
                    }
                }
            }
            // The entity already holds this list, so these two calls keep the edited state in
            // place.
            entiry.setServerMachineList(serverMachineList);
            distributeEntiryMap.put(taskId, entiry);
            return true;
        }
        return false;
    }

    //第五步=》
    //保存安装服务的时候，保存安装路径
    public JSONObject saveTargetInstallPath(Map<String, Object> requesBody) {
        // Records the target install root and the jdk_dir from the install configuration on the
        // task's distribution entry; checkEnvMethod and migrationStart read both back. jdk_dir is
        // checked first, so a missing setting fails even with good input. Without a stored
        // distribution the entity is null, and the catch returns the generic failure.
        String taskId = (String) requesBody.get("taskId");
        String installPath = (String) requesBody.get("installPath");
        String javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if (null == javaPath || javaPath.length() < 1) {
            return failNew("保存失败，找不到install.properties中配置的jdk_dir");
        }
        if (null == taskId || taskId.length() < 1 || null == installPath || installPath.length() < 1) {
            return failNew("保存失败，未传入正确入参");
        }
        try {
            MigationAutoDistributeEntiry entity = distributeEntiryMap.get(taskId);
            entity.setInstallPath(installPath);
            entity.setJavaPath(javaPath);
            SystemMigrationLogger.info("保存服务部署路径完成：" + installPath);
            return successedNew("保存完成");
        } catch (Exception e) {
            e.printStackTrace();
            return failNew("保存失败");
        }
    }

    /**
     * 第六步=》
     * 步骤五点击下一步的时候，执行检查环境方法，然后过程中将进度实时更新到前端
     * 1.校验服务器磁盘剩余空间
     * 2.拷贝jdk
     * 3.创建部署路径
     */
    public JSONObject checkEnvMethod(Map<String, Object> requesBody) {
        // Checks the targets before anything is copied. It checks robot connectivity and Tomcat,
        // then free disk under the install root for every assignment, then copies the JDK and
        // creates the install root on each assigned machine. Each stage reports to the page named
        // by targetPage. The first failing stage returns at once, leaving later machines
        // unchecked.
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId) {
            return failNew("taskId入参异常");
        }
        if (null == targetPage) {
            return failNew("targetPage入参异常");
        }
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        wsUtil.sendWsMessage("环境检查开始....");
        if (!PlatformConfigHelper.isTomcat()) {
            wsUtil.sendWsMessage("非tomcat中间件不支持节点复制....");
            return failNew("非tomcat中间件不支持节点复制");
        }
        boolean result_robot = EnvCheck.checkRobotStatus();
        if (!result_robot) {
            wsUtil.sendWsMessage("检查代理节点联通性不通过....");
            return failNew("检查代理节点联通性不通过");
        }
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Both checks fail with the same page message; only the log tells an empty cache apart
        // from a missing task.
        if (null == distributeEntiryMap || distributeEntiryMap.size() < 1) {
            wsUtil.sendWsMessage("需要复制的节点信息获取失败....");
            return failNew("需要复制的节点信息获取失败");
        }
        if (null == distributeEntiryMap.get(taskId)) {
            SystemMigrationLogger.info("taskId获取不到distributeEntiryMap中内容");
            wsUtil.sendWsMessage("需要复制的节点信息获取失败....");
            return failNew("需要复制的节点信息获取失败");
        }
        MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
        SystemMigrationLogger.info("insatllPath:" + entiry.getInstallPath() + "//jdk:" + entiry.getJavaPath());
        List<ServerMachine> serverMachineList = entiry.getServerMachineList();
        if (null == serverMachineList || serverMachineList.size() < 1) {
            SystemMigrationLogger.info("获取不到已经分配好的serverMachineList信息");
            wsUtil.sendWsMessage("获取不到已经分配好的serverMachineList信息");
            return failNew("需要复制的节点信息获取失败");
        }
        String inputInstallPath = entiry.getInstallPath();
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        // Only the size of the enabled-machine list is tested; the loops below look up machines by
        // the ids stored in the assignments.
        if (null != enableMachineInfo && enableMachineInfo.size() >= 1) {
            for (ServerMachine serverMachine : serverMachineList) {
                //=>校验磁盘是否满足要求
                String checkRes = EnvCheck.checkPathDisk(30.0, serverMachine.getMachineId(), inputInstallPath);
                if (!"success".equals(checkRes)) {
                    wsUtil.sendWsMessage(checkRes);
                    try {
                        Thread.sleep(600000L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return failNew(checkRes);
                }
            }
            InstallMicroService installMicroService = new InstallMicroService();
            for (ServerMachine serverMachine : serverMachineList) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
                //拷贝jdk到目标机器
                try {
                    // createJdk is called once per assignment, not once per machine.
                    boolean flag = installMicroService.createJdk(machineInfo.getId());
                    SystemMigrationLogger.info("拷贝jdk:" + flag);
                    if (!flag) {
                        wsUtil.sendWsMessage("拷贝JDK失败!");
                        return failNew("拷贝JDK失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    wsUtil.sendWsMessage("拷贝JDK出现异常!");
                    SystemMigrationLogger.info("拷贝JDK出现异常");
                    return failNew("拷贝JDK出现异常");
                }

                //如果是主节点，直接在本机创建目录，否则请求代理节点去创建目录
                if (machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    try {
                        //先判断路径是否已经存在
                        if (!new File(inputInstallPath).exists()) {
                            new File(inputInstallPath).mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("无法创建页面设置的部署路径:" + inputInstallPath);
                        wsUtil.sendWsMessage("无法创建页面设置的部署路径:" + inputInstallPath);
                        return failNew("无法创建页面设置的部署路径:" + inputInstallPath);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("installPath", inputInstallPath);
                    // The robot call passes 21,600,000 ms (six hours) and 15,000 ms as its two
                    // time limits. Only a JSON reply with status 1 counts as success.
                    String respon = HttpClient.doPostSecurity("checkEnvNodeCopy", "e-monitor-robot-e10", machineInfo.getIp(), map, 1000 * 60 * 60 * 6, 15 * 1000);
                    SystemMigrationLogger.info("服务节点复制调用文件打包返回值:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null == jsonObject || null == jsonObject.getString("status")
                            || !"1".equals(jsonObject.getString("status"))) {
                        wsUtil.sendWsMessage(machineInfo.getIp() + "服务器上创建该路径失败:" + inputInstallPath);
                        return failNew(machineInfo.getIp() + "服务器上创建该路径失败:" + inputInstallPath);
                    }
                    SystemMigrationLogger.info("代理节点创建文件夹成功");
                }
            }
            wsUtil.sendWsMessage("环境检查通过");
            return successedNew("环境检查通过");
        } else {
            SystemMigrationLogger.info("找不到当前环境里的MachineInfo");
            wsUtil.sendWsMessage("找不到当前环境里的MachineInfo");
            return failNew("获取不到当前环境服务器信息");
        }
    }


    /**
     * Fetched from the Spring context when the class is first initialised, so the context must be
     * ready before this class is used. modifyPort, migrationStart and renameServerAndLogicDelete
     * write server_machine rows through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 保存缓存，修改端口号
     *
     * @param id
     * @param port
     * @return
     */
    public boolean modifyPort(String id, String port, String taskId) {
        // Sets the port on every cached assignment whose id matches and writes the same value to
        // that server_machine row. With no cached distributions it returns true and does nothing.
        // If the taskId is unknown, entiry is null and the resulting exception returns false. If
        // no id matches, it still returns true.
        try {
            if (null != distributeEntiryMap && distributeEntiryMap.size() > 0) {
                MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
                List<ServerMachine> list = entiry.getServerMachineList();
                for (ServerMachine machine : list) {
                    if (machine.getId().equals(id)) {
                        machine.setServerPort(port);//修改缓存
                        //修改数据库
                        String updateSql = "update server_machine set server_port = ? where id = ?";
                        jdbcTemplate.update(updateSql, port, id);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("修改端口号异常：" + e.toString());
            return false;
        }
    }


    //异步传输文件过程中是否出现失败
    public static boolean asyncTransError = false;


    /**
     * 开始节点复制，过程中的进度通过ws消息展示给前端
     *
     * @return
     */
    public JSONObject migrationStart(Map<String, Object> requesBody) {
        // Runs the copy for the task that the earlier steps prepared and reports each stage to
        // targetPage. It needs copyNextList, a stored distribution, the install root and JDK path
        // from step five, and a non-empty assignment list. Any gap fails before anything is
        // stopped or packaged.
        String taskId = (String) requesBody.get("taskId");//任务号
        String targetPage = (String) requesBody.get("targetPage");
        //开始服务复制，如果失败，则提前告警退出，不再执行后续操作。
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        //第一步=》解析不到相关结果，直接给出提示
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            wsUtil.sendWsMessage("未传入正确入参");
            return failNew("未传入正确入参");
        }
        // Order below: package every source (which stops it), copy to targets, fix IM config and
        // nginx, update server_machine and remove sources, install plugins, then clear the task.
        // Each early return leaves the static task state unchanged, except that one after the copy
        // starts leaves the task marked running until cleanTask.
        if (null == copyNextList || copyNextList.size() < 1) {
            wsUtil.sendWsMessage("无法获取需要迁移的服务信息");
            SystemMigrationLogger.info("无法获取需要迁移的服务信息:copyNextList");
            return failNew("无法获取需要迁移的服务信息");
        }
        //内存中获取数据，优先使用自动分配的数据
        if (null == distributeEntiryMap.get(taskId)) {//自动分配没有完成，返回给前端提示信息
            wsUtil.sendWsMessage("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制");
            return failNew("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制");
        }
        MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
        String totalInstallPath = distributeEntiry.getInstallPath();
        String javaPath = distributeEntiry.getJavaPath();
        List<ServerMachine> serverMachineList = distributeEntiry.getServerMachineList();
        if (null == totalInstallPath || null == javaPath || totalInstallPath.length() < 1 || javaPath.length() < 1) {
            SystemMigrationLogger.info("获取到的安装路径和jdk路径异常installPath:" + totalInstallPath + "//jdkPath:" + javaPath);
            wsUtil.sendWsMessage("获取到的安装路径和jdk路径异常，暂停节点复制");
            return failNew("获取到的安装路径和jdk路径异常，暂停节点复制");
        }
        if (null == serverMachineList || serverMachineList.size() < 1) {
            wsUtil.sendWsMessage("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            SystemMigrationLogger.info("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            return failNew("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
        }
        //开始复制
        migrationRunning = true;
        wsUtil.sendWsMessage("开始打包服务，大概需要5-40分钟，请等待....");
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        //生成存放打包文件的路径
        String name = "node_copy_" + EnvCheck.getCurrentTimeString();
        String nodeCopyFileDir = ZipFolderService.MIGRATION_DIR + File.separator + name;
        //判断业务功能下的备份路径是否存在
        if (!new File(nodeCopyFileDir).exists() || !new File(nodeCopyFileDir).isDirectory()) {
            SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:" + nodeCopyFileDir);
            new File(nodeCopyFileDir).mkdirs();

        }
        List<ServerInfo> packageSerberInfoList = new ArrayList<>();
        //先对所有服务进行打包
        JSONObject res = packageNodeFile(targetPage, nodeCopyFileDir, packageSerberInfoList);
        if (res != null) {
            return res;
        }
        int addWeaverImNode = 0;//统计weaver-im新增节点的个数
        List<String> addWeaverImIpList = new ArrayList<>();//保存weaver-im相关的服务器
        List<ServerMachine> gatewayList = new ArrayList<>();
        List<ServerMachine> e10List = new ArrayList<>();
        List<ServerMachine> secondList = new ArrayList<>();
        // Groups assignments for the later steps by name: exactly weaver-im (counted, with its
        // target IPs), any name containing gateway, exactly E10, and any name containing
        // weaver-second. The tests are separate ifs, so one entry can fall into more than one
        // list.
        for (ServerMachine machine : serverMachineList) {//遍历分配的所有数据
            String serverName = machine.getServerName();
            if (serverName.equals("weaver-im")) {
                addWeaverImNode++;
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                addWeaverImIpList.add(ip);
            }
            if (serverName.contains("gateway")) {
                gatewayList.add(machine);
            }
            if (serverName.equals("E10")) {
                e10List.add(machine);
            }
            if (serverName.contains("weaver-second")) {
                secondList.add(machine);
            }
        }
        // One latch count per assigned node. Each thread counts down in finally after recording
        // the result, so await returns even when a transfer throws.
        CountDownLatch tansLatch = new CountDownLatch(serverMachineList.size());
        // Cleared before the threads start, so a failure flag from an earlier run cannot abort
        // this one. Each countDown happens before await returns, so this thread sees every write a
        // transfer thread made to the flag.
        asyncTransError = false;
        try {
            for (ServerMachine machine : serverMachineList) {
                // Each thread handles one assignment. A non-null result only sets asyncTransError;
                // the details reach the page through the messages that transFileAsync sends.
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
        } catch (InterruptedException e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包后的文件传输到对应服务器上抛出异常");
            wsUtil.sendWsMessage("打包后的文件传输到对应服务器上抛出异常");
            return failNew("打包后的文件传输到对应服务器上抛出异常");
        }
        // Read only after every transfer has finished. A single failure stops the run here, after
        // the sources were packaged and before any config or database change.
        if (asyncTransError) {
            SystemMigrationLogger.info("transFileAsync方法中对文件传输解压修改配置过程异常，需排查日志");
            wsUtil.sendWsMessage("文件传输解压失败，请联系管理员....");
            return failNew("文件传输解压失败，请联系管理员");
        }
        // The IM config is edited here, after all copies, because masterHandle leaves IM
        // configuration alone and modifyNacosWeaverIm needs every new IM target IP at once.
        if (addWeaverImNode > 0) {
            try {
                boolean flag = modifyNacosWeaverIm(nodeCopyFileDir, targetPage, addWeaverImNode, addWeaverImIpList);
                if (!flag) {
                    SystemMigrationLogger.info("处理weaver-im.properties失败");
                    wsUtil.sendWsMessage("处理weaver-im.properties失败");
                    return failNew("处理weaver-im.properties失败,请联系管理员");
                } else {
                    SystemMigrationLogger.info("处理weaver-im.properties完成");
                    wsUtil.sendWsMessage("处理weaver-im.properties完成");
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("处理weaver-im.properties抛出异常，请联系管理员");
                SystemMigrationLogger.info("处理weaver-im.properties新增weaver.im.server.list失败" + e.toString());
                return failNew("处理weaver-im.properties抛出异常，请联系管理员");
            }
        }
        //处理nginx配置
        if (null != secondList && secondList.size() > 0) {
            try {
                for (ServerMachine machine : secondList) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String addLine = "server " + ip + ":" + port + ";\n";
                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    // The anchor comes from get(0), the first record getServerInfosByServerName
                    // returns, not from the source chosen in step two.
                    String keyWord = infoList.get(0).getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    SystemMigrationLogger.info("keyWord:" + keyWord + "//addLine:" + addLine);
                    // The restart reminder is sent once per nginx record, whether or not its file
                    // was changed.
                    for (ServerInfo serverInfo : serverInfos) {
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        //如果规则的文件不存在，则不处理
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            //读取文件内容
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                //利用关键字ip+":"+serverport;
                                if (line.contains(keyWord)) {//找到关键字
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("line:" + line + "///addNewLine:" + addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                } else {
                                    linesNew.add(line);
                                }
                            }
                            // Nothing is backed up or written when no line contains the anchor.
                            if (flag) {
                                //备份，然后修改配置文件
                                SystemMigrationLogger.info("111111");
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                Thread.sleep(2000L);
                                File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                // The backup copy and the rewrite run inside these log calls.
                                // Their results are only logged, so the rewrite happens even when
                                // the backup copy returns false.
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                                //将集合中的数据写入到目标文件中去
                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(), String.join("\n", linesNew), serverInfo.getMachineInfo().getId()));
                            } else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }
                        }
                        //提示重启nginx服务
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }
            } catch (Exception e) {
                // Errors in this nginx step stop the migration before any source is removed.
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常：" + e.toString());
                wsUtil.sendWsMessage("修改nginx中e10.conf配置异常");
                return failNew("修改nginx中e10.conf配置异常");
            }
        }
        // Targets in e10List get the same nginx rewrite, anchored on the first registered instance
        // of their service.
        if (null != e10List && e10List.size() > 0) {
            try {
                for (ServerMachine machine : e10List) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String addLine = "server " + ip + ":" + port + ";\n";
                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    SystemMigrationLogger.info("keyWord:" + keyWord + "//addLine:" + addLine);
                    for (ServerInfo serverInfo : serverInfos) {
                        //基于serverinfo中的serverDir属性获取
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        //如果规则的文件不存在，则不处理
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            //读取文件内容
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                //利用关键字ip+":"+serverport;
                                if (line.contains(keyWord)) {//找到关键字
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("line:" + line + "///addNewLine:" + addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                } else {
                                    linesNew.add(line);
                                }
                            }
                            if (flag) {
                                //备份，然后修改配置文件
                                SystemMigrationLogger.info("111111");
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                Thread.sleep(2000L);
                                File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                                //将集合中的数据写入到目标文件中去
                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(), String.join("\n", linesNew), serverInfo.getMachineInfo().getId()));
                            } else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }
                        }
                        //提示重启nginx服务
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常：" + e.toString());
                wsUtil.sendWsMessage("修改nginx中e10.conf配置异常");
                return failNew("修改nginx中e10.conf配置异常");
            }
        }
        //如果存在gateway节点
        if (null != gatewayList && gatewayList.size() > 0) {
            try {
                for (ServerMachine machine : gatewayList) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String serverName = machine.getServerName();

                    String sourceIp = "";
                    // The gateway anchor uses the source IP chosen in step two, but the port of
                    // the first registered node. If no registered node has that IP, souceInfo
                    // stays null and the lookup throws. The catch below then fails the whole
                    // migration, as the E10 and second-dev branches do.
                    for (NodeCopyNextEntity copyNextEntity : copyNextList) {
                        // Any chosen entry whose name contains this gateway's name supplies the
                        // source IP; if several match, the last one wins.
                        if (copyNextEntity.getServerName().contains(serverName)) {//找到服务
                            sourceIp = copyNextEntity.getIp();
                        }
                    }
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    ServerInfo souceInfo = null;
                    for (ServerInfo serverInfo : infoList) {
                        if (serverInfo.getMachineInfo().getIp().equals(sourceIp)) {
                            souceInfo = serverInfo;
                        }
                    }
                    String keyWord = souceInfo.getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    String addLine = "server " + ip + ":" + port + ";\n";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                    for (ServerInfo serverInfo : serverInfos) {
                        //基于serverinfo中的serverDir属性获取
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        //如果规则的文件不存在，则不处理
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            //读取文件内容
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                //利用关键字ip+":"+serverport;
                                if (line.contains(keyWord)) {//找到关键字
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("e10.conf中按行读取:" + line);
                                    linesNew.add(addLine);
                                    flag = true;
                                } else {
                                    linesNew.add(line);
                                    SystemMigrationLogger.info("e10.conf中按行读取:" + line);
                                }
                            }
                            if (flag) {
                                // This backup name carries a 14-digit yyyyMMddHHmmss stamp.
                                String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                Thread.sleep(2000L);
                                File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + dataStr);
                                //备份，然后修改配置文件
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                                //将集合中的数据写入到目标文件中去
                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(), String.join("\n", linesNew), serverInfo.getMachineInfo().getId()));
                            }
                        }
                        //提示重启nginx服务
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
        //迁移完成后，修改server_machine信息，并逻辑删除源节点
        boolean E10Flag = false;
        boolean secondFlag = false;
        //添加一条图表信息
        ClusterChangeMsgMapper.insert("1", "做了节点迁移操作");
        Set<String> removedSourceSet = new HashSet<>();//每个服务的源节点只处理一次


        // For each assignment, the server_machine row is set to status 4, enabled and not deleted,
        // with its install path and the success task id. Then the chosen source of that service is
        // retired, once per service. A database failure ends the run, while a retirement failure
        // only sends a message.
        for (ServerMachine machine : serverMachineList) {
            String id = machine.getId();
            String serverName = machine.getServerName();
            //目标服务的部署路径：安装路径 + 源服务的文件夹名称
            String dirName = new File(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath()).getName();
            String updateInstallPath = totalInstallPath + File.separator + dirName;
            //判断E10和二开服务是不是单体部署
            if (NacosService.isStandAlone() && serverName.equals("E10")) {
                E10Flag = true;
            }
            if (NacosService.isStandAlone() && serverName.contains("weaver-secondev")) {
                secondFlag = true;
            }
            //如果是weaver-im，新的地址从源地址获取
            if (serverName.contains("weaver-im")) {
                // For any name containing weaver-im, the stored path is the first registered
                // instance's own path. This matches transFileAsync and masterHandle, which unpack
                // IM beside its source folder.
                updateInstallPath = ServerInstallTaskManager.getInstance() == null ? updateInstallPath : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath();
            }
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            String update_server_machineSql = " update server_machine set status =4 ,install_path=?,"
                    + "enable=1 ,deleted = 0," + " task_Id=?" + " where  id=?";
            try {
                SystemMigrationLogger.info("开始执行" + update_server_machineSql + "//installPath:" + updateInstallPath
                        + "//taskId:" + successTaskId + "//id:" + id);
                jdbcTemplate.update(update_server_machineSql, updateInstallPath, successTaskId, id);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("执行修改server_machine数据库状态的脚本失败:" + e.toString());
                wsUtil.sendWsMessage("执行修改server_machine数据库状态的脚本失败:" + e.toString());
                return failNew("执行修改server_machine数据库状态的脚本失败，请联系管理员");
            }
            try {
                //停掉源节点，重命名源节点文件夹，并逻辑删除源节点
                if (removedSourceSet.add(serverName)) {
                    renameServerAndLogicDelete(serverName, wsUtil);
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("节点迁移最后一步，删除源节点信息失败，请联系管理员处理");
                SystemMigrationLogger.info("节点迁移最后一步，删除源节点信息失败抛出异常:" + e.toString());
            }
        }
        if (E10Flag || secondFlag) {
            //发现是单机部署，进行modify
            String msg = NodeE10StandAloneService.modifyStandAloneConfig();
            if (!msg.equals("success")) {
                wsUtil.sendWsMessage(msg);
                //防止页面到了最后一步之后返回给界面状态显示不同的问题，直接睡眠两分钟
                try {
                    Thread.sleep(120000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        //接下去检查插件的安装问题，先给各个service节点安装docker插件
        try {
            // Every IP that runs an E10 Java service, other than second-development, gateway, IM
            // or back-server services, gets Docker installed. When Docker installs, LibreOffice,
            // Chrome and wkhtmltopdf follow, and those three helpers are called with no IP.
            // Results are only logged, and any exception here is logged without failing the run.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
            if (null != infoList && infoList.size() > 0) {
                Set<String> pluginSet = new HashSet<>();
                for (ServerInfo info : infoList) {
                    String serverName = info.getServerName();
                    if (!serverName.contains("weaver-secondev") && !serverName.contains("gateway")
                            && !serverName.contains("weaver-im") && !serverName.contains("backserver")) {
                        pluginSet.add(info.getMachineInfo().getIp());
                    }
                }
                if (pluginSet.size() > 0) {
                    SystemMigrationLogger.info("处理插件安装问题，先给各个业务服务节点安装docker插件");
                    for (String ip : pluginSet) {
                        boolean result = new DockerInstallHelper().install(ip);
                        SystemMigrationLogger.info("安装docker插件结果:" + result);
                        if (result) {
                            //继续libre,chrome,converPdf
                            boolean libreofficeInstalled = new LibreofficeInstallHelper().install();
                            boolean chromeInstalled = new GoogleChromeInstallHelper().install();
                            boolean wkhtmltopdfInstalled = new WkhtmltopdfInstallHelper().install();
                            SystemMigrationLogger.info("安装libreoffice:" + libreofficeInstalled + ",安装google-chrome:" + chromeInstalled + ",安装wkhtmltopdf:" + wkhtmltopdfInstalled);
                        }
                    }
                } else {
                    SystemMigrationLogger.info("没有需要安装插件的节点,请联系系统管理员");
                    wsUtil.sendWsMessage("没有需要安装插件的节点,请联系系统管理员");
                }
            } else {
                SystemMigrationLogger.info("无法获取serverInfo信息，联系管理员处理");
                wsUtil.sendWsMessage("无法获取serverInfo信息，联系管理员处理");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理插件安装问题失败:" + e.toString());
        }
        wsUtil.sendWsMessage("节点迁移动作完成");
        // The 5-second pause follows the final page message. cleanTask then empties TASKID and the
        // caches, so later calls with this task id find nothing.
        try {
            Thread.sleep(5000);
            //最后把缓存清了
            cleanTask();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return successedNew("节点迁移动作完成");
    }

    /**
     * 停掉源服务，源路径的文件夹移走或重命名加上时间戳，然后逻辑删除源服务
     *
     * @param serverName
     * @param wsUtil
     * @return
     */
    public boolean renameServerAndLogicDelete(String serverName, MigrationWsUtilForNode wsUtil) {
        // Retires the source that step two chose for serverName. It finds that entry by exact
        // name, picks the registered instance on the same IP and stops it through closeServer. It
        // then moves the folder aside and sets deleted = 1 on that server_machine row. It returns
        // false without deleting when no entry or instance matches, the stop fails, or the robot
        // does not confirm the rename. Only the first entry with that name is used.
        for (NodeCopyNextEntity copyNextEntity : copyNextList) {
            if (copyNextEntity.getServerName().equals(serverName)) {//找到服务
                String ip = copyNextEntity.getIp();
                ServerInfo serverInfo = null;
                // When several instances of the service share that IP, the last one in the list is
                // chosen.
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                for (ServerInfo info : infoList) {
                    if (info.getMachineInfo().getIp().equals(ip)) {
                        serverInfo = info;
                    }
                }
                if (null == serverInfo) {
                    return false;
                }
                //第0步=》停服
                boolean closeFlag = closeServer(serverInfo);
                if (!closeFlag) {
                    wsUtil.sendWsMessage("迁移最后一步，将源服务停服失败" + serverInfo.getIpPortServerName());
                    wsUtil.sendWsMessage("请联系管理员手动处理这个服务的删除");
                    return false;
                }
                //第一步：取值：serverName，ip，installPath,先重命名，然后加上时间戳
                String str = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                String installPath = serverInfo.getInstallPath();
                //主节点上的操作
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(serverInfo.getMachineInfo().getId())) {
                    //获取parentPathDir
                    String parentDir = new File(installPath).getParentFile().getParent();
                    if (null == parentDir || parentDir.length() <= 1 || "null".equals(parentDir)) {
                        SystemMigrationLogger.info("严重问题parentDir地址异常" + parentDir + "///installPath:" + installPath);
                        wsUtil.sendWsMessage("文件夹在根路径下，请手动把该文件挪走，否则会弹出检测告警:" + installPath + "_bak_" + str);
                    } else {
                        //把源服务文件夹移动到上一层的备份目录
                        SystemMigrationLogger.info("把备份文件夹移动到上一层，躲避陈晨的基础公共检测");
                        String newBakDir = parentDir + File.separator + "bak_nodePathChange";
                        if (!new File(newBakDir).exists()) {
                            new File(newBakDir).mkdirs();
                        }
                        // Both paths go through shellQuote, so spaces or quotes in them reach mv
                        // as one argument each. A failed mv is only logged, and the row is still
                        // marked deleted below.
                        String commnd = "mv " + shellQuote(installPath) + "  " + shellQuote(newBakDir);
                        try {
                            UtilShell.getInstance();
                            UtilShell.doLinuxShellByJava(commnd, 0L, null, null);
                            SystemMigrationLogger.info("执行" + commnd + "完成");
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("执行" + commnd + "抛出异常");
                        }
                    }
                } else {
                    //代理节点上的操作
                    Map<String, Object> clearMap = new HashMap<>();
                    clearMap.put("installPath", installPath);
                    clearMap.put("dataStr", str);
                    // The robot receives the install path and the stamp and renames the folder on
                    // its side, using the same two time limits as the other robot calls.
                    String responClear = HttpClient.doPostSecurity("renameServerInstallPath", "e-monitor-robot-e10", ip, clearMap, 1000 * 60 * 60 * 6, 15 * 1000);
                    SystemMigrationLogger.info("renameServerInstallPath-->:" + responClear);
                    // Success is judged by the reply containing the robot's success phrase, not by
                    // a status field.
                    if (!responClear.contains("重命名文件夹成功")) {
                        wsUtil.sendWsMessage("重命名文件夹失败，请排查日志:" + serverInfo.getMachineInfo().getIp());
                        wsUtil.sendWsMessage("请联系管理员手动处理这个服务的文件夹重命名，并清理数据");
                        return false;
                    }
                }
                //更改为逻辑删除
                String id = serverInfo.getId();
                // Marks the source row deleted; the record stays in the table.
                String sql = "update server_machine set deleted =1 where id ='" + id + "'";
                jdbcTemplate.execute(sql);
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the instance through ServerAction unless no-stop mode is on. In that mode only
     * weaver-im is stopped, and every other service returns true untouched. An exception from
     * stopServer is logged and reported as false.
     */
    public boolean closeServer(ServerInfo info) {
        //不停服打包模式下只有weaver-im需要停服
        if (!EnvCheck.getStopOrStartMigration() && !info.getServerName().equals("weaver-im")) {
            SystemMigrationLogger.info("默认进行不停服打包模式:" + info.getIpPortServerName());
            return true;
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try {
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }

        return restartRes;
    }

    /**
     * 在线程中传输打包文件并解压修改配置，失败时返回错误信息，成功返回null
     */
    private JSONObject transFileAsync(String targetPage, String totalInstallPath, String javaPath, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList, ServerMachine machine) {
        // Copies one assignment's package to its target and has it unpacked and reconfigured. On
        // the master node masterHandle does this locally. Elsewhere the robot first clears any old
        // zip, then the file goes by XcShellUtils or, failing that, by HTTP upload, and
        // robotCopyNodeHandle unpacks and edits it. Returns null on success and a failNew object
        // otherwise, including for any exception.
        try {
            ServerInfo souceInfo = null;//原始文件的服务信息
            String serverName = machine.getServerName();
            String machineId = machine.getMachineId();
            String serverPort = machine.getServerPort();
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            // The source record is the first packaged record with the same service name. With no
            // match souceInfo stays null, and its later use throws into the outer catch.
            for (ServerInfo info : packageSerberInfoList) {
                if (info.getServerName().equals(serverName)) {
                    souceInfo = info;
                    break;
                }
            }
            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
            String zipFileName = nodeCopyFileDir + File.separator + serverName + ".zip";
            if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    //主节点直接解压修改配置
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
                //IM服务单独处理，更换地址
                String tarnsPath = totalInstallPath;
                if (serverName.equals("weaver-im")) {
                    tarnsPath = new File(souceInfo.getInstallPath()).getParent();
                }
                SystemMigrationLogger.info("开始向代理节点" + ip + "传输迁移包" + serverName + ".zip,大概需要5-40分钟，请等待");
                wsUtil.sendWsMessage("开始向代理节点" + ip + "传输迁移包,大概需要5-40分钟，请等待");
                Map<String, Object> clearMap = new HashMap<>();
                // The pre-clean path is built from the source record's name, which equals
                // serverName here, so it names the zip about to be uploaded; the reply is only
                // logged.
                String checkFilePath = totalInstallPath + File.separator + souceInfo.getServerName() + ".zip";
                clearMap.put("checkFilePath", checkFilePath);
                String responClear = HttpClient.doPostSecurity("nodeCopyClearBeforeTrans", "e-monitor-robot-e10", ip, clearMap, 1000 * 60 * 60 * 6, 15 * 1000);
                SystemMigrationLogger.info("nodeCopyClearBeforeTrans-->:" + responClear);
                //Xc方式传输文件
                XcShellResult xcRes = null;
                try {
                    // Any exception from the Xc transfer leaves xcRes null, which switches to the
                    // HTTP upload.
                    xcRes = XcShellUtils.sendFileRemoteWithResult(ip, zipFileName, totalInstallPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != xcRes && xcRes.isSuccess()) {
                    SystemMigrationLogger.info("使用XcsendFileRemoteWithResult发送文件完成");
                } else {
                    SystemMigrationLogger.info("使用信创发送文件逻辑失败，采用传统Http发送");
                    // The HTTP fallback uploads to the same install root, and a false from parseRs
                    // stops this target.
                    String resp = HttpClient.postUpdateSecurity(ip, false, totalInstallPath, uploadList);
                    boolean result = parseRs(resp);
                    SystemMigrationLogger.info(ip + "传输补丁包返回值:" + resp);
                    //如果失败，后续就不执行，给页面返回结果
                    if (!result) {
                        SystemMigrationLogger.info("传输迁移包失败：" + ip + "///file:" + zipFileName + "///tarnsPath:" + tarnsPath);
                        wsUtil.sendWsMessage("向代理节点" + ip + ",传输迁移包失败，传输路径:" + tarnsPath);
                        return failNew("向代理节点" + ip + ",传输迁移包失败，传输路径:" + tarnsPath);
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", tarnsPath);
                map.put("zipFileName", totalInstallPath + File.separator + serverName + ".zip");
                map.put("serverPort", serverPort);
                map.put("javaPath", javaPath);
                //根据微服务的名称区分处理
                map.put("serverName", serverName);
                // The source port, path and IP sent here are the values that masterHandle replaces
                // when the target is the master node.
                map.put("soucePort", souceInfo.getServerport());
                map.put("sourceInstallPath", souceInfo.getInstallPath());
                map.put("sourceIp", souceInfo.getMachineInfo().getIp());
                SystemMigrationLogger.info("robotCopyNodeHandle入参installPath:" + tarnsPath + "//zipFileName:" + totalInstallPath + File.separator + serverName + ".zip");
                SystemMigrationLogger.info("robotCopyNodeHandle入参serverPort:" + serverPort + "//javaPath:" + javaPath + "//serverName:" + serverName);
                SystemMigrationLogger.info("robotCopyNodeHandle入参soucePort:" + souceInfo.getServerport() + "//sourceInstallPath:" + souceInfo.getInstallPath() + "//sourceIp:" + souceInfo.getMachineInfo().getIp());
                String respon = HttpClient.doPostSecurity("robotCopyNodeHandle", "e-monitor-robot-e10", ip, map, 1000 * 60 * 60 * 6, 15 * 1000);
                SystemMigrationLogger.info("节点复制调用代理节点robotCopyNodeHandle返回信息:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Only status 1 is success. On failure the robot's data field becomes the message,
                // or the raw reply when it parsed to null.
                if (null == jsonObject || null == jsonObject.getString("status")
                        || !"1".equals(jsonObject.getString("status"))) {
                    String errorMsg = null == jsonObject ? "节点复制调用代理节点robotCopyNodeHandle返回信息异常:" + respon
                            : jsonObject.getString("data");
                    wsUtil.sendWsMessage(errorMsg);
                    return failNew(errorMsg);
                } else {
                    wsUtil.sendWsMessage(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                    SystemMigrationLogger.info(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                    return null;
                }
            } else {
                wsUtil.sendWsMessage("找不到打包后的文件:" + zipFileName);
                return failNew("找不到打包后的文件:" + zipFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failNew("处理文件传输解压修改配置过程异常:" + e.toString());
        }
    }


    /**
     * Wraps a value in single quotes and turns each inner quote into '\'' so the shell joins the
     * pieces back. Example: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * True only for a reply whose integer status is 1. A null reply, text that does not parse, or
     * a missing status all end as false; a missing status fails the == 1 unboxing inside the try.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unpacks a source package on the master node and rewrites it for the new port, path and IP.
     * The target folder is the install root plus the source folder's name, except for IM, which
     * unpacks beside its source and keeps the source path. Gateways get their scripts and systemd
     * unit rewritten, IM is left alone, and other services get catalina.sh, startup.sh and
     * server.xml edited. Each successful path ends with a logs folder and chmod -R 755.
     */
    public boolean masterHandle(String zipFileName, String installPath, String targetPage, ServerInfo souceInfo, String nowIp, String
            nowPort, String javaPath) throws Exception {
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
            wsUtil.sendWsMessage("开始解压文件" + souceInfo.getServerName() + ".zip到主节点:");
            String sourceInstallPath = souceInfo.getInstallPath();
            // Trailing separators are stripped so getName returns the folder name and the joined
            // path has a single separator. Example: /opt/micro/weaver-hrm/ gives dirName
            // weaver-hrm, and with root /data/new the target is /data/new/weaver-hrm.
            if (sourceInstallPath.endsWith(File.separator)) {
                sourceInstallPath = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
            }
            String dirName = new File(sourceInstallPath).getName();
            if (installPath.endsWith(File.separator)) {
                installPath = installPath.substring(0, installPath.length() - 1);
            }
            String nowServerInstallPtah = installPath + File.separator + dirName;
            SystemMigrationLogger.info("当前服务所在文件夹：" + nowServerInstallPtah);
            if (souceInfo.getServerName().equals("weaver-im")) {
                installPath = new File(souceInfo.getInstallPath()).getParent();
            }
            // unpack writes into the root, not into the target folder; the folder comes from the
            // zip's own top entry, and the check below confirms that it appeared.
            ZipUtils.unpack(new File(zipFileName), new File(installPath));
            if (souceInfo.getServerName().equals("weaver-im")) {
                nowServerInstallPtah = souceInfo.getInstallPath();
            }
            if (new File(nowServerInstallPtah).exists() && new File(nowServerInstallPtah).isDirectory()) {
                wsUtil.sendWsMessage("文件解压完成:" + souceInfo.getServerName() + ".zip,开始修改catalina.sh中的配置");
                //判断是否是gatway节点,如果是,则修改启停脚本中的路径和端口
                if (souceInfo.getServerName().contains("gateway")) {
                    String sourcePort = souceInfo.getServerport();
                    //如果不存在regist.sh则不做处理
                    String registerSh = nowServerInstallPtah + File.separator + "regist.sh";
                    if (!new File(registerSh).isFile()) {
                        registerSh = nowServerInstallPtah + File.separator + "register.sh";
                    }
                    if (new File(registerSh).exists() && new File(registerSh).isFile()) {
                        MigrationE10Service.replaceFileStr(registerSh, sourceInstallPath, nowServerInstallPtah);
                        MigrationE10Service.replaceFileStr(registerSh, sourcePort, nowPort);

                        //修改regist.sh里面的dubbo.protocol.host
                        String lastDubboIp = "dubbo.protocol.host=" + souceInfo.getMachineInfo().getIp();
                        String nowDubboIp = "dubbo.protocol.host=" + nowIp;
                        MigrationE10Service.replaceFileStr(registerSh, lastDubboIp, nowDubboIp);
                    } else {
                        SystemMigrationLogger.info("找不到register.sh，可能网关服务版本较高,不需要改文件");
                    }
                    String startSh = nowServerInstallPtah + File.separator + "start.sh";
                    // A missing start.sh or stop.sh returns false after the unpack, leaving the
                    // unpacked files in place.
                    if (!new File(startSh).exists() || !new File(startSh).isFile()) {
                        wsUtil.sendWsMessage("该文件找不到，" + startSh + "，严重异常，请联系管理员");
                        return false;
                    }
                    MigrationE10Service.replaceFileStr(startSh, sourceInstallPath, nowServerInstallPtah);
                    MigrationE10Service.replaceFileStr(startSh, sourcePort, nowPort);
                    //修改stop.sh
                    String stop_sh = nowServerInstallPtah + File.separator + "stop.sh";
                    if (!new File(stop_sh).exists() || !new File(stop_sh).isFile()) {
                        wsUtil.sendWsMessage("该文件找不到，" + stop_sh + "，严重异常，请联系管理员");
                        return false;
                    }
                    MigrationE10Service.replaceFileStr(stop_sh, sourceInstallPath, nowServerInstallPtah);
                    MigrationE10Service.replaceFileStr(stop_sh, sourcePort, nowPort);
                    //生成新端口的service文件，复制到/lib/systemd/system，然后systemctl daemon-reload
                    String sourceServicePath = nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + sourcePort + ".service";
                    // For master-node sources, packageNode copies serverName_port.service into the
                    // install folder before zipping. Example: source port 8080 and new port 8090
                    // copy weaver-gateway_8080.service to weaver-gateway_8090.service. The copy's
                    // port and path are edited, it is placed under /lib/systemd/system, and
                    // systemctl daemon-reload runs. With equal ports the existing file is edited
                    // in place.
                    if (new File(sourceServicePath).exists() && new File(sourceServicePath).isFile()) {
                        //第一步=》复制一个新文件到当前文件夹
                        if (!sourcePort.equals(nowPort)) {
                            boolean flag = FileUtil.copyFileUsingFileChannels(sourceServicePath, nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service");
                            if (!flag || !new File(nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service").exists()) {
                                SystemMigrationLogger.info("修改网关注册文件变更端口号失败");
                                return false;
                            }
                        }
                        //第二步=》修改新文件的端口号，并且把stop.sh地址改了
                        String nowServiceath = nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service";
                        MigrationE10Service.replaceFileStr(nowServiceath, sourcePort, nowPort);
                        MigrationE10Service.replaceFileStr(nowServiceath, sourceInstallPath, nowServerInstallPtah);
                        //第三步=》再把文件复制到新地址
                        String newServicePath = "/lib/systemd/system" + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service";
                        // If this copy fails, only a page message is sent and the method still
                        // returns true.
                        boolean newFlag = weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(nowServiceath, newServicePath);
                        if (newFlag) {
                            //执行systemctl daemon-reload
                            String systemctlShell = "systemctl  daemon-reload";
                            UtilShell.getInstance();
                            UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
                        } else {
                            wsUtil.sendWsMessage("systemctl  daemon-reload处理失败，请联系管理员");
                        }
                    }
                } else if (souceInfo.getServerName().contains("weaver-im")) {//不需要修改服务配置，weaver-im.properties在主线程中处理
                    SystemMigrationLogger.info("weaver-im.properties中的list参数修改放到主线程操作");
                } else {
                    SystemMigrationLogger.info("开始替换中间件端口，路径信息");
                    // Other services use the Tomcat layout, with catalina.sh and startup.sh under
                    // bin and server.xml under conf; only catalina.sh must exist.
                    String catalinaPath = nowServerInstallPtah + File.separator + "bin" + File.separator + "catalina.sh";
                    String startSh = nowServerInstallPtah + File.separator + "bin" + File.separator + "startup.sh";
                    String serverXmlPort = nowServerInstallPtah + File.separator + "conf" + File.separator + "server.xml";
                    if (!new File(catalinaPath).exists() || !new File(catalinaPath).isFile()) {
                        SystemMigrationLogger.info("无法获取解压后的文件信息:" + catalinaPath);
                        wsUtil.sendWsMessage("无法获取解压后的文件信息:" + catalinaPath);
                        return false;
                    }
                    // Dubbo port and shutdown port handling is best effort, and exceptions are
                    // only logged. handlerDubboPort moves the Dubbo port when lsof reports it
                    // busy, and replaceShutDown is passed -1 for server.xml.
                    try {
                        //检测处理dubbo端口情况
                        handlerDubboPort(catalinaPath);
                        NacosBakProperties.replaceShutDown(-1, serverXmlPort);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("检测处理dubbo端口异常" + e.toString());
                    }
                    //替换E10端口
                    MigrationE10Service.replaceFileStr(catalinaPath, souceInfo.getServerport(), nowPort);
                    MigrationE10Service.replaceFileStr(serverXmlPort, souceInfo.getServerport(), nowPort);


                    //路径相同时不动路径信息
                    if (!sourceInstallPath.equals(nowServerInstallPtah)) {
                        //处理路径末尾的分隔符
                        String sourceStr = sourceInstallPath;
                        String targetStr = nowServerInstallPtah;
                        if (sourceInstallPath.endsWith(File.separator)) {
                            sourceStr = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
                            if (nowServerInstallPtah.endsWith(File.separator)) {
                                targetStr = nowServerInstallPtah.substring(0, nowServerInstallPtah.length() - 1);
                            }
                        }
                        boolean relpacleFlag = MigrationE10Service.replaceFileStr(catalinaPath, sourceStr, targetStr);
                        MigrationE10Service.replaceFileStr(startSh, sourceStr, targetStr);
                        if (!relpacleFlag) {
                            SystemMigrationLogger.info("替换路径失败，sourceInstallPath：" + sourceInstallPath + "//nowServerInstallPtah:" + nowServerInstallPtah);
                            wsUtil.sendWsMessage("替换路径失败,请查看日志");
                            return false;
                        } else {
                            SystemMigrationLogger.info("替换路径成功：" + startSh + "//" + catalinaPath);
                        }
                    }
                    String lastDubboIp = "dubbo.protocol.host=" + souceInfo.getMachineInfo().getIp();
                    String nowDubboIp = "dubbo.protocol.host=" + nowIp;
                    // The Dubbo host must be replaced for the step to succeed. The escheduler IP
                    // replacement and the JAVA_HOME export below are not checked, and only the
                    // JAVA_HOME result is logged.
                    boolean dubboFlag = MigrationE10Service.replaceFileStr(catalinaPath, lastDubboIp, nowDubboIp);
                    if (!dubboFlag) {
                        wsUtil.sendWsMessage("替换dubbo地址失败,请查看日志");
                        return false;
                    } else {
                        wsUtil.sendWsMessage("替换catalina.sh中的dubbo地址完成");
                    }
                    //替换escheduler.ip
                    String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + souceInfo.getMachineInfo().getIp();
                    String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + nowIp;
                    MigrationE10Service.replaceFileStr(catalinaPath, lastEschedulePrefix, nowEschedulePrefix);
                    //设置JDK
                    boolean exportJavaHomePath = new MigrationE10Service().exportJavaHomePath(javaPath, catalinaPath);
                    SystemMigrationLogger.info("设置JDK地址:" + exportJavaHomePath);

                }
                // Logs were excluded from the package by getEmonitorExcludePath, so the folder is
                // created again here.
                String logsDir = nowServerInstallPtah + File.separator + "logs";
                if (!new File(logsDir).isDirectory()) {
                    new File(logsDir).mkdirs();
                }
                //文件夹赋权755
                String command = "chmod -R 755 " + shellQuote(nowServerInstallPtah);
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(command, 0L, null, null);
                wsUtil.sendWsMessage("主节点给" + nowServerInstallPtah + "文件夹赋755权限完成");
                return true;

            } else {
                SystemMigrationLogger.info("无法获取解压后的文件信息:" + nowServerInstallPtah);
                wsUtil.sendWsMessage("无法获取解压后的文件信息:" + nowServerInstallPtah);
                return false;
            }
        } else {
            wsUtil.sendWsMessage("找不到该文件" + zipFileName + ",请联系管理员");
            return false;
        }
    }


    /**
     * 修改weaver-im.properties中的weaver.im.server.list配置，并推送到nacos
     *
     * @param dirPath
     * @param addWeaverNode     新增了多少weaver-im节点
     * @param addWeaverImIpList
     * @return
     */
    public boolean modifyNacosWeaverIm(String dirPath, String targetPage, int addWeaverNode, List<String> addWeaverImIpList) throws Exception {

        // Rewrites weaver.im.server.list in a local copy of weaver-im.properties and pushes it to
        // Nacos. The first new IM IP replaces the source IP in the list entries, and each further
        // IP is appended as a new index from the first free one. It fails when the count and IP
        // list disagree, the file cannot be fetched, list[0] is missing, an append throws or the
        // push fails.
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        //第一步=》解析复制的ip
        String sourceWeaverImIp = "";
        // The source IP comes from the last chosen service whose name contains weaver-im.
        for (NodeCopyNextEntity copyNextEntity : copyNextList) {
            String sevrerName = copyNextEntity.getServerName();
            if (sevrerName.contains("weaver-im")) {
                sourceWeaverImIp = copyNextEntity.getIp();
            }
        }
        if (addWeaverNode < 1) {
            SystemMigrationLogger.info("获取到的addWeaverNode值小于1，无法继续修改IM配置addWeaverNode:" + addWeaverNode);
            wsUtil.sendWsMessage("需要新增的IM节点数量addWeaverNode值跟页面勾选后分配的数量不一致，严重异常");
            return false;
        }
        if (addWeaverNode != addWeaverImIpList.size()) {
            SystemMigrationLogger.info("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            wsUtil.sendWsMessage("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            return false;
        }
        //第二步=》把weaver-im.properties下载到当前目录
        if (!getWeaverImProp(dirPath, targetPage)) {
            SystemMigrationLogger.info("下载weaver-im.properties失败");
            return false;
        }
        String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";
        //获取原始的weaver-im.properties配置：一共有几台weaver-im
        Properties prop = PropUtil.getProperties(new File(copyNodeImFilePath));
        if (!prop.containsKey("weaver.im.server.list[0]")) {
            SystemMigrationLogger.info("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            wsUtil.sendWsMessage("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            return false;
        }
        // start is the first index from 1 to 9 with no entry. Example: list[0] and list[1] present
        // gives start 2.
        int start = 0;
        for (int index = 1; index < 10; index++) {
            String key = "weaver.im.server.list[" + index + "]";
            if (!prop.containsKey(key)) {
                start = index;
                break;
            }
        }
        //增加的key的应该是[start],[start+1],[start+n]
        if (addWeaverNode == 1) {
            //正则表达式源ip替换成新的ip
            String regex = "(weaver.im.server.list).*(" + sourceWeaverImIp + ")";
            // Without DOTALL the match stays on one line, running from a list key to the last
            // occurrence of the source IP on that line. Each match is replaced in the file with
            // the source IP swapped for the new one.
            String fileStr = NacosBakProperties.readFileToString(copyNodeImFilePath);
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(fileStr);
            // Example: source hostA and new IP hostB turn weaver.im.server.list[0]=hostA into
            // weaver.im.server.list[0]=hostB.
            String ip = addWeaverImIpList.get(0);
            while (m.find()) {
                String sourceStr = m.group();//获取原内容
                if (null != sourceStr) {
                    //获取到之后进行修改
                    String targetStr = sourceStr.replaceAll(sourceWeaverImIp, ip);
                    SystemMigrationLogger.info("替换IM信息source:" + sourceStr + "///targetStr:" + targetStr);
                    boolean flag = NacosBakProperties.replaceFileStr(copyNodeImFilePath, sourceStr, targetStr);
                    if (!flag) {
                        SystemMigrationLogger.info("替换weaver-common-cas-core.properties新增文件内容失败");
                    }
                }
            }
        } else {
            //阶段一：源ip替换成第一个新的ip
            String regex = "(weaver.im.server.list).*(" + sourceWeaverImIp + ")";
            String fileStr = NacosBakProperties.readFileToString(copyNodeImFilePath);
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(fileStr);
            String ip = addWeaverImIpList.get(0);
            while (m.find()) {
                String sourceStr = m.group();//获取原内容
                if (null != sourceStr) {
                    //获取到之后进行修改
                    String targetStr = sourceStr.replaceAll(sourceWeaverImIp, ip);
                    SystemMigrationLogger.info("替换IM信息source:" + sourceStr + "///targetStr:" + targetStr);
                    boolean flag = NacosBakProperties.replaceFileStr(copyNodeImFilePath, sourceStr, targetStr);
                    if (!flag) {
                        SystemMigrationLogger.info("替换weaver-common-cas-core.properties新增文件内容失败");
                    }
                }
            }
            //阶段二：其余的新ip依次追加为新的list项
            addWeaverImIpList.remove(ip);
            for (int i = 0; i < addWeaverNode - 1; i++) {
                //输入需要写入配置的字符串
                String addStr = "weaver.im.server.list[" + start + "]" + "=" + addWeaverImIpList.get(i);
                //指定要写入的文件路径
                FileWriter fileWriter = new FileWriter(copyNodeImFilePath, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                try {
                    bufferedWriter.write(addStr);
                    bufferedWriter.newLine(); // 换行
                    wsUtil.sendWsMessage("向weaver-im.properties文件中写入," + addStr + "一行配置完成");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("向文件中写入一行配置抛出异常:" + e.toString());
                    wsUtil.sendWsMessage("向weavre-im.properties文件中写入一行配置抛出异常," + addStr);
                    return false;
                } finally {
                    // 关闭文件流
                    bufferedWriter.close();
                    fileWriter.close();
                }
                //下次从新的序号开始
                start++;
            }
        }
        //第三步=》push到本地nacos上
        SystemMigrationLogger.info("文件写入完成，开始推送到nasos上");
        wsUtil.sendWsMessage("weaver-im.properties文件写入完成，开始推送到nasos上");
        File file = new File(copyNodeImFilePath);
        // push is given the data id and the edited local copy; false ends the step with a page
        // message.
        boolean pushFlag = NacosUtil.push("weaver-im.properties", file.getAbsolutePath());
        SystemMigrationLogger.info("推送:" + file.getName() + "//结果:" + pushFlag);
        if (!pushFlag) {
            wsUtil.sendWsMessage("向nacos推送weavre-im.properties失败,请联系管理员");
            return false;
        }
        wsUtil.sendWsMessage("weaver-im.properties文件配置修复推送完成");
        return true;
    }

    /**
     * 从nacos获取weaver-im.properties并复制到指定目录
     *
     * @param dirPath
     * @param targetPage
     * @return
     */
    public boolean getWeaverImProp(String dirPath, String targetPage) {
        // Fetches weaver-im.properties from the DEFAULT_GROUP through NacosUtil.getProp, which
        // yields a local path, and copies it into dirPath so that edits go to the copy. Success is
        // judged by the copy existing afterwards, and the copy call's own result is not checked.
        try {
            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
            String weaverimPropPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-im.properties");
            if (!new File(weaverimPropPath).exists() || !new File(weaverimPropPath).isFile()) {
                SystemMigrationLogger.info("下载weaver-im.properties文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载weaver-im.properties文件失败，请联系管理员");
                return false;
            }
            String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";
            FileUtil.copyFileUsingFileChannels(weaverimPropPath, copyNodeImFilePath);
            //判断是否拷贝成功,没有拷贝成功则告警返回
            if (!new File(copyNodeImFilePath).exists() || !new File(copyNodeImFilePath).isFile()) {
                SystemMigrationLogger.info("下载" + copyNodeImFilePath + "文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载" + copyNodeImFilePath + "件失败，请联系管理员");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("下载weaver-im.properties抛出异常:" + e.toString());
            return false;
        }
    }


    /**
     * 打包
     *
     * @param targetPage
     * @param nodeCopyFileDir
     * @param packageSerberInfoList
     * @return
     */
    private JSONObject packageNodeFile(String targetPage, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList) {
        //先对所有服务进行打包
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);

        // Resolves each chosen (IP, service) pair to its registered records on that IP and adds
        // every match to packageSerberInfoList, failing on the first pair with none. One thread
        // per record then runs packageNode. After all threads count down, every chosen service
        // must have serverName.zip in nodeCopyFileDir. Returns null on success.
        for (NodeCopyNextEntity entity : copyNextList) {
            String ip = entity.getIp();
            String serverName = entity.getServerName();
            // Records are looked up by IP and then filtered by exact service name.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            if (null != infoList && infoList.size() >= 1) {
                boolean flag = false;
                for (ServerInfo info : infoList) {
                    if (info.getServerName().equals(serverName)) {
                        packageSerberInfoList.add(info);
                        flag = true;
                    }
                }
                if (!flag) {
                    //走到这里报错，直接停止
                    wsUtil.sendWsMessage("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                    return failNew("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                }
            } else {//走到这里，报错，直接停止
                wsUtil.sendWsMessage("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                return failNew("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
            }
        }
        if (packageSerberInfoList.size() < 1) {
            wsUtil.sendWsMessage("未解析获取到需要打包的服务信息,停止节点复制打包动作");
            return failNew("未解析获取到需要打包的服务信息,停止节点复制打包动作");
        } else {
            //每个服务开启一个线程打包
            CountDownLatch latch = new CountDownLatch(packageSerberInfoList.size());
            // The return value of packageNode is discarded; the zip existence check after await
            // decides success.
            for (ServerInfo info : packageSerberInfoList) {
                wsUtil.sendWsMessage("开始打包:" + info.getMachineInfo().getIp() + "服务器上的:" + info.getServerName());
                //开始进行打包
                Thread thread = new Thread(() -> {
                    packageNode(info, latch, targetPage, nodeCopyFileDir);
                });
                thread.start();
            }
            try {
                // await has no timeout, so this thread waits for the slowest packaging run.
                latch.await();
                wsUtil.sendWsMessage("服务节点复制，打包源节点文件结束，正在继续后续动作，请等待...");
                //线程执行完成，判断是否获取到所有服务文件
                for (NodeCopyNextEntity entity : copyNextList) {
                    String packZipFileName = nodeCopyFileDir + File.separator + entity.getServerName() + ".zip";
                    if (new File(packZipFileName).exists() && new File(packZipFileName).isFile()) {
                        continue;
                    } else {
                        wsUtil.sendWsMessage("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                        SystemMigrationLogger.info("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                        return failNew("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("检测获取节点复制打包源文件异常:" + e.toString());
                return failNew("检测获取节点复制打包源文件异常:" + e.toString());
            }
        }
        return null;
    }

    /**
     * Stops one source service, then produces nodeCopyFileDir/serverName.zip. On the master node
     * it zips the install folder minus the excluded paths; elsewhere it asks the robot to package
     * the service and pulls the file back by Xc copy or HTTP download. Returns whether the zip
     * exists, and counts the latch down in every case.
     */
    public boolean packageNode(ServerInfo info, CountDownLatch latch, String targetPage, String nodeCopyFileDir) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        try {
            //停止服务
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", info.getId());
            boolean restartRes = false;
            try {
                restartRes = ServerAction.getInstance().stopServer(requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
            }
            // A failed stop skips packaging, so this service's zip is missing and packageNodeFile
            // fails the run once all threads finish.
            if (!restartRes) {
                wsUtil.sendWsMessage("当前停服失败，暂停打包:" + info.getServerName());
                return false;
            }
            wsUtil.sendWsMessage("当前服务已停服，开始打包:" + info.getIpPortServerName());
            String ip = info.getMachineInfo().getIp();
            //主节点上的服务直接在本机打包
            if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                //如果是网关服务，则需要把系统的service文件拷贝到服务文件夹
                if (info.getServerName().equals("weaver-gateway")) {
                    String port = info.getServerport();
                    String fileName = "weaver-gateway_" + port + ".service";
                    String filePath = "/usr/lib/systemd/system/" + fileName;
                    if (new File(filePath).exists()) {
                        String destFilePath = info.getInstallPath() + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                        SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                    }
                } else if (info.getServerName().equals("weaver-open-gateway")) {
                    String port = info.getServerport();
                    String fileName = "weaver-open-gateway_" + port + ".service";
                    String filePath = "/usr/lib/systemd/system/" + fileName;
                    if (new File(filePath).exists()) {
                        String destFilePath = info.getInstallPath() + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                        SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                    }
                }
                String installPath = info.getInstallPath();
                String zipFileName = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                fos = new FileOutputStream(zipFileName);
                zos = new ZipOutputStream(fos);
                File sourceFile = new File(installPath);
                ZipFolderService zipFolderService = new ZipFolderService();
                //打包时排除不需要的文件
                zipFolderService.compressFolder(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
                wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");
                if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
                    return true;
                } else {
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                }
            } else {
                //不是主节点，就请求代理节点打包，然后通过返回的地址下载下来
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", info.getServerName());
                map.put("nodeCopyFileDir", nodeCopyFileDir);
                map.put("installPath", info.getInstallPath());
                map.put("serverPort", info.getServerport());
                // The robot returns the path of the zip it built in data. A reply without status
                // 1, or a path of one character or less, fails.
                String respon = HttpClient.doPostSecurity("nodeCopyMethod", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 1000 * 60 * 60 * 6, 15 * 1000);
                SystemMigrationLogger.info("服务节点复制调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                if (null == jsonObject || null == jsonObject.getString("status")
                        || !"1".equals(jsonObject.getString("status"))) {
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                } else {
                    //返回路径即是打包的文件
                    String zipFilePath = jsonObject.getString("data");
                    if (null == zipFilePath || zipFilePath.length() <= 1) {
                        wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                        SystemMigrationLogger.info("节点复制打包源节点文件失败");
                        return false;
                    }
                    //直接将该文件下载到本机,然后再向远程复制文件
                    SystemMigrationLogger.info("开始下载文件到主节点:" + info.getMachineInfo().getIp() + "//:" + zipFilePath);
                    String filepath = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                    //优先信创导出文件,如果导出失败,则采用传统方式下载
                    boolean xcFlag = false;
                    // The Xc fetch is tried only when XcShellUtils sees the remote file. A failed
                    // fetch or an unseen file falls back to the HTTP download, and either way the
                    // file's presence below decides the result.
                    try {
                        xcFlag = XcShellUtils.isRemoteFileExist(ip, zipFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询赵明");
                    }
                    //远程文件存在则使用信创导出
                    if (xcFlag) {
                        XcShellResult fileFromRemote = null;
                        try {
                            fileFromRemote = XcShellUtils.getFileFromRemote(ip, zipFilePath, nodeCopyFileDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询赵明");
                        }
                        if (null != fileFromRemote && fileFromRemote.isSuccess()) {
                            SystemMigrationLogger.info("下载" + zipFilePath + "完成");
                            if (new File(filepath).exists() && new File(filepath).isFile()) {
                                wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");
                                return true;
                            }
                        } else {//返回值异常,走原来的HTTP逻辑
                            boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), zipFilePath, filepath, 1000 * 60 * 60 * 6, 60 * 1000);
                            if (!flagBoo) {
                                wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                                SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                            }
                        }
                    } else {//远程文件不存在走http下载
                        boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), zipFilePath, filepath, 1000 * 60 * 60 * 6, 60 * 1000);
                        if (!flagBoo) {
                            wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                            SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                        }
                    }
                    if (!new File(filepath).exists() || !new File(filepath).isFile()) {
                        wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                        SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                        wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                        SystemMigrationLogger.info("节点复制打包源节点文件失败");
                        return false;
                    }
                    wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("文件打包失败：" + info.getMachineInfo().getIp() + "//:" + info.getServerName() + "//e:" + e.toString());
            wsUtil.sendWsMessage("文件打包失败：" + info.getMachineInfo().getIp() + "//:" + info.getServerName());
            return false;
        } finally {
            // The nested finally makes countDown run even when closing a stream throws, so the
            // await in packageNodeFile is always released.
            try {
                if (null != zos) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                //不管打包成功或失败，都要释放计数器数量
                latch.countDown();
            }
        }
    }

    //打包时需要排除的文件和文件夹
    public String[] getEmonitorExcludePath(String installPath) {
        // Lists nine paths under the install folder to leave out of the package: logs,
        // bin/runtime, bin/weaver-editor-service, temp, data, webapps_bak, versionupgrade and the
        // two gateway log files. A trailing separator on installPath is stripped first, so each
        // entry has a single separator.
        if (installPath.endsWith(File.separator)) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        String[] arrResult = {
                installPath + File.separator + "logs",//日志文件夹
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,//runtime文件夹
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",//weaver-editor-service文件夹
                installPath + File.separator + "temp" + File.separator, //temp文件夹
                installPath + File.separator + "data" + File.separator,// data文件夹
                installPath + File.separator + "webapps_bak",// webapps_bak文件夹
                installPath + File.separator + "versionupgrade",// versionupgrade文件夹
                installPath + File.separator + "weaver-open-gateway.log",// 网关日志文件
                installPath + File.separator + "weaver-gateway.log"// 网关日志文件
        };
        return arrResult;
    }

    /**
     * Reads catalina.sh and finds the Dubbo port. If lsof shows the port in use, it takes the next
     * free one from getAvailablePort and writes it back with replaceRpc. No port, or a port of
     * zero or less, leaves the file alone. A digit string too long for int makes parseInt throw,
     * and masterHandle's catch absorbs that.
     */
    public void handlerDubboPort(String catalinaShPath) {
        String content = NacosBakProperties.readFileToString(catalinaShPath);
        Integer port = NodeMigrationService.parseDubboPort(content);
        SystemMigrationLogger.info("port:" + port);
        if (null != port && port > 0) {
            String processInfo = NodeMigrationService.getProcessUsingPort(port);
            if (processInfo != null) {
                SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
                port = NodeMigrationService.getAvailablePort(port);
                SystemMigrationLogger.info("新端口：" + port);
                //替换端口
                NacosBakProperties.replaceRpc(port, catalinaShPath);
            } else {
                SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            }
        }
    }

    /**
     * Steps up by 11, recursing once per busy port, until lsof reports nothing on the port.
     * Example: 9000 busy and 9011 free returns 9011.
     */
    public static int getAvailablePort(int port) {
        String processInfo = NodeMigrationService.getProcessUsingPort(port);
        if (processInfo != null) {
            SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
            port += 11;//端口被占用时每次累加11
            return NodeMigrationService.getAvailablePort(port);
        } else {
            SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            return port;
        }

    }

    /**
     * Returns the first -Ddubbo.protocol.port=N value as an Integer, or null when the option is
     * absent. Example: -Ddubbo.protocol.port=12345 gives 12345.
     */
    public static Integer parseDubboPort(String input) {
        String regex = "-Ddubbo\\.protocol\\.port=(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String port = matcher.group(1);
            SystemMigrationLogger.info("dubbo端口号：" + port);
            return Integer.parseInt(port);
        } else {
            return null;
        }
    }

    /**
     * Runs lsof -i :port and returns its standard output line by line, or null when lsof prints
     * nothing. Any exception, such as lsof being absent, also returns null, and callers read null
     * as a free port. try-with-resources closes the reader, and finally destroys the process on
     * every path.
     */
    public static String getProcessUsingPort(int port) {
        try {
            // 校验端口是否被占用
            Process process = Runtime.getRuntime().exec("lsof -i :" + port);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                if (result.length() > 0) {
                    return result.toString(); // 返回占用端口的进程信息
                } else {
                    return null; // 端口未被占用
                }
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 清空缓存
     */
    public void cleanTask() {
        // Resets the global task. copyFlag, migrationRunning and TASKID are cleared so a new task
        // can start, the chosen sources and port record are dropped, and distributeEntiryMap is
        // replaced with an empty map.
        copyFlag = false;
        migrationRunning = false;
        TASKID = "";
        copyNextList = null;
        userPortNodeCopy = null;
        distributeEntiryMap = new HashMap<>();
    }

    /**
     * Shared reply shape: success true, status 1 and the payload under data. failNew mirrors it
     * with success false and status 0.
     */
    public static synchronized JSONObject successedNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("status", 1);
        resObj.put("data", data);
        return resObj;
    }

    public static synchronized JSONObject failNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }
}
