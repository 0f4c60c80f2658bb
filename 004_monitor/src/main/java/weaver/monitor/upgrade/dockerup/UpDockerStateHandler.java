/*
 * Runs a containerized upgrade as a state machine keyed by the task's current Status. Each request
 * reads the taskId attribute and looks the UpTask up in TaskManager. It hands the work to the
 * DockerState registered for that status and, when the returned JSON has status 1, moves the task
 * to the next status. The interactive steps run from task creation to customer confirmation of the
 * database backup, one request per step. From UNZIP_PACKAGE on, autoUpgrade drives
 * autoUpgradeMain, which loops doAutoUpgrade until the task reaches UPGRADE_SUCCESS. The static
 * UpTask.isAutoUpgradeRunning flag, UpTask.targetPage and upgradeLock coordinate concurrent
 * requests: pollers, reconnects, retries and stops.
 */
package weaver.monitor.upgrade.dockerup;

import static weaver.monitor.upgrade.entity.Status.*;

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
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.exception.CommandException;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.dockerup.impl.DockerBakDBState;
import weaver.monitor.upgrade.dockerup.impl.DockerBakFileState;
import weaver.monitor.upgrade.dockerup.impl.DockerCheckDBState;
import weaver.monitor.upgrade.dockerup.impl.DockerCreateTaskState;
import weaver.monitor.upgrade.dockerup.impl.DockerExecuteSqlState;
import weaver.monitor.upgrade.dockerup.impl.DockerLastWorkState;
import weaver.monitor.upgrade.dockerup.impl.DockerOverWriteFileState;
import weaver.monitor.upgrade.dockerup.impl.DockerProductImageState;
import weaver.monitor.upgrade.dockerup.impl.DockerSelectServersState;
import weaver.monitor.upgrade.dockerup.impl.DockerStartUpgradeState;
import weaver.monitor.upgrade.dockerup.impl.DockerTransferPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerUnzipPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerUpgradeSuccess;
import weaver.monitor.upgrade.dockerup.impl.DockerUploadPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerVerifyCheckCodeState;
import weaver.monitor.upgrade.dockerup.impl.XcDockerProductImageState;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.UpgradeReportUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.util.Util;

/**
 * Used as a single shared instance, so stateMap and the upgrade flags it reads are common to every
 * request thread and every task.
 */
public class UpDockerStateHandler {
    /**
     * Dispatch table: every step method calls stateMap.get with the task's current status, so a
     * status with no entry here gives null and the step call fails on it.
     */
    private Map<Enum<Status>, DockerState> stateMap;
    /**
     * TaskManager singleton holding the in-memory UpTask objects that every step looks up by
     * taskId and moves with changeStatus.
     */
    private TaskManager taskManager = TaskManager.getInstance();
    private static Logger logger = LogManager.getLogger(UpDockerStateHandler.class);
    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * Monitor for autoUpgrade, so only one request at a time can decide whether to start the
     * automatic phase.
     */
    private static final Object upgradeLock = new Object();

    /**
     * Building the state map in the constructor means the singleton can dispatch as soon as
     * getInstance returns it.
     */
    private UpDockerStateHandler() {
        initParams();
    }

    /**
     * Created eagerly during class initialisation; it is declared after logger, uplogger and
     * upgradeLock, so those static fields are already set when the constructor runs.
     */
    private static final UpDockerStateHandler instance = new UpDockerStateHandler();

    public static UpDockerStateHandler getInstance() {
        return instance;
    }

    /**
     * Replaces stateMap with a fresh map, so states built with new are new objects after each
     * call, while VERIFY_CHECKCODE and OVERWRITE_FILE get whatever their getInstance methods
     * return. Any data held inside the earlier state objects is no longer reachable through the
     * map.
     */
    public void initParams() {
        stateMap = new ConcurrentHashMap<>();
        stateMap.put(Status.CREATE_TASK, new DockerCreateTaskState());//创建升级任务
        stateMap.put(Status.START_UPGRADE, new DockerStartUpgradeState());//开始升级
        stateMap.put(Status.UPLOAD_PACKAGE, new DockerUploadPackageState());//上传升级包
        stateMap.put(Status.VERIFY_CHECKCODE, DockerVerifyCheckCodeState.getInstance());//校验码校验
        stateMap.put(Status.SELECT_SERVERS, new DockerSelectServersState()); // 选择服务器
        stateMap.put(Status.TRANSFER_PACKAGE, new DockerTransferPackageState()); //传包
        stateMap.put(Status.CHECK_DB, new DockerCheckDBState());//进行数据库备份校验
        // CHECK_DB and CUSTOMER_VERIFY_DBBAK use the same state class but separate instances, so
        // checkdb and customerVerifyDbBak each call into their own object.
        stateMap.put(Status.CUSTOMER_VERIFY_DBBAK, new DockerCheckDBState());//客户确认进行数据库备份校验
        stateMap.put(Status.BAK_FILES, new DockerBakFileState());//备份文件
        stateMap.put(Status.BAK_DB, new DockerBakDBState());//备份数据库
        stateMap.put(Status.UNZIP_PACKAGE, new DockerUnzipPackageState());//解压升级包
        stateMap.put(Status.OVERWRITE_FILE, DockerOverWriteFileState.getInstance());//覆盖
        // 根据是否存在jar包选择使用生成镜像方式
        if (PlatformConfigHelper.withJar) {
            stateMap.put(Status.PRODUCT_IMAGE, new XcDockerProductImageState());//生产最新镜像
        } else {
            stateMap.put(Status.PRODUCT_IMAGE, new DockerProductImageState());//生产最新镜像
        }
        stateMap.put(Status.EXECUTE_SQL, new DockerExecuteSqlState());//执行SQL
        stateMap.put(Status.UPGRADE_SUCCESS, new DockerUpgradeSuccess());//升级成功
        stateMap.put(Status.LAST_WORK, new DockerLastWorkState());//收尾工作
    }

