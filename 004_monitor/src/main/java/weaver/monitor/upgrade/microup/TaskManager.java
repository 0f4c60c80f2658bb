/*
 * Keeps a process-wide, in-memory registry of upgrade tasks and their statuses behind a lazily
 * created singleton, and builds the environment description that the upgrade work relies on.
 * getInstance sets up the tool's tables, its settings file and the environment info, once.
 * createUpTask registers a task in both maps, and changeStatus moves it between statuses and saves
 * it. removeUpTask asks each remote agent node to clear the task before dropping it locally.
 * reloadEnvInfo gathers platform, OS, version and customer data into envInfo, which createUpTask
 * reads, so a successful reload has to come first. Request-facing helpers run pre-checks before
 * upgrade calls and create or delete reconnect-code files in the web download directory.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.util.GeneralUtils;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.clearCloudUpgrade.FileUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.MasterMonitorService;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.AESCoder;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * Singleton whose registry maps are static, so static helpers such as changeStatus and
 * getAllTaskId see the same tasks as the instance methods.
 */
public class TaskManager {

    /**
     * Volatile so that threads reading the reference outside the synchronized block in getInstance
     * see the instance that was published.
     */
    private static volatile TaskManager taskManager = null;
    public static String toolVersion = "1.0.8.9.1";
    public static String allowMinRobotVersion = "1.0.8.8.20";
    private static Logger logger = LogManager.getLogger(TaskManager.class);
    public static Set<Long> currentLongThreadIds = new HashSet<>();
    /**
     * Maps task id to current status; created inside getInstance, so it stays null until the first
     * getInstance call.
     */
    private static Map<String, Enum<Status>> statusMap;
    /**
     * Maps task id to its UpTask; createUpTask, changeStatus and removeUpTask keep it in step with
     * statusMap.
     */
    private static Map<String, UpTask> taskMap;
    /**
     * Read from the settings in getInstance, set to the NO_CONTAINER key when blank, and copied
     * into envInfo on every reload.
     */
    public static String containerType = "";
    public ServerUpStatusManager serverUpStatusManager;
    public static String ErrorTaskId = "ffffffffffff";
    private static UpHelper helper = new UpHelper();
    /**
     * Assigned near the end of reloadEnvInfo, so an exception thrown before that point leaves the
     * previous value (null at first start) in place.
     */
    public static EnvInfoVO envInfo = null;
    public static CopyOnWriteArrayList<SelectServerVO> selectServerVOList = new CopyOnWriteArrayList<>();
    public static ConcurrentHashMap<String, String> restartServerReturnMap = new ConcurrentHashMap<>();
    public static AtomicBoolean clearBakRecordRunning=new AtomicBoolean(false);

    public static String commonTip = " 【如有疑问，请联系运维平台-张三】";


    /**
     * Private so the only way to get an instance is getInstance, which also runs the one-time
     * setup.
     */
    private TaskManager() {
        this.serverUpStatusManager = ServerUpStatusManager.getInstance();
    }

