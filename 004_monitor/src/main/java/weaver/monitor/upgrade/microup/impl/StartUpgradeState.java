/*
 * Runs the pre-flight gates that must pass before an upgrade task starts, as the start-upgrade
 * step of the upgrade state machine. startUpgrade works through a fixed sequence of checks:
 * database connectivity, environment reload, service self-check, disk space, server encoding,
 * maindb sync, init-script directories and database restore. It then saves the skip-SQL flag and,
 * for non-container tasks, runs the nacos, sharding and public checks. Each gate returns its own
 * JSON result as soon as it fails, and the upgrade-tool reconnect script is downloaded only when
 * every gate passes. The other State operations return null in this state.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.util.CommonDetectUtils;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.serviceInspection.inspection.AlarmCheckResult;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheck4Alarm;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileLogInfoMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.ExecuteSqlUtil;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.tools.UpShardingManagerTools;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * Only startUpgrade and its helpers checkInitSql and checkDisk carry logic. The loggers, helper,
 * taskManager and server managers used below are inherited from State.
 */
public class StartUpgradeState extends State {
    private static Logger logger = LogManager.getLogger(StartUpgradeState.class);
    /**
     * Shares the TaskManager singleton. It is used here only to look up the task by id, while
     * restart results and the script download go through the inherited taskManager.
     */
    private  TaskManager upService = TaskManager.getInstance();
    /**
     * A new repository instance is created for each state object and is used only to persist the
     * dontExecuteSql flag.
     */
    private UpTaskRepository upTaskRepository = new UpTaskRepositoryImpl();
    /**
     * Task creation is not handled in this state, so the result is null.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        // taskId is read first but is checked for blank only later, so the connection, reload and
        // self-check steps run even when the request carries no task id.
        String taskId = (String) request.getAttribute("taskId");
        try {
            //disableExecuteSql配置为1时，跳过数据库连接检测
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
            if (!"1".equals(disableExecuteSql)) {
                //所有数据库连接正常时，才继续升级
                JSONObject testAllDbConnectionRes = UpHelper.hasErrorDbConnectionForWeb();
                // Only status 1 passes. fastjson's getIntValue yields 0 for a missing key, so a
                // result without status is returned to the caller as a failure.
                if (testAllDbConnectionRes.getIntValue("status") != 1){
                    return testAllDbConnectionRes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("无法连接数据库，请检查数据库配置" + e.getMessage());
        }


        //刷新环境数据
        try {
            // The commondb SQLs are initialised before ExecuteSqlUtil reloads its data. A failure
            // in either step aborts with the exception text appended.
            UpHelper.initCommondbSqls();
            ExecuteSqlUtil.getInstance().reloadData();
        } catch (Exception e) {
            JSONObject errJson = failed("无法加载环境信息，创建任务失败，错误信息："+e);
            return errJson;
        }

        //关闭分库分表工具类的数据库连接
        try{
            WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();
            // Errors while closing the sharding connections are only logged, and the upgrade
            // continues.
            weaverShardingUpdateManager.closeAllConn();
        }catch (Exception e){
            e.printStackTrace();
            logger.error("关闭分库分表工具类数据库连接", e);
        }

        //升级服务自检（E10服务自检）
        try {
            JSONObject checkRes = new UpE10ServerInfosCheck().check(taskId);
            // The self-check stops the start only on status exactly 0. Any other status lets the
            // sequence continue, while an exception aborts it.
            if (checkRes.getIntValue("status") == 0) {
                return checkRes;
            }
        }catch (Exception e){
            e.printStackTrace();
            return failed("E10服务自检异常！"+e);
        }

        //清空服务重启结果缓存，并移除手动跳过重启服务的配置
        try {
            // Clearing the shared restart-result map keeps results from an earlier run out of this
            // one. The manual-skip property is removed only when it is set. Failures here are
            // printed and ignored.
            this.taskManager.restartServerReturnMap.clear();
            if (!Util.isEmpty(UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getPropVal(""))) {
                PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing attribute defaults to "0". The trimmed value is stored later as it is, with no
        // check that it is 0 or 1.
        String dontExecuteSql = Util.null2String(request.getAttribute("dontExecuteSql"), "0").trim();// 0-执行sql ；1-跳过执行sql
        if (Util.isBlank(taskId)) {
            return failed("未获取到升级任务号");
        }
        UpTask upTask = upService.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未获取到升级任务信息!");
        }

        //升级前硬盘检测与清理
        JSONObject checkDiskRes = this.checkDisk();
        if (checkDiskRes.getIntValue("status") == 0){
            return checkDiskRes;
        }

        //编码集检测
        if(!UpSettingEnum.CLOSE_SERVER_ENCODING_CHECK.encryptEquals("1")){
            try{
                uplogger.info("开始检测服务器编码", true);
                List<String> lines = ScanForSystemIssues.detectServerEncoding();
                if(!CollectionUtils.isEmpty(lines)){
                    return failed(ArrayUtil.join(lines.toArray(), "，").trim());
                }
            }catch (Exception e){
                e.printStackTrace();
                uplogger.info("服务器编码检测失败："+e.getMessage());
            }
        }else{
            uplogger.info("服务器编码检测已跳过（closeServerEncodingCheck=1）", true);
        }

        try {
            // Runs before checkInitSql, which reads each server's main database list. An exception
            // here aborts the start.
            DBUtil.syncMainDB();
        } catch (Exception e) {
            uplogger.info("同步基础数据中maindb信息出现异常" + e.getMessage());
            e.printStackTrace();
            return failed("同步基础数据中maindb信息出现异常" + e.getMessage());
        }

        // 获取所有服务需要的数据库，校验数据库安装初始化执行脚本
        JSONObject checkInitSqlRes = checkInitSql();
        if (checkInitSqlRes.getIntValue("status") == 0){
            return checkInitSqlRes;
        }


        JSONObject checkDbRestoreRes = UpHelper.checkDbRestore();
        if(checkDbRestoreRes.getIntValue("status") == 0){
            return checkDbRestoreRes;
        }


        // The flag is set on the in-memory task and also persisted. A failure returns a generic
        // message without the cause.
        try {
            upTask.setDontExecuteSql(dontExecuteSql);
            upTaskRepository.setDontExecuteSqlInEm(dontExecuteSql, taskId);
        } catch (Exception e) {
            return failed("数据库保存信息出错!");
        }

        // Only NO_CONTAINER tasks reach the remaining checks. Any other container type fails here,
        // after the flag has already been saved.
        if (ContainerTypeEnum.NO_CONTAINER == upTask.getContainerType()) {
            //nacos检测
            try {
                boolean closeNacosCheck = UpSettingEnum.CLOSE_NACOS_CHECK.getPropVal("0").equals("1");
                //如果closeNacosCheck配置项为1， 则不进行下面的nacos检测
                if(closeNacosCheck){
                    uplogger.info("nacos检测已关闭，跳过检测！");
                }else{
                    uplogger.info("开始检测nacos配置信息");
                    // When the check fails but no alarm results are listed, nothing is returned
                    // and execution falls through to the sharding check.
                    if (!NacosIpPortCheck4Alarm.checkNacosIpPort()) {
                        List<AlarmCheckResult> alarmCheckResults = NacosIpPortCheck4Alarm.getAlarmCheckResults();
                        if(!Util.isEmpty(alarmCheckResults)){
                            String message = "";
                            for(AlarmCheckResult alarmCheckResult : alarmCheckResults){
                                String alarmMessage = "";
                                // The nacos server itself is reported with its address; other
                                // services are reported with their IP and the nacos they use. Each
                                // entry keeps a trailing separator.
                                if ("nacos".equalsIgnoreCase(alarmCheckResult.getServer())) {
                                    alarmMessage = "[" + alarmCheckResult.getServer() + "地址为" + alarmCheckResult.getMsg() + "] 、 ";
                                } else {
                                    alarmMessage = "[" + alarmCheckResult.getServer() + "(" + alarmCheckResult.getServerIp() + ")使用的nacos为" + alarmCheckResult.getMsg() + "] 、 ";
                                }
                                message += alarmMessage;
                            }

                            return helper.failed("检测到如下服务使用的nacos地址不一致！" + message);
                        }
                    }else{
                        uplogger.info("nacos检测通过！");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("nacos检测出现异常！" + e.getMessage());
            }

            //分库信息检验
            JSONObject checkShardingRes;
            try {
                uplogger.info("开始分库信息校验");
                UpShardingManagerTools usmt = new UpShardingManagerTools();
                // An exception is turned into a failure object, so the DONT_CHECK_SHADING_INFO
                // skip below still applies to it.
                checkShardingRes = usmt.upShardingCheck(request);
            }catch (Exception e) {
                e.printStackTrace();
                checkShardingRes = failed("分库信息校验出错！"+e.getMessage());
            }
            // Any status other than 1 counts as a failure. With the skip setting at "1" the result
            // is only logged; otherwise a specialCommonTip field is added and the result is
            // returned.
            if (checkShardingRes.getIntValue("status") != 1) {
                boolean dontCheckShardingInfo = UpSettingEnum.DONT_CHECK_SHADING_INFO.encryptEquals("1");
                if (!dontCheckShardingInfo) {
                    checkShardingRes.put("specialCommonTip", " 【如有疑问，请联系性能组-张工】");
                    return checkShardingRes;
                } else {
                    uplogger.info("本次升级跳过分库信息校验！校验结果："+checkShardingRes.toJSONString());
                }
            }
            else{
                uplogger.info("分库信息校验通过！");
            }

            //公共检测
            if (!UpSettingEnum.CLOSE_PUBLIC_CHECK.encryptEquals("1")) {
                try {
                    // 升级完成量大于8个任务则不进行公共检测
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    // Counts tasks already in UPGRADE_SUCCESS. More than 8 skips the public check,
                    // so 8 successful tasks still run it and 9 skip it.
                    List<UpTaskDo> upTaskDos = upTaskMapper.queryByStatusInEm(Status.UPGRADE_SUCCESS.getKey());
                    if (!Util.isEmpty(upTaskDos) && upTaskDos.size() > 8) {
                        //跳过公共检测
                    } else{
                        MethodResultDTO<Map<String, List<String>>> dto = CommonDetectUtils.databaseDetect();
                        if(!dto.isSuccess()){
                            String message = dto.getMessage();
                            Map<String, List<String>> map = dto.getData();
                            // Only the "error" list is examined. A failed result with an empty
                            // error list falls through to success, and a null data map raises an
                            // exception that the catch below turns into a failure.
                            List<String> errorList = map.get("error");
                            if(!Util.isEmpty(errorList)){
                                // PUBLIC_CHECK_EXCLUDE is a comma-separated list whose entries
                                // take the form "param>digest".
                                List<String> excludeListTmp = Arrays.asList(UpSettingEnum.PUBLIC_CHECK_EXCLUDE.getPropVal("").split(","));
                                List<String> excludeList = new ArrayList<>();
                                UpDBUtils upDBUtils = new UpDBUtils();
                                Map<String, String> dbparamsMap = upDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
                                // Every run of non-alphanumeric characters is stripped from the
                                // commondb URL before it is used in the digest comparison.
                                String urlSecret2 = Util.null2String(dbparamsMap.get("url")).replaceAll("[^a-zA-Z0-9]+", "");

                                for (String exclude : excludeListTmp){
                                    // Entries without ">" or with other than exactly two parts are
                                    // ignored, so "A>B>C" is dropped silently.
                                    if (Util.isBlank(exclude) || !exclude.contains(">")){
                                        continue;
                                    }
                                    String[] arr = exclude.split(">");
                                    if (arr.length != 2){
                                        continue;
                                    }
                                    String skipParam = arr[0].trim();
                                    String urlSecret = arr[1].trim();
                                    // The digest is computed over the stripped URL followed by the
                                    // parameter, and it is compared case-sensitively with the
                                    // configured value.
                                    if (new SecurityHelper.MD5Coder().getMD5ofStr(urlSecret2+skipParam).equals(urlSecret)){
                                        excludeList.add(skipParam);
                                    }else {
                                        // 排除项以公共库url加排除项的md5值校验，公共库url变化后需重新配置
                                        uplogger.info("公共检测排除项配置已失效，如果公共库url发生变化，则会导致该配置失效：" + exclude);
                                    }
                                }

                                uplogger.info("公共检测排除项：" + excludeList);
                                Iterator<String> iterator = errorList.iterator();

                                while (iterator.hasNext()){
                                    String error = iterator.next();
                                    // Each error is turned into upper-case comma-delimited tokens,
                                    // so an exclude matches whole tokens only. For example, "table
                                    // user_info missing" becomes ",TABLE,USER_INFO,MISSING,",
                                    // which matches "user_info" but not "user".
                                    String result = ","+error.replaceAll("[^a-zA-Z0-9_]+", ",") + ",";
                                    result = result.toUpperCase();
                                    for (String exclude : excludeList){
                                        if (!Util.isBlank(exclude) && result.contains(","+exclude.trim().toUpperCase()+",")){
                                            uplogger.info("因配置公共检测排除项（配置内容为："+UpSettingEnum.PUBLIC_CHECK_EXCLUDE.getPropVal("")+"），已自动跳过检查出的错误项：" + exclude);
                                            // Removing through the iterator is required while
                                            // looping over the list. The break stops after the
                                            // first matching exclude for each error.
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }
                                if(!Util.isEmpty(errorList)){
                                    return CommonDetectUtils.buildPublicDetectFailedResult(message, errorList);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("公共检测出现异常：" + e);
                }
            }

            //下载重新连接升级工具的升级脚本
            this.taskManager.downloadReconnectUpgradeCode(request);
            return successed("开始升级！");

        }else{
            return failed("未识别的升级类型");
        }
    }

    /**
     * Collects the lower-case database names from every server's comma-separated mainDb and syncs
     * the init-script data. When CHECK_INITSQL_DIR is "1", it removes names found in the install
     * log, in the initsql directories and among empty databases. Any name left over fails the
     * check.
     */
    private JSONObject checkInitSql(){
        try{
            // 获取所有服务需要的数据库，同步基础数据中安装初始化脚本的数据
            // 通过.install/initsql下的目录名及数据库中的安装记录对比库名，如果有缺少脚本，则提示无法升级
            Set<String> allDbNames = new HashSet<>();
            for (UpServerInfo usi : upServerInfoManager.getAllServerInfos()) {
                List<String> mainDbList = Util.commastr2List(Util.null2String(usi.getMainDb()).toLowerCase());
                if (Util.isEmpty(mainDbList)) {
                    continue;
                }
                allDbNames.addAll(mainDbList);
            }
            // With no database names at all the check fails before any sync is attempted.
            if(Util.isEmpty(allDbNames)){
                return failed("获取服务对应的数据库列表失败，请检查基础数据是否正常！");
            }
            try {
                uplogger.info("开始调用同步安装初始化脚本数据接口。。。");
                boolean syncRes = DBUtil.syncSqlFile();
                uplogger.info("调用同步安装初始化脚本数据接口结束，返回结果：" + syncRes);
                if(!syncRes) {
                    return failed("同步安装初始化脚本数据失败！");
                }
            }catch (Exception e){
                e.printStackTrace();
                return failed("同步安装初始化脚本数据出现异常："+e);
            }

            // The default "1" keeps directory validation on when the setting is absent. Any other
            // value passes the check right after the sync.
            String checkInitSqlDir = UpSettingEnum.CHECK_INITSQL_DIR.getPropVal("1").toString();
            if(checkInitSqlDir.equals("1")){
                uplogger.info("###开启了校验安装初始化脚本功能");

                try {
                    //排除数据库存储的安装日志中记录过的库
                    SqlFileLogInfoMapper sqlFileLogInfoMapper = new SqlFileLogInfoMapper();
                    // Failure to read the install log is ignored, so those names must then be
                    // covered by directories or empty databases.
                    List<String> allDbNamesInDB = sqlFileLogInfoMapper.getAllInstallDbList4Em();
                    if(!Util.isEmpty(allDbNamesInDB)){
                        uplogger.info("数据库中记录到的安装初始化库名为："+ allDbNamesInDB);
                        for(String dbName_t : allDbNamesInDB){
                            allDbNames.remove(Util.null2String(dbName_t).toLowerCase());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                File initsqlDir = new File(GCONSTUClient.initsqlRootPath);
                // A missing or empty directory only logs a warning. No names are removed, so any
                // name not covered elsewhere still fails the check below.
                if (!initsqlDir.exists()) {
                    uplogger.info("警告：安装时执行脚本记录全部丢失，环境不合法！！！");
                } else {
                    File[] dirs = initsqlDir.listFiles();
                    Set<String> dirsSet = new HashSet<>();
                    if (dirs == null || dirs.length == 0) {
                        uplogger.info("警告：安装时执行脚本记录全部丢失，环境不合法，无法升级！");
                    } else {
                        for (int i = 0; i < dirs.length; i++) {
                            File dir = dirs[i];
                            // Only directories count; plain files are skipped. Names are
                            // lowercased to match the collected set.
                            if (!dir.isFile()) {
                                dirsSet.add(dir.getName().toLowerCase());
                            }
                        }
                        uplogger.info("安装文件目录中记录到的安装初始化库名为："+ dirsSet);
                        if(!Util.isEmpty(dirsSet)){
                            allDbNames.removeAll(dirsSet);
                        }

                    }
                }

                //排除空库
                try{
                    List<String> emptyDbNames = DBUtil.emptyDataDB();
                    if(!Util.isEmpty(emptyDbNames)){
                        uplogger.info("排除的空库名为："+ emptyDbNames);
                        for (String emptyDb : emptyDbNames){
                            allDbNames.remove(emptyDb.toLowerCase());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // For example, mainDb values "a,B" give {a,b}. An install log listing "A" leaves
                // {b}, and a directory named b leaves nothing, so the check passes.
                if (allDbNames.size() > 0) {
                    return failed("当前环境服务中，存在数据库没有对应的安装执行脚本目录！有问题的库名为：" + allDbNames);
                }
            }


        }catch (Exception e){
            e.printStackTrace();
            uplogger.info("检查数据库名是否一致出现异常："+e.getMessage());
            return failed("检查数据库安装脚本目录出现异常："+e.getMessage());
        }
        return successed("检查数据库安装脚本目录通过！");
    }

    /**
     * 磁盘空间检查，空间不足的服务器先清理日志再复查
     */
    public JSONObject checkDisk(){
        try {
            List<String> errorDiskInfo = new ArrayList<>();
            // The map is keyed by server IP, with a message as each value. A null or empty map
            // passes without any cleaning.
            Map<String, String> disCheckMap = upCheckServerUtil.checkDiskInfo();
            if (disCheckMap != null && disCheckMap.size() > 0) {
                ClearLogHelper clearLogHelper = new ClearLogHelper();
                for(String ip : disCheckMap.keySet()){
                    try{
                        uplogger.info("开始清理"+ip+"服务器日志");
                        // Each flagged server gets its logs cleared. A failure on one server is
                        // logged, and the loop moves on to the rest.
                        clearLogHelper.clearServerLog(ip);
                    }catch (Exception e){
                        e.printStackTrace();
                        uplogger.info("清理"+ip+"服务器日志出现异常："+e.getMessage());
                    }
                }
                disCheckMap.clear();
                // The servers are re-checked after cleaning, and only servers still reported here
                // fail, with their messages joined by a full-width semicolon. A null map at this
                // point raises an exception, which becomes a failure.
                disCheckMap = upCheckServerUtil.checkDiskInfo();
                for(String ip : disCheckMap.keySet()){
                    errorDiskInfo.add(disCheckMap.get(ip));
                }
            }
            if (errorDiskInfo.size() > 0) {
                return failed(String.join("；", errorDiskInfo) + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("",e);
            return failed("检查磁盘空间出现异常：" + e.getMessage());
        }
        return successed("磁盘空间检查通过！");
    }

    /**
     * Like createTask, this operation and the ones below return null in this state.
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }

    /**
     * Runs a series of UpDBUtils operations against one server. It reads the license table, then
     * inserts into and updates TEST1, logging any exception.
     */
    public void test(String serverId){
        UpDBUtils rs;
        try {
        	rs = new UpDBUtils();
            UpDBUtils.getOrgindbtype(serverId);
            rs.executeSqlNew(serverId,"select * from license",true);
            // Each row is read under both the lower-case and upper-case column name, and the two
            // values are printed together.
            while (rs.next()){
                String license = rs.getString("license");
                String license1 = rs.getString("LICENSE");
                System.out.println(license+license1);
            }

            rs.executeSqlNew(serverId,"insert into TEST1(htmllayoutid,verifycode) values('1','11')",false);
            
            
            Statement statement = null;
            Connection wvhrmconn = null;
            // The raw JDBC statement and connection are closed in finally in reverse order of
            // opening. An error in the update is logged, while an error on close propagates to the
            // outer catch.
            try {
            	wvhrmconn = rs.getConnection(serverId);
                statement = wvhrmconn.createStatement();
                statement.execute("update TEST1 set verifycode='1111111' where id=5");
            } catch (Exception e) {
            	logger.error("", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (wvhrmconn != null) {
                    wvhrmconn.close();
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }
}
