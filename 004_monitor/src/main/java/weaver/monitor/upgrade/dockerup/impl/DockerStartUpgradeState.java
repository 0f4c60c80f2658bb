/*
 * Runs the start step of a container-based upgrade: startUpgrade chains a fixed series of
 * environment checks and fix-ups, and then starts the package download. Most checks return a JSON
 * failure at once, which ends the start. A few, such as closing sharding connections and the
 * server encoding check, only log their errors and let the start go on. checkInitSql, dataModify,
 * configProcess and checkDisk are helper steps of that chain. They share the inherited uplogger,
 * taskManager, upServerInfoManager and upCheckServerUtil members and the failed/successed result
 * builders. The other state operations do nothing here and return null.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import weaver.monitor.rule.common.base.helper.ContainerServerInfoHelper;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.util.CommonDetectUtils;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.serviceInspection.inspection.AlarmCheckResult;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheck4Alarm;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosSDK;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.DockerState;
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
 * 启动升级状态类
 *
 */
public class DockerStartUpgradeState extends DockerState {
    /**
     * The TaskManager singleton, used here only to look up the task by id; the restart map and the
     * download use the inherited taskManager instead.
     */
    private TaskManager upService = TaskManager.getInstance();
    /**
     * Stores the task's dontExecuteSql flag in the database after every pre-check has passed.
     */
    private UpTaskRepository upTaskRepository = new UpTaskRepositoryImpl();

    private static Logger logger = LogManager.getLogger(DockerStartUpgradeState.class);

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        //兼容docker中创建任务不处理

