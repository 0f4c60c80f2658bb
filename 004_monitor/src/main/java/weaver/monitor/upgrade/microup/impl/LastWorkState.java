/*
 * Runs the final post-upgrade step of a task as one state in the upgrade state machine, and
 * rejects every other step with a "state mismatch" failure. lastWork looks up the task by its id
 * and sets a cache-time setting, then regenerates the cluster info for the task. Only when the
 * current batch is the last one does it clear upload and package directories, optionally export a
 * version snapshot and push end-of-upgrade data, all on detached background threads. It then marks
 * the task at 100% and sends a batch-success message over the task's websocket. stopUpgrade here
 * removes the task and reports success.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.util.Util;

/**
 * Singleton with a private constructor, so every caller shares the one instance that getInstance
 * returns.
 */
public class LastWorkState extends State {
    private static Logger logger = LogManager.getLogger(LastWorkState.class);

    private LastWorkState() {
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static LastWorkState instance = new LastWorkState();

    public static LastWorkState getInstance() {
        return instance;
    }

    // 本地建立任务
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Stack trace element 1 is the calling method, so the message names this class and the
        // rejected step, for example createTask; the same pattern is used by every rejected
        // operation below.
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 开始升级
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 终止升级
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // 删除任务
        TaskManager.getInstance().removeUpTask(request);
        // At this stage the upgrade has already run, so stopping only drops the task from
        // TaskManager and reports completion instead of an abort.
        return successed("升级完成!");
    }

