package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

/**
 * @ClassName: CloudUpgradeService
 * @Description:服务升级主流程调用方法
 */
public class CloudUpgradeService {

    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();


    /**
     * 如果数据库SQL执行报错，选择继续后调用的接口：校验参数后在新线程中继续执行SQL升级
     */
    public JSONObject continueSqlExecute(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String serverName = Util.null2String(request.getAttribute("serverName"));

        // taskId is cast without null2String, so it can be null. The other three values cannot be
        // null after null2String, so only their length check matters.
        if (null == taskId || taskId.length() < 1) {
            CloudUpgradeLogger.info("未传入taskId");
            return failed("未传入taskId,停止升级");
        }
        if (null == targetPage || targetPage.length() < 1) {
            CloudUpgradeLogger.info("未传入 targetPage");
            return failed("未传入 targetPage,停止升级");
        }
        if (null == operationType || operationType.length() < 1) {
            CloudUpgradeLogger.info("未传入 operationType");
            return failed("未传入operationType,停止升级");
        }
        if (null == serverName || serverName.length() < 1) {
            CloudUpgradeLogger.info("未传入 serverName");
            return failed("未传入 serverName,停止升级");
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("taskId", taskId);
            params.put("targetPage", targetPage);
            params.put("operationType", operationType);
            params.put("servername", serverName);
            // serverId
            ServerInfo info = (ServerInfo) ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName).get(0);
            params.put("serverId", info.getId());
            JSONObject messageObj = new JSONObject();
            messageObj.put("totalServer", CloudMessage.getTotalServer()); // 服务-需要升级，总服务列表
            messageObj.put("totalNode", CloudMessage.getTotalNode()); // 节点-需要升级-总数
            messageObj.put("upgradeingServer", CloudMessage.getUpgradeingServer()); // 服务-升级中
            messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode()); // 节点-升级中
            messageObj.put("waitServer", CloudMessage.getWaitServer()); // 服务-待升级
            messageObj.put("waitNode", CloudMessage.getWaitNode()); // 节点-待升级
            messageObj.put("successServer", CloudMessage.getSuccessServer()); // 服务-升级成功
            messageObj.put("successNode", CloudMessage.getSuccessNode()); // 节点-升级成功
            messageObj.put("failedServer", CloudMessage.getFailedServer()); // 服务-升级失败
            messageObj.put("failedNode", CloudMessage.getFailedNode()); // 节点-升级失败
            boolean isFullUpgradeFlag = isFullUpgradeFlag(taskId, serverName);
            CloudExecuteSql executesql = new CloudExecuteSql(params, messageObj, isFullUpgradeFlag);
            // The SQL runs on its own thread, so the success result only means the thread was
            // started, not that the SQL succeeded.
            Thread executesqlThread = new Thread(executesql);
            executesqlThread.start();
            return successed("调用重试接口成功");
        } catch (Exception e) {
            CloudUpgradeLogger.info("脚本报错后，调用忽略方法继续升级失败抛出异常" + e.getMessage() + "//serverName:" + serverName);
            try {
                // If any step here throws, the remaining steps are skipped and only logged. The
                // caller still gets the failure result.
                CloudSqlUpgradeStatus upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, serverName);
                upgradeStatus.setUpgradeFinished(true);
                insertSqlExecuteStopRecord(taskId, serverName, "报错后的重试调用失败");
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, serverName, upgradeStatus); //流程结束
            } catch (Exception es) {
                CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
            }
        }
        return failed("操作失败，暂停本次服务升级");
    }


    /**
     * 按type设置升级进度状态：2设置SQL执行状态，3设置流程状态
     */
    public void updateUpProcess(int type, String servername, String taskId) {
        CloudUPProcess process = new CloudUPProcess();
        // Type values other than 2 or 3 leave the process unchanged.
        if (2 == type) {
            process.setSqlexecute_status("2");
        } else if (3 == type) {
            process.setProcess_status("3");
        }
    }


    /**
     * CLOUD_SQLEXECUTE_STOP 数据插入
     */
    private void insertSqlExecuteStopRecord(String taskId, String servername, String error) {
        CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
        executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
        executeStop.setTaskId(taskId);
        executeStop.setServerName(servername);
        executeStop.setExceptionError(error);
        exceptionMapper.insertIntoTableEMonitor(executeStop);
    }


    /**
     * nacos更新服务升级方法
     */
    public void upgradeNacosFile(String nacosFileDir) {
        // 在传入的目录后拼接 ecology/public/config
        if (nacosFileDir.endsWith(File.separator)) {
            nacosFileDir = nacosFileDir + "ecology" + File.separator + "public" + File.separator + "config";
        } else {
            nacosFileDir = nacosFileDir + File.separator + "ecology" + File.separator + "public" + File.separator + "config";
        }
        if (!new File(nacosFileDir).exists()) {
            CloudUpgradeLogger.info("该路径不存在，不进行配置文件处理:" + nacosFileDir);
            return;
        }
        // 首先判断该路径下是否就一个文件夹
        File[] files = new File(nacosFileDir).listFiles();
        String configHandlerPath = "";
        String packageNode = "";
        CloudUpgradeLogger.info("nacosFileDir:" + nacosFileDir);
        // Only a directory with exactly one entry is processed. A null result from listFiles (the
        // path is not a readable directory), an empty directory, or several entries all go to the
        // else branch.
        if (null != files && files.length == 1) {
            configHandlerPath = files[0].getAbsolutePath();
            packageNode = files[0].getName();
            SystemMigrationLogger.info("调用王伟配置文件处理的入参路径configHandlerPath:" + configHandlerPath);
            CloudUpgradeLogger.info("----------调用王伟配置文件处理方案需要处理的配置文件路径是nacosFileDir:" + nacosFileDir);
            try {
                ConfigProcess configProcess = ConfigProcess.getInstance();
                JSONObject configRes = configProcess.upgrade(configHandlerPath);
                // Only status 1 counts as success, and the backup copy runs only in that case.
                if (configRes.getIntValue("status") == 1) {
                    CloudUpgradeLogger.info("配置文件处理成功:" + nacosFileDir);
                    // The backup folder is named by the day in yyyyMMdd form, so copies made on
                    // the same day go into one folder.
                    String dataStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
                    String copySourcePath = "/opt/e-monitor/cloudversionupgrade/config/" + dataStr;
                    File file1 = new File(copySourcePath);
                    if (!file1.exists()) {
                        file1.mkdirs();
                    }
                    // 拷贝config目录下的所有内容
                    String command = "cp  -r " + shellQuote(nacosFileDir) + "/*  " + copySourcePath + "/";
                    CloudUpgradeLogger.info("执行的拷贝文件夹命令为:" + command);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    // The name of that single entry is used to check that the copy reached the
                    // per-day folder.
                    File targetNacosFile = new File(copySourcePath + File.separator + packageNode);
                    CloudUpgradeLogger.info("拷贝文件夹命令执行完成，检查是否拷贝完成对应文件:" + copySourcePath + File.separator + packageNode + "///是否有:" + targetNacosFile.exists());
                    if (targetNacosFile.exists()) {
                        CloudUpgradeLogger.info("配置文件处理调用成功");
                    }
                } else {
                    CloudUpgradeLogger.info("配置文件处理失败:" + nacosFileDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloudUpgradeLogger.info("调用王伟配置文件处理抛出异常:" + e.toString());
            }
        } else {
            CloudUpgradeLogger.info("该路径下文件信息不对，请核查:" + nacosFileDir + ",本次配置文件修改失败");
        }
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so the shell reads the whole path as one literal word; for example a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String taskIdFromCurl = "";

    public String betaUpgradeCurl() {
        String operationType = "";
        CloudUpgradeLogger.info("betaUpgradeCurl开始调用" + operationType);
        // taskIdFromCurl is a static field shared by all instances. While it is empty, no upgrade
        // thread is started.
        if (taskIdFromCurl.length()<1){
            return "未获取到taskId，curl调用继续往下逻辑暂停";
        }
        // The response is returned as soon as the thread starts, before the upgrade finishes. The
        // thread is given an empty operationType.
        Thread thread = new Thread(() -> autoUpgradeByCurl(operationType, "11111"));
        thread.start();
        return "调用成功，具体升级信息，请查看升级日志/opt/e-monitor/app/log/upgrade/cloud_当前年月日.log";
    }
}