    /**
     * 第一步：创建升级任务
     * @param request
     * @return
     */
    public JSONObject createTask(HttpServletRequest request) {
        // The CREATE_TASK state builds the task. Only a result with status 1 carries a usable
        // taskId, which is then moved to START_UPGRADE so the next call, startUpgrade, finds a
        // state for it.
        JSONObject obj = stateMap.get(CREATE_TASK).createTask(request);
        if (obj.getIntValue("status") == 1) {
            String taskId = obj.getString("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // changeStatus takes the current status as well as the target, so the move is
            // expressed from the status the task had just after creation.
            taskManager.changeStatus(taskId, upTask.getStatus(), START_UPGRADE);
            obj.put("upgradeMonitorRestart", upTask.getUpgradeMonitorRestart());
        } else {
            // On failure the taskId is replaced with TaskManager.ErrorTaskId; stopUpgrade
            // recognises that value and returns at once without touching any real task.
            obj.put("taskId", TaskManager.ErrorTaskId);
        }
        return obj;
    }

    /**
     * Validates a reconnect code against the code TaskManager derives from the most recent stored
     * task's IP and taskId, then creates a task. It succeeds only when createTask reports a
     * reconnectTaskId and a reconnectUpgradeFlag of 1.
     */
    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) {
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));
        // The attribute goes through null2String before trim, so a missing attribute is rejected
        // here and does not throw.
        if (Util.isBlank(reconnectUpgradeCode.trim())) {
            return UpHelper.failed("接回码不合法！");
        }


        // 获取最新的升级任务
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        try {
            // If no stored task exists, or any later call throws, the exception is only printed
            // and the method falls through to the generic failure at the end.
            UpTaskDo upTaskDo = upTaskMapper.getLastOne();
            String taskId = upTaskDo.getTaskId();
            String curCode = TaskManager.reconnectCode(upTaskDo.getIp(), taskId);
            if (!reconnectUpgradeCode.equals(curCode)) {
                return UpHelper.failed("接回码已失效！");
            } else {
                // 创建任务
                JSONObject obj = createTask(request);
                // The status is forced to 1 here, whatever createTask set it to, as long as both
                // reconnect fields are present.
                if (!Util.isBlank(obj.getString("reconnectTaskId")) && obj.getIntValue("reconnectUpgradeFlag") == 1) {
                    obj.put("status", 1);
                    return obj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return UpHelper.failed("接回失败！");
    }


    /**
     * 第二步：开始升级
     * @param request
     * @return
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        // Expected to run while the task is in START_UPGRADE, which createTask set. The state's
        // own result is returned even when the bookkeeping below throws, because that exception is
        // only logged.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).startUpgrade(request);
        if (obj.getIntValue("status") == 1) {
            uplogger.info("############################容器化升级任务开始(" + taskId + ")v" + TaskManager.toolVersion + "############################", true);
            try {
                // Rebuilds every state object before the task is saved and moved to
                // UPLOAD_PACKAGE, so the upgrade that starts here does not work with state objects
                // used earlier.
                initParams();
                taskManager.saveUpTask(upTask);
                taskManager.changeStatus(taskId, upTask.getStatus(), UPLOAD_PACKAGE);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        }
        return obj;
    }

    /**
     * 第三步：获取上传包
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        // Pure delegation; no task lookup and no status change.
        return new UpPackageFileUtil().getUploadPackage(request);
    }

    /**
     * 第四步：获取已下载包信息
     * @param request
     * @return
     */
    public JSONObject getHistoryPackage(HttpServletRequest request) {
        // Paging of already downloaded packages is handled entirely by UpPackageFileUtil.
        return new UpPackageFileUtil().getHistoryPackageWithPage(request);
    }

    /**
     * 第五步：获取本地上传包信息
     * @param request
     * @return
     */
    public JSONObject getLocalPackage(HttpServletRequest request) {
        // Paging of locally uploaded packages is handled entirely by UpPackageFileUtil.
        return new UpPackageFileUtil().getLocalPackageWithPage(request);
    }

    public JSONObject fastDealConfig(HttpServletRequest request) {
        // Delegates unchanged to UpHelper; this handler adds no task checks.
        return UpHelper.fastDealConfig(request);
    }

    public JSONObject fastDealInfo(HttpServletRequest request) {
        // Builds two display lines: a task number and a customer number.
        String useDate = Util.null2String(request.getAttribute("useDate"));
        String taskId = Util.null2String(request.getAttribute("taskId"));
        // When useDate is "1", the task number line shows today's date formatted as yyyy-MM-dd
        // instead of the taskId attribute.
        if ("1".equals(useDate)) {
            taskId = DateUtil.format(new Date(), "yyyy-MM-dd");
        }
        JSONObject resJson = UpHelper.successed("获取快速处理信息成功！");
        JSONArray jsonArray = new JSONArray();
        try {
            String customId = "";
            // envInfo can be null, for example before environment data is loaded; the customer
            // number is then shown as an empty string.
            if (null != taskManager.envInfo) {
                customId = Util.null2String(taskManager.envInfo.getCustomerId());
            }
            jsonArray.add("任务号：" + taskId);
            jsonArray.add("客户编号：" + customId);
            resJson.put("data", jsonArray);
        } catch (Exception e) {
            jsonArray.add("获取信息失败：" + e);
            resJson.put("data", jsonArray);
        }
        return resJson;
    }

    /**
     * 第六步：上传包
     * @param request
     * @return
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        // Uploading does not change the status; the task stays in its current status until
        // weaverPackageUpNext reports success.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The attribute is written back with the value just read, so the state receives the same
        // taskId.
        request.setAttribute("taskId", taskId);
        return stateMap.get(upTask.getStatus()).uploadPackage(request);
    }


    /**
     * 第七步：升级包选择完成，进入下一步
     * @param request
     * @return
     */
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A successful package choice moves the task to VERIFY_CHECKCODE, the status
        // verifyCheckCode expects.
        JSONObject obj = stateMap.get(upTask.getStatus()).weaverPackageUpNext(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), VERIFY_CHECKCODE);
        }
        return obj;
    }


    /**
     * 第八步：校验码校验
     * @param request
     * @return
     */
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The VERIFY_CHECKCODE state validates the packages. Success normally leads to
        // SELECT_SERVERS.
        JSONObject obj = stateMap.get(upTask.getStatus()).verifyCheckCode(request);
        if (obj.getIntValue("status") == 1) {
            // 需要升级emonitor时保持在校验码校验状态
            if ("1".equals(Util.null2String(obj.getString("needUpgradeEmonitor")))) {
                taskManager.changeStatus(taskId, upTask.getStatus(), VERIFY_CHECKCODE);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), SELECT_SERVERS);
            }
        }

        return obj;
    }

    /**
     * 重新选择升级包
     * @param request
     * @return
     */
    public JSONObject reChoosePackage(HttpServletRequest request) {
        // Moves the task back to UPLOAD_PACKAGE from any status, with no check of where the task
        // currently is.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        taskManager.changeStatus(taskId, upTask.getStatus(), UPLOAD_PACKAGE);
        return UpHelper.successed("已将升级状态改为上传文件成功");
    }

    /**
     * 第九步：获取用户的服务器集群信息
     * @param request
     * @return
     */
    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Read-only: it asks the current state for the server list and never changes the status.
        JSONObject obj = stateMap.get(upTask.getStatus()).getAllServers(request);
        return obj;
    }


    /**
     * 第九步：选择服务器
     * @param request
     * @return
     */
    public JSONObject selectServers(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A successful selection moves the task to TRANSFER_PACKAGE.
        JSONObject obj = stateMap.get(upTask.getStatus()).selectServers(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), TRANSFER_PACKAGE);
        }
        return obj;
    }

    /**
     * 下载文件变动日志
     * @param request
     * @return
     */
    public JSONObject downloadFileChangeLog(HttpServletRequest request) {
        // Writes the FILE_CHANGE report to a text file under GCONSTUClient.fileChangeLogPath and
        // copies it into the webapp's download directory. The file name and full path are returned
        // for the caller.
        String taskId = (String) request.getAttribute("taskId");

        FileUtils fileUtils = new FileUtils();
        try {
            UpgradeReportUtil reportUtil = new UpgradeReportUtil();
            JSONObject jsonObj = reportUtil.loadReportByType(taskId, UpgradeReport.ReportEnum.FILE_CHANGE);
            if (jsonObj == null || jsonObj.isEmpty()) {
                return UpHelper.failed("未发现文件变动，无需下载！");
            }
            // Rejects any taskId that would make the name span directories. For example, a taskId
            // of "../x" makes File.getName return only "x.txt", which differs from the built name.
            String fileChangeLogName = "filechangeLog_" + TimeUtil.date(3) + "_" + taskId + ".txt";
            if (!fileChangeLogName.equals(new File(fileChangeLogName).getName())) {
                return UpHelper.failed("下载文件变动日志失败！任务号不合法！");
            }
            String fileChangeLogPath = GCONSTUClient.fileChangeLogPath + fileChangeLogName;
            String downloadFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + fileChangeLogName;
            File file = new File(fileChangeLogPath);
            // The writes below append, so if a file with this name already exists, the new report
            // is added after its old content.
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return UpHelper.failed("创建文件变动日志出现异常！" + e.getMessage());
                }
            }

            String reportMain = jsonObj.getString("reportMain");
            // The main report text goes first. Each detail entry then adds four labelled lines
            // (server name, ip, summary, detail) followed by blank lines.
            fileUtils.writeStringToFile(file, reportMain + "\n", "utf-8", true);

            JSONArray reportDetail = jsonObj.getJSONArray("reportDetail");
            for (int i = 0; i < reportDetail.size(); i++) {
                JSONObject detailObj = reportDetail.getJSONObject(i);
                fileUtils.writeStringToFile(file, "服务名：" + detailObj.getString("serverName") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "ip：" + detailObj.getString("ip") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "概述：" + detailObj.getString("detailType") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "变动详情：" + detailObj.getString("content") + "\n\n\n", "utf-8", true);
            }

            // Copies the whole file, including any content appended to it earlier, into the webapp
            // download folder.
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
     * 第十步：传包
     * @param request
     * @return
     */
    public JSONObject transferPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A successful transfer moves the task to CHECK_DB.
        JSONObject obj = stateMap.get(upTask.getStatus()).transferPackage(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), CHECK_DB);
        }
        return obj;
    }

    /**
     * 第十一步：数据库备份校验
     * @param request
     * @return 返回结果中包含数据库备份文件的下载地址
     */
    public JSONObject checkdb(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Success moves the task to CUSTOMER_VERIFY_DBBAK, where the customer confirms the backup.
        JSONObject obj = stateMap.get(upTask.getStatus()).checkDB(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), CUSTOMER_VERIFY_DBBAK);
        }
        // The download address is added on success and on failure alike. It is built from the
        // local intranet IP that AppClusterConfig reports, on port 9081.
        obj.put("downloadUrl", "http://" + AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE() + ":9081/cd/downloadFile?fileName=upgrade-dbbak");
        return obj;
    }


    /**
     * 第十一步：数据库备份校验：客户确认
     * @param request
     * @return
     */
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Confirmation moves the task to UNZIP_PACKAGE, the first status doAutoUpgrade handles, so
        // the next autoUpgrade call starts the automatic phase.
        JSONObject obj = stateMap.get(upTask.getStatus()).customerVerifyDbBak(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), UNZIP_PACKAGE);
        }
        return obj;
    }



    /**
     * 二次接回服务：获取升级信息进度
     * @param request
     * @return
     */
    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        // Polled by a reconnecting page. Status 1 means finished, status 2 means running or
        // nothing known yet, and failure results report cancellation or an IP takeover.
        try {
            String taskId = (String) request.getAttribute("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // 如果taskManager中查不到
            if (upTask == null) {
                // 从数据库中读取
                UpTask upTaskInDb = new UpTaskRepositoryImpl().getListInEm(taskId).get(0);
                // 查询到升级成功了
                if (upTaskInDb.getStatus() == UPGRADE_SUCCESS) {
                    return new JSONObject().fluentPut("status", 1).fluentPut("message", "自动升级已完成");
                } else {
                    return UpHelper.failed("升级已取消");
                }
            }
            // 看请求IP是否一致
            if (!upTask.getIp().equals(UpHelper.getRequestIp(request)) && upTask.isIpChanged()) {
                upTask.setIpChanged(false);
                return UpHelper.failed("升级IP发生改变，升级已被IP为" + upTask.getIp() + "用户接回!");
            }
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            } else {
                // 不处于升级中但已有升级结果时，等待1s再次查看
                if (upTask.getUpgradeResultJson() != null) {
                    // A stored result with no run in progress may be about to be replaced by a
                    // retry that is just starting. Waiting one second and checking the flag again
                    // avoids showing a stale error.
                    Thread.sleep(1000L);
                    // 再一次检测是否已开始运行
                    if (UpTask.isAutoUpgradeRunning.get()) {
                        return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
                    } else {
                        return upTask.getUpgradeResultJson();
                    }
                }
            }
            // Also reached when no run is in progress and no result is stored.
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "未升级，也未获取到信息");
        } catch (Exception e) {
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "获取升级信息出现异常：" + e);
        }
    }

    /**
     * 自动一键化升级入口
     * @param request
     * @return
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        // Entry for the automatic phase. operationType is blank, retry, continue or reconnect, and
        // any other value is rejected. The flag is checked once outside upgradeLock for a fast
        // answer and again inside it, so only one thread goes on to run autoUpgradeMain.
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);


        if (operationType.equals("reconnect")) {
            // For a reconnect, the page is told at once that reconnection is being prepared, using
            // the targetPage parameter or, if blank, the page stored in UpTask.targetPage.
            upTask.webSocket.send(
                    new WSMsgBody(
                            taskId,
                            "正在准备接回升级程序，请稍等..."
                    ),
                    Util.isBlank(targetPage) ? UpTask.targetPage : targetPage,
                    20L
            );
        }
        if (UpTask.isAutoUpgradeRunning.get()) {
            return new JSONObject().fluentPut("status", 2).fluentPut("message", operationType.equals("reconnect") ? "接回成功！" : "升级中...");
        }
        synchronized (upgradeLock) {
            // 如果正在升级中直接返回
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            }

            // Stores the requesting page statically; autoUpgradeMain sends its reconnect progress
            // message to this page.
            if (!Util.isBlank(targetPage)) {
                UpTask.targetPage = targetPage;
            }

            boolean needAutoUpgrade = false;
            // A blank operationType starts a fresh run, while retry and continue rerun or skip
            // past the failed step inside the state objects.
            if (Util.isBlank(operationType)) {
                needAutoUpgrade = true;
            } else if (operationType.equals("retry") || operationType.equals("continue")) {
                needAutoUpgrade = true;
            } else if (operationType.equals("reconnect")) {
                // 如果没有升级 需要执行自动升级步骤
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "接回成功！");
                } else {
                    needAutoUpgrade = true;
                    // 将操作类型改为重试
                    request.setAttribute("operationType", "retry");
                }
            } else {
                // 未识别的操作类型
                return new JSONObject().fluentPut("status", 0).fluentPut("message", "未识别的升级类型！");
            }

            if (needAutoUpgrade) {
                // The flag is set before the run so that getUpgradeMessage and other autoUpgrade
                // calls report "in progress". autoUpgradeMain runs in this request thread, so this
                // method returns only after the step loop ends.
                UpTask.isAutoUpgradeRunning.set(true);
                try {
                    JSONObject autoUpgradeResJson = autoUpgradeMain(request);
                    UpTask.isAutoUpgradeRunning.set(false);
                    // 如果是错误的结果,保存至升级任务中供二次接回使用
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
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            }
            // A stored result with status 1 is returned as it is.
            if (upTask.getUpgradeResultJson() != null && (upTask.getUpgradeResultJson().getIntValue("status") == 1)) {
                return upTask.getUpgradeResultJson();
            }
            // No stored result gives status 2 with a waiting message. Any other stored result
            // gives status 0 with that result's JSON text.
            if (upTask.getUpgradeResultJson() == null) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "等待消息中。。。。");
            } else {
                return new JSONObject().fluentPut("status", 0).fluentPut("message", "执行了升级动作，但是isAutoUpgradeRunning=false,信息为：" + (upTask.getUpgradeResultJson() == null ? "null" : upTask.getUpgradeResultJson().toJSONString()));
            }
        }
    }

    /**
     * 自动一键化升级入口
     * @param request
     * @return
     */
    public synchronized JSONObject autoUpgradeMain(HttpServletRequest request) {
        // Synchronized on the singleton, so two threads never run the step loop at the same time.
        // Each successful step advances the task through changeStatus, so the loop runs
        // UNZIP_PACKAGE, BAK_FILES, BAK_DB, OVERWRITE_FILE, PRODUCT_IMAGE, EXECUTE_SQL and
        // LAST_WORK until UPGRADE_SUCCESS, or stops at the first failed step.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The return value is discarded; the target page used below comes from UpTask.targetPage.
        Util.null2String(request.getAttribute("targetPage"));
        String operationType = Util.null2String(request.getAttribute("operationType"));


        JSONObject resObj = null;


        if (operationType.equals("reconnect")) {
            // Progress message for a direct reconnect entry, built from the task's current
            // percent.
            upTask.webSocket.send(
                    new WSMsgBody().change(
                            "准备接回",
                            "正在准备接回升级程序，请稍等...",
                            upTask.getPercent(),
                            1,
                            1
                    ),
                    UpTask.targetPage,
                    5L
            );
            // 如果是接回的进入 且当前在执行升级 进行拦截 只允许相同请求进入且只有一次
            if (UpTask.isAutoUpgradeRunning.get()) {
                return UpHelper.failed("重复执行的升级进程");
            }
        }

        try {
            // The loop ends only when a step moves the status to UPGRADE_SUCCESS or returns a
            // status other than 1.
            while (upTask.getStatus() != UPGRADE_SUCCESS) {
                resObj = doAutoUpgrade(request);
                if (resObj.getIntValue("status") == 1) {
                    // 将操作状态改为空，不然会一直重试当前步骤，进入死循环
                    request.setAttribute("operationType", "");
                    continue;
                } else {
                    break;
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
        // resObj is still null when the task was already in UPGRADE_SUCCESS and the loop never
        // ran. Both that case and a final status of 1 end in upgradeSuccess.
        if (resObj == null || resObj.getIntValue("status") == 1) {
            return upgradeSuccess(request);
        }
        // The generic retry and continue prompts are added only when a step has not supplied its
        // own continue text (executeSql does) and has not set dontNeedRetryBtn to 1.
        if ((!resObj.containsKey("continue") && (resObj.getIntValue("dontNeedRetryBtn") != 1))) {
            resObj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
            resObj.put("retry", "选择重试,系统将重试本次当前步骤");
        }
        return resObj;
    }

    /**
     * 自动一键化升级子环节
     * @param request
     * @return
     */
    public JSONObject doAutoUpgrade(HttpServletRequest request) {
        // Runs the single step matching the task's status and sets the progress values first. Each
        // step's start percent plus its base equals the next step's start, for example 25 + 15 =
        // 40 from BAK_FILES to BAK_DB, and LAST_WORK starts at 95 with base 3.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The finally block restores the flag as it was before the step, so it stays true
        // between the steps of an automatic upgrade.
        boolean wasRunning = UpTask.isAutoUpgradeRunning.get();
        UpTask.isAutoUpgradeRunning.set(true);
        JSONObject obj;
        try {
            if (upTask.getStatus() == UNZIP_PACKAGE) {
                upTask.setPercentBase(20f);
                upTask.setPercent(5f);
                obj = unzipPackage(request);
            } else if (upTask.getStatus() == BAK_FILES) {
                upTask.setPercentBase(15f);
                upTask.setPercent(25f);
                obj = bakFiles(request);
            } else if (upTask.getStatus() == BAK_DB) {
                upTask.setPercentBase(10f);
                upTask.setPercent(40f);
                obj = bakDB(request);
            } else if (upTask.getStatus() == OVERWRITE_FILE) {
                upTask.setPercentBase(15f);
                upTask.setPercent(50f);
                obj = overwriteFile(request);
            } else if (upTask.getStatus() == PRODUCT_IMAGE) {
                upTask.setPercentBase(15f);
                upTask.setPercent(65f);
                obj = productImage(request);
            } else if (upTask.getStatus() == EXECUTE_SQL) {
                upTask.setPercentBase(15f);
                upTask.setPercent(80f);
                obj = executeSql(request);
            } else if (upTask.getStatus() == LAST_WORK) {
                upTask.setPercentBase(3f);
                upTask.setPercent(95f);
                obj = lastWork(request);
            } else {
                // Any other status, such as STOP_SERVER or one of the interactive statuses, gets a
                // lost-status failure, which ends the loop in autoUpgradeMain.
                obj = UpHelper.failed("升级状态丢失!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpTask.isAutoUpgradeRunning.set(false);
            String message = "自动升级过程出现异常" + e;
            uplogger.write2File(message);
            obj = UpHelper.failed(message);
        } finally {
            UpTask.isAutoUpgradeRunning.set(wasRunning);
        }
        return obj;
    }


    /**
     * 自动一键化升级子环节之：解压补丁包
     * @param request
     * @return
     */
    public JSONObject unzipPackage(HttpServletRequest request) {
        // Success moves the task to BAK_FILES.
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).unzipPackage(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), BAK_FILES);
        }
        return obj;
    }


    /**
     * 自动一键化升级子环节之：备份文件
     * @param request
     * @return
     */
    public JSONObject bakFiles(HttpServletRequest request) {
        // Success moves the task to BAK_DB.
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).bakFiles(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), BAK_DB);
        }
        return obj;
    }

    /**
     * 自动一键化升级子环节之：备份数据库
     * @param request
     * @return
     */
    public JSONObject bakDB(HttpServletRequest request) {
        // Success moves the task to OVERWRITE_FILE.
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).bakDB(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), OVERWRITE_FILE);
        }
        return obj;
    }

    /**
     * 自动一键化升级子环节之：覆盖文件
     * @param request
     * @return
     */
    private JSONObject overwriteFile(HttpServletRequest request) {
        // Success moves the task to PRODUCT_IMAGE.
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).overwriteFile(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), PRODUCT_IMAGE);
        }
        return obj;
    }

    /**
     * 自动一键化升级子环节之：生产新镜像
     * @param request
     * @return
     */
    public JSONObject productImage(HttpServletRequest request) {
        // Exceptions from image building become failure results, so the status stays at
        // PRODUCT_IMAGE and a retry runs this step again. A CommandException gets a message
        // pointing to the command log.
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = null;
        try {
            obj = stateMap.get(upTask.getStatus()).productImage(request);
        } catch (CommandException e) {
            return UpHelper.failed("Failed to execute command,please check command log");
        } catch (Exception e) {
            return UpHelper.failed("Failed to productImage:" + e.getMessage());
        }
        // Success moves the task to EXECUTE_SQL.
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), EXECUTE_SQL);
        }
        return obj;
    }

    /**
     * 自动一键化升级子环节之：执行补丁包的SQL脚本
     * @param request
     * @return
     */
    private JSONObject executeSql(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Success moves the task to LAST_WORK.
        JSONObject obj = stateMap.get(upTask.getStatus()).executeSql(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), LAST_WORK);

        } else {
            // Script-specific prompts are set here; because a continue key now exists,
            // autoUpgradeMain and continueExecute keep this text and do not add the generic
            // prompts.
            obj.put("continue", "选择继续,系统将跳过该脚本!");
            obj.put("retry", "选择重试,系统将尝试再次执行报错脚本");
        }
        return obj;
    }

    /**
     * 升级收尾工作
     * @param request
     * @return
     */
    public JSONObject lastWork(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Success moves the task to UPGRADE_SUCCESS, which ends the loop in autoUpgradeMain.
        JSONObject obj = stateMap.get(upTask.getStatus()).lastWork(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), UPGRADE_SUCCESS);
        }
        return obj;
    }

    /**
     * 在容器化环境下完成升级
     * @param request
     * @return
     */
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // Called from autoUpgradeMain once the task is already in UPGRADE_SUCCESS, so this
        // dispatches to that status's state and the status change below targets the same status.
        JSONObject obj = stateMap.get(upTask.getStatus()).upgradeSuccess(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), UPGRADE_SUCCESS);
        }
        return obj;
    }


    /**
     * 继续升级
     * @param request
     * @return
     */
    public JSONObject continueExecute(HttpServletRequest request) {
        // Handles the retry and continue buttons.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // 不管是重试还是继续 都清空该json
        upTask.setUpgradeResultJson(null);
        String operationType = Util.null2String(request.getAttribute("operationType"));
        uplogger.info("已点击[继续/重试]按钮:" + operationType + "当前任务所处状态：" + upTask.getStatus().getKey());
        // Refuses while a run is in progress, so a button click cannot start a second run
        // alongside an automatic one.
        if (UpTask.isAutoUpgradeRunning.get()) {
            return UpHelper.failed("当前升级任务已存在进程正在执行中，本次操作不生效，你可以选择新建浏览器页面，通过升级入口来接回升级程序。");
        }

        JSONObject obj;
        //如果是这几个状态，点击重试或继续，都去调用autoUpgrade即可。
        if (upTask.getStatus() == STOP_SERVER ||
                upTask.getStatus() == UNZIP_PACKAGE ||
                upTask.getStatus() == BAK_FILES ||
                upTask.getStatus() == BAK_DB ||
                upTask.getStatus() == OVERWRITE_FILE ||
                upTask.getStatus() == PRODUCT_IMAGE ||
                upTask.getStatus() == EXECUTE_SQL ||
                upTask.getStatus() == LAST_WORK) {
            obj = autoUpgrade(request);
        }
        // 其他状态交由当前状态自行处理
        else {
            // Interactive statuses decide for themselves what retry or continue means.
            obj = stateMap.get(upTask.getStatus()).continueExecute(request);
        }
        // Null and success results are returned without the retry and continue prompts.
        if (obj == null || obj.getIntValue("status") == 1) {
            return obj;
        }
        if ((!obj.containsKey("continue") && (obj.getIntValue("dontNeedRetryBtn") != 1))) {
            obj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
            obj.put("retry", "选择重试,系统将重试本次当前步骤");
        }
        return obj;
    }

    /**
     * 升级接回
     * @param request
     * @return
     */
    public JSONObject reconnectUpgrade(HttpServletRequest request) {
        // Prepares a takeover from another page or browser.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // 重新赋值为UUID 使旧的链接断开
        UpTask.targetPage = Util.getUUID();
        String requestIp = Util.null2String(UpHelper.getRequestIp(request));
        // The task takes the requester's IP. From UNZIP_PACKAGE on, the ipChanged flag is also
        // set, so getUpgradeMessage can tell the earlier page it was taken over. The check
        // compares the status values.
        if (!Util.null2String(upTask.getIp()).equals(requestIp)) {
            upTask.setIp(requestIp);
            // 更改IP标识
            if (upTask.getStatus().getValue() >= UNZIP_PACKAGE.getValue()) {
                upTask.setIpChanged(true);
            }
        }
        return UpHelper.successed("接回预备动作已完成");
    }

    /**
     * 被动关闭升级进度
     * @param request
     * @return
     */
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // Closes a task when its page asks to. The task stays if the state reports success or if
        // the request comes from a page made stale by reconnectUpgrade.
        String taskId = (String) request.getAttribute("taskId");
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        // ErrorTaskId is what a failed createTask returns, so there is no real task to close.
        if (TaskManager.ErrorTaskId.equals(taskId)) {
            return UpHelper.successed("已取消页面操作！不影响已有升级进程！");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A task no longer in memory is looked up in the database only to tell "finished" apart
        // from "cancelled". Errors are printed, and the answer is then "cancelled".
        if (upTask == null) {
            // 防止查数据库也查不到
            try {
                if (!Util.isBlank(taskId)) {
                    List<UpTask> upTaskFromDb = new UpTaskRepositoryImpl().getListInEm(taskId);
                    if (upTaskFromDb.size() > 0) {
                        if (upTaskFromDb.get(0).getStatus() == UPGRADE_SUCCESS) {
                            return UpHelper.successed("升级完成");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return UpHelper.successed("已取消");
        }


        // Read before stopping, because stopping may change the status that goes into the log line
        // below.
        String upTaskStatus = upTask.getStatus().getKey();
        // 中止当前的状态
        stateMap.get(upTask.getStatus()).refreshThread(null);
        JSONObject obj = stateMap.get(upTask.getStatus()).stopUpgrade(request);
        // The task is removed only when the state's stop returns null or status 0. A status 1
        // result is returned as it is and leaves the task in TaskManager.
        if (obj == null || obj.getIntValue("status") == 0) {
            // Both page ids must be present and differ for the request to count as stale. A blank
            // id on either side lets the removal go ahead.
            if (!Util.isBlank(targetPage) && !Util.isBlank(UpTask.targetPage)) {
                if (!targetPage.equals(UpTask.targetPage)) {
                    uplogger.info("当前页已失效，不做任务关闭操作", true);
                    return UpHelper.successed("当前页已失效，不做任务关闭操作");
                }
            }

            obj = taskManager.removeUpTask(taskId);
        }
        uplogger.info("已关闭任务：" + taskId + "，关闭前任务状态为：" + upTaskStatus, true);
        uplogger.info("############################升级任务结束(" + taskId + ")############################", true);
        return obj;
    }

    /**
     * 主动关闭升级进度
     * @param request
     * @return
     */
    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        uplogger.info("已从升级历史处强制取消升级！，任务号为：" + taskId, true);
        // Runs the normal stop first. Only when that reports status 1 is the task also removed
        // with the extra true argument, and the message replaced.
        JSONObject obj = stopUpgrade(request);
        if (obj.getIntValue("status") == 1) {
            TaskManager.getInstance().removeUpTask(taskId, true);
            obj.put("message", "强制取消升级成功！");
        }
        return obj;
    }

    /**
     * 升级成功展示信息
     * @param request
     * @return
     */
    public JSONObject showSuccessInfo(HttpServletRequest request) {
        // Builds the success screen: risk entries from the upgrade report, plus a notice when any
        // package of the task is a baseline package.
        String taskId = (String) request.getAttribute("taskId");
        JSONArray resData = new JSONArray();
        try {
            UpgradeReportUtil upgradeReportUtil = new UpgradeReportUtil();
            JSONObject reportJson = upgradeReportUtil.loadUpgradeReport(taskId);
            resData = reportJson.getJSONArray("upgradeReport");

            if (resData != null && resData.size() > 0) {
                uplogger.info("获取升级报告成功：" + resData, true);
                // Walks backwards so that remove(i) only shifts entries already checked. Entries
                // of type FILE_LIST with a count below 5 (for example 3) and every entry of type
                // JAR_DUPLICATE are dropped.
                for (int i = resData.size() - 1; i >= 0; i--) {
                    JSONObject obj = resData.getJSONObject(i);
                    if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.FILE_LIST.getKey())) {
                        if (obj.getIntValue("count") < 5) {
                            uplogger.info("文件列表数量小于5个，不提示,报告数据：" + obj, true);
                            resData.remove(i);
                        }
                    } else if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.JAR_DUPLICATE.getKey())) {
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
        // The risk section is added only when at least one entry remains.
        if (!Util.isEmpty(resData)) {
            resJson.put("reportMainTitle", "本次升级存在如下风险：");
            resJson.put("upgradeReport", resData);
        }

        // 查询该任务的补丁列表，如果存在基线，在升级成功后提示
        try {
            UpPackageFileMapper upgMapper = new UpPackageFileMapper() ;
            // pgCodes is a comma-separated list of package codes. The first BASE_LINE package
            // found adds the notice and stops the scan, and a missing task or package lookup error
            // is only printed.
            String pgCodes = new UpTaskMapper().getListInEm(taskId).get(0).getPgCodes();
            if (!Util.isBlank(pgCodes)) {
                String[] pgCodeArr  = pgCodes.split(",");
                for (String pgCode : pgCodeArr) {
                    UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode) ;
                    if (pg != null && pg.getPgType() != null && pg.getPgType() == PackageTypeEnum.BASE_LINE) {
                        resJson.put("preUpgradeDes", "<div style='font-size:16px;padding-left: 31px;padding-right: 14px;padding-top: 12px;'>基线升级完成后，如果发现导致功能异常的紧急问题，可首先联系李明协调人员处理！</div>");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        return resJson;
    }


    /**
     * 导出版本信息
     * @param request
     * @return
     */
    public JSONObject exportVersion(HttpServletRequest request) {
        // Export is refused while any in-memory task has reached SELECT_SERVERS or a later status,
        // by status value.
        Set<UpTask> upTasks = TaskManager.getAllTask();
        for (UpTask upTask : upTasks) {
            if (upTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()) {
                return UpHelper.failed("当前有升级任务正在进行，请等待升级完成后再导出版本信息！详情请查看“历史升级”菜单。");
            }
        }

        // 最近一次成功任务之后，存在已执行到关键步骤的未完成任务时不允许导出
        try {
            // Unless the DONT_CHECK_INCOMPLETE_TASK setting matches "1", stored tasks newer than
            // the last successful one are checked as well.
            if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                UpTaskMapper upTaskMapper = new UpTaskMapper();
                List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                if (!Util.isEmpty(upTaskDoList)) {
                    for (UpTaskDo upTaskDo : upTaskDoList) {
                        // Status.keyOf turns the stored status key back into the enum, so the
                        // comparison below uses status values.
                        double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                        // A task blocks export if it stopped at OVERWRITE_FILE, PRODUCT_IMAGE or
                        // EXECUTE_SQL, or if its currentBatch is above 1.
                        if (statusValue == Status.OVERWRITE_FILE.getValue() || statusValue == Status.EXECUTE_SQL.getValue() || statusValue == Status.PRODUCT_IMAGE.getValue() || upTaskDo.getCurrentBatch() > 1) {
                            return UpHelper.failed("检测近期升级任务中存在未完成的任务，并且已经执行到关键步骤[任务号：" + upTaskDo.getTaskId() + "]，请将升级任务完成后再导出版本信息，详情请查看“历史升级”菜单！");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception during this check is only printed, and the export goes ahead.
            e.printStackTrace();
        }

        VersionExprotUtil exprotVersion = new VersionExprotUtil();
        // The snapshot JSON comes straight from VersionExprotUtil; this handler does not change
        // it.
        JSONObject resJson = exprotVersion.exprotSysVersionSnap();
        return resJson;
    }





    /**
     * 获取当前镜像仓库配置
     * @param request
     * @return 镜像仓库配置列表
     */
    public JSONObject getImageRepositories(HttpServletRequest request) {
        // Read and parsed entirely by DockerConfigureImageUtil; no task state is involved.
        return DockerConfigureImageUtil.getImageRepositories(request);
    }

    /**
     * 设置主镜像仓库
     * @param request
     * @return 设置结果
     */
    public JSONObject setMainRepository(HttpServletRequest request) {
        // Delegated unchanged; the request carries the repository to make main.
        return DockerConfigureImageUtil.setMainRepository(request);
    }



    /**
     * 添加镜像仓库
     * @param request
     * @return 添加结果
     */
    public JSONObject addImageRepository(HttpServletRequest request) {
        // Delegated unchanged; validation and storage happen in DockerConfigureImageUtil.
        return DockerConfigureImageUtil.addImageRepository(request);
    }

}
