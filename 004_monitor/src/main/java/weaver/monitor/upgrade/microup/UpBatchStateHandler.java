/*
 * Runs an upgrade task through a fixed series of steps, each handled by a State object looked up
 * in the shared static stateMap by the task's current Status. Each public step method fetches the
 * UpTask for the request's taskId from the TaskManager singleton and calls the matching method on
 * that status's State. When the result's "status" is 1, it moves the task to the next Status with
 * changeStatus. The interactive steps run from CREATE_TASK through CUSTOMER_VERIFY_DBBAK.
 * autoUpgrade then loops over the remaining steps in an order chosen by the task's UpPolicyEnum.
 * The static AtomicBoolean-style flag UpTask.isAutoUpgradeRunning and upgradeLock keep two
 * automatic runs from starting at once, and pollers such as getUpgradeMessage read that flag and
 * the task's stored result.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.impl.BakDBState;
import weaver.monitor.upgrade.microup.impl.BakFileState;
import weaver.monitor.upgrade.microup.impl.CheckDBState;
import weaver.monitor.upgrade.microup.impl.CreateTaskState;
import weaver.monitor.upgrade.microup.impl.ExecuteSqlState;
import weaver.monitor.upgrade.microup.impl.LastWorkState;
import weaver.monitor.upgrade.microup.impl.OverwriteFileState;
import weaver.monitor.upgrade.microup.impl.RestartServerState;
import weaver.monitor.upgrade.microup.impl.SelectServersState;
import weaver.monitor.upgrade.microup.impl.StartUpgradeState;
import weaver.monitor.upgrade.microup.impl.StopServerState;
import weaver.monitor.upgrade.microup.impl.TransferPackageState;
import weaver.monitor.upgrade.microup.impl.UnzipPackageState;
import weaver.monitor.upgrade.microup.impl.UpgradeSuccess;
import weaver.monitor.upgrade.microup.impl.UploadPackageState;
import weaver.monitor.upgrade.microup.impl.VerifyCheckCodeState;
import weaver.monitor.util.Util;

/**
 * Eagerly built singleton: it keeps no task data of its own, since every UpTask comes from
 * TaskManager, and its only shared mutable state is the static stateMap and the static flags and
 * page id on UpTask.
 */
public class UpBatchStateHandler{
    /**
     * 初始化状态流转map
     */
    private static Map<Enum<Status>, State> stateMap = null;
    /**
     * Every method resolves tasks through this TaskManager, and status transitions go through its
     * changeStatus(taskId, from, to).
     */
    private TaskManager taskManager = TaskManager.getInstance();
    private static Logger logger = LogManager.getLogger(UpBatchStateHandler.class);
    /**
     * Upgrade log written alongside the log4j logger; the boolean passed to info in some calls is
     * forwarded as given.
     */
    private static UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * Guards the check-then-set of UpTask.isAutoUpgradeRunning in autoUpgrade, so two requests
     * cannot both see false and start a run.
     */
    private static final Object upgradeLock = new Object();
    /**
     * Filling stateMap here works only because the static initializer "stateMap = null" appears
     * above "instance" and therefore runs first. If instance were declared before stateMap, the
     * later null assignment would wipe the map the constructor built.
     */
    private UpBatchStateHandler() {
        initParams();
    }

    /**
     * Created during class initialization, so the map is ready before getInstance can be called.
     */
    private static UpBatchStateHandler instance = new UpBatchStateHandler();

    public static UpBatchStateHandler getInstance() {
        return instance;
    }


    /**
     * 初始化状态类mapper
     */
    public void initParams() {
        // Builds a new map each call, so entries created with new are fresh objects, while entries
        // taken from getInstance() are whatever those factories return. The rebuild is visible to
        // every caller because the field is static.
        stateMap = new ConcurrentHashMap<>();
        stateMap.put(Status.CREATE_TASK, new CreateTaskState());
        stateMap.put(Status.START_UPGRADE, new StartUpgradeState());
        stateMap.put(Status.UPLOAD_PACKAGE, new UploadPackageState());
        stateMap.put(Status.VERIFY_CHECKCODE, VerifyCheckCodeState.getInstance());
        stateMap.put(Status.TRANSFER_PACKAGE, new TransferPackageState());
        stateMap.put(Status.SELECT_SERVERS, new SelectServersState());
        stateMap.put(Status.STOP_SERVER, StopServerState.getInstance());
        stateMap.put(Status.CHECK_DB, new CheckDBState());
        // CHECK_DB and CUSTOMER_VERIFY_DBBAK each get their own CheckDBState object, so checkdb
        // and customerVerifyDbBak run on separate instances.
        stateMap.put(Status.CUSTOMER_VERIFY_DBBAK, new CheckDBState());
        stateMap.put(Status.UNZIP_PACKAGE, UnzipPackageState.getInstance());
        stateMap.put(Status.BAK_FILES, BakFileState.getInstance());
        stateMap.put(Status.OVERWRITE_FILE, OverwriteFileState.getInstance());
        stateMap.put(Status.BAK_DB, BakDBState.getInstance());
        stateMap.put(Status.EXECUTE_SQL, ExecuteSqlState.getInstance());
        stateMap.put(Status.UPGRADE_SUCCESS, UpgradeSuccess.getInstance());
        stateMap.put(Status.RESTART_SERVER, RestartServerState.getInstance());
        stateMap.put(Status.LAST_WORK, LastWorkState.getInstance());
    }