    /**
     * Double-checked locking builds and initialises the instance once; each setup step has its own
     * try block, so one failing step does not stop the others.
     */
    public static TaskManager getInstance() {
        if (null == taskManager) {
            synchronized (TaskManager.class) {
                if (null == taskManager) {
                    taskManager = new TaskManager();
                    // Concurrent maps let request threads read and add tasks without holding the
                    // class lock.
                    statusMap = new ConcurrentHashMap<>();
                    taskMap = new ConcurrentHashMap<>();
                    //将项目类型加载到缓存
                    containerType = UpSettingEnum.CONTAINER_TYPE.getPropVal("");
                    // the upgrade tool's own tables in the platform DB, before anything reads them
                    try {
                        new UpTablesInit().initTablesInEm();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try {
                        // Loads env info without the license code; a failure is only printed, so
                        // startup continues with envInfo still unset.
                        reloadEnvInfo(false);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try{
                        // A sign file is deleted only when its status property reads "0"; files
                        // with any other status are kept.
                        String signPath = ScanInstallFilesUtil.signPath;
                        String realTimeSignPath = ScanRealTimeFileUtil.SIGN_PATH;
                        File signFile = new File(signPath);
                        File realTimeSignFile = new File(realTimeSignPath);
                        if(signFile.exists()){
                            if ("0".equals(Util.null2String(PropUtil.getProperties(signPath, "status")))){
                                signFile.delete();
                            }
                        }
                        if(realTimeSignFile.exists()){
                            if ("0".equals(Util.null2String(PropUtil.getProperties(realTimeSignPath, "status")))){
                                realTimeSignFile.delete();
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try {
                        // The settings file is created before any putPropVal below writes to it.
                        if(!new File(GCONSTUClient.upgradeSettingPath).exists()){
                            UpFileUtil.createNewFile(new File(GCONSTUClient.upgradeSettingPath));
                        }
                        // A blank container type is stored as NO_CONTAINER so later reads of the
                        // setting find a value.
                        if(Util.isBlank(containerType)){
                            containerType = ContainerTypeEnum.NO_CONTAINER.getKey();
                            UpSettingEnum.CONTAINER_TYPE.putPropVal(containerType);
                        }
                        // The backup exclude list is cleared on every first initialisation, while
                        // ALLOW_UPPOLICY below gets its default only when blank, so an existing
                        // policy survives.
                        UpSettingEnum.BAKFILESEXCLUDE.putPropVal("");
                        if(Util.isBlank(UpSettingEnum.ALLOW_UPPOLICY.getPropVal(""))){
                            UpSettingEnum.ALLOW_UPPOLICY.putPropVal("default,half,");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        logger.error("",e);
                    }

                }
            }
        }

        // Runs on every getInstance call, not only the first one.
        refreshMutEvent();
        return taskManager;
    }

    /**
     * Closes the mutual-exclusion monitor event once no task is registered; while tasks exist it
     * does nothing, and a failure to close is only printed.
     */
    public static void refreshMutEvent(){
        if(getAllTaskId().size()==0){//无升级任务则关闭互斥监控事件
            try {
                MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as reloadEnvInfo(false): no license code is fetched.
     */
    public static void reloadEnvInfo() throws Exception{
        reloadEnvInfo(false);
    }

    /**
     * 获取系统升级相关环境信息
     * @param loadLicenseInfo 是否获取license信息
     * @throws Exception
     */
    public static void reloadEnvInfo(boolean loadLicenseInfo) throws Exception {
        // All values go into this JSON and are turned into an EnvInfoVO in one step at the end.
        // Missing base data, OS properties or customer id throw; license, monitor version, install
        // version and remerge label fall back to empty strings on failure.
        JSONObject envInfoJson = new JSONObject();
        refreshMutEvent();
        EcologyUpListRepository ecologyUpListRepository=new EcologyUpListRepositoryImpl();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        UpDBUtils rs = new UpDBUtils();
        UpServerInfoManager usim = new UpServerInfoManager();
        String maxLabel = Util.null2String(ecologyUpListRepository.getMaxLableInEm());
        // Uses the first non-deleted security-framework service that has a main database; an empty
        // result throws.
        List<String> securityServiceNames = jdbcTemplate
                .queryForList("select server_name from micro_server ms where deleted =0 and server_name like '%weaver-security-framework%' and main_db is not null", String.class);
        if(Util.isEmpty(securityServiceNames)){
            throw new Exception("未找到安全服务的安装基础数据信息，请检查基础数据是否正常（security相关服务未找到）！");
        }
        // The resolved service name finds the combined server entry whose serverId points at the
        // database queried for customer data below.
        String finalServerName = MicroServerManager.getInstance().getFinalServiceName(securityServiceNames.get(0));
        List<UpServerInfo> upServerInfoList = usim.getServerInfosByServerName(finalServerName);
        if(Util.isEmpty(upServerInfoList)){
            throw new Exception("未找到安全服务的服务基础数据信息,请检查基础数据是否正常（根据服务"+finalServerName+"未找到对应组合服务信息）！");
        }
        String serverId = upServerInfoList.get(0).getServerId();
        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
        // The local host address, encrypted, is reported as encryptId.
        String ip = GeneralUtils.getLocalHostExactAddress().getHostAddress();
        String salt = "CHANGE_ME_SALT";
        String encryptId = AESCoder.encrypt(ip, salt);
        // Maps the setting, which defaults to "0", to a label: "0" gives scanInstallMD5, "1"
        // dontScanMD5, "2" scanRealTimeMD5; any other value leaves the label empty.
        String exportMD5Type = UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0");
        String description = "";
        if ("0".equals(exportMD5Type)) {
            description = "scanInstallMD5";
        } else if ("1".equals(exportMD5Type)) {
            description = "dontScanMD5";
        } else if ("2".equals(exportMD5Type)) {
            description = "scanRealTimeMD5";
        }

        // Architecture and OS name come from JVM system properties; a missing value aborts the
        // reload.
        String osArch = System.getProperties().getProperty("os.arch");
        if(Util.isEmpty(osArch)){
            throw new Exception("获取服务架构失败！");
        }
        String osName = System.getProperties().getProperty("os.name");
        if(Util.isEmpty(osName)){
            throw new Exception("获取操作系统名称失败！");
        }

        String licenseCode = "";
        String emonitorVersion = "";
        String installEcologyVer = "";
        // The license code is fetched only on request; a failure leaves it empty.
        if(loadLicenseInfo) {
            try {
                LicenseService licenseService = new LicenseService();;
                licenseCode = Util.null2String(licenseService.getLicenseCodeByService());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            MasterMonitorService masterMonitorService = new MasterMonitorService();;
            MonitorInfo masterMonitor = masterMonitorService.getMasterMonitor();
            emonitorVersion = masterMonitor.getVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The install version is the first line whose trimmed text starts with "10."; for
            // lines "header" and " 10.1.2 " it becomes "10.1.2". No match or an unreadable file
            // leaves it empty.
            List<String> sqlfileRecords = UpFileUtil.readTxtFileContent(GCONSTUClient.e10_SysVersionPath, false);
            for (String s : sqlfileRecords) {
                // 取第一行以 10. 开头的版本号
                if (!s.trim().startsWith("10.")) {
                    continue;
                }
                installEcologyVer = s.trim();
                break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        String lastCombChangeLabel = "";
        String lastCombChangeService = "";
        try{
            // Label and services are taken from the highest remerge package only when it lists
            // services: package "P" with services [a, b] gives label "P" and service "a,b";
            // otherwise both stay empty.
            String packageNumber = RemergePackageUtil.getMaxRemergePackageNumber();
            if(!Util.isBlank(packageNumber)){
                List<String> lastCombChangeServiceList = RemergePackageUtil.getRemergeServerNameByPgNumber(packageNumber,true);
                if(!Util.isEmpty(lastCombChangeServiceList)){
                    lastCombChangeService = String.join(",",lastCombChangeServiceList);
                    lastCombChangeLabel = packageNumber;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        envInfoJson.put("installEcologyVer",installEcologyVer);
        envInfoJson.put("containerType",containerType);
        envInfoJson.put("maxLabel", maxLabel);
        envInfoJson.put("encryptId", encryptId);
        envInfoJson.put("exportMD5Type", description);
        envInfoJson.put("osArch", osArch);
        envInfoJson.put("osName", osName);
        envInfoJson.put("upgradeToolVersion",  toolVersion);
        envInfoJson.put("emonitorVersion", emonitorVersion);
        envInfoJson.put("licenseCode", licenseCode);
        envInfoJson.put("dbType", UpDBUtils.getCommondbOrgindbtype());
        envInfoJson.put("technologySelection", StrUtil.emptyToDefault(ServiceUtil.getTechUpgradeOptions(),""));
        envInfoJson.put("createTime", Util.getCurrentTimeString());
        envInfoJson.put("lastCombChangeLabel", lastCombChangeLabel);//最近一次标签
        envInfoJson.put("lastCombChangeService", lastCombChangeService);//最近一次标签变更服务
        envInfoJson.put("specialApp", Util.null2String(UpDBUtils.getSingleConfigByDataId_Upgrade("weaver.properties", "weaver.install.special.app")));

        String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"),"");
        // With disableExecuteSql set to "1" no SQL runs and the customer fields come from the
        // settings file; any other value reads them from the database.
        if("1".equals(disableExecuteSql)){
            //禁止后台执行sql时，customerId,customerName,sysVersion从升级配置文件中读取
            envInfoJson.put("customerId", Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "crmid")).trim());
            envInfoJson.put("customerName", Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "customerName")).trim());
            envInfoJson.put("sysVersion", Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "sysVersion")).trim());
        }else{
            // Opens and closes a test connection first, so a bad database config fails here with a
            // message naming the service instead of inside the query.
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId",serverId));
            Connection conn = null;
            LoggerUtil.writeInfoLog("导出版本获取数据库信息" + " 服务：" + finalServerName + " url：" + dbparamsMap.get("url") + " user：" + dbparamsMap.get("username") + " dataId：" + dbparamsMap.get("dataId"));
            try {
                conn = UpDBHelper.getConnection(dbparamsMap);
                if(conn!=null) conn.close();
            }catch (Exception e){
                e.printStackTrace();
                throw new Exception("获取服务"+finalServerName+"数据库连接信息正常，但尝试连接时出错！"+e.getMessage());
            }finally {
                if(conn!=null) conn.close();
            }
            // The query runs on a pool thread so it can be bounded by a 30-second wait;
            // shutdownNow in finally interrupts it if it is still running.
            ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
            try {
                Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            String sql = "select crmid,companyname,version,update_time from ec_version where delete_type =0 and crmid is not null";
                            // rs is the shared UpDBUtils reader; rows with a blank crmid are
                            // skipped when collecting results.
                            rs.executeSqlNew(serverId, sql, true);
                        }catch (Exception e){
                            e.printStackTrace();
                            throw e;
                        }
                        List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
                        while(rs.next()){
                            String crmid = Util.null2String(rs.getString("crmid"));
                            if(Util.isBlank(crmid)){
                                continue;
                            }
                            String companyname = Util.null2String(rs.getString("companyname"));
                            String version = Util.null2String(rs.getString("version"));
                            String update_time = Util.null2String(rs.getString("update_time"));
                            Map<String,String> map = new HashMap<String, String>();
                            map.put("customerId",crmid);
                            map.put("customerName",companyname);
                            map.put("sysVersion",version);
                            map.put("updateTime",update_time);
                            resultList.add(map);
                        }
                        if (Util.isEmpty(resultList)) {
                            throw new Exception("获取到的安全对应服务" + usi.getServerName() +"对应数据库" + usi.getMainDb() + "中的客户信息，但记录为空（数据库连接正常，但记录不正常）");
                        }
                        List<Map<String,String>> filterList = new ArrayList<Map<String,String>>(resultList);
                        // 按更新时间倒序，最新的记录在前
                        Collections.sort(filterList, new Comparator<Map<String,String>>() {
                            @Override
                            public int compare(Map<String,String> o1, Map<String,String> o2) {
                                // Compares updateTime as strings, so the order is textual and
                                // matches time order only when every value uses the same
                                // fixed-width format.
                                return o2.get("updateTime").compareTo(o1.get("updateTime"));
                            }
                        });
                        if (Util.isEmpty(filterList)) {
                            throw new Exception("获取到的安全服务对应数据库中的客户信息，但无有效数据");
                        }
                        // The newest row supplies the customer fields; with two or more rows the
                        // second newest's crmid is kept as customerIdOld. Rows A newer than B give
                        // customerId A and customerIdOld B.
                        envInfoJson.put("customerId", filterList.get(0).get("customerId"));
                        envInfoJson.put("customerName", filterList.get(0).get("customerName"));
                        envInfoJson.put("sysVersion", filterList.get(0).get("sysVersion"));
                        if(filterList.size() > 1) {
                            envInfoJson.put("customerIdOld", filterList.get(1).get("customerId"));
                        }
                        return true;
                    }
                });
                try {
                    // On timeout the task is cancelled and the wait ends in an exception; a
                    // failure inside call surfaces as an ExecutionException and is wrapped by the
                    // catch below.
                    future.get(30, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    future.cancel(true);
                    String msg = "根据安全服务对应的数据库中查询客户信息超时：" + e.getMessage();
                    logger.info(msg);
                    throw new Exception(msg);
                }
                // The task has already finished here, so this returns at once and rethrows any
                // failure from call.
                future.get();
            }catch (Exception e){
                e.printStackTrace();
                String errmsg = "根据安全服务对应的数据库中查询客户信息出现异常："+e;
                logger.info(errmsg);
                throw new Exception(errmsg);
            }finally {
                executorService.shutdownNow();
            }
        }

        // Falls back to the crmid in the settings file and then removes that key, so the fallback
        // value is used for one reload only.
        if(Util.isBlank(envInfoJson.getString("customerId"))){
            String crmid_tmp = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "crmid")).trim();
            logger.info("根据配置文件，临时给一个crmid:"+crmid_tmp);
            envInfoJson.put("customerId", crmid_tmp);

            PropUtil.remove(GCONSTUClient.upgradeSettingPath,"crmid");
        }
        // With neither the database nor the settings file giving a customer id, the reload fails.
        if(Util.isBlank(envInfoJson.getString("customerId"))){
            throw new Exception("获取安全服务["+usi.getServerName()+"]对应数据库["+usi.getMainDb()+"]的license信息"
                    +"为空，请检查数据库和license信息是否正常");
        }

        // The JSON round trip maps each key onto the EnvInfoVO property of the same name.
        envInfo = JSON.parseObject(envInfoJson.toJSONString(), EnvInfoVO.class);
        if(envInfo==null || Util.isBlank(envInfo.getCustomerId())){
            throw new Exception("获取环境信息失败，无法加载系统配置！");
        }

    }

    /**
     * The task id comes from the new UpTask itself; the task starts as CREATE_TASK in both maps.
     * envInfo must already be loaded, because its customer id and versions are copied in.
     */
    public UpTask createUpTask() {
        UpTask upTask = new UpTask();
        upTask.setCrmId(Util.null2String(envInfo.getCustomerId()));
        upTask.setEmonitorVersion(envInfo.getEmonitorVersion());
        upTask.setUpgradeToolVersion(envInfo.getUpgradeToolVersion());
        statusMap.put(upTask.getTaskId(), Status.CREATE_TASK);
        taskMap.put(upTask.getTaskId(), upTask);
        return upTask;
    }

    /**
     * Compare-and-set on status: nothing happens unless the current status equals beforeStatus,
     * and synchronisation stops two callers from both passing the check. With a task in
     * CREATE_TASK, the first call from CREATE_TASK succeeds and a repeat is ignored. A failed save
     * is only logged, so the in-memory status still changes.
     */
    public static synchronized void changeStatus(String taskId,Status beforeStatus,Status afterStatus){
        if (!beforeStatus.equals(statusMap.get(taskId))) return;
        statusMap.put(taskId,afterStatus);
        taskMap.get(taskId).setStatus(afterStatus);

        TaskManager manager = taskManager;
        UpTask upTask = manager.getUpTaskByTaskId(taskId);
        upTask.setUpdateTime(Util.getCurrentTimeString());
        try {
            manager.saveUpTask(upTask);
        }catch(Exception e){
            e.printStackTrace();
            logger.error("",e);
        }
    }

    /**
     * A task is included when any of its processes runs on the given server; the set holds each
     * task once even if several processes match. No tasks or a blank id give an empty set.
     */
    public static Set<UpTask> getUpTaskByServerId(String serverId) {
        Set<UpTask> upSet = new HashSet<>();
        if(taskMap.size()==0 || Util.null2String(serverId).equals("")) return upSet;
        for (UpTask up : taskMap.values()) {
            for (UpProcess si : up.getUpProcessMap().values()) {
                if (serverId.equals(si.getUpServerInfo().getServerId())) {
                    upSet.add(up);
                }
            }
        }
        return upSet;
    }

    public UpTask getUpTaskByTaskId(String taskId) {
        return taskMap.get(taskId);
    }

    /**
     * A fresh set on each call, so callers can iterate while tasks are added or removed; the
     * UpTask objects are the shared ones.
     */
    public static Set<UpTask> getAllTask() {
        Set<UpTask> upSet = new HashSet<>();
        for (UpTask up : taskMap.values()) {
            upSet.add(up);
        }
        return upSet;
    }

    /**
     * Returns an empty list rather than failing when the registry has not been created yet.
     */
    public static List<String> getAllTaskId() {
        if(taskMap==null || taskMap.size()==0) return new ArrayList<>();
        return new ArrayList<>(taskMap.keySet());
    }


    /**
     * A null type returns every task; otherwise only tasks of exactly that enum constant.
     */
    public static Set<UpTask> getAllTaskByType(ContainerTypeEnum containerType) {
        Set<UpTask> upSet = new HashSet<>();
        for (UpTask up : taskMap.values()) {
            if(up.getContainerType() != containerType && containerType!=null){
                continue;
            }
            upSet.add(up);
        }
        return upSet;
    }

    /**
     * The task id is taken from a request attribute, not a request parameter.
     */
    public JSONObject removeUpTask(HttpServletRequest request){
        String taskId = Util.null2String(request.getAttribute("taskId"));
        return removeUpTask(taskId);
    }

    public JSONObject removeUpTask(String taskId) {
        return removeUpTask(taskId, false);
    }

    /**
     * Blank id fails. A task unknown in memory is only cancelled in the database. A LAST_WORK task
     * is reported as succeeded unless forced. A no-container task with no selected servers is
     * dropped and cancelled. Otherwise each agent node is asked to clear the task, and any refusal
     * keeps it registered.
     */
    public JSONObject removeUpTask(String taskId,boolean isForce) {
        UpTaskRepository repo = new UpTaskRepositoryImpl();
        if (Util.isBlank(taskId)) {
            return helper.failed("未指定任务ID");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask==null){
            repo.cancelTaskInEm(taskId);
            return helper.successed("已关闭！");
        }
        if (!isForce && upTask.getStatus() == Status.LAST_WORK) {
            return helper.successed("升级成功！");
        }
        List<String> serverIds = upTask.getAllSelectServerIds();
        boolean stopAllRobotUpTask = true;
        if (ContainerTypeEnum.NO_CONTAINER == upTask.getContainerType() && Util.isEmpty(serverIds)) {
            statusMap.remove(taskId);
            taskMap.remove(taskId);
            repo.cancelTaskInEm(taskId);
            return helper.successed("已取消！");
        }
        JSONArray array = new JSONArray();
        for (String serverId : serverIds) {
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo serverInfo = upProcess.getUpServerInfo();
            JSONObject json = helper.getServerInfoParam(serverInfo);
            int isMonitorMaster = upProcess.getInMonitorMaster();
            JSONObject obj = null;
            // Processes with inMonitorMaster equal to 1 get no remote call and never block the
            // removal.
            if (isMonitorMaster != 1){
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("taskId", taskId);
                requestParam.put("serverId", serverId);
                requestParam.put("upServerInfo", serverInfo.toJSONObject());
                String resp = HttpClient.doPostSecurity("clearUpTask", "e-monitor-robot-upgrade".toLowerCase(), serverInfo.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                obj = JSON.parseObject(resp);
                // A status of 0 from an agent counts as a refusal: the server is listed in the
                // result and the task stays in both maps.
                if (obj.getIntValue("status") == 0) {
                    stopAllRobotUpTask = false;
                    json.put("checkStatus", 0);
                    json.put("info", obj.getString("message"));
                    array.add(json);
                }
            }
        }
        JSONObject resJson = new JSONObject();
        resJson.put("result", array);
        if (stopAllRobotUpTask) {
            statusMap.remove(taskId);
            taskMap.remove(taskId);
        }
        if (stopAllRobotUpTask) {
            resJson.put("status", 1);
            // Only unfinished tasks are marked cancelled in the database; LAST_WORK and
            // UPGRADE_SUCCESS tasks are removed from memory and reported as succeeded.
            if (upTask.getStatus() != Status.LAST_WORK && upTask.getStatus() != Status.UPGRADE_SUCCESS) {
                resJson.put("message", "取消升级成功！代理节点升级进程已清理！");
                repo.cancelTaskInEm(taskId);
            } else {
                resJson.put("message", "升级成功！");
            }
        } else {
            resJson.put("status", 0);
            resJson.put("message", "取消升级失败，仍存在代理节点升级进程！");
        }
        return resJson;
    }

    /**
     * Stores the task in the platform database, inserting or updating as needed; changeStatus
     * calls this after every status change.
     */
    public boolean saveUpTask(UpTask upTask)throws Exception {
        UpTaskRepository repo = new UpTaskRepositoryImpl();
        return repo.insertOrUpdateInEm(upTask);
    }

    /**
     * 升级操作前的校验，部分接口无需校验
     */
    public JSONObject beforeCheck(HttpServletRequest request,String type) {
    	// Types containing one of these suffixes after position 0 skip the checks, for example
    	// "x_createTask.json"; a type that starts with the suffix is still checked.
    	type = Util.null2String(type);
    	if(type.indexOf("_getUpgradeMessage.json")>0 || type.indexOf("_clearUpTask")>0 || type.indexOf("_showSuccessInfo")>0 || type.indexOf("_createTask.json")>0) {
    		return helper.successed("无需检测");
    	}
    		JSONObject json = new JSONObject();
	    	String taskId = (String)request.getAttribute("taskId");
	    	String targetPage = (String)request.getAttribute("targetPage");
	    	// A missing isPreUpgrade attribute counts as 0; a non-numeric value throws
	    	// NumberFormatException.
	    	int isPreUpgrade = Integer.parseInt(Util.null2String(request.getAttribute("isPreUpgrade"),"0"));
	    	if(!Util.isBlank(taskId)){//如果taskId不为空，则是在升级中
	            UpTask upTask = getUpTaskByTaskId(taskId);
	            if(upTask==null){
                    return helper.failed("当前升级页面已失效，请关闭当前升级页面，重新升级！");
                }
                if(isPreUpgrade==1 && upTask.getIsPreUpgrade()==0){//如果当前需要预升级 且存在全量升级任务
                    json = helper.failed("检测到存在未完成的升级任务！" +  upTask.getCurrentTaskMsg(request) + "暂时无法进行预升级操作！");
                    json.put("reconnectUpgradeFlag",0);
                    return json;
                }
	    		// targetPage is static on UpTask, so a new value here applies to every task, not
	    		// just this one.
	    		if(!Util.isBlank(targetPage) && !targetPage.equals(UpTask.targetPage)) {	
	    			logger.info("targetPage发生变化，原值：" + UpTask.targetPage + ",新值：" + targetPage);
		    		UpTask.targetPage = targetPage;
	    		}
	    	}
	    	json.put("status", 1);
	    	json.put("message", "校验通过!");
	    	return json;
    }


    /**
     * 生成接回码文件并返回下载地址
     * @param request
     * @return JSONObject
     */
    public JSONObject downloadReconnectUpgradeCode(HttpServletRequest request){
        // The file name carries the task id: task "abc" gives reconnectUpgradeCode_abc.txt in the
        // download directory.
        String id = Util.null2String(request.getAttribute("taskId"));
        String downloadFileName = "reconnectUpgradeCode_" + id + ".txt";
        File reconnectUpgradeCodeFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download"+ File.separator + downloadFileName);
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        try{
            // An id with no database row makes get(0) throw, which ends in the failure response
            // below.
            UpTaskDo upTask = upTaskMapper.getListInEm(id).get(0);
            String upgradeIp = upTask.getIp();
            List<String> allReconnectUpgradeCodeTexts = UpFileUtil.getAllFilePath(RuntimeUtil.getWebAppRootPath() + File.separator + "download","reconnectUpgradeCode_",true,false);
            // All earlier reconnect-code files are deleted before the new one is written, so at
            // most one is left.
            for(String s : allReconnectUpgradeCodeTexts) UpFileUtil.deleteFileWithForce(s, true);
            try{
                List<UpTask> list = new ArrayList<>(getAllTask());
                // The task must be the first entry of the in-memory registry; an empty registry
                // also throws and ends in a failure response.
                UpTask nowUpTask = list.get(0);
                if(!nowUpTask.getTaskId().equals(upTask.getTaskId())){
                    throw new Exception("当前任务已经失效，请刷新页面重新获取！");
                }
                if(Util.isBlank(upgradeIp)){
                    throw new Exception("获取升级ip失败");
                }
                FileUtil.createNewFile(reconnectUpgradeCodeFile);
                // The file content is reconnectCode of the task's stored upgrade IP and its id.
                String v = reconnectCode(upgradeIp, upTask.getTaskId());
                FileUtils.writeStringToFile(reconnectUpgradeCodeFile, v, "utf-8",true);
            }catch (Exception ioException){
                throw new Exception("创建文件失败" + ioException);
            }

        }catch (Exception e){
            logger.error("获取接回码失败！",e);
            return UpHelper.failed("获取接回码失败！");
        }
        JSONObject resJson;
        // Success is reported only when the file really exists, with a download path relative to
        // the application.
        if (reconnectUpgradeCodeFile.exists()) {
            resJson = UpHelper.successed("下载接回码成功！");
            resJson.put("filename", "/cd/downloadFile?fileName=" + downloadFileName);
        } else {
            resJson = UpHelper.failed("获取UpTask失败！");
        }
        return resJson;
    }

    /**
     * The reconnect code of a task: its IP and id encrypted with this platform's own salt
     * (security.salt, made first when there is none), so that only this platform can compute it.
     */
    public static String reconnectCode(String ip, String taskId) {
        weaver.monitor.util.AESCoder.initEncryptionKey();
        return SecurityHelper.encrypt(weaver.monitor.util.AESCoder.getSalt(), ip + taskId);
    }

    /**
     * 删除下载目录下的所有接回码文件
     */
    public JSONObject deleteReconnectUpgradeCode(){
        // Deletes every file in the download directory whose name starts with the reconnect-code
        // prefix; an empty directory counts as success.
        try {
            List<String> list = UpFileUtil.getAllFilePathUnderDirectory(RuntimeUtil.getWebAppRootPath() + File.separator + "download", false);
            if(Util.isEmpty(list)){
                return UpHelper.successed("删除接回码成功");
            }
            for(String s : list){
                //删除文件
                if(new File(s).getName().startsWith("reconnectUpgradeCode_")){
                    UpFileUtil.deleteFileWithForce(s, true);
                }
            }
        }catch (Exception e) {
            logger.error("删除接回码失败！",e);
            return UpHelper.failed("删除接回码失败！");
        }
        return UpHelper.successed("删除接回码成功");
    }


    /**
     * Checks only the in-memory registry, so a task that exists only in the database counts as
     * absent.
     */
    public boolean isTaskExists(String taskId) {
        return taskMap.containsKey(taskId);
    }
}
