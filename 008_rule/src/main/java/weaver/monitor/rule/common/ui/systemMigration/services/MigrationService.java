/*
 * Drives a whole-system migration on the monitoring platform. It checks that an environment is
 * ready, plans which machine each migrated service goes to, starts or resumes the packing run, and
 * swaps the database address inside service configuration. Planning state lives in static
 * collections: insertDistributionData fills serverMessageMap and distributeEntities from
 * migration_server_message, bind_machine and changeDistribution place services on machines and
 * reserve ports in usedPortSet, and clearMemoryData resets all three. The database switch in
 * replaceDBMsgByCurl runs in a fixed order: test the new address, back up configuration into a
 * timestamped source folder, copy it to change and rewrite it, push it back to the services or to
 * Nacos, then update the platform's own connection_db records. Most checks report failure through
 * a returned message or a failedFS object, while checkHasMigrationPack and insertDistributionData
 * throw BaseException.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.DBUtilUpgrade;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Apart from migrationServerMpper, every field is static, so planning and packing state is shared
 * by all instances and all requests.
 */
public class MigrationService {

    /**
     * Shared packing context. packMigrationZipStart stores the web-socket target page under
     * "targetPage", and createInstallTaskId replaces the whole map with one holding only "taskId".
     * clearPackMemoryData sets it back to null, so readers check for null first.
     */
    public static Map<String, String> migrationMap = null;
    /**
     * Progress marker read by checkExistMigrationTask, where 0 means there is no pack run to
     * resume; clearPackMemoryData resets it to 0.
     */
    public static int pack_Step = 0;
    public static int migration_Step = 0;
    /**
     * Guard against a second fresh pack run. packMigrationZipStart refuses a non-restore start
     * while it is true, sets it before starting ZipFolderService, and relies on
     * clearPackMemoryData in its finally block to drop it. It is volatile, so a request thread
     * sees another thread's reset.
     */
    private static volatile boolean packFlag = false;
    /**
     * Free memory that bind_machine keeps in reserve for each selected machine. Its error text
     * divides sums by 1024 to print gigabytes, so the unit is megabytes; two machines reserve
     * 4096.
     */
    public static final int freeMemLimit = 2 * 1024;

    /**
     * Builds the plain result used by bind_machine: code 0 with success true, or code -2 with
     * success false, and no data either way.
     */
    protected JsonResponse finished(boolean status) {
        JsonResponse jsonResp = new JsonResponse();
        if (status) {
            jsonResp.setCode(0);
        } else {
            jsonResp.setCode(-2);
        }
        jsonResp.setData(null);
        jsonResp.setSuccess(status);
        return jsonResp;
    }

