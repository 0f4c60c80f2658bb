/*
 * Runs the checks that must pass before a container (docker or k8s) upgrade, and then either
 * creates a new upgrade task or reports the one already in progress. createTask is the entry
 * point. It checks the database, reloads environment info, syncs server ids and validates the
 * container markers, then hands off to createTask_docker. createTask_docker checks the license
 * customer, the sync flag, disk space, the build environment and the service directories, and
 * decides what to do from the current task set. createTask finally attaches any big-table warnings
 * from checkAllServerTableSizeGtN and stores the restart choice on the task. Every other state
 * operation in this class returns null.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.warnCenter.DataBaseOpHelper;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class DockerCreateTaskState extends DockerState {
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Synchronized on this state object, so concurrent calls through the same instance run the
     * checks and task creation one at a time. Each check returns on its first failure, so a later
     * check runs only when every earlier one has passed.
     */
    @Override
    public synchronized JSONObject createTask(HttpServletRequest request) {
        String containerType = Util.null2String(request.getAttribute("containerType"));
        // Defaults to "0" when the attribute is absent. It is written onto the task only after all
        // checks have run.
        String upgradeMonitorRestart = Util.null2String(request.getAttribute("upgradeMonitorRestart"),"0");

        try {
            // A missing setting maps to "", so the database test is skipped only when
            // disableExecuteSql is exactly "1".
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
            if (!"1".equals(disableExecuteSql)) {
                JSONObject testEteamsRes = UpHelper.testEteamsDbNewForWeb();
                // Status 0 marks a failed test, and the test's own JSON is returned unchanged so
                // the caller sees its message.
                if (testEteamsRes.getIntValue("status") == 0) {
                    return testEteamsRes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed(e.getMessage());
        }

        try {
            uplogger.info("开始加载环境信息");
            // Refreshes TaskManager.envInfo, which createTask_docker reads for the customer id, so
            // this must run before that method.
            TaskManager.reloadEnvInfo();
            uplogger.info("加载环境信息完成");
        } catch (Exception e) {
            e.printStackTrace();
            return failed("无法加载环境信息，创建任务失败，错误信息：" + e.getMessage());
        }
        try{
            uplogger.info("开始检测服务器编码", true);
            JsonResponse jsonResponse = ServiceUtil.syncEbServerId();
            // A null response counts as success; only an explicit non-success response stops task
            // creation.
            if(jsonResponse!=null && !jsonResponse.isSuccess()){
                return failed("修复eb数据失败,错误信息："+jsonResponse.getData());
            }
        }catch (Exception e){
            e.printStackTrace();
            return failed("修复eb数据异常,错误信息："+e.getMessage());
        }

        // With withJar set, the dockerServer directory check is skipped and only logged. Otherwise
        // a missing directory means the environment is not containerized.
        if(PlatformConfigHelper.withJar){
            LogUtil.writeLog("docker", "", "信创环境不检查versionUpgrade目录");
        }else {
            File dockerServerFile = new File(GCONSTUClient.dockerServer);
            if (!dockerServerFile.exists()) {
                return failed("非容器化环境不允许执行容器化升级操作！请进入非容器升级菜单进行升级！");
            }
        }

        // 判断当前环境是否有docker或k8s标识
        String envSign = StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType"), "no-container");
        File file = new File(ConfigPath.DOCKER_SERVER_PATH);
        // Example: with no containerType setting, envSign becomes "no-container". If
        // DOCKER_SERVER_PATH exists, the marker is rewritten to k8s and the call fails, asking for
        // a platform restart so the corrected marker is picked up.
        if ("no-container".equalsIgnoreCase(envSign) && file.exists()) {
            PropUtil.putSafeProperties(ConfigPath.UPGRADE_SETTING, "containerType", "k8s");
            return failed("当前环境标识错误，请手动重启运维平台修正");
        }

        // Only the docker and k8s keys are accepted; an empty or missing attribute also fails
        // here.
        if (!ContainerTypeEnum.DOCKER.getKey().equals(containerType) && !ContainerTypeEnum.K8S.getKey().equals(containerType)) {
            JSONObject errJson = failed("未识别的升级类型");
            return errJson;
        }

        // The result may be a success or a failure, and the big-table info below is merged into it
        // either way.
        JSONObject resJson = createTask_docker(request);

        //检查大表
        String closeBigTableCheck = UpSettingEnum.CLOSE_BIG_TABLE_CHECK.getPropVal("0");
        // Runs unless the setting is "1"; its default is "0".
        if (!"1".equals(closeBigTableCheck)) {
            try {
                JSONObject res = checkAllServerTableSizeGtN();
                // A status other than 1 means tables over the threshold were found. Their rows and
                // column definitions are added without changing the response status, so they act
                // as a warning. Exceptions are only logged.
                if (res.getIntValue("status") != 1) {
                    resJson.put("bigTableCheckInfo", res.get("bigTableCheckInfo"));
                    resJson.put("bigTableCheckInfoColumns", res.get("bigTableCheckInfoColumns"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("大表检测出现异常：" + e.getMessage());
            }
        }

        // If the response carries no task id, or no task matches it, the restart choice is not
        // stored anywhere.
        UpTask upTask = taskManager.getUpTaskByTaskId(Util.null2String(resJson.getString("taskId")));
        if (upTask != null) {
            upTask.setUpgradeMonitorRestart(upgradeMonitorRestart);
        }

        return resJson;
    }

    /**
     * Decides whether a task may be created, using the task snapshot taken at the start. With no
     * task it creates one, with one task it resumes or refuses, and with more than one it always
     * refuses.
     */
    private JSONObject createTask_docker(HttpServletRequest request) {
        String containerType = Util.null2String(request.getAttribute("containerType"));
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));
        Set<UpTask> taskSet = TaskManager.getAllTaskByType(null);
        try {
            // A blank customer id fails the call. An exception while reading it is only logged,
            // and the checks continue.
            if (Util.isBlank(TaskManager.envInfo.getCustomerId())) {
                return failed("无法获取客户信息，请检查license是否正常！");
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error("",e);
        }
        String syncFlag = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "syncFlag");
        // "1" means a file sync is running, and the upgrade must wait until it ends.
        if (Objects.equals(syncFlag, "1")) {
            return failed("文件同步中，请同步结束后重新升级");
        }
        List<UpServerInfo> e10ServerInfoList;
        try {
            e10ServerInfoList = upServerInfoManager.getE10ServerInfoList();
            String dockerRoot = ContainerUtil.ScanDockerRoot();
            // The space check is skipped when no docker root is found. Free space, in the units
            // DiskUtil returns, must be at least 1.5 per server and at least 5. Example: 4 servers
            // need 6, while 2 servers need 3, so the floor of 5 applies.
            if (!StrUtil.isEmpty(dockerRoot)) {
                Double freeDiskSpace = DiskUtil.getFreeDiskSpace(dockerRoot);
                int size = e10ServerInfoList.size();
                if (freeDiskSpace < size * 1.5) {
                    return failed(dockerRoot + "：Docker 存储空间不足");
                }
                if (freeDiskSpace < 5) {
                    return failed(dockerRoot + "：Docker 存储空间不足");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed(e.getMessage());
        }
        // Outside withJar, the image build environment is prepared first. The call is then
        // rejected if a nested build or nginx entry exists inside front/nginx/build. Under
        // withJar, only the connection is checked.
        if(!PlatformConfigHelper.withJar) {
            try {
                ContainerUtil.prepareImageBuildEnvironment();
                String errorFile1 = ConfigPath.DOCKER_SERVER_PATH + "front" +File.separator + "nginx" + File.separator + "build" + File.separator + "build";
                String errorFile2 = ConfigPath.DOCKER_SERVER_PATH + "front" +File.separator + "nginx" + File.separator + "build" + File.separator + "nginx";

                if(new File(errorFile1).exists()){
                    return failed(errorFile1+" 文件存在异常");
                }
                if(new File(errorFile2).exists()){
                    return failed(errorFile2+" 文件存在异常");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed(e.getMessage());
            }
        }else {
            try {
                ContainerUtil.checkConnection();
            } catch (Exception e) {
                return failed(e.getMessage());
            }
        }
        // Defaults to "1", so the service-directory check runs unless it is turned off explicitly.
        String checkServerFile = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "checkServerFile"),"1");
        if("1".equals(checkServerFile)) {
            List<String> list = new ArrayList<>();
            assert e10ServerInfoList != null;
            // Every project except leveldb must have a directory under dockerServer. The server
            // names of any missing ones are collected.
            e10ServerInfoList.stream().filter(f -> !f.getProjectName().contains("leveldb")).forEach(upServerInfo -> {
                String projectName = upServerInfo.getProjectName();
                String serverPath = GCONSTUClient.dockerServer + projectName;
                String serverName = upServerInfo.getServerName();
                File file = new File(serverPath);
                if (!file.exists()) {
                    list.add(serverName);
                }
            });
            boolean buildExist = new File(GCONSTUClient.dockerServer + "build").exists();
            boolean frontExist = new File(GCONSTUClient.dockerServer + "front").exists();
            // In an older layout, build sits directly under dockerServer and no front exists. That
            // build is moved into front/nginx before the front check below, so the environment can
            // pass it.
            if (buildExist && !frontExist) {
                FileUtil.mkdir(GCONSTUClient.dockerServer + "front" + File.separator + "nginx");
                FileUtil.move(new File(GCONSTUClient.dockerServer + "build"), new File(GCONSTUClient.dockerServer + "front" + File.separator + "nginx"), true);
            }
            // A missing front/nginx/build is reported as e10-front alongside any missing services.
            if (!new File(GCONSTUClient.dockerServer + "front" + File.separator + "nginx" + File.separator + "build").exists()) {
                list.add("e10-front");
            }
            if (!CollectionUtils.isEmpty(list)) {
                return failed("检测到环境缺少以下docker服务：" + list + "请联系开发人员处理");
            }
        }
        // With no tasks, a new task is created that records K8S as its container type and the
        // requesting IP.
        if (taskSet.size() == 0) {
            UpTask upTask = taskManager.createUpTask();
            upTask.setContainerType(ContainerTypeEnum.K8S);
            upTask.setIp(Util.null2String(UpHelper.getRequestIp(request)));
            JSONObject resObj = successed("升级前检查完成!");
            resObj.put("taskId", upTask.getTaskId());
            return resObj;
        } else if (taskSet.size() == 1) {
            UpTask upTask = new ArrayList<>(taskSet).get(0);
            JSONObject resObj;
            // A single task still at CREATE_TASK or START_UPGRADE is reused, and its id is
            // returned as a success.
            if (upTask.getStatus() == Status.CREATE_TASK || upTask.getStatus() == Status.START_UPGRADE) {
                resObj = successed("升级前检查完成!");
                resObj.put("taskId", upTask.getTaskId());
            } else {
                String requestIp = UpHelper.getRequestIp(request);
                String dbTaskIp = upTask.getIp();
                try {
                    // The IP from the last stored task row replaces the in-memory IP when checking
                    // the reconnect code. If the lookup throws, the in-memory IP is kept.
                    UpTaskDo upTaskDo = new UpTaskMapper().getLastOne();
                    dbTaskIp = upTaskDo.getIp();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A direct takeover is refused only when all three of these hold: the task is past
                // or not at UPLOAD_PACKAGE, the request IP is blank or differs from the task IP,
                // and no matching reconnect code was given. In that case the same container type
                // gets a reconnect-code button; a different type is told it cannot take over.
                if (upTask.getStatus()!=Status.UPLOAD_PACKAGE && (Util.isBlank(requestIp) || !upTask.getIp().equals(requestIp)) && (Util.isBlank(reconnectUpgradeCode) || !TaskManager.reconnectCode(dbTaskIp, upTask.getTaskId()).equals(reconnectUpgradeCode))) {
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed( upTask.getCurrentTaskMsgNew(request));
                        resObj.put("showReconnectUpgradeCodeBtn", 1);
                        resObj.put("specialCommonTip", "");
                    } else {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) +
                                "无法从当前页面接回！");
                    }
                } else {
                    // Here the task is at UPLOAD_PACKAGE, the IP matches, or a valid code was
                    // supplied. The same container type gets reconnectUpgradeFlag 1; a different
                    // type gets 0. Both receive the task id.
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "是否需要跳转到该任务继续升级？");
                        resObj.put("reconnectUpgradeFlag", 1);
                        resObj.put("reconnectTaskId", upTask.getTaskId());
                    } else {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) +
                                "无法从当前页面接回！");
                        resObj.put("reconnectUpgradeFlag", 0);
                        resObj.put("reconnectTaskId", upTask.getTaskId());
                    }
                }
                // Added to every response for an unfinished task, so the page can show that task's
                // current step.
                resObj.put("currentStep", upTask.getStatus().getKey());
            }
            return resObj;
        } else {
            // More than one unfinished task is treated as an abnormal state, and creation is
            // refused.
            String msg = "当前服务有" + taskSet.size() + "个未完成的升级任务正在处理！系统升级存在异常，请联系管理员进行排查";
            return failed(msg);
        }
    }

    /**
     * Lists tables larger than the configured size in GB for display. A table list means failure,
     * and an empty list means success. Exceptions are printed and rethrown for the caller to
     * handle.
     */
    public JSONObject checkAllServerTableSizeGtN() {
        try {
            String checkTableSizeGtNgb = UpSettingEnum.CHECK_TABLES_SIZE_GT_NGB.getPropVal("50") ;
            // The default is 50. The value is rounded up, so "12.3" becomes 13. A non-numeric
            // setting throws here, and createTask catches it and logs it.
            double number = Double.parseDouble(checkTableSizeGtNgb);
            double roundedNumber = Math.ceil(number);
            int gtNgb = (int) roundedNumber;
            List<TableSize> list = DataBaseOpHelper.checkEcTableSizeGtN4Upgrade(gtNgb);
            if (Util.isEmpty(list)) {
                return successed("数据库大表检测通过");
            } else {
                JSONObject resJson = failed("数据库大表检测不通过");
                resJson.put("bigTableCheckInfo", list);
                resJson.put("bigTableCheckInfoColumns", getBigTableCheckInfoColumns());
                return resJson;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the three table columns, each 20% wide, that the page uses to display the big-table
     * rows.
     */
    public static JSONArray getBigTableCheckInfoColumns() {
        JSONArray coloums = new JSONArray();
        UpHelper.addColoum("表名", "tableName", "20%", coloums);
        UpHelper.addColoum("库名", "tableSchema", "20%", coloums);
        UpHelper.addColoum("大小（GB）", "sizeGb", "20%", coloums);
        return coloums;
    }

    /**
     * This state handles only task creation, and the remaining operations return null.
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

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
    public JSONObject productImage(HttpServletRequest request) {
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