    // 上传升级包
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 生成递进升级包
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 校验CheckCode
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 查询所有可用服务器
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 选中需要升级的服务器
    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 传输升级包
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 停止服务
    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 校验数据库
    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }
    
    // 自定义校验操作、生产备份库
    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 解压升级包
    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 备份升级文件
    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 备份数据库
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 覆盖文件
    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 执行SQL
    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 继续执行SQL
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    // 重启服务
    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    /**
     * Synchronized on the shared singleton, so lastWork calls for all tasks run one at a time.
     */
    @Override
    public synchronized JSONObject lastWork(HttpServletRequest request) {
        // The task id is read from a request attribute rather than a parameter, so the caller must
        // set it before dispatching here.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // taskManager comes from the parent State; a missing task means the backend process was
        // lost and the user must restart the upgrade.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        // 修改缓存时间
        try{
            // A failure here is only logged and the finishing work continues.
            uplogger.info("修改lastUpdateCacheTime为1");
            SystemSetting.setProperty("lastUpdateCacheTime","1");
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("修改lastUpdateCacheTime为1失败：" + e.getMessage(), true);
        }

        UpSettingEnum.clearUnknowProp();
        // null2String turns a missing attribute into a blank string, which the index choice below
        // treats as a fresh run.
        String operationType = Util.null2String(request.getAttribute("operationType"));
        WebSocketUtil webSocket = upTask.webSocket;
        // Copies the task's running server ids into a new list, so later changes to the task's own
        // list do not affect this copy.
        LinkedList<String> selectedServerIds = new LinkedList<String>(upTask.getRunningSelectServerIds());
        int size = selectedServerIds.size();
        // A blank operationType restarts the index at 1; any other value keeps the task's current
        // index, for example 3 stays 3.
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        // 升级后自动生成集群信息
        try{
            // Cluster info is regenerated and written for this task id; any exception is logged
            // and does not fail lastWork.
            UpE10ServerInfosCheck upE10ServerInfosCheck = new UpE10ServerInfosCheck();
            Map<String, List<UpServerInfo>> upClusterInfo = upE10ServerInfosCheck.generateAllE10ServerInfo(taskId);
            upE10ServerInfosCheck.writeUpCluster2Json(upClusterInfo, taskId);
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("生成集群信息失败：" + e.getMessage(), true);
        }
        try {
            // The cleanup block below runs only when the current batch equals the number of
            // selected-server batch lists, for example batch 3 of 3; earlier batches skip straight
            // to the progress message.
            WSMsgBody wsMsgBody = new WSMsgBody();
            // 说明最后一批单独处理一次
            if (upTask.getCurrentBatch() == upTask.getSelectedServerIdsList().size()) {
                // 清理uploadPackage_master中所有文件
                String uploadPackage_master = GCONSTUClient.uploadPackage_master;
                // The master upload directory is deleted only if it exists; the three cleanup
                // calls and the push that follow each start their own thread and return at once.
                File f = new File(uploadPackage_master);
                if(f.exists())
                    UpFileUtil.deleteFileWithForce(uploadPackage_master,true);
                // 升级完成自动清理历史升级包
                getAllRefreshedNormalHistoryPackage();
                // 升级完成自动清理emonitorPackage升级包
                autoClearEmonitorPacakge();
                // 升级完成自动清理allinoneTools升级包
                autoClearEmonitorAllinoneToolsPacakge();
                // 升级完成后自动导出版本信息
                String AUTO_EXPROT_VERSIONINFO_UPGRADED = UpSettingEnum.AUTO_EXPROT_VERSIONINFO_UPGRADED.getPropVal("0");
                // The setting falls back to "0", so the version export runs only when it is
                // explicitly set to "1".
                if("1".equals(AUTO_EXPROT_VERSIONINFO_UPGRADED))
                    exprotSysVersionSnapAfterUpgradeFinish();
                // 升级完成推送数据
                endUpgradePushForEbuilder();
            }
            // Percent is set to 100 before the message is sent, so the task's state shows
            // completion even if sending fails.
            upTask.setPercent(100F);
            webSocket.send(wsMsgBody.change("升级后处理", "#########升级第" + upTask.getCurrentBatch() + "批次成功！#########", 100F, null, null),
                    UpTask.targetPage, 20);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            // Only exceptions thrown on this thread land here; failures inside the background
            // cleanup threads are logged by those threads and never change this result.
            return failed("升级完成后处理异常" + e);
        }
        // Success is returned without waiting for the background threads, so cleanup may still be
        // running when the client sees it.
        return successed("升级成功!");
    }
    // 升级后自动导出版本信息
    public static void exprotSysVersionSnapAfterUpgradeFinish(){
        // The export runs on a separate thread the caller never joins; its outcome is visible only
        // through the message logged to the upgrade log.
        Thread thread = new Thread(() -> {
            try {
                VersionExprotUtil versionExprotUtil = new VersionExprotUtil();
                // The returned JSON's "message" field is what gets logged; an exception, including
                // a null result, ends up in the catch below.
                JSONObject exprotJsonRes = versionExprotUtil.exprotSysVersionSnapAfterUpgradeFinish();
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级后自动导出版本文件："+exprotJsonRes.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }
    // 升级后自动清理历史升级包
    public static void getAllRefreshedNormalHistoryPackage(){
        // Historical package cleanup is delegated to UpPackageFileUtil on its own thread, and the
        // completion line is logged only if that call returns normally.
        Thread thread = new Thread(() -> {
            try {
                UpPackageFileUtil upPackageFileUtil = new UpPackageFileUtil();
                upPackageFileUtil.getAllRefreshedNormalHistoryPackage();
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }
    public static void autoClearEmonitorPacakge(){
        // Unlike the master upload directory, this path is deleted with the flag set to false.
        Thread thread = new Thread(() -> {
            try {
                // The directory path comes from GCONSTUClient, and nothing is deleted when it does
                // not exist.
                File f = new File(GCONSTUClient.emonitorPackagePath);
                if(f.exists())
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(),false);
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理emonitorPackage升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }
    public static void endUpgradePushForEbuilder(){
        // The push runs on its own thread, so lastWork does not wait on it, and an exception it
        // throws is only logged.
        Thread thread = new Thread(() -> {
            try {
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成推送升级完成数据...");
                OutputMessageService outputMessageService = new OutputMessageService();
                // endUpgradePushForEbuilder is called statically on the class.
                OutputMessageService.endUpgradePushForEbuilder();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }
    public static void autoClearEmonitorAllinoneToolsPacakge(){
        // Same pattern as the emonitorPackage cleanup, applied to the allinoneTools directory.
        Thread thread = new Thread(() -> {
            try {
                // Nothing is deleted when the path does not exist, but the completion line is
                // still logged.
                File f = new File(GCONSTUClient.allinoneToolsPath);
                if(f.exists())
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(),false);
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理allinoneTools升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    // 上传升级程序完成，重置升级状态
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        // A reset after the final step is not accepted in this state.
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }
}