        return null;
    }

    /**
     * 启动部署
     * 1、参数校验，包括能否连上服务器，磁盘空间检查，数据库字符检查
     * 2、配置文件替换
     *
     * @param request 请求参数
     * @return 部署结果
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        // The taskId is only checked for blank at the later guard, so the database check, the SQL
        // data reload, the sharding close and the setting cleanup all run even when no task id was
        // sent.
        String taskId = (String) request.getAttribute("taskId");

        try {
            //检测所有服务是否能够连接上数据库
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
            // A missing setting becomes "", so the connection test runs unless the value is
            // exactly "1".
            if (!"1".equals(disableExecuteSql)) {
                //disableExecuteSql = 1 时不检测数据库连接
                JSONObject testAllDbConnectionRes = UpHelper.hasErrorDbConnectionForWeb();
                // Here only status 1 counts as success, and any other status is passed back
                // unchanged; most later checks stop only on status 0.
                if (testAllDbConnectionRes.getIntValue("status") != 1) {
                    return testAllDbConnectionRes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("无法连接数据库，请检查数据库配置" + e.getMessage());
        }

        // Any failure while loading commondb SQLs or reloading the ExecuteSqlUtil singleton ends
        // the start, with the exception text appended to the message.
        try {
            //升级的时候初始化配置数据
            UpHelper.initCommondbSqls();
            ExecuteSqlUtil.getInstance().reloadData();
        } catch (Exception e) {
            JSONObject errJson = failed("无法加载环境信息，创建任务失败，错误信息：" + e);
            return errJson;
        }

        try {
            //关闭分库分表数据库连接
            WeaverShardingUpdateManager wsum = new WeaverShardingUpdateManager();
            // A failure while closing these connections is only logged, and the start continues.
            wsum.closeAllConn();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("关闭分库分表工具类数据库连接", e);
        }

        try {
            //如果手工设置了不用重启服务器，则清除这个设置
            if (!Util.isEmpty(UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getPropVal(""))) {
                PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults to "0" when the attribute is missing; the trimmed value is saved on the task
        // only after all the checks below pass.
        String dontExecuteSql = Util.null2String(request.getAttribute("dontExecuteSql"), "0").trim();

        if (Util.isBlank(taskId)) {
            return failed("未获取到升级任务号");
        }

        // A blank id has already been rejected, so a null here means the task manager has no task
        // under this id.
        UpTask upTask = upService.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未获取到升级任务信息!");
        }

        //检测磁盘空间
        JSONObject checkDiskRes = checkDisk();
        // checkDisk reports failure with status 0 and success with status 1.
        if (checkDiskRes.getIntValue("status") == 0) {
            return checkDiskRes;
        }

        //检测服务器编码
        if (!UpSettingEnum.CLOSE_SERVER_ENCODING_CHECK.encryptEquals("1")) {
            // Runs unless CLOSE_SERVER_ENCODING_CHECK equals "1" by encryptEquals. Any returned
            // issue lines are joined with "，" into the failure message. An exception during
            // detection is only logged, so the start goes on.
            try {
                uplogger.info("开始检测服务器编码", true);
                List<String> lines = ScanForSystemIssues.detectServerEncoding();
                if (!CollectionUtils.isEmpty(lines)) {
                    return failed(ArrayUtil.join(lines.toArray(), "，").trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("服务器编码检测失败：" + e.getMessage());
            }
        } else {
            uplogger.info("服务器编码检测已跳过（closeServerEncodingCheck=1）", true);
        }

        try {
            // Unlike the encoding check, a failure while syncing maindb data blocks the start.
            DBUtil.syncMainDB();
        } catch (Exception e) {
            uplogger.info("同步基础数据中maindb信息出现异常" + e.getMessage());
            e.printStackTrace();
            return failed("同步基础数据中maindb信息出现异常" + e.getMessage());
        }

        // The init-script check runs after syncMainDB, since it reads the server main-database
        // lists.
        JSONObject checkInitSqlRes = checkInitSql();
        //检测安装初始化脚本
        if (checkInitSqlRes.getIntValue("status") == 0) {
            return checkInitSqlRes;
        }

        //检测恢复数据库是否配置
        JSONObject checkDbRestoreRes = UpHelper.checkDbRestore();
        // Only status 0 stops the start here; any other status lets it continue.
        if (checkDbRestoreRes.getIntValue("status") == 0) {
            return checkDbRestoreRes;
        }

        //E10服务自检
        try {
            // The E10 self check receives the task id, and any exception from it blocks the start.
            JSONObject checkRes = new UpE10ServerInfosCheck().check(taskId);
            if (checkRes.getIntValue("status") == 0) {
                return checkRes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("E10服务自检异常！" + e);
        }

        try {
            //清空内存中的重启服务记录
            taskManager.restartServerReturnMap.clear();
            // The same manual-skip-restart cleanup as before, repeated in the same try as clearing
            // the shared restart map on taskManager.
            if (!Util.isEmpty(UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getPropVal(""))) {
                //如果手工设置了不用重启服务器，则清除这个设置
                PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both the in-memory task and the stored record get the flag. Any exception is
            // replaced by a generic message and its cause is not logged.
            upTask.setDontExecuteSql(dontExecuteSql);
            upTaskRepository.setDontExecuteSqlInEm(dontExecuteSql, taskId);
        } catch (Exception e) {
            return failed("数据库保存信息出错!");
        }

        // 单机且禁用nacos时，使用导入的nacos配置
        String DISABLE_NACOS = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableNacos"), "");
        // The import runs only when NacosService reports standalone and disableNacos is exactly
        // "1". configProcess failures are returned using just their message.
        if (NacosService.isStandAlone() && "1".equals(DISABLE_NACOS)) {
            try {
                //nacos 配置处理
                configProcess();
            } catch (Exception e) {
                return failed(e.getMessage());
            }
        }

        String modifyBaseData = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "modifyBaseData"), "1");
        // The default is "1", so dataModify runs unless the setting says otherwise; dataModify
        // itself only acts for k8s or docker container types.
        if ("1".equals(modifyBaseData)) {
            //服务器数据修正
            try {
                dataModify();
            } catch (Exception e) {
                return failed(e.getMessage());
            }
        }

        //检测nacos地址问题
        try {
            // The default is "0", so the nacos address check runs unless the setting is "1".
            boolean closeNacosCheck = UpSettingEnum.CLOSE_NACOS_CHECK.getPropVal("0").equals("1");
            if (closeNacosCheck) {
                uplogger.info("nacos检测已关闭，跳过检测！");
            } else {
                uplogger.info("开始检测nacos配置信息");
                // If the check fails but no alarm results are returned, nothing is reported and
                // the start continues.
                if (NacosIpPortCheck4Alarm.checkNacosIpPort()) {
                    uplogger.info("nacos检测通过！");
                } else {
                    List<AlarmCheckResult> alarmCheckResults = NacosIpPortCheck4Alarm.getAlarmCheckResults();
                    if (!Util.isEmpty(alarmCheckResults)) {
                        String message = "";
                        for (AlarmCheckResult alarmCheckResult : alarmCheckResults) {
                            String alarmMessage = "";
                            if ("nacos".equalsIgnoreCase(alarmCheckResult.getServer())) {
                                // Entries for the nacos server itself show its address, while
                                // other servers show name, IP and the nacos they use. For example,
                                // a server "svc" at ip "x" with msg "m" gives "[svc(x)使用的nacos为m]
                                // 、 ". Every entry, including the last, ends with the separator.
                                alarmMessage = "[" + alarmCheckResult.getServer() + "地址为" + alarmCheckResult.getMsg() + "] 、 ";
                            } else {
                                alarmMessage = "[" + alarmCheckResult.getServer() + "(" + alarmCheckResult.getServerIp() + ")使用的nacos为" + alarmCheckResult.getMsg() + "] 、 ";
                            }
                            message += alarmMessage;
                        }
                        return UpHelper.failed("检测到如下服务使用的nacos地址不一致！" + message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("nacos检测出现异常！" + e.getMessage());
        }

        JSONObject checkShardingRes = null;
        //校验分库信息
        try {
            uplogger.info("开始分库信息校验");
            UpShardingManagerTools usmt = new UpShardingManagerTools();
            // An exception is turned into a failure JSON, so the status test below handles both
            // cases in the same way.
            checkShardingRes = usmt.upShardingCheck(request);
        } catch (Exception e) {
            e.printStackTrace();
            checkShardingRes = failed("分库信息校验失败，分库校验出错！" + e.getMessage());
        }

        if (checkShardingRes.getIntValue("status") != 1) {
            // When DONT_CHECK_SHADING_INFO equals "1", a failed sharding check is logged and
            // skipped. Otherwise the result is returned with an extra specialCommonTip field.
            if (!UpSettingEnum.DONT_CHECK_SHADING_INFO.encryptEquals("1")) {
                // 未配置跳过分库校验，直接返回失败
                checkShardingRes.put("specialCommonTip", " 【如有疑问，请联系性能组-张三】");
                return checkShardingRes;
            } else {
                uplogger.info("本次升级跳过分库信息校验！校验结果：" + checkShardingRes.toJSONString());
            }
        } else {
            uplogger.info("分库信息校验通过！");
        }

        //公共检测
        //升级成功的任务数不超过8次时进行公共检测
        //执行依据：升级任务状态为升级成功的任务数量
        if (!UpSettingEnum.CLOSE_PUBLIC_CHECK.encryptEquals("1")) {
            // The public check runs only while at most 8 tasks are in UPGRADE_SUCCESS status, or
            // none at all; from the ninth successful upgrade onward it is skipped.
            try {
                UpTaskMapper upTaskMapper = new UpTaskMapper();
                List<UpTaskDo> upTaskDos = upTaskMapper.queryByStatusInEm(Status.UPGRADE_SUCCESS.getKey());
                if (Util.isEmpty(upTaskDos) || upTaskDos.size() <= 8) {
                    // Only the "error" list of a failed detection can block the start; a failed
                    // result with no errors lets the upgrade continue.
                    MethodResultDTO<Map<String, List<String>>> dto = CommonDetectUtils.databaseDetect();
                    if (!dto.isSuccess()) {
                        String message = dto.getMessage();
                        Map<String, List<String>> map = dto.getData();

                        List<String> errorList = map.get("error");
                        if (!Util.isEmpty(errorList)) {
                            // PUBLIC_CHECK_EXCLUDE holds comma-separated entries of the form
                            // "param>signature".
                            List<String> excludeListTmp = Arrays.asList(UpSettingEnum.PUBLIC_CHECK_EXCLUDE.getPropVal("").split(","));
                            List<String> excludeList = new ArrayList<>();
                            UpDBUtils upDBUtils = new UpDBUtils();
                            // The commondb URL, with every run of non-alphanumeric characters
                            // removed, is the salt for checking each entry's signature.
                            Map<String, String> dbparamsMap = upDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
                            //利用url来判断是否是不同的基础库
                            String urlSecret2 = Util.null2String(dbparamsMap.get("url")).replaceAll("[^a-zA-Z0-9]+", "");
                            // An entry is accepted only if the MD5 of the stripped URL followed by
                            // the parameter equals the signature, so a change to the commondb URL
                            // makes all entries invalid. Entries without ">" are ignored silently.
                            // Entries that do not split into exactly two parts are skipped.
                            for (String exclude : excludeListTmp) {
                                if (!Util.isBlank(exclude) && exclude.contains(">")) {
                                    //校验排除项的签名
                                    String[] arr = exclude.split(">");
                                    if (arr.length != 2) {
                                        continue;
                                    }
                                    String skipParam = arr[0].trim();
                                    String urlSecret = arr[1].trim();
                                    if (new SecurityHelper.MD5Coder().getMD5ofStr(urlSecret2 + skipParam).equals(urlSecret)) {
                                        excludeList.add(skipParam);
                                    } else {
                                        uplogger.info("公共检测排除项配置已失效，如果公共库url发生变化，则会导致该配置失效：" + exclude);
                                    }
                                }
                            }
                            uplogger.info("公共检测排除项：" + excludeList);
                            Iterator<String> iterator = errorList.iterator();
                            while (iterator.hasNext()) {
                                String error = iterator.next();
                                // Each error is turned into comma-separated tokens so that an
                                // exclude matches only a whole word, regardless of case. For
                                // example, "table ab_c missing!" becomes ",TABLE,AB_C,MISSING,,",
                                // which contains ",AB_C," for the exclude "ab_c".
                                String result = ("," + error.replaceAll("[^a-zA-Z0-9_]+", ",") + ",").toUpperCase();
                                for (String exclude : excludeList) {
                                    if (!Util.isBlank(exclude) && result.contains("," + exclude.trim().toUpperCase() + ",")) {
                                        uplogger.info("因配置公共检测排除项（配置内容为：" + UpSettingEnum.PUBLIC_CHECK_EXCLUDE.getPropVal("") + "），已自动跳过检查出的错误项：" + exclude);
                                        iterator.remove();
                                        // One match is enough to drop the error, so the remaining
                                        // excludes are not tried.
                                        break;
                                    }
                                }
                            }
                            // A failure is reported only when errors remain after the excludes
                            // have been removed.
                            if (!Util.isEmpty(errorList)) {
                                return CommonDetectUtils.buildPublicDetectFailedResult(message, errorList);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception anywhere in the public check blocks the start.
                return failed("公共检测出现异常：" + e);
            }
        }

        // 下载更新包
        taskManager.downloadReconnectUpgradeCode(request);

        // The download call's outcome is not checked before this success is returned.
        return successed("开始升级！");
    }

    /**
     * 检测安装初始化脚本
     * 两种方案：一是从服务安装项目文件以及利用建库脚本来判断安装初始化脚本有没有错漏
     * 二是检测sql_file_log_info表中记录和服务所连接的库是否一致
     *
     * @return
     */
    private JSONObject checkInitSql() {
        // Collects the lowercased main-database names from every server's comma list, then syncs
        // the init-script records; an empty name set or a failed sync ends the check. When
        // CHECK_INITSQL_DIR is "1" (the default), names are removed if they appear in
        // sql_file_log_info, as subfolders of initsqlRootPath, or among the empty databases. Any
        // name left over causes a failure. For example, mainDb "ecology,Log" gives {ecology, log};
        // a table row "ECOLOGY" and a folder "log" remove both, so the check passes.
        try {
            Set<String> allDbNames = new HashSet<>();//服务对应的数据库名集合
            for (UpServerInfo usi : upServerInfoManager.getAllServerInfos()) {
                List<String> mainDbList = Util.commastr2List(Util.null2String(usi.getMainDb()).toLowerCase());
                if (!Util.isEmpty(mainDbList)) {
                    allDbNames.addAll(mainDbList);
                }
            }
            if (Util.isEmpty(allDbNames)) {
                return failed("获取服务对应的数据库列表失败，请检查基础数据是否正常！");
            }

            try {
                //同步安装初始化脚本的执行记录
                uplogger.info("开始调用同步安装初始化脚本数据接口。。。");
                // The sync runs even when the folder check is turned off, and a false result
                // blocks the start.
                boolean syncRes = DBUtil.syncSqlFile();
                uplogger.info("调用同步安装初始化脚本数据接口结束，返回结果：" + syncRes);
                if (!syncRes) {
                    return failed("同步安装初始化脚本数据失败！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("同步安装初始化脚本数据出现异常：" + e);
            }
            String checkInitSqlDir = UpSettingEnum.CHECK_INITSQL_DIR.getPropVal("1");
            if (checkInitSqlDir.equals("1")) {
                uplogger.info("###开启了校验安装初始化脚本功能");

                //命令执行了一次之后会在sql_file_log_info表中记录，排除libraryName出现的
                try {
                    SqlFileLogInfoMapper sqlFileLogInfoMapper = new SqlFileLogInfoMapper();
                    // Errors from this query are only printed, so these names must then be removed
                    // by the later sources.
                    List<String> allDbNamesInDB = sqlFileLogInfoMapper.getAllInstallDbList4Em();
                    if (!Util.isEmpty(allDbNamesInDB)) {
                        uplogger.info("数据库中记录到的安装初始化库名为：" + allDbNamesInDB);
                        for (String dbName_t : allDbNamesInDB) {
                            allDbNames.remove(Util.null2String(dbName_t).toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File initsqlDir = new File(GCONSTUClient.initsqlRootPath);
                // A missing root folder is only logged; the names still fail unless the
                // empty-database step removes them.
                if (!initsqlDir.exists()) {
                    uplogger.info("警告：安装时执行脚本记录全部丢失，环境不合法！！！");
                } else {
                    File[] dirs = initsqlDir.listFiles();

                    //排除安装文件目录中存在的库名
                    Set<String> dirsSet = new HashSet<>();
                    if (dirs != null && dirs.length != 0) {
                        for (int i = 0; i < dirs.length; i++) {
                            File dir = dirs[i];
                            // Only folders count, and their names are lowercased to match the
                            // database set.
                            if (!dir.isFile()) {
                                dirsSet.add(dir.getName().toLowerCase());
                            }
                        }
                        uplogger.info("安装文件目录中记录到的安装初始化库名为：" + dirsSet);
                        if (!Util.isEmpty(dirsSet)) {
                            allDbNames.removeAll(dirsSet);
                        }
                    } else {
                        uplogger.info("警告：安装时执行脚本记录全部丢失，环境不合法，无法升级！");
                    }
                }

                //排除新环境的名单
                try {
                    // Databases with no data are excused; errors from this lookup are only
                    // printed.
                    List<String> emptyDbNames = DBUtil.emptyDataDB();
                    if (!Util.isEmpty(emptyDbNames)) {
                        uplogger.info("排除的空库名为：" + emptyDbNames);
                        for (String emptyDb : emptyDbNames) {
                            allDbNames.remove(emptyDb.toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (allDbNames.size() > 0) {
                    return failed("当前环境服务中，存在数据库没有对应的安装执行脚本目录！有问题的库名为：" + allDbNames);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("检查数据库名是否一致出现异常：" + e.getMessage());
            return failed("检查数据库安装脚本目录出现异常：" + e.getMessage());
        }
        return successed("检查数据库安装脚本目录通过！");
    }

    /**
     * 服务器数据修正
     */
    private void dataModify() {
        // containerType defaults to "0", and only "k8s" or "docker" (any case) do any work; for
        // other types the method returns without changes.
        String containerType = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "containerType"), "0");
        if (StrUtil.equalsAnyIgnoreCase(containerType, "k8s", "docker")) {
            Map<String, Object> installPathInfos = new HashMap<>();
            UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
            List<UpServerInfo> e10ServerInfoList = null;
            try {
                e10ServerInfoList = upServerInfoManager.getE10ServerInfoList();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("获取服务列表失败：" + e.getMessage(), e);
            }
            // A failed lookup is rethrown above, so its cause reaches startUpgrade.
            assert e10ServerInfoList != null;
            // A server is added under its name only if its fixed container folder, dockerServer
            // plus the project name, exists on disk.
            e10ServerInfoList.forEach(upServerInfo -> {
                String serverName = upServerInfo.getServerName();
                String projectName = upServerInfo.getProjectName();
                // 容器的固定部署路径
                String installPath = GCONSTUClient.dockerServer + projectName;
                if (new File(installPath).exists()) {
                    installPathInfos.put(serverName, installPath);
                }
            });
            // The front-end folder, when present, is added under the fixed key "e10-front".
            if (new File(GCONSTUClient.dockerServer + "front").exists()) {
                installPathInfos.put("e10-front", GCONSTUClient.dockerServer + "front");
            }
            // A false result becomes an exception, and startUpgrade returns its message as the
            // failure.
            boolean result = ContainerServerInfoHelper.getInstance().formatServerData(installPathInfos);
            if (!result) {
                throw new RuntimeException("数据库修正失败");
            }
        }

    }


    /**
     * nacos 配置处理
     *
     * @throws Exception
     */
    private void configProcess() throws Exception {
        // 构建导入的配置文件路径
        String importPath = ConfigPath.IMPORT_NACOS_PATH + DateUtil.format(new Date(), "yyyyMMdd");
        // The import folder is named after today's date in yyyyMMdd form, so a folder from any
        // other day is not found.
        File importPathFile = FileUtil.file(importPath);
        if (!importPathFile.exists()) {
            throw new RuntimeException("未发现导入的Nacos配置");
        }

        // 获取导入文件路径下的所有文件
        File[] listFiles = importPathFile.listFiles();
        // An empty folder, or one that cannot be listed, gives the same error as a missing one.
        if (ArrayUtil.isEmpty(listFiles)) {
            throw new RuntimeException("未发现导入的Nacos配置");
        }

        // nacos 配置文件解密
        String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "configEncryptionEnabled"), "");
        // When configEncryptionEnabled is "1", each import file is read as UTF-8 and replaced in
        // place with the result of NacosSDK.getEncryptContent, called with false. Empty files and
        // files that fail are logged and left unchanged.
        if ("1".equals(enableConfigEncryption)) {
            for (File listFile : listFiles) {
                String content = FileUtil.readUtf8String(listFile);
                String name = listFile.getName();
                if (StrUtil.isEmpty(content)) {
                    LoggerUtil.writeInfoLog(name + "配置内容为空，已跳过");
                    continue;
                }

                String decryptContent = null;
                try {
                    decryptContent = NacosSDK.getEncryptContent(name, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), false);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, name + "配置文件解密失败");
                    continue;
                }

                FileUtil.writeUtf8String(decryptContent, listFile);
            }
        }

        // For each server, only files that already exist in its config-center folder are replaced,
        // matched by name from the import folder; import files with no matching name are not
        // copied.
        List<UpServerInfo> serverInfos = upServerInfoManager.getE10ServerInfoList();
        for (UpServerInfo serverInfo : serverInfos) {
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

            List<File> fileList = FileUtil.loopFiles(configPath);
            for (File file : fileList) {
                String name = file.getName();

                String prop = importPath + File.separator + name;
                if (new File(prop).exists()) {
                    // The file is copied into the folder with overwrite set to true, so the
                    // existing file is replaced.
                    FileUtil.copy(prop, configPath, true);
                }
            }
        }
    }

    /**
     * checkDiskInfo returns a map from IP to error text for servers that are short on disk space.
     * If any are listed, the logs of each are cleared, and a failure on one IP is logged without
     * stopping the rest. The disks are then checked again, and only the messages still present are
     * joined with "；" into the failure. An empty or null first result passes right away.
     */
    public JSONObject checkDisk() {
        try {
            List<String> errorDiskInfo = new ArrayList<>();
            Map<String, String> disCheckMap = upCheckServerUtil.checkDiskInfo();
            if (disCheckMap != null && disCheckMap.size() > 0) {
                new ClearLogHelper();
                for (String ip : disCheckMap.keySet()) {
                    try {
                        uplogger.info("开始清理" + ip + "服务器日志");
                        ClearLogHelper.clearServerLog(ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("清理" + ip + "服务器日志出现异常：" + e.getMessage());
                    }
                }
                // The first map is emptied before the second check replaces the variable.
                disCheckMap.clear();
                disCheckMap = upCheckServerUtil.checkDiskInfo();
                for (String ip : disCheckMap.keySet()) {
                    errorDiskInfo.add(disCheckMap.get(ip));
                }
            }

            if (errorDiskInfo.size() > 0) {
                return failed(String.join("；", errorDiskInfo) + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("检查磁盘空间出现异常：" + e.getMessage());
        }
        return successed("磁盘空间检查通过！");

    }


    /**
     * This and the other operations below do nothing in this state and return null, so callers get
     * no JSON result from them.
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
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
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
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