    /**
     * 创建任务流程
     * 1. 创建updateTask对象
     *
     * @param request
     * @return
     */
    public JSONObject createTask(HttpServletRequest request) {
        // Delegates creation to the CREATE_TASK state. On success (status 1) it reads the new
        // taskId and advances the task to START_UPGRADE. On failure it marks the response with
        // TaskManager.ErrorTaskId, which stopUpgrade later recognises as a page that has no task
        // to cancel.
        JSONObject obj = stateMap.get(Status.CREATE_TASK).createTask(request);
        if (obj.getIntValue("status") == 1) {
            String taskId = obj.getString("taskId");
            // The task is looked up only on the success path, where the state has just returned a
            // taskId for it.
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            //更新升级任务状态:创建新任务->准备升级
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.START_UPGRADE);
            obj.put("upgradeMonitorRestart", upTask.getUpgradeMonitorRestart());
        } else {
            obj.put("taskId", TaskManager.ErrorTaskId);
        }
        return obj;
    }

    /**
     * Checks a reconnect code against TaskManager.reconnectCode(ip, taskId), computed from the
     * most recent stored task, and then runs createTask. It reports success only when that result
     * carries a non-blank reconnectTaskId and reconnectUpgradeFlag 1. Every other outcome,
     * including any exception, ends in the same "接回失败" failure.
     */
    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) {
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));
        // null2String turns a missing attribute into a string first, so trim cannot hit null; a
        // value made only of spaces is rejected here too.
        if (Util.isBlank(reconnectUpgradeCode.trim())) {
            return UpHelper.failed("接回码不合法！");
        }
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        try {
            UpTaskDo upTaskDo = upTaskMapper.getLastOne();
            String taskId = upTaskDo.getTaskId();
            String curCode = TaskManager.reconnectCode(upTaskDo.getIp(), taskId);
            // A code built for an older task, or for another IP, no longer matches the latest
            // task's code and is refused.
            if (!reconnectUpgradeCode.equals(curCode)) {
                return UpHelper.failed("接回码已失效！");
            }
            JSONObject obj = this.createTask(request);
            if (!Util.isBlank(obj.getString("reconnectTaskId")) && obj.getIntValue("reconnectUpgradeFlag") == 1) {
                // Status is forced to 1 because the caller treats this reply as a successful
                // reconnect, whatever status createTask put in it.
                obj.put("status", 1);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return UpHelper.failed("接回失败！");
    }


    /**
     * 开始执行升级任务
     *
     * @param request
     * @return
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        // Runs the state for the task's current status, which is START_UPGRADE after createTask.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).startUpgrade(request);
        if (obj.getIntValue("status") == 1) {
            uplogger.info("############################批量升级任务开始(" + taskId + ")v" + TaskManager.toolVersion + "############################", true);
            try {
                // On success the state map is rebuilt before the task is saved and moved to
                // UPLOAD_PACKAGE, so states created with new begin this task without data from
                // earlier tasks. An exception here is only logged, and the caller still receives
                // the status-1 reply.
                this.initParams();
                taskManager.saveUpTask(upTask);
                //更新升级任务状态:准备升级->上传升级包
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        }
        return obj;
    }

    /**
     * 上传升级包：
     * 1、选择已上传的升级包
     * 2、上传新的升级包
     *
     * @param request
     * @return
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        // These three package listings delegate straight to UpPackageFileUtil and neither read nor
        // change any task status.
        return new UpPackageFileUtil().getUploadPackage(request);
    }

    /**
     * 获取历史升级包列表
     *
     * @param request
     * @return
     */
    public JSONObject getHistoryPackage(HttpServletRequest request) {
        return new UpPackageFileUtil().getHistoryPackageWithPage(request);
    }

    /**
     * 获取本地升级包列表
     *
     * @param request
     * @return
     */
    public JSONObject getLocalPackage(HttpServletRequest request) {
        return new UpPackageFileUtil().getLocalPackageWithPage(request);
    }

    /**
     * 加载快速处理功能列表
     *
     * @param request
     * @return
     */
    public JSONObject fastDealConfig(HttpServletRequest request) {
        return UpHelper.fastDealConfig(request);
    }


    /**
     * Builds two display lines: a task number and a customer id. With useDate "1" the task number
     * is replaced by today's date, for example "2024-05-01" shape from the "yyyy-MM-dd" pattern.
     * The customer id stays "" when taskManager.envInfo is null.
     */
    public JSONObject fastDealInfo(HttpServletRequest request) {

        String useDate = Util.null2String(request.getAttribute("useDate"));
        String taskId = Util.null2String(request.getAttribute("taskId"));
        if ("1".equals(useDate)) {
            taskId = DateUtil.format(new Date(), "yyyy-MM-dd");
        }
        JSONObject resJson = UpHelper.successed("获取快速处理信息成功！");


        JSONArray jsonArray = new JSONArray();
        try {
            String customId = "";
            if (null != taskManager.envInfo) {
                customId = Util.null2String(taskManager.envInfo.getCustomerId());
            }
            jsonArray.add("任务号：" + taskId);
            jsonArray.add("客户编号：" + customId);
            resJson.put("data", jsonArray);
        } catch (Exception e) {
            // A failure while reading env info still returns the success message, with the error
            // text as the only extra data line.
            jsonArray.add("获取信息失败：" + e);
            resJson.put("data", jsonArray);
        }
        return resJson;
    }

    /**
     * 上传升级包：
     * 1、选择已上传的升级包
     * 2、上传新的升级包
     *
     * @param request
     * @return
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        // Only delegates to the current state, with no status change. The task leaves
        // UPLOAD_PACKAGE through weaverPackageUpNext, and reChoosePackage brings it back.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        request.setAttribute("taskId", taskId);
        return stateMap.get(upTask.getStatus()).uploadPackage(request);
    }

    /**
     * 智能补丁下一步：
     * 1、选择智能补丁下一步
     *
     * @param request
     * @return
     */
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // On success the task moves to VERIFY_CHECKCODE from whatever status it held.
        JSONObject obj = stateMap.get(upTask.getStatus()).weaverPackageUpNext(request);
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:->验证校验码
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.VERIFY_CHECKCODE);
        }
        return obj;
    }


    /**
     * 验证校验码
     *
     * @param request
     * @return
     */
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // On success, a result whose needUpgradeEmonitor is "1" re-sets VERIFY_CHECKCODE, so the
        // task waits at this step. Any other value moves it on to SELECT_SERVERS.
        JSONObject obj = stateMap.get(upTask.getStatus()).verifyCheckCode(request);
        if (obj.getIntValue("status") == 1) {
            //需升级emonitor时停留在验证校验码，否则进入选择需升级的服务
            if ("1".equals(Util.null2String(obj.getString("needUpgradeEmonitor")))) {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.VERIFY_CHECKCODE);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.SELECT_SERVERS);
            }
        }
        return obj;
    }

    /**
     * 重新选择补丁包
     *
     * @param request
     * @return
     */
    public JSONObject reChoosePackage(HttpServletRequest request) {
        // Rewinds to UPLOAD_PACKAGE unconditionally, whatever the current status, and always
        // reports success.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        return UpHelper.successed("已将升级状态改为上传文件成功");
    }

    /**
     * 根据taskId 获取所有原子服务
     *
     * @param request
     * @return
     */
    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Read-only query through the current state; the status is left unchanged.
        JSONObject obj = stateMap.get(upTask.getStatus()).getAllServers(request);
        return obj;
    }

    /**
     * 选择需要升级的服务
     *
     * @param request
     * @return
     */
    public JSONObject selectServers(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // On success the task moves to TRANSFER_PACKAGE, where transferPackage picks it up.
        JSONObject obj = stateMap.get(upTask.getStatus()).selectServers(request);
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:选择需升级的服务->分发升级包
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.TRANSFER_PACKAGE);
        }
        return obj;
    }

    /**
     * 下载文件变动日志
     *
     * @param request
     * @return
     */
    public JSONObject downloadFileChangeLog(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // The taskId becomes part of a file name further down, so any id containing '/' or '\' is
        // rejected. For example, "a/b" fails here, while a null taskId passes this check.
        if (taskId != null && (taskId.indexOf('/') >= 0 || taskId.indexOf('\\') >= 0)) {
            return UpHelper.failed("任务号不合法！");
        }

        FileUtils fileUtils = new FileUtils();

        try {
            UpgradeReportUtil reportUtil = new UpgradeReportUtil();
            // Only the FILE_CHANGE report is used; a null or empty report means there is nothing
            // to write and ends the call.
            JSONObject jsonObj = reportUtil.loadReportByType(taskId, UpgradeReport.ReportEnum.FILE_CHANGE);

            if (jsonObj == null || jsonObj.isEmpty()) {
                return UpHelper.failed("未发现文件变动，无需下载！");
            }
            // Both the working log under GCONSTUClient.fileChangeLogPath and its copy under the
            // web app's download directory use the same name, built from TimeUtil.date(3) and the
            // taskId.
            String fileChangeLogName = "filechangeLog_" + TimeUtil.date(3) + "_" + taskId + ".txt";
            String fileChangeLogPath = GCONSTUClient.fileChangeLogPath + fileChangeLogName;

            String downloadFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + fileChangeLogName;

            File file = new File(fileChangeLogPath);

            // The file is created only when missing; a creation failure returns at once with the
            // exception message.
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return UpHelper.failed("创建文件变动日志出现异常！" + e.getMessage());
                }
            }
            String reportMain = jsonObj.getString("reportMain");
            // Writes the report's main line first, then four lines per detail entry (server name,
            // ip, type, content). The content line ends with extra blank lines that separate one
            // entry from the next.
            FileUtils.writeStringToFile(file, reportMain + "\n", "utf-8", true);
            JSONArray reportDetail = jsonObj.getJSONArray("reportDetail");
            for (int i = 0; i < reportDetail.size(); i++) {
                JSONObject detailObj = reportDetail.getJSONObject(i);
                FileUtils.writeStringToFile(file, "服务名：" + detailObj.getString("serverName") + "\n", "utf-8", true);
                FileUtils.writeStringToFile(file, "ip：" + detailObj.getString("ip") + "\n", "utf-8", true);
                FileUtils.writeStringToFile(file, "概述：" + detailObj.getString("detailType") + "\n", "utf-8", true);
                FileUtils.writeStringToFile(file, "变动详情：" + detailObj.getString("content") + "\n\n\n", "utf-8", true);
            }
            // 复制指定路径，到下载路径
            UpFileUtil.copyFile(new File(fileChangeLogPath), new File(downloadFilePath));

            JSONObject resJson = UpHelper.successed("获取文件变动报告成功！");
            resJson.put("filename", fileChangeLogName);
            resJson.put("fullpath", downloadFilePath);
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("下载文件变动日志失败！" + e.getMessage());
        }
    }


    /**
     * 分发升级包
     *
     * @param request
     * @return
     */
    public JSONObject transferPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // On success the task advances to CHECK_DB. On failure only NO_CONTAINER tasks fall back
        // to SELECT_SERVERS so servers can be chosen again, while other container types stay at
        // TRANSFER_PACKAGE.
        JSONObject obj = stateMap.get(upTask.getStatus()).transferPackage(request);
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:分发升级包->验证数据库
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.CHECK_DB);
        } else if (upTask.getContainerType() == ContainerTypeEnum.NO_CONTAINER) {
            //非容器化:分发失败时退回选取服务
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.SELECT_SERVERS);
        }

        return obj;
    }

    /**
     * 验证数据库
     *
     * @param request
     * @return
     */
    public JSONObject checkdb(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // On success the task moves to CUSTOMER_VERIFY_DBBAK, where an administrator confirms the
        // customer's backup.
        JSONObject obj = stateMap.get(upTask.getStatus()).checkDB(request);
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:验证数据库->提示客户数据库备份
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.CUSTOMER_VERIFY_DBBAK);
        }
        // The backup download address is added to every reply, success or failure. It is built
        // from the cluster's local intranet IP.
        obj.put("downloadUrl4BakDb", "http://" + AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE() + ":9081/cd/downloadFile?fileName=upgrade-dbbak");
        return obj;
    }

    /**
     * 管理员确认客户备份数据库
     *
     * @param request
     * @return
     */
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // After a confirmed backup, a rehearsal task (isPreUpgrade 1) jumps straight to
        // UPGRADE_SUCCESS and returns. Any other task moves to UNZIP_PACKAGE under either policy,
        // which starts the automatic steps.
        JSONObject obj = stateMap.get(upTask.getStatus()).customerVerifyDbBak(request);
        if (obj.getIntValue("status") == 1) {
            //预演直接完成
            if(upTask.getIsPreUpgrade() == 1){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
                return obj;
            }
            //更新升级任务状态:确认数据库备份->解压升级包
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UNZIP_PACKAGE);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UNZIP_PACKAGE);
            }

        }

        return obj;
    }


    /**
     * Polling endpoint. Status 1 carries a final result, status 2 means still running, waiting or
     * an error while polling, and failures come from UpHelper.failed. Any exception, including the
     * empty-list get(0) below, becomes a status-2 reply.
     */
    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        try {
            String taskId = (String) request.getAttribute("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // A task no longer held in memory is judged by its first stored record:
            // UPGRADE_SUCCESS reports completion, and any other status reads as cancelled.
            if (upTask == null) {
                UpTask savedUpTask = new UpTaskRepositoryImpl().getListInEm(taskId).get(0);
                if (savedUpTask.getStatus() == Status.UPGRADE_SUCCESS) {
                    return new JSONObject().fluentPut("status", 1).fluentPut("message", "自动升级已完成");
                }
                return UpHelper.failed("升级已取消");
            } else if (!upTask.getIp().equals(UpHelper.getRequestIp(request)) && upTask.isIpChanged()) {
                upTask.setIpChanged(false);
                return UpHelper.failed("升级IP发生改变，升级已被IP为" + upTask.getIp() + "用户接回!");
            } else {
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
                } else if (upTask.getUpgradeResultJson() != null) {
                    // The one-second pause and second check of the flag keep a result left from an
                    // earlier run from being returned while a new run has just started.
                    Thread.sleep(1000);
                    if (UpTask.isAutoUpgradeRunning.get()) {
                        return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
                    } else {
                        return upTask.getUpgradeResultJson();
                    }
                } else {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "未升级，也未获取到信息");
                }
            }
        } catch (Exception e) {
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "获取升级信息出现异常：" + e);
        }
    }

    /**
     * operationType may be blank, "retry", "continue" or "reconnect"; anything else is refused
     * with status 0. The run happens synchronously in this request thread through autoUpgradeMain,
     * so the reply reflects the finished run, except when another run already holds the flag.
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        /**
         * operationType=continue/reconnect/retry
         * */
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (operationType.equals("reconnect")) {
            // For a reconnect, a notice goes over the task's websocket to the request's
            // targetPage, or to the stored UpTask.targetPage when the request has none.
            upTask.webSocket.send(new WSMsgBody(taskId, "正在准备接回升级程序，请稍等..."), Util.isBlank(targetPage) ? UpTask.targetPage : targetPage, 20L);
        }
        // Unlocked fast path: a request arriving during a run returns status 2 without waiting for
        // upgradeLock.
        if (UpTask.isAutoUpgradeRunning.get()) {
            return new JSONObject().fluentPut("status", 2).fluentPut("message", operationType.equals("reconnect") ? "接回成功！" : "升级中...");
        }
        synchronized (upgradeLock) {
            // The check is repeated under the lock because another request may have set the flag
            // between the fast-path check and acquiring the lock.
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            }

            if (!Util.isBlank(targetPage)) {            //前端传来后端页面唯一标识
                // The remembered page id is what stopUpgrade compares against, so that closing an
                // older page does not cancel the task.
                UpTask.targetPage = targetPage;
            }
            boolean needAutoUpgrade = false;

            if (Util.isBlank(operationType)) {
                needAutoUpgrade = true;
            } else if (operationType.equals("retry") || operationType.equals("continue")) {
                needAutoUpgrade = true;
            } else if (operationType.equals("reconnect")) {
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "接回成功！");
                }
                needAutoUpgrade = true;
                // A reconnect continues as "retry", so autoUpgradeMain and the states never see
                // "reconnect".
                request.setAttribute("operationType", "retry");
            } else {
                return new JSONObject().fluentPut("status", 0).fluentPut("message", "未识别的升级类型！");
            }

            if (needAutoUpgrade) {
                // The flag is set before the run and cleared after it, both on normal return and
                // on exception. Only a status-0 result is stored on the task, which is where
                // getUpgradeMessage reads it.
                UpTask.isAutoUpgradeRunning.set(true);
                try {
                    JSONObject autoUpgradeResJson = this.autoUpgradeMain(request);
                    UpTask.isAutoUpgradeRunning.set(false);
                    if (autoUpgradeResJson.getIntValue("status") == 0) {
                        upTask.setUpgradeResultJson(autoUpgradeResJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UpTask.isAutoUpgradeRunning.set(false);
                    uplogger.info("自动升级出现异常" + e, true);
                    logger.error("", e);
                }
            }
            // Once the run is over, a stored status-1 result is returned, no stored result yields
            // the status-2 waiting reply, and any other stored result is wrapped in a status-0
            // reply with its JSON.
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            } else {
                if (upTask.getUpgradeResultJson() != null && upTask.getUpgradeResultJson().getIntValue("status") == 1) {
                    return upTask.getUpgradeResultJson();
                } else if (upTask.getUpgradeResultJson() == null) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "等待消息中。。。。");
                }
                return new JSONObject().fluentPut("status", 0).fluentPut("message", "执行了升级动作，但是isAutoUpgradeRunning=false,信息为：" + (upTask.getUpgradeResultJson() == null ? "null" : upTask.getUpgradeResultJson().toJSONString()));
            }
        }
    }

    /**
     * Runs automatic steps one at a time until the task reaches UPGRADE_SUCCESS or a step returns
     * a status other than 1. It is synchronized on the singleton, so concurrent callers run it one
     * after another. A rehearsal task skips every step and goes straight to upgradeSuccess.
     */
    public synchronized JSONObject autoUpgradeMain(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String operationType = Util.null2String(request.getAttribute("operationType"));
        //预演的特殊处理
        if(upTask.getIsPreUpgrade() == 1){
            uplogger.info(("升级任务" + taskId + "为升级预演，直接完成！"));
            return upgradeSuccess(request);
        }
        /**
         * operationType=continue/reconnect/retry
         * */

        if (operationType.equals("reconnect") && UpTask.isAutoUpgradeRunning.get()) {
            return UpHelper.failed("重复执行的升级进程");
        }
        JSONObject resObj = null;
        try {
            while (upTask.getStatus() != Status.UPGRADE_SUCCESS) {
                // DEFAULT tasks use doAutoUpgrade's step order and other policies use
                // doAutoUpgrade4Node. When the OPEN_HALF_UP_MANUAL_CONFIRM setting is "1" (default
                // "0") and the current batch is above 1, doAutoUpgrade4Node2 is used instead,
                // since those batches resume at STOP_SERVER.
                if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                    resObj = doAutoUpgrade(request);
                } else {
                    if(UpSettingEnum.OPEN_HALF_UP_MANUAL_CONFIRM.getPropVal("0").equals("1") && upTask.getCurrentBatch() > 1) {
                        uplogger.info("已开启openHalfUpManualConfirm，并且非第一批次，走特殊处理步骤，即将进入步骤：" + upTask.getStatus().getName());
                        resObj = doAutoUpgrade4Node2(request);
                    } else {
                        resObj = doAutoUpgrade4Node(request);
                    }
                }
                if (resObj.getIntValue("status") != 1) {
                    break;
                } else {
                    // After a successful step the operationType is cleared, so a "continue" or
                    // "retry" applies only to the first step resumed and not to the steps after
                    // it.
                    request.setAttribute("operationType", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("自动升级过程出现异常！" + ExceptionUtil.stacktraceToString(e));
            resObj = UpHelper.failed("自动升级过程出现异常！" + e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            uplogger.info("自动升级过程出现异常！" + ExceptionUtil.stacktraceToString(e));
            resObj = UpHelper.failed("自动升级过程出现异常！检测到环境有问题！" + e);
        }
        // resObj stays null only when the loop never ran, meaning the task was already at
        // UPGRADE_SUCCESS. That case and a final status of 1 both finish through upgradeSuccess.
        if (resObj == null || resObj.getIntValue("status") == 1) {
            return upgradeSuccess(request);
        } else {
            // The continue/retry prompts are added only when the step did not supply its own, as
            // executeSql does, and did not set dontNeedRetryBtn to 1.
            if (!resObj.containsKey("continue")) {
                if (resObj.getIntValue("dontNeedRetryBtn") != 1) {//不需要展示重试按钮--表示剩余步骤不支持再次重试
                    resObj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
                    resObj.put("retry", "选择重试,系统将重试本次当前步骤");
                }
            }
            return resObj;
        }

    }

    /**
     * Runs exactly one step for the current status under non-default policies and sets the
     * progress start (percent) and span (percentBase) first. Each start equals the previous start
     * plus its span, in the order unzip 0+20, bakDB 20+10, executeSql 30+20, bakFiles 50+15,
     * stopServer 65+5, overwrite 70+20, restart 90+5 and lastWork 95+5, reaching 100.
     */
    public JSONObject doAutoUpgrade4Node(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj;
        // The flag value seen on entry is put back in finally on every path, including after the
        // catch sets it to false, so a caller that set it keeps it set.
        boolean wasRunning = UpTask.isAutoUpgradeRunning.get();
        UpTask.isAutoUpgradeRunning.set(true);
        try {
            if (upTask.getStatus() == Status.UNZIP_PACKAGE) {
                upTask.setPercentBase(20);
                upTask.setPercent(0);
                obj = unzipPackage(request);
            } else if (upTask.getStatus() == Status.BAK_DB) {
                upTask.setPercentBase(10);
                upTask.setPercent(20);
                obj = bakDB(request);
            } else if (upTask.getStatus() == Status.EXECUTE_SQL) {
                upTask.setPercentBase(20);
                upTask.setPercent(30);
                obj = executeSql(request);
            } else if (upTask.getStatus() == Status.BAK_FILES) {
                upTask.setPercentBase(15);
                upTask.setPercent(50);
                obj = bakFiles(request);
            } else if (upTask.getStatus() == Status.STOP_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(65);
                obj = stopServer(request);
            } else if (upTask.getStatus() == Status.OVERWRITE_FILE) {
                upTask.setPercentBase(20);
                upTask.setPercent(70);
                obj = overwriteFile(request);
            } else if (upTask.getStatus() == Status.RESTART_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(90);
                obj = restartServer(request);
            } else if (upTask.getStatus() == Status.LAST_WORK) {
                upTask.setPercentBase(5);
                upTask.setPercent(95);
                obj = lastWork(request);
            } else {
                obj = UpHelper.failed("升级状态丢失!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpTask.isAutoUpgradeRunning.set(false);
            String message = "自动升级过程出现异常" + e;
            uplogger.write2File(message);
            obj = UpHelper.failed(message);
            return obj;
        } finally {
            UpTask.isAutoUpgradeRunning.set(wasRunning);
        }
        return obj;
    }

    /**
     * Same dispatch for later batches when manual confirmation is on, with progress starting at
     * the stop step: stop 0+5, unzip 5+20, bakDB 25+10, executeSql 35+20, bakFiles 55+15,
     * overwrite 70+20, restart 90+5, lastWork 95+5.
     */
    public JSONObject doAutoUpgrade4Node2(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj;
        boolean wasRunning = UpTask.isAutoUpgradeRunning.get();
        UpTask.isAutoUpgradeRunning.set(true);
        try {
            if (upTask.getStatus() == Status.STOP_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(0);
                obj = stopServer(request);
            } else if (upTask.getStatus() == Status.UNZIP_PACKAGE) {
                upTask.setPercentBase(20);
                upTask.setPercent(5);
                obj = unzipPackage(request);
            } else if (upTask.getStatus() == Status.BAK_DB) {
                upTask.setPercentBase(10);
                upTask.setPercent(25);
                obj = bakDB(request);
            } else if (upTask.getStatus() == Status.EXECUTE_SQL) {
                upTask.setPercentBase(20);
                upTask.setPercent(35);
                obj = executeSql(request);
            } else if (upTask.getStatus() == Status.BAK_FILES) {
                upTask.setPercentBase(15);
                upTask.setPercent(55);
                obj = bakFiles(request);
            } else if (upTask.getStatus() == Status.OVERWRITE_FILE) {
                upTask.setPercentBase(20);
                upTask.setPercent(70);
                obj = overwriteFile(request);
            } else if (upTask.getStatus() == Status.RESTART_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(90);
                obj = restartServer(request);
            } else if (upTask.getStatus() == Status.LAST_WORK) {
                upTask.setPercentBase(5);
                upTask.setPercent(95);
                obj = lastWork(request);
            } else {
                obj = UpHelper.failed("升级状态丢失!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            UpTask.isAutoUpgradeRunning.set(false);
            String message = "自动升级过程出现异常" + e;
            uplogger.write2File(message);
            obj = UpHelper.failed(message);
            return obj;
        } finally {
            UpTask.isAutoUpgradeRunning.set(wasRunning);
        }
        return obj;
    }

    /**
     * One-step dispatch for the DEFAULT policy, synchronized on the singleton. Its progress starts
     * follow that policy's order: unzip 0, stop 20, bakDB 25, bakFiles 35, overwrite 50,
     * executeSql 70, restart 90, lastWork 95.
     */
    public synchronized JSONObject doAutoUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj;
        boolean wasRunning = UpTask.isAutoUpgradeRunning.get();
        UpTask.isAutoUpgradeRunning.set(true);
        try {
            if (upTask.getStatus() == Status.UNZIP_PACKAGE) {
                upTask.setPercentBase(20);
                upTask.setPercent(0);
                obj = unzipPackage(request);
            } else if (upTask.getStatus() == Status.STOP_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(20);
                obj = stopServer(request);
            } else if (upTask.getStatus() == Status.BAK_DB) {
                upTask.setPercentBase(10);
                upTask.setPercent(25);
                obj = bakDB(request);
            } else if (upTask.getStatus() == Status.BAK_FILES) {
                upTask.setPercentBase(15);
                upTask.setPercent(35);
                obj = bakFiles(request);
            } else if (upTask.getStatus() == Status.OVERWRITE_FILE) {
                upTask.setPercentBase(20);
                upTask.setPercent(50);
                obj = overwriteFile(request);
            } else if (upTask.getStatus() == Status.EXECUTE_SQL) {
                upTask.setPercentBase(20);
                upTask.setPercent(70);
                obj = executeSql(request);
            } else if (upTask.getStatus() == Status.RESTART_SERVER) {
                upTask.setPercentBase(5);
                upTask.setPercent(90);
                obj = restartServer(request);
            } else if (upTask.getStatus() == Status.LAST_WORK) {
                upTask.setPercentBase(3);
                upTask.setPercent(95);
                obj = lastWork(request);
            } else {
                obj = UpHelper.failed("升级状态丢失!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            UpTask.isAutoUpgradeRunning.set(false);
            String message = "自动升级过程出现异常" + e;
            uplogger.write2File(message);
            obj = UpHelper.failed(message);
            return obj;
        } finally {
            UpTask.isAutoUpgradeRunning.set(wasRunning);
        }
        return obj;
    }

    /**
     * 停止原子服务
     *
     * @param request
     * @return
     */
    public synchronized JSONObject stopServer(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).stopServer(request);
        if (obj.getIntValue("status") == 1) {
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                //更新升级任务状态:停止原子服务->备份数据库
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_DB);
            } else {
                //更新升级任务状态:停止原子服务->覆盖文件
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.OVERWRITE_FILE);
            }

        }
        return obj;
    }

    /**
     * 重启原子服务
     *
     * @param request
     * @return
     */
    public synchronized JSONObject restartServer(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).restartServer(request);
        if (obj.getIntValue("status") == 1) {
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                //更新升级任务状态:重启相关服务器应用->结束工单流程
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.LAST_WORK);
            } else {
               if(upTask.getCurrentBatch() == upTask.getSelectedServerIdsList().size()){
                   taskManager.changeStatus(taskId, upTask.getStatus(), Status.LAST_WORK);
               }else{
                   // currentBatch is 1-based while the list is 0-based, hence the -1. For example,
                   // with 3 batches, finishing batch 1 sets currentBatch 2 and loads entry 1. The
                   // index and restart time are reset so the new batch starts from its first
                   // server.
                   upTask.setCurrentBatch(upTask.getCurrentBatch() + 1);
                   upTask.setCurrentIndex(1);
                   upTask.setRestartTime(0);
                   upTask.setRunningSelectServerIds(upTask.getSelectedServerIdsList().get(upTask.getCurrentBatch() - 1));
                   //如果是开启强制手动确认模式，并且不是最后一批的服务，再次返回到停服操作
                   if(UpSettingEnum.OPEN_HALF_UP_MANUAL_CONFIRM.getPropVal("0").equals("1")){
                       uplogger.info("已开启openHalfUpManualConfirm，开始进入第" + upTask.getCurrentBatch() + "批次升级");
                       taskManager.changeStatus(taskId, upTask.getStatus(), Status.STOP_SERVER);
                   } else {
                       //如果是未开启手动确认，则重启后，直接进入下一批次的升级
                       taskManager.changeStatus(taskId, upTask.getStatus(), Status.UNZIP_PACKAGE);
                   }
               }
            }
        }
        return obj;
    }

    /**
     * 解压升级包
     *
     * @param request
     * @return
     */
    public JSONObject unzipPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).unzipPackage(request);
        // On success a DEFAULT task moves to STOP_SERVER, while other policies move to BAK_DB and
        // stop servers only later.
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:解压升级包->停止原子服务
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.STOP_SERVER);
            } else {
                //更新升级任务状态:解压升级包->备份数据库
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_DB);
            }

        }
        return obj;
    }

    /**
     * 备份文件
     *
     * @param request
     * @return
     */
    public JSONObject bakFiles(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).bakFiles(request);
        // On success a DEFAULT task moves to OVERWRITE_FILE. Other policies move to STOP_SERVER,
        // since their file backup is the last step before stopping.
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:备份文件->覆盖文件
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.OVERWRITE_FILE);
            } else{
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.STOP_SERVER);
            }
        }
        return obj;
    }

    /**
     * 备份数据库
     *
     * @param request
     * @return
     */
    public JSONObject bakDB(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).bakDB(request);
        // On success a DEFAULT task moves to BAK_FILES, while other policies move to EXECUTE_SQL.
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:数据库备份->备份文件
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_FILES);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.EXECUTE_SQL);
            }
        }
        return obj;
    }

    /**
     * 覆盖文件
     *
     * @param request
     * @return
     */
    private JSONObject overwriteFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).overwriteFile(request);
        // On success a DEFAULT task moves to EXECUTE_SQL, while other policies move straight to
        // RESTART_SERVER.
        if (obj.getIntValue("status") == 1) {
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                //更新升级任务状态:覆盖文件->执行数据库修改
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.EXECUTE_SQL);
            } else {
                //更新升级任务状态:覆盖文件->重新启动服务器
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.RESTART_SERVER);
            }

        }
        return obj;
    }

    /**
     * 执行sql
     *
     * @param request
     * @return
     */
    private JSONObject executeSql(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).executeSql(request);
        // On success a DEFAULT task moves to RESTART_SERVER, while other policies move to
        // BAK_FILES.
        if (obj.getIntValue("status") == 1) {
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                //更新升级任务状态:执行数据库修改->重新启动服务器
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.RESTART_SERVER);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_FILES);
            }
        } else {
            obj.put("continue", "选择继续,系统将跳过该脚本!");
            obj.put("retry", "选择重试,系统将尝试再次执行报错脚本");
        }
        return obj;
    }

    /**
     * 执行剩余工作
     *
     * @param request
     * @return
     */
    public JSONObject lastWork(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).lastWork(request);
        // A finished last step ends the task at UPGRADE_SUCCESS under either policy.
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:执行剩余工作->升级成功
            if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT){
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
            }

        }
        return obj;
    }

    /**
     * 升级成功
     *
     * @param request
     * @return
     */
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // By the time this runs the task is normally at UPGRADE_SUCCESS, either from lastWork or,
        // for rehearsals, from customerVerifyDbBak, so the UpgradeSuccess state handles it.
        JSONObject obj = stateMap.get(upTask.getStatus()).upgradeSuccess(request);
        if (obj.getIntValue("status") == 1) {
            //更新升级任务状态:->升级成功
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
        }
        return obj;
    }


    /**
     * 继续执行
     *
     * @param request
     * @return
     */
    public JSONObject continueExecute(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The stored result is cleared first, so pollers stop seeing the previous error while the
        // step is resumed.
        upTask.setUpgradeResultJson(null);
        String operationType = Util.null2String(request.getAttribute("operationType"));
        uplogger.info("已点击[继续/重试]按钮:" + operationType + "当前任务所处状态：" + upTask.getStatus().getKey());
        // Refused while a run holds the flag; unlike autoUpgrade, it does not wait for that run to
        // finish.
        if (UpTask.isAutoUpgradeRunning.get()) {
            return UpHelper.failed("当前升级任务已存在进程正在执行中，本次操作不生效，你可以选择新建浏览器页面，通过升级入口来接回升级程序。");
        }
        /*
         * operationType=continue/reconnect/retry
         * */
        JSONObject obj;

        // Automatic-phase statuses, including PRODUCT_IMAGE, are resumed through autoUpgrade with
        // the request's operationType. Every other status goes to its own state's continueExecute.
        if (upTask.getStatus() == Status.STOP_SERVER || upTask.getStatus() == Status.UNZIP_PACKAGE || upTask.getStatus() == Status.BAK_FILES || upTask.getStatus() == Status.BAK_DB || upTask.getStatus() == Status.OVERWRITE_FILE || upTask.getStatus() == Status.PRODUCT_IMAGE || upTask.getStatus() == Status.EXECUTE_SQL || upTask.getStatus() == Status.LAST_WORK || upTask.getStatus() == Status.RESTART_SERVER) {
            obj = autoUpgrade(request);
        } else {
            obj = stateMap.get(upTask.getStatus()).continueExecute(request);
        }

        // A null reply is returned as is; failures get the generic continue/retry prompts under
        // the same rules as autoUpgradeMain.
        if (obj == null || obj.getIntValue("status") == 1) {
            return obj;
        } else {
            if (!obj.containsKey("continue")) {
                if (obj.getIntValue("dontNeedRetryBtn") != 1) {//不需要展示重试按钮--表示剩余步骤不支持再次重试
                    obj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
                    obj.put("retry", "选择重试,系统将重试本次当前步骤");
                }
            }
            return obj;
        }
    }

    /**
     * 接回升级
     *
     * @param request
     * @return
     */
    public JSONObject reconnectUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A fresh page id is stored, so a close sent from the page that held the task before no
        // longer matches in stopUpgrade.
        UpTask.targetPage = Util.getUUID();
        String requestIp = Util.null2String(UpHelper.getRequestIp(request));
        if (!Util.null2String(upTask.getIp()).equals(requestIp)) {
            upTask.setIp(requestIp);
            // The IP change is flagged only from UNZIP_PACKAGE onward, compared by status value.
            // Before that, the old page gets no takeover message from getUpgradeMessage.
            if (upTask.getStatus().getValue() >= Status.UNZIP_PACKAGE.getValue()) {
                upTask.setIpChanged(true);
            }
        }
        return UpHelper.successed("接回预备动作已完成");
    }

    public JSONObject stopUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        //页面唯一标识，用于判断是否是旧页面的关闭动作
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        // The ErrorTaskId marker from a failed createTask means no task exists, so the page closes
        // without touching any run.
        if (TaskManager.ErrorTaskId.equals(taskId)) {
            return UpHelper.successed("已取消页面操作！不影响已有升级进程！");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A task missing from memory reports "升级完成" when its first stored record is
        // UPGRADE_SUCCESS and "已取消" otherwise; lookup errors fall through to "已取消".
        if (upTask == null) {
            try {
                if (!Util.isBlank(taskId)) {
                    List<UpTask> upTaskFromDb = new UpTaskRepositoryImpl().getListInEm(taskId);
                    if (upTaskFromDb.size() > 0 && upTaskFromDb.get(0).getStatus() == Status.UPGRADE_SUCCESS) {
                        return UpHelper.successed("升级完成");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return UpHelper.successed("已取消");
        }
        // The status key is captured before stopping, so the log shows the status the task held
        // when it was closed.
        String upTaskStatus = upTask.getStatus().getKey();
        // refreshThread(null) is called on the current state before its stopUpgrade runs, and both
        // calls go to the same State object.
        stateMap.get(upTask.getStatus()).refreshThread(null);
        JSONObject obj = stateMap.get(upTask.getStatus()).stopUpgrade(request);
        // The task is removed when the state returns null or status 0, unless both page ids are
        // non-blank and differ. For example, a stored id "A" with a request id "B" leaves the task
        // running, while a blank request id lets removal proceed.
        if (obj == null || obj.getIntValue("status") == 0) {
            if (!(Util.isBlank(targetPage) || Util.isBlank(UpTask.targetPage) || targetPage.equals(UpTask.targetPage))) {
                uplogger.info("当前页已失效，不做任务关闭操作", true);
                return UpHelper.successed("当前页已失效，不做任务关闭操作");
            }
            obj = taskManager.removeUpTask(taskId);
        }
        uplogger.info("已关闭任务：" + taskId + "，关闭前任务状态为：" + upTaskStatus, true);
        uplogger.info("############################升级任务结束(" + taskId + ")############################", true);
        return obj;
    }

    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        uplogger.info("已从升级历史处强制取消升级！，任务号为：" + taskId, true);
        JSONObject obj = this.stopUpgrade(request);
        // Only a successful stop is followed by the second removeUpTask call, with true as its
        // extra argument, and by the "强制取消升级成功" message.
        if (obj.getIntValue("status") == 1) {
            TaskManager.getInstance().removeUpTask(taskId, true);
            obj.put("message", "强制取消升级成功！");
        }
        return obj;
    }

    public JSONObject showSuccessInfo(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        JSONArray resData = new JSONArray();
        try {
            UpgradeReportUtil upgradeReportUtil = new UpgradeReportUtil();
            JSONObject reportJson = upgradeReportUtil.loadUpgradeReport(taskId);
            resData = reportJson.getJSONArray("upgradeReport");
            if (resData != null && resData.size() > 0) {
                uplogger.info("获取升级报告成功：" + resData, true);
                // Walks the array backwards so that remove(i) shifts only entries already visited.
                for (int i = resData.size() - 1; i >= 0; i--) {
                    JSONObject obj = resData.getJSONObject(i);
                    //过滤文件个数少于5个的文件列表信息
                    if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.FILE_LIST.getKey()) && obj.getIntValue("count") < 5) {
                        uplogger.info("文件列表数量小于5个，不提示,报告数据：" + obj, true);
                        resData.remove(i);
                    } else if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.JAR_DUPLICATE.getKey())) {
                        //忽略重复jar包的报告
                        uplogger.info("存在重复jar包，不提示,报告数据：" + obj, true);
                        resData.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            uplogger.info("获取升级报告出现异常：" + e, true);
            e.printStackTrace();
        }

        JSONObject resJson = UpHelper.successed("升级成功");
        // The risk section is added only when some report entries survive the filter.
        if (!Util.isEmpty(resData)) {
            resJson.put("reportMainTitle", "本次升级存在如下风险：");
            resJson.put("upgradeReport", resData);
        }
        try {
            UpPackageFileMapper upgMapper = new UpPackageFileMapper();
            // Scans the task's comma-separated package codes; the first one whose stored package
            // is BASE_LINE adds the baseline note and ends the scan.
            String pgCodes = new UpTaskMapper().getListInEm(taskId).get(0).getPgCodes();
            if (!Util.isBlank(pgCodes)) {
                String[] pgCodeArr = pgCodes.split(",");
                UpPackageFile pg;
                for (String pgCode : pgCodeArr) {
                    pg = upgMapper.getByPgCodeInEm(pgCode);
                    if (pg != null && pg.getPgType() != null && pg.getPgType() == PackageTypeEnum.BASE_LINE) {
                        resJson.put("preUpgradeDes", "<div style='font-size:16px;padding-left: 31px;padding-right: 14px;padding-top: 12px;'>基线升级完成后，如果发现导致功能异常的紧急问题，可首先联系张伟协调人员处理！</div>");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //查询是否是预演，如果是预演，则提醒客户要再真实的升级tab执行真实升级
        try {
            int isPreUpgrade = new UpTaskMapper().getListInEm(taskId).get(0).getIsPreUpgrade();
            if (isPreUpgrade == 1) {
                String preUpgradeDes = "<div style='color:red;font-size:16px;padding-left: 31px;padding-right: 14px;padding-top: 12px;'>升级预演已完成！但并不意味着补丁包已经成功升级，还需要进行真正的升级操作。<br/>你需要点击“E10服务升级”菜单来完成补丁包的真实升级。</div>";
                resJson.put("preUpgradeDes", Util.null2String(resJson.getString("preUpgradeDes")) + preUpgradeDes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resJson;
    }

    public JSONObject exportVersion(HttpServletRequest request) {
        // Any in-memory task at or past SELECT_SERVERS by status value blocks the export.
        Set<UpTask> upTasks = TaskManager.getAllTask();
        for (UpTask upTask : upTasks) {
            if (upTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()) {
                return UpHelper.failed("当前有升级任务正在进行，请等待升级完成后再导出版本信息！详情请查看“历史升级”菜单。");
            }
        }
        try {
            // The stored-task check is skipped when the DONT_CHECK_INCOMPLETE_TASK setting matches
            // "1" through encryptEquals.
            if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                UpTaskMapper upTaskMapper = new UpTaskMapper();
                List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                if (!Util.isEmpty(upTaskDoList)) {
                    for (UpTaskDo upTaskDo : upTaskDoList) {
                        double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                        // Because && binds tighter than ||, a task is blocking when it is at
                        // OVERWRITE_FILE, EXECUTE_SQL or PRODUCT_IMAGE, or when its current batch
                        // is above 1 and it has not reached UPGRADE_SUCCESS.
                        if (statusValue == Status.OVERWRITE_FILE.getValue() || statusValue == Status.EXECUTE_SQL.getValue() || statusValue == Status.PRODUCT_IMAGE.getValue() || upTaskDo.getCurrentBatch() > 1 && statusValue != Status.UPGRADE_SUCCESS.getValue()) {
                            return UpHelper.failed("检测近期升级任务中存在未完成的任务，并且已经执行到关键步骤[任务号：" + upTaskDo.getTaskId() + "]，请将升级任务完成后再导出版本信息，详情请查看“历史升级”菜单！");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors during the incomplete-task check are only printed, and the export still goes
            // ahead.
            e.printStackTrace();
        }
        return new VersionExprotUtil().exprotSysVersionSnap();
    }

    /**
     * Returns the live static map, so changes made through it reach every caller until initParams
     * replaces it.
     */
    public Map<Enum<Status>, State> getStateMap() {
        return stateMap;
    }

    public void setStateMap(Map<Enum<Status>, State> stateMap) {
        // Assigns the static field, so the new map replaces the states for every caller. The next
        // initParams, for example in startUpgrade, overwrites it again.
        this.stateMap = stateMap;
    }

    public JSONObject downloadUpTablesCsv(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // The CSV is built from the in-memory task as TaskManager returns it for this id.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        return new ParseUpTableList2CSV().parse(upTask);
    }
}