    /**
     * Failure result that carries a payload, usually a message text. It uses the same code -2 as a
     * failed finished result.
     */
    protected JsonResponse failedMigration(Object data) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(-2);
        return jsonResp;
    }

    /**
     * Places the requested service instances on the selected machines and records each placement
     * in distributeEntities. The body carries serverList (entries with serverName, count and
     * split), machineIds and taskId. Each service is expanded into placement groups, the total is
     * checked against free memory, and then each group is assigned to a machine in turn. An empty
     * machine list fails at once with a message.
     */
    public Object bind_machine(Map<String, Object> requesBody) {
        List<Map> serverList = (List) requesBody.get("serverList");
        List<String> machineList = (List<String>) requesBody.get("machineIds");
        if (machineList == null || machineList.size() == 0) {
            return failedMigration("请选择服务器");
        }
        Integer totalServers = 0;
        String taskId = (String) requesBody.get("taskId");
        List<String> serverNameList = new ArrayList<>();
        for (Map map : serverList) {
            Integer count = (Integer) map.get("count");
            totalServers += count;
            Integer split = (Integer) map.get("split");
            String serverName = (String) map.get("serverName");
            // A name shown as ip$name by migrationBindMachineList is cut back to the part after
            // the first "$", so "host$svc" becomes "svc".
            if (serverName.contains("$")) {
                serverName = serverName.split("\\$")[1];
            }
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId, serverName);
            // A split value of 0 keeps all instances of a service together: count 3 of svc yields
            // the single group "svc,svc,svc", which the loop below puts on one machine. Any other
            // split value, including a missing one, yields count separate groups of one instance
            // each.
            if (split != null && split == 0) {
                //整体部署
                String[] serverNames = new String[count];
                for (int i = 0; i < count; i++) {
                    serverNames[i] = serverName;
                }
                serverNameList.add(String.join(",", serverNames));
            } else {
                //自动拆分
                for (int i = 0; i < count; i++) {
                    serverNameList.add(serverName);
                }
            }
        }

        // Sum of free memory over the chosen machines for this task, compared below with what the
        // groups need.
        long machineFreeMem = LinuxOP.getMachineFreeMem(machineList, taskId);

        // A fallback of 1024 per group is kept when the per-service lookup throws, so the memory
        // check still runs.
        long serverNeedMem = 1024 * serverNameList.size();
        try {
            serverNeedMem = LinuxOP.getServerNeedMem(serverNameList, taskId);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取服务所需总内存异常:" + e.toString());
        }

        long reserveFreeMem = freeMemLimit * machineList.size();
        String checkMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkMem");

        // Fails when free memory minus need is below the reserve, unless the install config sets
        // checkMem to "0". Example with two machines: free 10240, need 8192, reserve 4096. Then
        // 10240 - 8192 = 2048 < 4096, so the reply reports 12G needed ((8192 + 4096) / 1024)
        // against 10G available.
        if (machineFreeMem - serverNeedMem < reserveFreeMem && !"0".equals(checkMem)) {
            return failedFS(String.format("内存不足,总共所需内存为%sG,所选服务器总共可用内存为%sG,请重新选择服务器",
                    ((serverNeedMem + reserveFreeMem) / 1024), (machineFreeMem / 1024)));
        }
        List<ServerMachine> serverMachineList = new ArrayList<>();
        // machineIndex advances once per group, not once per instance, so every instance of one
        // group lands on the same machine. With machines A and B and groups ["x,x", "y", "y"],
        // both x instances go to A, the first y goes to B and the second y goes to A again.
        int machineIndex = 0;
        for (int i = 0; i < serverNameList.size(); i++) {
            String serverName = serverNameList.get(i);
            String[] split = serverName.split(",");
            int failCount = 0;
            for (int j = 0; j < split.length; j++) {
                String name = split[j];
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setServerName(name);
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setTaskId(taskId);
                String machineId = "";
                machineId = machineList.get(machineIndex % machineList.size());
                serverMachine.setMachineId(machineId);
                serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
                //ProductName优先从服务配置获取
                Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
                String product_name = serverMachine.getServerName();
                if (null != resultMap && null != resultMap.get("product_name")) {
                    product_name = (String) resultMap.get("product_name");
                }
                serverMachine.setProductName(product_name);
                serverMachineList.add(serverMachine);
            }
            machineIndex++;
        }

        // Each placement goes through changeDistribution. distinctData then drops rows that repeat
        // an IP and service pair, so binding one service twice to the same machine leaves a single
        // row.
        if (serverMachineList.size() > 0) {
            for (ServerMachine machine : serverMachineList) {
                changeDistribution(machine);
            }
            distinctData();
        }
        return finished(true);
    }

    /**
     * 判断机器剩余内存扣除服务所需内存和已用内存后是否大于2G
     *
     * @param serverName
     * @param machineId
     * @return
     */
    public static Boolean memCheck(String serverName, String machineId, String taskId) {

        // A non-blank needTotalMem in the install config turns the check off, and the method
        // passes at once.
        String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
        if (StringUtils.isNotBlank(totalMem)) {
            return true;
        }

        // Stays null if any lookup below throws, so callers receive null rather than false in that
        // case.
        Boolean memCheckPass = null;
        int unitMem = 2048;
        try {
            Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            // 1024 is used when the task has no init_xmx for this service. A stored value that is
            // not a Long makes the cast throw into the catch.
            long initXmx = 1024;
            if (null != map && map.size() > 0 && null != map.get("init_xmx")) {
                initXmx = (Long) map.get("init_xmx");
            }
            //得到已经的内存
            long usedMem = LinuxOP.getUsedMem(machineId, taskId);
            //得到机器剩余内存
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            // Passes only when more than 2048 remains after the service heap and the memory
            // already used. Example: free 8192, init_xmx 2048 and used 4000 leave 2144, which is
            // above 2048, so the result is true.
            memCheckPass = (machineFreeMem - initXmx - usedMem) > unitMem;
        } catch (Exception e) {
            SystemMigrationLogger.info("Unexpected error occur at memCheck of CheckUtil, cause: ");
        }
        return memCheckPass;
    }

    /**
     * True when the task's install type is ADD, SPLIT or FUSION. A task that cannot be found, or
     * any other type, counts as not incremental.
     */
    public boolean isAdd(String taskId) {
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
//		判断taskId具体是增量部署还是全量部署
        if (ObjectUtils.isEmpty(serverInstallTask)) {
            return false;
        } else {
            return DeployEnum.ADD.getType().equals(serverInstallTask.getInstallType()) || DeployEnum.SPLIT.getType().equals(serverInstallTask.getInstallType()) ||
                    DeployEnum.FUSION.getType().equals(serverInstallTask.getInstallType());
        }
    }

    /**
     * Turns one machine placement into a MigrationDistributeEntity. It copies the module, source
     * file, previous address, heap and install path details that insertDistributionData cached for
     * the service, then hands the entity to addDistributionDataByServerPort.
     */
    public void changeDistribution(ServerMachine machine) {
        String serverName = machine.getServerName();
        MigrationDistributeEntity entity = new MigrationDistributeEntity();
        entity.setTaskId(machine.getTaskId());
        entity.setServerName(serverName);
        if (null != serverMessageMap && serverMessageMap.containsKey(serverName)) {
            entity.setModuleName(serverMessageMap.get(serverName).getModuleName());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
            // Asks for a port starting from the one already reserved for this service. Outside
            // standalone mode that port is, for most services, already in usedPortSet, so the next
            // free slot 12 higher is taken. A service reserved at 8080 is bound at 8092 if 8092 is
            // free, and each extra instance moves on by another 12.
            String port = getAvaiablePort(serverMessageMap.get(serverName).getPort());
            entity.setPort(port);
        }
        entity.setMachineId(machine.getMachineId());
        // Rows on this fixed machine id get isMasterNode "1"; migrationBindMachineList shows them
        // under the master-node label.
        if (machine.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            entity.setIsMasterNode("1");
        } else {
            entity.setIsMasterNode("0");
        }

        // The machine must be known to MachineInfoManager. Its IP becomes part of the key that
        // distinctData uses.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
        entity.setIp(ip);
        entity.setId(UUID.randomUUID().toString());
        entity.setInstallPath(machine.getInstallPath());
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setDeleted("0");
        // Carries over the previous IP, port, heap sizes and install path from the cached row for
        // the service. A service that is not in the map keeps them unset.
        if (serverMessageMap.containsKey(serverName)) {
            entity.setLastIp(serverMessageMap.get(serverName).getLastIp());
            entity.setLastPort(serverMessageMap.get(serverName).getLastPort());
            entity.setXmx(serverMessageMap.get(serverName).getXmx());
            entity.setLastXmx(serverMessageMap.get(serverName).getLastXmx());
            entity.setLastInstallPath(serverMessageMap.get(serverName).getLastInstallPath());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
        }

//		移除同名且未分配机器的记录后，将该服务加入集合
        addDistributionDataByServerPort(entity);
    }

    /**
     * Appends a placement while dropping placeholder rows for the same service. A row counts as a
     * placeholder when its machine id is null, empty or contains the text "null". Rows already
     * bound to a machine are kept, so several instances of one service can coexist.
     */
    public void addDistributionDataByServerPort(MigrationDistributeEntity entity) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if (null != distributeEntities && distributeEntities.size() > 0) {
            for (MigrationDistributeEntity distributeEntity : distributeEntities) {
                if (distributeEntity.getServerName().equals(entity.getServerName())) {
                    SystemMigrationLogger.info(distributeEntity.getServerName() + "//" + distributeEntity.getMachineName());
                    if (null != distributeEntity.getMachineId() && distributeEntity.getMachineId().length() >= 1 && !distributeEntity.getMachineId().contains("null")) {
                        continue;
                    }
                    entities.add(distributeEntity);
                }
            }
        }
        for (MigrationDistributeEntity obj : entities) {
            SystemMigrationLogger.info(obj.toString());
            distributeEntities.remove(obj);
        }
        distributeEntities.add(entity);
    }

    /**
     * Keeps the first row for each IP plus service name and removes later ones. The key joins the
     * IP with the name after any "$" prefix, so rows for "host$svc" and "svc" on the same IP
     * clash. A missing IP becomes the text "null" in the key.
     */
    public void distinctData() {
        Set<String> ipServerName = new HashSet<>();
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if (null != distributeEntities && distributeEntities.size() > 0) {
            for (MigrationDistributeEntity distributeEntity : distributeEntities) {
                String ip = distributeEntity.getIp();
                String serverName = distributeEntity.getServerName();
                if (serverName.contains("$")) {
                    serverName = serverName.split("\\$")[1];
                }
                String key = ip + serverName;
                // The key is tested before it is added, so the first row with a given key survives
                // and only repeats are queued for removal.
                if (null != ipServerName && ipServerName.size() > 0 && ipServerName.contains(key)) {
                    entities.add(distributeEntity);
                }
                ipServerName.add(key);
            }
        }
        for (MigrationDistributeEntity obj : entities) {
            SystemMigrationLogger.info(obj.toString());
            distributeEntities.remove(obj);
        }
    }

    /**
     * 按照内存的需求量进行降序排序
     *
     * @param serverList
     */
    private void sortServerList(List<String> serverList, String taskId) {
        if (serverList == null || serverList.size() == 0) {
            return;
        }
        Collections.sort(serverList, (o1, o2) -> {
            long needMem1 = LinuxOP.getServerNeedMem(Arrays.asList(o1.split(",")), taskId);
            long needMem2 = LinuxOP.getServerNeedMem(Arrays.asList(o2.split(",")), taskId);
            if (needMem1 > needMem2) {
                return -1;
            } else if (needMem1 == needMem2) {
                return 0;
            } else {
                return 1;
            }
        });
    }

    /**
     * 判断是否存在迁移打包任务
     *
     * @return
     */
    public boolean checkExistMigrationTask() {
        // A task exists only when pack_Step is non-zero and migrationMap still holds the target
        // page needed to reopen the message channel.
        if (pack_Step == 0 || null == migrationMap || null == migrationMap.get("targetPage")) {
            return false;
        }
        return true;
    }

    /**
     * Resumes packing in restore mode with the stored target page. Nothing happens when no page is
     * stored.
     */
    public void restorePackPrcocess() {
        if (null != migrationMap && migrationMap.containsKey("targetPage")) {
            String targetPage = migrationMap.get("targetPage");
            packMigrationZipStart(targetPage, true);
        }
    }

    /**
     * Starts or resumes the packing run through ZipFolderService and reports over the web-socket
     * channel for targetPage. The method is synchronized, so concurrent calls on one instance
     * wait, and packFlag adds a static guard for fresh starts. Both branches clear the shared pack
     * state in finally once startAllSystemServiceByIp returns or throws. Both return a failedFS
     * object holding the message, if any.
     */
    public synchronized JSONObject packMigrationZipStart(String targetPage, boolean restoreFlag) {
        MigrationWsUtil.isPackageing = true;
        MigrationWsUtil wsUtil = new MigrationWsUtil(targetPage);
        // Restore mode skips the packFlag guard and does not store targetPage again. The progress
        // message is put into the result only after startAllSystemServiceByIp returns, so a thrown
        // exception leaves the result empty.
        if (restoreFlag) {
            //恢复上次的打包进度
            JSONObject object = new JSONObject();
            try {
                ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
                wsUtil.sendWsMessage("开始接回上次进度消息", 0);
                zipFolderService.startAllSystemServiceByIp(restoreFlag);
                object.put("message", "开始接回上次进度消息");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clearPackMemoryData();
            }
            return failedFS(object);
        } else {
            // A fresh start while packFlag is set is refused, and the refusal is pushed to the
            // page with code 1.
            if (packFlag) {
                JSONObject object = new JSONObject();
                object.put("message", "已有迁移任务正在推送消息");
                wsUtil.sendWsMessage("已有迁移任务正在推送消息", 1);
                return failedFS(object);
            } else {
                if (migrationMap == null) {
                    migrationMap = new HashMap<>();
                }
                // targetPage is stored before packing, so checkExistMigrationTask and
                // restorePackPrcocess can find the page while the run is going.
                migrationMap.put("targetPage", targetPage);
                JSONObject object = new JSONObject();
                try {
                    packFlag = true;
                    ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
                    zipFolderService.startAllSystemServiceByIp(restoreFlag);

                } catch (Exception e) {
                    // The exception text becomes the result message. The finally block still
                    // clears packFlag, so a later start is allowed.
                    object.put("message", e.toString());
                } finally {
                    clearPackMemoryData();
                }
                return failedFS(object);
            }
        }
    }

    /**
     * Resets all packing state to idle: step 0, no guard, no context map and no ZipFolderService
     * latch. It also closes the mutex event named after migration_createTaskId.json and passes
     * "0000" to ZipFolderService.addAlreadyPackServer.
     */
    public static void clearPackMemoryData() {
        pack_Step = 0;
        packFlag = false;
        migrationMap = null;
        ZipFolderService.latch = null;
        MonitorCheckService.closeMutEvent("migration_createTaskId.json");
        ZipFolderService.addAlreadyPackServer("0000");
    }

    /**
     * Taken from the Spring context when the class is initialised. Every database method here,
     * static or not, shares it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Reports true only for an environment whose server_machine table (enabled, not deleted) and
     * server_info table (enabled) are both empty while server_info_migration has enabled rows. Any
     * other counts, or any query or parse error, report false.
     */
    public Object checkMigrationData() {
        try {
            String check_serverMachine_data = " select count(1) as totalNumber from server_machine where enable =1 and deleted !=1 ";
            String check_server_info_data = "select count(1) as totalNumber from server_info where enable = 1  ";
            String check_migration_info = " select count(1) as totalNumber from server_info_migration where enable =1";
            List<Map<String, Object>> machineInfoList = jdbcTemplate.queryForList(check_serverMachine_data);
            List<Map<String, Object>> serverInfoList = jdbcTemplate.queryForList(check_server_info_data);
            if (null != machineInfoList && null != serverInfoList) {
                int machineNumber = Integer.parseInt(machineInfoList.get(0).get("totalNumber").toString());
                int infoNumber = Integer.parseInt(serverInfoList.get(0).get("totalNumber").toString());
                if (0 == machineNumber && 0 == infoNumber) {
                    // server_info_migration is counted only after both live tables are found
                    // empty.
                    List<Map<String, Object>> migrationInfoList = jdbcTemplate.queryForList(check_migration_info);
                    int migrationNumber = Integer.parseInt(migrationInfoList.get(0).get("totalNumber").toString());
                    if (migrationNumber > 0) {
                        return HttpResponse.createInstance(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检查环境信息报错:" + e.toString());
        }
        return HttpResponse.createInstance(false);
    }

    /**
     * Message from the last failed checkAroundMsg step, or empty after a full pass. It is static,
     * so every caller shares it.
     */
    public static String checkAroundRest = "";

    /**
     * Checks every target machine of every surrounding service in aroundServerList: first
     * EnvCheck.checkAroudClear, then disk space at the install path. The first result other than
     * "success" is stored in checkAroundRest and ends the check with false.
     */
    public static boolean checkAroundMsg(Map<String, Object> requestBody) {

        // A config switch skips all checks and passes.
        if (EnvCheck.continueWhenAroundFaildFlag()) {
            SystemMigrationLogger.info("配置文件中配置了安装周边失败继续往下走的逻辑,不再进行周边安装检测逻辑");
            return true;
        }

        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        for (Map<String, Object> map : aroundServerList) {
            String installPath = (String) map.get("installPath");
            String targetMachineId = (String) map.get("targetMachineId");
            // targetMachineId is a comma-separated list, and each id is checked in turn.
            String[] machineIds = targetMachineId.split(",");
            if (machineIds.length > 0) {
                for (String machineId : machineIds) {
                    // A blank installPath falls back to /opt/weaver. The variable is reassigned,
                    // so later ids of the same service reuse the fallback.
                    if (null == installPath || installPath.length() < 1) {
                        installPath = "/opt/weaver";
                    }
                    String checkInstall = EnvCheck.checkAroudClear(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                    checkInstall = EnvCheck.checkInstallPathDiskSpace(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                }
            }
        }
        SystemMigrationLogger.info("周边检测磁盘和卸载数据完成");
        checkAroundRest = "";
        return true;
    }

    /**
     * Issues a new task id and makes it the only entry of a fresh migrationMap, which drops any
     * stored target page. On a Tomcat platform it then snapshots and empties the server tables. A
     * failure there is logged, and the id is still returned.
     */
    public Object createInstallTaskId() {
        Map<String, String> data = new HashMap<>();
        String taskId = UUID.randomUUID().toString();
        data.put("taskId", taskId);
        migrationMap = new HashMap<>();
        migrationMap.put("taskId", taskId);
        try {
            if (PlatformConfigHelper.isTomcat()) {
                backupServerData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("删除上次安装数据异常:" + e.toString());
        }
        return HttpResponse.createInstance(data);
    }

    /**
     * Copies server_machine, server_info and around_server into new tables suffixed with the
     * current epoch milliseconds, such as server_machine_<millis>, then deletes every row of the
     * originals. The copies come first, and a failing statement throws and stops the sequence, so
     * the deletes run only after all three snapshots were created.
     */
    public void backupServerData() {
        String dataStr = System.currentTimeMillis() + "";
        String backupSql = " create table server_machine_" + dataStr + " as  select * from server_machine ";
        jdbcTemplate.execute(backupSql);
        backupSql = " create table server_info_" + dataStr + " as select * from server_info   ";
        jdbcTemplate.execute(backupSql);
        backupSql = " create table around_server_" + dataStr + " as select * from around_server  ";
        jdbcTemplate.execute(backupSql);
        backupSql = " delete from server_machine where 1=1 ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info("sql:" + backupSql);
        backupSql = " delete from server_info where 1 = 1  ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info("sql:" + backupSql);
        backupSql = " delete from around_server where 1=1 ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info("sql:" + backupSql);
    }

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Gate before the whole-system migration page. Every failed condition is logged and thrown as
     * BaseException with code "500", and a normal return means the page may open. Windows hosts
     * are refused first, then the Nacos backup check runs; the remaining checks depend on whether
     * the packed data came from Windows.
     */
    public void checkHasMigrationPack() {
        if (SystemUtils.IS_OS_WINDOWS) {
            SystemMigrationLogger.info("Windows环境迁移请联系张三，运维平台目前只支持linux环境");
            throw new BaseException("500", "Windows环境迁移请联系张三，运维平台目前只支持linux环境");
        }
        String checkNacosConnectionDb = checkNacosConnectionDb();
        // checkNacosConnectionDb reports a pass with the exact text "suuccess", so this comparison
        // must use the same spelling.
        if (!checkNacosConnectionDb.equals("suuccess")) {
            SystemMigrationLogger.info(checkNacosConnectionDb);
            throw new BaseException("500", checkNacosConnectionDb);
        }

        // The pack run's id is read from uuidFile.txt; per-run files live under
        // MIGRATION_DIR/<id>/.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
        // A uuidFileWindowsToLinux.txt marker selects the Windows-to-Linux path. On that path
        // agent connectivity is checked first, WindowsParseLinuxTomcat.zip must sit directly in
        // MIGRATION_DIR, and startFlag.txt is not checked.
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()) {
            if (!EnvCheck.checkRobotStatus()) {
                SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
                throw new BaseException("500", "迁移检查代理节点联通性不通过,禁止迁移");
            }

            String windowsParseLinuxTomcatFile = ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat.zip";
            if (!new File(windowsParseLinuxTomcatFile).exists() || !new File(windowsParseLinuxTomcatFile).isFile()) {
                SystemMigrationLogger.info("缺少windows迁移Linux核心文件WindowsParseLinuxTomcat.zip，请排查你的升级步骤");
                throw new BaseException("500", "缺少windows迁移Linux核心文件WindowsParseLinuxTomcat.zip，请排查你的升级步骤");
            }

            //windows迁移LINUX, 取消startFlag.txt检查
            String taskId = migrationServerMpper.getTaskId();
            if (null == taskId || taskId.length() < 1) {
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                throw new BaseException("500", "未检测到迁移打包记录,不可进入全系统迁移页面");
            }
            if (!EnvCheck.checkMigrationTableData()) {
                SystemMigrationLogger.info("检测到around_server_migration表无数据，禁止迁移");
                throw new BaseException("500", "检测到around_server_migration表无数据，禁止迁移");
            }
        } else {
            // On the Linux-source path, a migration task id and around_server_migration data are
            // required before the startFlag.txt check and the agent check.
            String taskId = migrationServerMpper.getTaskId();
            if (null == taskId || taskId.length() < 1) {
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                throw new BaseException("500", "未检测到迁移打包记录,不可进入全系统迁移页面");
            }
            if (!EnvCheck.checkMigrationTableData()) {
                SystemMigrationLogger.info("检测到around_server_migration表无数据，禁止迁移");
                throw new BaseException("500", "检测到around_server_migration表无数据，禁止迁移");
            }

            // Only a Tomcat platform requires startFlag.txt under the pack run's folder.
            if (PlatformConfigHelper.isTomcat()) {
                // 检测迁移手册要求创建的startFlag.txt文件
                String fileFlag = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "startFlag.txt";
                if (!new File(fileFlag).exists() || !new File(fileFlag).isFile()) {
                    SystemMigrationLogger.info("startFlag.txt文件不存在，不允许进入迁移页面");
                    throw new BaseException("500", "检测到未按迁移手册步骤操作，请按手册里的步骤操作，提示：startFlag.txt文件创建步骤");
                }
            }

            if (!EnvCheck.checkRobotStatus()) {
                SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
                throw new BaseException("500", "迁移检查代理节点联通性不通过,禁止迁移");
            }
        }

    }

    //	检测迁移打包记录中是否存在备份的weaver.properties
    public String checkNacosConnectionDb() {
        // Returns "suuccess" when the check is switched off, when the environment is standalone,
        // or when the pack run's nacosData folder holds weaver.properties; otherwise it returns
        // the refusal text. No connection is opened here.
        if (EnvCheck.dontCheckNacosDB()) {
            return "suuccess";
        }

        if (NacosService.isStandAlone()) {
            return "suuccess";
        }

        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        // Without a readable pack id there is no folder to look in, so the check fails.
        if (null == migration_uuid || migration_uuid.length() < 1) {
            SystemMigrationLogger.info("未检测到迁移打包记录,禁止继续迁移");
            return "未检测到迁移打包记录,禁止继续迁移";
        }

        String weaverProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver.properties";
        File weaverFile = new File(weaverProp);
        if (weaverFile.exists() && weaverFile.isFile()) {
            return "suuccess";
        } else {
            SystemMigrationLogger.info("未检测到weaver.properties文件,禁止继续迁移");
            return "未检测到weaver.properties文件,禁止继续迁移";
        }
    }

    /**
     * Wraps the surrounding services of the task, as listed by InstallAroundService, in an
     * HttpResponse.
     */
    public Object aroundServerQuery(String taskId) {
        return HttpResponse.createInstance(new InstallAroundService().getAroundServiceList(taskId));
    }

    /**
     * Placement rows for the current migration task. insertDistributionData adds one per packed
     * service, addDistributionDataByServerPort and distinctData edit the list, the listing methods
     * read it and clearMemoryData replaces it.
     */
    public static volatile List<MigrationDistributeEntity> distributeEntities = new ArrayList<>();

    /**
     * Selects one row per packed service that is not marked deleted, joined with its module from
     * micro_server, and leaves out e10-front and weaver-serverless.
     */
    public static String query_migration_dataSql = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName ";
    /**
     * H2 variant of the same query that also groups by m.module. insertDistributionData picks it
     * when the platform database is H2.
     */
    public static String query_migration_dataSql_h2 = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName,m.module ";
    /**
     * Packed service details keyed by service name after "$" stripping. A later row with the same
     * name replaces the earlier one.
     */
    public static Map<String, MigrationDistributeEntity> serverMessageMap = new HashMap<>();

    /**
     * Drops all planning state by swapping in new empty collections. Packing state is left to
     * clearPackMemoryData.
     */
    public static void clearMemoryData() {
        serverMessageMap = new HashMap<>();
        distributeEntities = new ArrayList<>();
        usedPortSet = new HashSet<>();
    }

    /**
     * Loads the packed services into serverMessageMap and distributeEntities as unbound rows for
     * taskId and reserves a port for each. A failed or empty query throws BaseException with code
     * "500".
     */
    public void insertDistributionData(String taskId) {
        List<Map<String, Object>> mapList = null;
        try {
            if (PlatformDBHelper.getDbType() == PlatformDBType.H2) {
                mapList = jdbcTemplate.queryForList(query_migration_dataSql_h2);
            } else {
                mapList = jdbcTemplate.queryForList(query_migration_dataSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("500", "未检测到迁移打包记录,禁止继续迁移");
        }

        if (null == mapList || mapList.size() < 1) {
            throw new BaseException("500", "未检测到迁移打包记录,禁止继续迁移");
        }

        // Loading is skipped when the first stored row already belongs to this task, so repeated
        // list requests do not duplicate rows. Rows of another task are not removed here;
        // clearMemoryData does that.
        if (distributeEntities.size() > 0 && distributeEntities.get(0).getTaskId().equals(taskId)) {
            SystemMigrationLogger.info("该taskId数据已存入,不重复记录信息");
            return;
        }

        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> map : mapList) {
                MigrationDistributeEntity entity = new MigrationDistributeEntity();
                // Values are read with + "", so a missing column becomes the text "null" rather
                // than null.
                String serverName = map.get("serverName") + "";
                if (serverName.contains("$")) {
                    serverName = serverName.split("\\$")[1];
                }
                String sourceFileName = map.get("sourceFileName") + "";
                String module = map.get("module") + "";
                String lastIp = map.get("lastIp") + "";
                String lastPort = map.get("lastPort") + "";
                String lastInstallPath = map.get("lastInstallPath") + "";
                entity.setLastPort(lastPort);
                // Reserves a port starting from the previous one. Outside standalone mode, the
                // first service with lastPort 8080 keeps 8080 and a second one asking for 8080
                // gets 8092.
                String port = getAvaiablePort(lastPort);
                SystemMigrationLogger.info("serverName:" + serverName + "//port:" + port);
                entity.setPort(port);
                entity.setLastIp(lastIp);
                // The previous heap is kept for reference, as 2048 when absent, while the new heap
                // is always set to 2048.
                entity.setLastXmx(map.get("xmx") == null ? "2048" : map.get("xmx") + "");
                //xmx目前不从前面移过来
                entity.setXmx("2048");
                entity.setLastInstallPath(lastInstallPath);
                // weaver-im keeps its previous install path and port instead of the reserved port;
                // the reserved port stays in usedPortSet.
                if (serverName.contains("weaver-im")) {
                    entity.setInstallPath(lastInstallPath);
                    entity.setPort(lastPort);
                }

                entity.setTaskId(taskId);
                entity.setServerName(serverName);
                entity.setSourceFileName(sourceFileName);
                entity.setModuleName(module);
                entity.setDeleted("0");
                serverMessageMap.put(serverName, entity);
                distributeEntities.add(entity);
            }
        }
    }

    /**
     * Ports handed out by getAvaiablePort in this planning round. getMaxTomcatPort reads it and
     * clearMemoryData empties it.
     */
    public static Set<String> usedPortSet = new HashSet<>();

    /**
     * Returns the first free port in steps of 12, starting at the requested one, and records it as
     * used. Example: with 8080 and 8092 taken, a request for 8080 tries 8092 and returns 8104. A
     * standalone environment returns the port unchanged and records nothing, because source and
     * target share one server.
     */
    public static String getAvaiablePort(String port) {
        //单体环境源和目标都是同一台服务器，不存在端口冲突问题
        if (NacosService.isStandAlone()) {
            SystemMigrationLogger.info("单体环境，不会存在端口冲突问题，保持源端口");
            return port;
        }

        if (null == usedPortSet || usedPortSet.size() < 1) {
            usedPortSet.add(port);
            return port;
        } else {
            if (usedPortSet.contains(port)) {
                //这个端口相差12
                port = (Integer.parseInt(port) + 12) + "";
                return getAvaiablePort(port);
            } else {
                usedPortSet.add(port);
                return port;
            }
        }
    }

    /**
     * Gives the port from which RPC ports start: 28001, or 11 above a used port that exceeds the
     * current value. Example: used ports {8080, 30000} give 30011. If every used port is at or
     * below 28001, or fewer than two ports are recorded, the result is 28001. A port that is not a
     * number is logged, and the value found so far is returned.
     */
    public static int getMaxTomcatPort() {
        int maxPort = 28001;
        try {
            if (null != usedPortSet && usedPortSet.size() > 1) {
                for (String port : usedPortSet) {
                    if (Integer.parseInt(port) > maxPort) {
                        maxPort = Integer.parseInt(port) + 11;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("tomcat端口获取出现异常:必须排查：" + e.toString());
        }

        SystemMigrationLogger.info("rpc端口从:" + (maxPort) + "开始");
        return maxPort;
    }

    /**
     * Makes sure the packed services are loaded for taskId, then lists one display row per
     * placement, each with a one-element machineList. The row name is ip$service once a machine IP
     * is set, which is the form bind_machine and distinctData cut back to the service name. Rows
     * for the fixed master machine id get the master-node label instead of their IP.
     */
    public Object migrationBindMachineList(String taskId) {
        insertDistributionData(taskId);
        PageInfo<Map<String, Object>> result = new PageInfo<>();
        if (distributeEntities.size() > 0) {
            List<Map<String, Object>> serverMachineList = new ArrayList<>();
            for (MigrationDistributeEntity entity : distributeEntities) {
                Map<String, Object> machineMap = new LinkedHashMap<>();
                if (null != entity.getIp() && !entity.getIp().contains("null")) {
                    machineMap.put("serverName", entity.getIp() + "$" + entity.getServerName());
                } else {
                    machineMap.put("serverName", entity.getServerName());
                }
                machineMap.put("nickName", entity.getServerName());
                machineMap.put("module_name", entity.getModuleName());

                List<Map<String, Object>> maps = new ArrayList<>();
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("ip", entity.getIp());
                if (entity.getMachineId() != null && entity.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    dataMap.put("machineName", "运维平台主节点");
                } else {
                    dataMap.put("machineName", entity.getIp());
                }
                dataMap.put("serverPort", entity.getPort());
                dataMap.put("nickName", entity.getServerName());
                dataMap.put("installPath", entity.getInstallPath());
                maps.add(dataMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            result.setContent(serverMachineList);
        } else {
            SystemMigrationLogger.info("获取迁移服务信息失败---");
        }
        return result;
    }

    /**
     * Lists the placements of one service in one task as machine rows with type E10_MICRO, status
     * 0 and an empty dbId. serverName must match the stored name exactly, so an ip$name form finds
     * nothing.
     */
    public Object migration_bind_machine_query(String taskId, String serverName) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        if (distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : distributeEntities) {
                if (entity.getTaskId().equals(taskId) && entity.getServerName().equals(serverName)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("dbId", "");
                    map.put("id", entity.getId());
                    map.put("installPath", entity.getInstallPath());
                    map.put("ip", entity.getIp());
                    map.put("machineId", entity.getMachineId());
                    map.put("serverName", serverName);
                    map.put("serverPort", entity.getPort());
                    map.put("serverType", "E10_MICRO");
                    map.put("status", 0);
                    mapList.add(map);
                }
            }
        }

        return HttpResponse.createInstance(mapList);
    }

    public Object migration_bind_machine(Map<String, Object> requesBody) {
        return null;
    }

    /**
     * Export switch read from manualEnv.properties in the external config folder. migratonDate
     * must equal today's date as yyyyMMdd, so the switch lapses once the day it names has passed.
     * A missing file, an empty value, another date or a read error all give false.
     */
    public static boolean migrationFlag() {
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String migratonData = properties.getProperty("migratonDate");
            ToolUpgradeLogger.info("migratonData:" + migratonData);
            if (null == migratonData || migratonData.length() <= 0) {
                return false;
            } else {
                String dataStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
                if (!dataStr.equals(migratonData)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the pre-pack environment checks. It returns null when all pass, or a failedFS object
     * whose message explains the first failure. The checks stop at the first failure, so their
     * order decides which message is shown.
     */
    public JSONObject envCheckMethod(List<ServerInfo> infoList, List<MachineInfo> machineInfos) {
        JSONObject object = new JSONObject();
        // Linux order: export switch, consistent JDK versions, non-empty server and machine lists,
        // agent connectivity, disk space, then the server_machine db_id.
        if ((!SystemUtils.IS_OS_WINDOWS)) {
            try {
                if (!migrationFlag()) {
                    SystemMigrationLogger.info("全系统迁移导出服务功能未开启，参考下面文档开启");
                    String str = "<p>1. 全系统迁移导出服务功能未开启，如需迁移，请按照迁移文档开启（<a href =\"https://docs.example/migration\">https://docs.example/migration</a>），对文档的疑问联系李四解答协助</p>";
                    str = str + "<p>2.全系统迁移打包过程，对serverless ELK服务是不迁移的，新环境迁移完成后，serverless ELK走补充安装</p>";
                    str = str + "<p>3.如果客户存在附件，等新环境迁移完成后，可参考文档手动处理附件，如有疑问，联系部署组协助处理附件</p>";
                    str = str + "<p>4.迁移打包过程会占用大量IO，并且消息服务会停服备份，请知悉，并选择合适时间迁移打包</p>";
                    object.put("message", str);
                    return failedFS(object);
                }

                MigrationJDKVersion.checkJDKVersion();
                if (MigrationJDKVersion.messageString.length() > 0) {
                    SystemMigrationLogger.info("jdk版本不匹配，请联系李四协助处理，" + MigrationJDKVersion.messageString);
                    object.put("message", "当前环境各个服务JDK版本不一致，禁止迁移。" + MigrationJDKVersion.messageString);
                    return failedFS(object);
                }

                if (null == infoList || infoList.size() < 1) {
                    SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
                    object.put("message", "退出全系统迁移,获取不到ServerInfo实例");
                    return failedFS(object);
                }
                if (null == machineInfos || machineInfos.size() < 1) {
                    SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
                    object.put("message", "退出全系统迁移,获取不到machineInfos实例");
                    return failedFS(object);
                }
                if (!EnvCheck.checkRobotStatus()) {
                    SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
                    object.put("message", "代理节点联通性检测不通过，暂停全系统迁移");
                    return failedFS(object);
                }
                // 40.0 is the threshold handed to EnvCheck.checkAllServerInfo; the message text
                // gives the limits shown to the user for agent and master nodes.
                if (!EnvCheck.checkAllServerInfo(40.0, infoList)) {
                    SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过");
                    object.put("message", "全系统迁移停止--->磁盘检测不通过，代理节点可用磁盘不可低于40G，主节点可用磁盘不可低于80G");
                    return failedFS(object);
                }

                // A failed db_id check gets one repair attempt and one recheck, and only a second
                // failure stops the migration.
                if (!EnvCheck.checkServerMachineDbId()) {
                    SystemMigrationLogger.info("第一次检测dbId不通过，尝试自动修复");
                    boolean fixDbIdFlag = EnvCheck.fixServerMachineDbid();
                    SystemMigrationLogger.info("调用修复db_id返回结果:" + fixDbIdFlag);
                    boolean flag = EnvCheck.checkServerMachineDbId();
                    if (!flag) {
                        SystemMigrationLogger.info("再次调用检测，查看自动修复db_id结果为失败，暂停迁移");
                        object.put("message", "检测到运维平台基础数据db_id为空请先修复后再迁移,本次迁移停止");
                        return failedFS(object);
                    }
                }
                // The previous migration record is cleared only after every check has passed.
                EnvCheck.clearLastMigrationRecord();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                object.put("message", "环境检测抛出异常,无法迁移");
                return failedFS(object);
            }
        } else {
            // On Windows only the export switch and the disk check run, with threshold 50.0. The
            // JDK, agent and db_id checks are not made.
            SystemMigrationLogger.info("WINDOWS环境检测");
            if (!migrationFlag()) {
                SystemMigrationLogger.info("全系统迁移导出服务功能未开启，联系管理员开启");
                String str = "<p>1. 全系统迁移导出服务功能未开启，如需迁移，请按照迁移文档开启XXXXXXXX，对文档的疑问联系李四解答协助</p>";
                str = str + "<p>2.全系统迁移打包过程，ELK服务是不迁移的，新环境迁移完成后，如果需要ELK联系王五、赵六走补充安装</p>";
                str = str + "<p>3.如果客户存在附件，等新环境迁移完成后，可参考文档手动处理附件，如有疑问，联系部署组协助处理附件</p>";
                str = str + "<p>4.迁移打包过程会占用大量IO，请知悉，并选择合适时间迁移打包</p>";
                object.put("message", str);
                return failedFS(object);
            }
            if (!EnvCheck.checkAllServerInfo(50.0, infoList)) {
                SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过");
                object.put("message", "全系统迁移停止--->磁盘检测不通过，代理节点可用磁盘不可低于40G，主节点可用磁盘不可低于80G");
                return failedFS(object);
            }
        }
        return null;
    }

    //用替换后的数据库地址测试服务的数据库连接，成功返回success，否则返回错误信息
    public String checkDBConnectionFlag(String serverId, String sourceIp, String soucePort, String targetIp, String targetPort) {
        // Each setting is read on its own from the service's Nacos config, trying
        // spring.datasource.* first, then weaver.datasource.master.*, then
        // weaver.datasource.ds0.*. A later key is read only while the value is still empty. Errors
        // from the first group are printed and fall through to the fallbacks.
        String driver = null;
        String url = null;
        String user = null;
        String pwd = null;
        try {
            try {
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.password");
                driver = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.driver-class-name");
                user = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.username");
                url = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.url");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == pwd || pwd.length() < 1) {
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.password");
            }
            if (null == driver || driver.length() < 1) {
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.driver-class-name");
            }
            if (null == url || url.length() < 1) {
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.url");
            }
            if (null == user || user.length() < 1) {
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.username");
            }

            if (null == pwd || pwd.length() < 1) {
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.password");
            }
            if (null == driver || driver.length() < 1) {
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.driver-class-name");
            }
            if (null == url || url.length() < 1) {
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.url");
            }
            if (null == user || user.length() < 1) {
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.username");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

		/* 连接数据库 */
        if (null != driver && driver.contains("p6spy")) {
            driver = "com.mysql.jdbc.Driver";
        }
        String[] driverClasses = new String[]{driver};
        try {
            if (url.contains("p6spy:")) {
                url = url.replaceAll("p6spy:", "");
            }
            if (!url.contains(sourceIp) || !url.contains(soucePort)) {
                SystemMigrationLogger.info("源数据库IP输入异常，无法进行替换");
                return "源数据库IP输入异常，无法进行替换";
            }
            url = url.replaceAll(sourceIp, targetIp);
            url = url.replaceAll(soucePort, targetPort);
            try {
                // The log line carries the URL and the user but not the password.
                SystemMigrationLogger.info("开始尝试连接数据库url:" + url + "//user:" + user + "pass:");
                String res = DBUtilUpgrade.getConnectionForErrorMsg(driverClasses, url, user, pwd);
                if ("success".equals(res)) {
                    return "success";
                } else {
                    return "无法连接数据库(" + url + ")，错误信息，" + res;
                }
            } catch (Exception es) {
                es.printStackTrace();
                return "无法连接数据库(" + url + ")，错误信息，" + es.getMessage();
            }
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return "测试数据库连接异常，请联系李四协助排查";
        }
    }

    /**
     * Moves every service configuration from one database address to another, with both given as
     * ip:port. The steps run in a fixed order, and each must return "success" before the next
     * starts: connection test, backup, rewrite, push, then the platform's own records. A failing
     * step's text is returned unchanged.
     */
    public String replaceDBMsgByCurl(String sourcePath, String targetPath) {
        if (!sourcePath.contains(":") || !targetPath.contains(":")) {
            return "入参错误，替换数据库必须包含端口信息。";
        }
        // Spaces are removed, so " A : 3306 " and "A:3306" give the same parts.
        sourcePath = sourcePath.replaceAll(" ", "");
        targetPath = targetPath.replaceAll(" ", "");
        String targeIp = targetPath.split(":")[0];
        String serverId = "";
        // Picks the service whose Nacos config supplies the connection settings: the E10 server in
        // standalone mode, otherwise the first E10_MICRO service that is not im, gateway,
        // serverless or backserver.
        if (NacosService.isStandAlone()) {
            serverId = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10").get(0).getId();
        } else {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null != infoList && infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    String type = info.getServertype();
                    String name = info.getServerName();
                    if (null != type && type.equalsIgnoreCase("E10_MICRO")) {
                        //跳过即时通讯、网关、serverless、backserver服务
                        if (name.contains("weaver-im") || name.contains("gateway") || name.contains("serverless") || name.contains("backserver")) {
                            continue;
                        }
                        serverId = info.getId();
                        break;
                    }
                }
            }
        }
        // Without a usable service there are no datasource settings to test, so the change is
        // refused.
        if (serverId.length() < 1) {
            return "当前环境服务异常，请检查服务启停里是否有监控到正常的业务服务";
        }
        try {
            // The connection test is skipped when the environment switch is on. An exception
            // inside it is printed, and the steps stop with a message.
            if (!EnvCheck.checkEnvSwitch()) {
                String sourceIp = sourcePath.split(":")[0];
                String sourcePort = sourcePath.split(":")[1];
                String targetIp = targetPath.split(":")[0];
                String targetPort = targetPath.split(":")[1];
                String resMsg = "";
                resMsg = checkDBConnectionFlag(serverId, sourceIp, sourcePort, targetIp, targetPort);
                if (!"success".equals(resMsg)) {
                    return resMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "测试数据库连接异常:" + e.toString();
        }

        // One timestamp in yyyyMMddHHmmss form names the work folder shared by backup, rewrite and
        // push; all three steps must receive the same value.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        //备份原来的文件夹 ,按照日期命名
        String bakFileRes = bakupReplaceConfig(dataStr);
        if (!bakFileRes.equals("success")) {
            return bakFileRes;
        }

        //替换数据库地址
        String modifyRes = replaceNacosConfig(dataStr, sourcePath, targetPath);
        if (!modifyRes.equals("success")) {
            return modifyRes;
        }
        //修改后的配置推送到新环境
        String pushRes = pushConfig(dataStr);
        if (!pushRes.equals("success")) {
            return pushRes;
        }

        //修改运维平台记录的数据库连接信息
        String monitorRes = replaceMonitorDbMsg(sourcePath, targetPath);
        if (!monitorRes.equals("success")) {
            return monitorRes;
        }

        return "success";
    }

    //删除文件夹
    public boolean deleteDirectory(File dir) {
        // Deletes a folder tree depth first and returns true. A missing folder also counts as
        // done, while a plain file gives false. The results of the single deletes are not checked.
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        // 删除目录中的文件
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteDirectory(f);
            }
        }
        dir.delete();
        return true;
    }

    //备份原来的文件夹 ,按照日期-服务命名
    public String bakupReplaceConfig(String dataStr) {
        // Collects the current configuration into BAK_DB_IP_BAK/<dataStr>/source, which
        // replaceNacosConfig later copies and edits. A microservice environment downloads the
        // Nacos data into source/nacosData, and a standalone one collects per-service config files
        // into source/<service>. Returns "success" or a failure text.
        String parentPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr;
        String dir = parentPath + File.separator + "source";
        // An existing source folder with the same timestamp is removed first, since mkdirs reports
        // false for a folder that already exists.
        if (new File(dir).exists() && new File(dir).isDirectory()) {
            SystemMigrationLogger.info("备份文件夹已存在，递归删除文件夹开始:");
            try {
                deleteDirectory(new File(dir));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean createDir = new File(dir).mkdirs();
        if (!createDir) {
            return "备份失败，原因是创建文件夹异常:" + dir;
        }
        if (!NacosService.isStandAlone()) {
            //微服务环境从nacos下载配置
            try {
                List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
                ServerInfo nacosInfo = null;
                for (ServerInfo info : infoNacos) {
                    int status = info.getServerstatus();
                    // Prefers the last nacos server whose status is 6; if none has that status,
                    // the first listed one is used.
                    if (status == 6) {
                        nacosInfo = info;
                    }
                }
                if (null == infoNacos || infoNacos.size() <= 0) {
                    return "当前环境获取不到naocs信息，无法备份nacos";
                }
                if (nacosInfo == null) {
                    nacosInfo = infoNacos.get(0);
                }
                String ip = nacosInfo.getMachineInfo().getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://" + ip + ":" + port;
                // Downloaded into source/nacosData. pushConfig later reads the edited copy from
                // change/nacosData after replaceNacosConfig has copied it there.
                String nacosDataDir = dir + File.separator + "nacosData";
                if (!new File(nacosDataDir).exists()) {
                    new File(nacosDataDir).mkdirs();
                }
                SystemMigrationLogger.info("开始下载nacos配置文件:" + nacosUrl + "///dir:" + nacosDataDir);
                boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
                if (bakNacosFlag) {
                    return "success";
                } else {
                    return "微服务环境备份nacos文件失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("微服务环境备份nacos文件异常：" + e.toString());
                return "微服务环境备份nacos文件异常:" + e.toString();
            }
        }

        //单体环境  //获取需要备份的服务
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            return "备份失败，获取不到合适的ServerInfo信息。";
        }

        // The standalone backup covers E10_MICRO services except serverless, gateway and leveldb,
        // with one entry per service name even when the service runs on several machines.
        List<ServerInfo> needBakServerInfoList = new ArrayList<>();
        Set<String> serverNameSet = new HashSet<>();
        for (ServerInfo info : infoList) {
            String type = info.getServertype();
            String name = info.getServerName();
            if (type.equals("E10_MICRO") && !name.contains("serverless") && !name.contains("gateway") && !name.contains("leveldb")) {
                if (null == serverNameSet || !serverNameSet.contains(name)) {
                    serverNameSet.add(name);
                    needBakServerInfoList.add(info);
                }
            }
        }
        if (null == needBakServerInfoList || needBakServerInfoList.size() < 1) {
            return "备份失败，获取不到合适的needBakServerInfoList信息。";
        }
        for (ServerInfo info : needBakServerInfoList) {
            String serverName = info.getServerName();
            String bakPath = dir + File.separator + serverName;
            new File(bakPath).mkdirs();
            String installPath = info.getInstallPath();
            // Services on the fixed master machine id are copied from the local disk. For
            // intunifyauth-backserver only its application.properties is copied. For every other
            // service each file of its config-center folder is copied, and that folder must exist
            // and not be empty.
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
                //备份intunifyauth-backserver服务的application.properties文件
                if (serverName.contains("intunifyauth-backserver")) {
                    String applicationPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                    if (!new File(applicationPath).isFile()) {
                        return "找不到该文件:" + applicationPath;
                    } else {
                        boolean flag = FileUtil.copyFileUsingFileChannels(applicationPath, bakPath + File.separator + "application.properties");
                        if (!flag) {
                            SystemMigrationLogger.info("拷贝文件失败：" + applicationPath);
                            return "拷贝文件失败," + applicationPath;
                        }
                    }
                } else {
                    File dirConfig = new File(configPath);
                    if (!dirConfig.isDirectory() || dirConfig.listFiles().length < 1) {
                        return "备份文件失败，该路径下文件信息异常:" + configPath;
                    }
                    for (File file : dirConfig.listFiles()) {
                        boolean flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), bakPath + File.separator + file.getName());
                        if (!flag) {
                            SystemMigrationLogger.info("拷贝文件失败：" + file.getAbsolutePath());
                            return "拷贝文件失败," + file.getAbsolutePath();
                        }
                    }
                }
            } else {
                String ip = info.getMachineInfo().getIp();
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", installPath);
                map.put("serverName", serverName);
                map.put("dataStr", dataStr);
                // Other machines are asked through their agent to pack the config, and the
                // returned data field names the zip to download. The timeouts passed are 6 hours
                // and 15 seconds here, and 6 hours and 60 seconds for the download.
                String respon = HttpClient.doPostSecurity("bakupReplaceConfig", "e-monitor-robot-e10", ip, map, 6 * 60 * 60 * 1000, 15 * 1000);
                //根据返回结果去代理节点请求下载单体环境打包好的配置文件
                SystemMigrationLogger.info("bakupReplaceConfig打包单体环境nacos配置文件代理节点返回值:" + respon);
                try {
                    String zipName = JSON.parseObject(respon).get("data").toString();
                    String currentEnvZipName = dir + File.separator + serverName + ".zip";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip, zipName, currentEnvZipName, 6 * 60 * 60 * 1000, 60 * 1000);
                    if (!flagBoo) {
                        SystemMigrationLogger.info("bakupReplaceConfig从代理节点单体环境下载服务nacos文件异常，请联系管理员处理");
                        return "bakupReplaceConfig单体环境打包代理节点获取nacos文件失败";
                    } else {
                        if (!new File(currentEnvZipName).exists() || !new File(currentEnvZipName).isFile()) {
                            return "文件" + currentEnvZipName + "解压异常";
                        }
                        SystemMigrationLogger.info("开始解压文件:" + currentEnvZipName);
                        // The zip is unpacked into the source folder and must leave a non-empty
                        // source/<service> folder. Any exception in this block, including a reply
                        // without data, gives one generic failure text.
                        ZipUtils.unpack(new File(currentEnvZipName), new File(dir));
                        SystemMigrationLogger.info("文件解压完成，开始验证文件夹下文件数量不为空");
                        if (new File(bakPath).listFiles().length < 1) {
                            return "验证文件夹下文件数量异常：" + bakPath;
                        }
                        SystemMigrationLogger.info("验证文件夹" + bakPath + "下文件数量通过，继续打包其他服务nacos配置文件");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("单体环境打包代理节点获取nacos文件失败");
                    return "单体环境打包代理节点获取nacos文件失败";
                }
            }
        }
        return "success";
    }

    //循环文件进行修改
    public String replaceNacosConfig(String dataStr, String sourceStr, String targetStr) {
        // Copies the backed-up files from source to change and rewrites the database address in
        // the copies, leaving source untouched. sourceStr and targetStr are ip:port texts as given
        // to replaceDBMsgByCurl.
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source";
        //复制source文件 到 change
        File sourceDir = new File(sourceDirPath);
        if (!sourceDir.exists() || !sourceDir.isDirectory() || sourceDir.listFiles().length < 1) {
            return "source文件夹下没有收集到配置文件" + sourceDirPath;
        }
        for (File file : sourceDir.listFiles()) {
            String name = file.getName();
            // Non-folders and empty service folders in source are skipped during the copy, but any
            // file that fails to copy stops the whole rewrite.
            if (!file.isDirectory() || file.listFiles().length < 1) {
                continue;
            }
            File changeServerNameDir = new File(changeDirPath + File.separator + name);
            if (changeServerNameDir.exists() || !changeServerNameDir.isDirectory()) {
                changeServerNameDir.mkdirs();
            }
            for (File fi : file.listFiles()) {
                if (fi.isFile()) {
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), changeDirPath + File.separator + name + File.separator + fi.getName());
                    if (!copyFlag) {
                        SystemMigrationLogger.info("文件拷贝异常，停止修改配置:" + fi.getAbsolutePath());
                        return "文件拷贝异常，停止修改配置:" + fi.getAbsolutePath();
                    }
                } else {
                    SystemMigrationLogger.info("异常，这个不是一个文件：" + fi.getAbsolutePath());
                }
            }
        }

        File changeDir = new File(changeDirPath);
        if (!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length < 1) {
            return "change目录下找不到配置文件信息" + changeDirPath;
        }
        // Every service folder in change has sourceStr replaced by targetStr through
        // NacosBakProperties.replaceFileStr. Selected properties files then get the IP and the
        // port swapped separately.
        for (File file : changeDir.listFiles()) {
            String name = file.getName();
            // In weaver-im folders replaceFileStr is applied to every entry, not just files, and
            // any failure stops the rewrite.
            if (name.contains("weaver-im")) {
                if (!file.isDirectory() || file.listFiles().length <= 0) {
                    return "weaver-im服务没搜集到配置文件";
                }
                for (File fi : file.listFiles()) {
                    boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), sourceStr, targetStr);
                    if (!flag) {
                        return "替换该文件失败：" + fi.getAbsolutePath();
                    }
                    // A weaver-im.properties whose weaver.im.driver.url uses a ${} reference is
                    // left as it is. Otherwise both weaver.im.driver.url and spring.datasource.url
                    // must exist and get the IP and port replaced. The properties are loaded after
                    // replaceFileStr has rewritten the file.
                    if (fi.isFile() && fi.getName().equals("weaver-im.properties")) {
                        String sourceIp = sourceStr.split(":")[0];
                        String sourcePort = sourceStr.split(":")[1];
                        String targetIp = targetStr.split(":")[0];
                        String targetPort = targetStr.split(":")[1];
                        Properties properties = PropUtil.getProperties(fi);
                        String value = properties.getProperty("weaver.im.driver.url");
                        if (null != value && value.length() > 0 && value.contains("${")) {
                            SystemMigrationLogger.info("引用了weaver-env.properties，无需替换");
                        } else {
                            //修改weaver-im.properties中的数据库URL
                            if (!properties.containsKey("weaver.im.driver.url") || !properties.containsKey("spring.datasource.url")) {
                                return "weaver-im.properties中获取不到weaver.im.driver.url这个key";
                            }
                            value = properties.getProperty("weaver.im.driver.url");
                            if (null != value && value.length() > 0) {
                                value = value.replace(sourceIp, targetIp);
                                value = value.replace(sourcePort, targetPort);
                                properties.setProperty("weaver.im.driver.url", value);
                            }
                            String value2 = properties.getProperty("spring.datasource.url");
                            if (null != value2 && value2.length() > 0) {
                                value2 = value2.replace(sourceIp, targetIp);
                                value2 = value2.replace(sourcePort, targetPort);
                                properties.setProperty("spring.datasource.url", value2);
                                PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<>(properties));
                            }
                        }

                    } else if (fi.isFile() && fi.getName().equals("weaver-env.properties")) {
                        String sourceIp = sourceStr.split(":")[0];
                        String sourcePort = sourceStr.split(":")[1];
                        String targetIp = targetStr.split(":")[0];
                        String targetPort = targetStr.split(":")[1];
                        Properties properties = PropUtil.getProperties(fi);
                        //修改weaver-env.properties中的数据库URL
                        String value = properties.getProperty("env.weaver.im.driver.url");
                        if (null != value && value.length() > 0 && !value.contains("${")) {
                            value = value.replace(sourceIp, targetIp);
                            value = value.replace(sourcePort, targetPort);
                            properties.setProperty("env.weaver.im.driver.url", value);
                        }
                        String value2 = properties.getProperty("env.weaver-im.spring.datasource.url");
                        if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                            value2 = value2.replace(sourceIp, targetIp);
                            value2 = value2.replace(sourcePort, targetPort);
                            properties.setProperty("env.weaver-im.spring.datasource.url", value2);
                        }

                        value2 = properties.getProperty("env.spring.datasource.url");
                        if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                            value2 = value2.replace(sourceIp, targetIp);
                            value2 = value2.replace(sourcePort, targetPort);
                            properties.setProperty("env.spring.datasource.url", value2);
                        }
                        PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<>(properties));
                    }
                }
            } else {
                // Other service folders, including nacosData in the microservice case, must hold
                // only files; a subfolder stops the rewrite.
                if (!file.isDirectory() || file.listFiles().length <= 0) {
                    return "改目录下没有文件，停止替换:" + file.getAbsolutePath();
                }
                for (File fi : file.listFiles()) {
                    if (!fi.isFile()) {
                        return "当前不是一个文件，停止替换" + fi.getAbsolutePath();
                    }
                    boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), sourceStr, targetStr);
                    if (!flag) {
                        return "替换该文件失败：" + fi.getAbsolutePath();
                    }
                    if (fi.isFile() && fi.getName().equals("weaver-env.properties")) {
                        String sourceIp = sourceStr.split(":")[0];
                        String sourcePort = sourceStr.split(":")[1];
                        String targetIp = targetStr.split(":")[0];
                        String targetPort = targetStr.split(":")[1];
                        Properties properties = PropUtil.getProperties(fi);
                        //替换url
                        String value = properties.getProperty("env.weaver.im.driver.url");
                        if (null != value && value.length() > 0 && !value.contains("${")) {
                            value = value.replace(sourceIp, targetIp);
                            value = value.replace(sourcePort, targetPort);
                            properties.setProperty("env.weaver.im.driver.url", value);
                        }
                        String value2 = properties.getProperty("env.weaver-im.spring.datasource.url");
                        if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                            value2 = value2.replace(sourceIp, targetIp);
                            value2 = value2.replace(sourcePort, targetPort);
                            properties.setProperty("env.weaver-im.spring.datasource.url", value2);
                        }

                        value2 = properties.getProperty("env.spring.datasource.url");
                        if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                            value2 = value2.replace(sourceIp, targetIp);
                            value2 = value2.replace(sourcePort, targetPort);
                            properties.setProperty("env.spring.datasource.url", value2);
                        }
                        PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<>(properties));
                    }
                }
            }
        }
        return "success";
    }


    /**
     * Performs the same source-to-change copy as replaceNacosConfig, but an empty or non-folder
     * entry in source stops it. Every copied file then has the loopback address replaced by
     * targetStr.
     */
    public String changeSingleAloneIp(String dataStr, String targetStr) {
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source";
        //复制source文件 到 change
        File sourceDir = new File(sourceDirPath);
        if (!sourceDir.exists() || !sourceDir.isDirectory() || sourceDir.listFiles().length < 1) {
            return "source文件夹下没有收集到配置文件" + sourceDirPath;
        }
        for (File file : sourceDir.listFiles()) {
            String name = file.getName();
            if (!file.isDirectory() || file.listFiles().length <= 0) {
                return "source文件夹下没有收集到配置文件:" + file.getAbsolutePath();
            }
            File changeServerNameDir = new File(changeDirPath + File.separator + name);
            if (changeServerNameDir.exists() || !changeServerNameDir.isDirectory()) {
                changeServerNameDir.mkdirs();
            }
            for (File fi : file.listFiles()) {
                if (fi.isFile()) {
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), changeDirPath + File.separator + name + File.separator + fi.getName());
                    if (!copyFlag) {
                        SystemMigrationLogger.info("文件拷贝异常，停止修改配置:" + fi.getAbsolutePath());
                        return "文件拷贝异常，停止修改配置:" + fi.getAbsolutePath();
                    }
                } else {
                    SystemMigrationLogger.info("异常，这个不是一个文件：" + fi.getAbsolutePath());
                }
            }
        }

        File changeDir = new File(changeDirPath);
        if (!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length < 1) {
            return "change目录下找不到配置文件信息" + changeDirPath;
        }
        for (File file : changeDir.listFiles()) {
            if (!file.isDirectory() || file.listFiles().length <= 0) {
                return "改目录下没有文件，停止替换:" + file.getAbsolutePath();
            }
            for (File fi : file.listFiles()) {
                if (!fi.isFile()) {
                    return "当前不是一个文件，停止替换" + fi.getAbsolutePath();
                }
                boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), "127.0.0.1", targetStr);
                if (!flag) {
                    return "替换该文件失败：" + fi.getAbsolutePath();
                }
            }
        }
        return "success";
    }

    /**
     * Writes the rewritten change folder back to where it is used. In standalone mode each
     * change/<service> folder goes to every server of that name, into config-center or, for
     * intunifyauth-backserver, into the classes folder. In microservice mode each file of
     * change/nacosData is published to Nacos.
     */
    public String pushConfig(String dataStr) {

        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        if (NacosService.isStandAlone()) {
            File changeDir = new File(changeDirPath);
            if (!changeDir.exists() || !changeDir.isDirectory() || changeDir.listFiles().length < 1) {
                return "修改后的配置推送到目标环境失败，请检查pushConfig替换逻辑";
            }
            for (File file : changeDir.listFiles()) {
                String name = file.getName();
                // Folder names must match a server name known to ServerInfoManager, or the push
                // stops.
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                if (null == infoList || infoList.size() <= 0) {
                    SystemMigrationLogger.info("根据" + name + "找不到ServerInfo信息");
                    return "根据" + name + "找不到ServerInfo信息";
                }
                boolean resultCopyFlag = true;
                for (ServerInfo serverInfo : infoList) {
                    String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
                    if (serverInfo.getServerName().contains("intunifyauth-backserver")) {
                        sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
                    }
                    SystemMigrationLogger.info("替换后的nacos信息在:" + file.getAbsolutePath());
                    if (!file.isDirectory() || file.listFiles().length < 1) {
                        SystemMigrationLogger.info("获取不到替换后的nacos配置文件:" + file.getAbsolutePath());
                        return "获取不到替换后的nacos配置文件:" + file.getAbsolutePath();
                    }
                    String ip = serverInfo.getMachineInfo().getIp();
                    // On the fixed master machine id the files are written by local copy. Other
                    // machines receive an upload through their agent, and parseRs judges the
                    // reply.
                    if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        File dir = new File(sourceNacosPath);
                        if (dir.exists() && dir.isDirectory()) {
                            for (File fi : file.listFiles()) {
                                String fileName = fi.getName();
                                String sourceFilePath = fi.getAbsolutePath();
                                String destFilePath = sourceNacosPath + File.separator + fileName;
                                boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                                if (!copyFlag) {
                                    SystemMigrationLogger.info("修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip);
                                    return "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip;
                                }
                            }
                        } else {
                            SystemMigrationLogger.info(sourceNacosPath + "找不到");
                            return sourceNacosPath + "找不到";
                        }
                    } else {
                        // Every file of the service folder is uploaded in one request to the same
                        // target path.
                        List<String> uploadList = new ArrayList<>();
                        for (File fi : file.listFiles()) {
                            uploadList.add(fi.getAbsolutePath());
                        }
                        String resp = HttpClient.postUpdateSecurity(ip, false, sourceNacosPath, uploadList);
                        boolean flag = parseRs(resp);
                        if (!flag) {
                            SystemMigrationLogger.info("修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip);
                            return "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip;
                        }
                    }

                }
            }
        } else {
            File nacosDir = new File(changeDirPath + File.separator + "nacosData");
            if (!nacosDir.exists() || !nacosDir.isDirectory() || nacosDir.listFiles().length < 1) {
                SystemMigrationLogger.info("微服务环境获取不到备份下来的" + nacosDir.getAbsolutePath());
                return "微服务环境获取不到备份下来的" + nacosDir.getAbsolutePath();
            }
            // Each file in change/nacosData is pushed to DEFAULT_GROUP with the file name as data
            // id. An exception is logged and sets pushFlag to false, so the push stops with a
            // message.
            for (File file : nacosDir.listFiles()) {
                //推送nacos
                boolean pushFlag = true;
                try {
                    pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("推送nacos信息抛出异常:" + file.getName());
                    pushFlag = false;
                }
                if (!pushFlag) {
                    SystemMigrationLogger.info("推送nacos数据到新环境失败:" + file.getName());
                    return "推送nacos数据到新环境失败:" + file.getName();
                }
            }
        }
        return "success";
    }

    /**
     * Reads an agent reply and returns true only for JSON with status 1. Null, unparsable text or
     * a missing status gives false.
     */
    private static boolean parseRs(String resp) {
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
     * Points the platform's connection_db rows from the old IP and port to the new ones, matching
     * both exactly, then deletes every dbsetting row. Both inputs must contain a colon;
     * replaceDBMsgByCurl checks that before calling.
     */
    public String replaceMonitorDbMsg(String sourceStr, String targetStr) {
        String sourceIp = sourceStr.split(":")[0];
        String sourcePort = sourceStr.split(":")[1];
        String targetIp = targetStr.split(":")[0];
        String targetPort = targetStr.split(":")[1];
        try {
            String updateConnectionDBSql = "update connection_db set ip = ? ,port = ? where ip = ? and port = ?";
            SystemMigrationLogger.info("执行更换数据库信息的sql:" + updateConnectionDBSql);
            jdbcTemplate.update(updateConnectionDBSql, targetIp, targetPort, sourceIp, sourcePort);
            String updateDbSetingSql = " delete from dbsetting where 1=1 ";
            SystemMigrationLogger.info("执行更换dbsetting表sql:" + updateDbSetingSql);
            jdbcTemplate.execute(updateDbSetingSql);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("执行替换sql的语句失败:" + e.toString());
            return "处理运维平台数据失败";
        }
    }

    public String roolBackModify() {
        return "success";
    }

    /**
     * Builds a reply with status 1. A String payload goes through HttpResponse.gjhStringBuilder.
     * Any other payload is passed to HttpResponse.getResponseGjh, whose result is not used, and is
     * then stored itself. Errors are printed, and the status is still set.
     */
    public static synchronized JSONObject successedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }

    /**
     * Same reply shape as successedFS but with status 0; bind_machine, packMigrationZipStart and
     * envCheckMethod report through it.
     */
    public static synchronized JSONObject failedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    public static String checkDbTypeOrAliyun() {
        return "success";
    }

    /**
     * 检测connection_db记录的数据库信息与微服务环境配置的数据库信息
     *
     * @return
     */
    public static String dbIpChangeEnvCheck() {
        // Checks whether the database address can be switched. An empty connection_db table is
        // only logged, and the decision comes from microServerDbIpChangeEnvCheck, whose text is
        // returned unless it is "success".
        String jdbc_msg_sql = "select ip,port from connection_db where enable =1";
        long start = System.currentTimeMillis();
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList(jdbc_msg_sql);
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("查询数据库连接信息耗时:" + (end - start) + "ms");
        if (null == dbList || dbList.size() < 1) {
            SystemMigrationLogger.info("环境检测不通过，connection_db中数据为空，请联系管理员");
        }

        String res = microServerDbIpChangeEnvCheck();
        long end2 = System.currentTimeMillis();
        SystemMigrationLogger.info("微服务环境检测耗时:" + (end2 - end) + "ms");
        if (!res.equals("success")) {
            return res;
        }
        return "success";
    }

    public static Set<String> getServerDtaIdSet() {
        // Returns the distinct Nacos data ids of E10_MICRO services still deployed in
        // server_machine that have a main database, or null when the query finds none. Ids
        // containing a comma are left out.
        String sql = "select distinct data_id from micro_server where server_name in (select server_name from server_machine where deleted = 0 and server_type ='E10_MICRO' )  and main_db is not null and main_db !=''";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
        if (null == list || list.size() < 1) {
            return null;
        }

        Set<String> dataIdSet = new HashSet<>();
        for (Map<String, Object> map : list) {
            String dataId = map.get("data_id").toString();
            if (null != dataId && dataId.length() > 0 && !dataId.contains(",")) {
                dataIdSet.add(dataId);
            }
        }
        return dataIdSet;
    }

    /**
     * Returns "success" when all services point at one database IP, and otherwise a reason. The
     * reference address is the first enabled connection_db row, or the first row of any kind when
     * none is enabled.
     */
    public static String microServerDbIpChangeEnvCheck() {
        long start = System.currentTimeMillis();
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList("select ip,port from connection_db where enable =1");
        if (null == dbList || dbList.size() < 1) {
            dbList = jdbcTemplate.queryForList("select ip,port from connection_db ");
        }
        String dbIp = "";
        String dbPort = "";
        if (null != dbList && dbList.size() > 0) {
            dbIp = dbList.get(0).get("ip").toString();
            dbPort = dbList.get(0).get("port").toString();
        }
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时1:" + (end - start) + "ms");
        String jdbcUrl = "";
        try {
            jdbcUrl = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.url");
            long end2 = System.currentTimeMillis();
            SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境配置获取耗时2:" + (end2 - end) + "ms");
            SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
            if (null == jdbcUrl || jdbcUrl.length() < 1) {
                return "获取微服务环境配置失败读不到commondb数据库信息，请联系管理员";
            }
            // A commondb URL without a literal ip:port, such as one using a host name, passes only
            // if it contains the stored IP and port. It then returns at once, without the
            // per-service checks.
            if (!jdbcUrl.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                if (dbIp.length() < 1 || dbPort.length() < 1) {
                    SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但connection_db中没有找到IP端口信息，请联系管理员");
                    return "读到的jdbcUrl是域名形式，但connection_db中没有找到IP端口信息，请联系管理员";
                }
                if (jdbcUrl.contains(dbIp) && jdbcUrl.contains(dbPort)) {
                    return "success";
                } else {
                    SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但跟connection_db中IP端口信息不匹配，请联系管理员");
                    return "读到的jdbcUrl是域名形式，但connection_db中没有找到IP端口信息，请联系管理员";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "获取环境配置失败，请联系管理员";
        }

        // Standalone mode passes once the commondb URL has a literal address.
        if (NacosService.isStandAlone()) {
            return "success";
        }
        // mysql is matched in any letter case, while sqlserver, oracle and dm are matched only in
        // lower case.
        if (!jdbcUrl.toLowerCase().contains("mysql") && !jdbcUrl.contains("sqlserver") && !jdbcUrl.contains("oracle") && !jdbcUrl.contains("dm")) {
            return "该功能仅支持mysql,oracle,sqlserver,达梦环境";
        }

        ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        Set<String> serverDtaIdSet = getServerDtaIdSet();
        if (null == serverDtaIdSet || serverDtaIdSet.size() < 1) {
            return "环境检测不通过，微服务环境找不到data_id，请联系管理员";
        }
        Set<String> jdbcIpSet = new HashSet<>();
        SystemMigrationLogger.info("serverDtaIdSet:" + serverDtaIdSet.size());
        long end3 = System.currentTimeMillis();
        SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时3:" + (end3 - end) + "ms");
        for (String dataId : serverDtaIdSet) {
            try {
                String url = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.url");
                if (null != url && url.length() > 0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                    String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                    jdbcIpSet.add(ip);
                }
                if (null == url || url.length() < 1) {
                    url = NacosUtil.getSingleConfigByDataId(dataId, "weaver.datasource.master.url");
                    if (null != url && url.length() > 0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                        String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                        jdbcIpSet.add(ip);
                    }
                }
                if (null == url || url.length() < 1) {
                    url = NacosUtil.getSingleConfigByDataId(dataId, "commondb.spring.datasource.url");
                    if (null != url && url.length() > 0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                        String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                        jdbcIpSet.add(ip);
                    }
                }
                if (null == url || url.length() < 1) {
                    url = NacosUtil.getSingleConfigByDataId(dataId, "weaver.datasource.ds0.url");
                    if (null != url && url.length() > 0 && !url.contains("127.0.0.1") && url.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                        String ip = url.replaceAll(".*://(.*?):\\d{1,5}.*", "$1");
                        jdbcIpSet.add(ip);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "获取微服务环境配置失败，请联系管理员";
            }
        }
        long end4 = System.currentTimeMillis();
        SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时4:" + (end4 - end3) + "ms");
        // Exactly one distinct IP passes; several IPs, or none, fail.
        if (jdbcIpSet.size() > 1) {
            return "环境检测不通过，微服务环境存在多个数据库IP，该功能暂不支持";
        }
        if (jdbcIpSet.size() < 1) {
            return "找不到数据库IP，请联系管理员";
        }
        SystemMigrationLogger.info("微服务环境数据库IP:" + jdbcIpSet.toString());
        return "success";
    }

    /**
     * Returns the current database address as ip and port. A literal ip:port in the commondb URL
     * of weaver.properties is taken from the first regex match. A host-name URL is accepted only
     * if it contains the connection_db IP and port, which are then returned. Missing config, a
     * mismatch or an error gives null.
     */
    public static Map<String, String> getIpMsgMap() {
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList("select ip,port from connection_db where enable =1");
        if (null == dbList || dbList.size() < 1) {
            dbList = jdbcTemplate.queryForList("select ip,port from connection_db ");
        }
        String dbIp = "";
        String dbPort = "";
        if (null != dbList && dbList.size() > 0) {
            dbIp = dbList.get(0).get("ip").toString();
            dbPort = dbList.get(0).get("port").toString();
        }

        try {
            Map<String, Object> mapConfig = NacosUtil.getAllConfigByDataId("weaver.properties");
            if (null == mapConfig || mapConfig.size() < 1) {
                return null;
            }
            Map<String, String> resMap = new HashMap<>();
            String jdbcUrl = (String) mapConfig.get("commondb.spring.datasource.url");
            SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
            if (null == jdbcUrl || jdbcUrl.length() < 1) {
                return null;
            }
            if (!jdbcUrl.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                if (dbIp.length() < 1 || dbPort.length() < 1) {
                    SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但connection_db中没有找到IP端口信息，请联系管理员");
                    return null;
                }
                if (jdbcUrl.contains(dbIp) && jdbcUrl.contains(dbPort)) {
                    resMap.put("ip", dbIp);
                    resMap.put("port", dbPort);
                    return resMap;
                } else {
                    SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但跟connection_db中IP端口信息不匹配，请联系管理员");
                    return null;
                }
            } else {
                SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
                Pattern pattern = Pattern.compile("((?:\\d{1,3}\\.){3}\\d{1,3}):(\\d+)");
                Matcher matcher = pattern.matcher(jdbcUrl);

                if (matcher.find()) {
                    String ip = matcher.group(1);
                    String port = matcher.group(2);
                    resMap.put("ip", ip);
                    resMap.put("port", port);
                } else {
                    SystemMigrationLogger.info("未找到匹配的IP和端口。");
                }
            }
            return resMap;

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库地址失败" + e.toString());
            return null;
        }
    }
}
