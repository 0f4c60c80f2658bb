/*
 * Holds the upgrade task while it is at the database-backup step: bakDB runs the step,
 * continueExecute reruns it, and every other operation returns a failure saying that the state
 * does not match. bakDB walks the task's selected servers starting from a stored position. For
 * each server it pushes a progress message over the task's WebSocket and records a manual backup
 * confirmation. It checks that the task has not been cancelled, then moves the task's currentIndex
 * forward so that a later call can resume where this one stopped. It reads taskManager, the
 * percent field and the task's percent values, and writes percent and the task's current operation
 * and index.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.util.Util;

/**
 * 处于备份数据库的状态
 */
public class DockerBakDBState extends DockerState {
    private final Logger logger = LogManager.getLogger(this.getClass());

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Element 1 of the current thread's stack trace is normally the method running this line,
        // so the failure message names the rejected operation, such as createTask.
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public synchronized JSONObject bakDB(HttpServletRequest request) {
        JSONObject obj = null;
        String curOperation = "备份数据库";
        try {
            String taskId = (String) request.getAttribute("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            upTask.setCurrentOperation(curOperation);

            String operationType = Util.null2String(request.getAttribute("operationType"));

            WebSocketUtil webSocket = upTask.webSocket;
            List<String> selectedServerIds = upTask.getRunningSelectServerIds();
            int total = selectedServerIds.size();
            // A blank operationType starts again from the first server; any other value resumes
            // from the index stored on the task. Example: with 3 servers, a non-blank
            // operationType and a stored index of 2, the loop starts at i = 1 and handles servers
            // 2 and 3.
            int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
            upTask.setCurrentIndex(index);
            String serverId;
            WSMsgBody wsMsgBody;
            UpProcess upProcess;
            UpServerInfo upServerInfo;
            // The loop uses i to pick the server and index, counted from 1, to report progress;
            // both advance together, except after the last server.
            for (int i = index - 1; i < total; i++) {
                serverId = selectedServerIds.get(i);
                upProcess = upTask.getUpProcessById(serverId);
                upServerInfo = upProcess.getUpServerInfo();
                // Progress adds this server's share to the task's base percent. Example: if
                // floatDivide(1, 4) gives 0.25, percentBase is 20, index is 2 and the task's
                // percent is 30, the result is 0.25 × 20 × 2 + 30 = 40.
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
                wsMsgBody = buildWsMsg(upServerInfo).change(curOperation, "", percent, index, total);
                // The message sent replaces the operation and detail text with the manual-backup
                // confirmation before it goes to UpTask.targetPage.
                webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已人工确认备份过对应数据库"), UpTask.targetPage, 20);
                obj = successed("已人工确认备份过对应数据库");
                // The task is looked up again on each server. If it is gone, the task was
                // cancelled mid-loop, and dontNeedRetryBtn tells the caller not to offer a retry.
                if (taskManager.getUpTaskByTaskId(taskId) == null) {
                    obj = failed("当前任务:" + taskId + "已经被取消！");
                    obj.put("dontNeedRetryBtn", 1);
                    return obj;
                } else if (obj == null || obj.getIntValue("status") != 1) {
                    // The server's main info goes in front of the failure text, and the continue
                    // and retry prompts let the user either skip the backup or try it again.
                    obj.put("message", upServerInfo.getMainInfoMsg() + (Util.null2String(obj.getString("message"))));
                    obj.put("continue", "选择继续,系统将不对数据库进行备份!");
                    obj.put("retry", "选择重试,系统将尝试再次备份数据库");
                    return obj;
                }

                // currentIndex is never raised past total. Example: with 3 servers it goes 1, 2, 3
                // and then stays at 3, so a resume after completion restarts at the last server.
                if (index != total) {
                    upTask.setCurrentIndex(++index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one raised when the task or a server's process cannot be
            // found, becomes a failure with the same continue and retry prompts as a per-server
            // failure.
            obj = failed("备份失败!");
            obj.put("continue", "选择继续,系统将不对数据库进行备份!");
            obj.put("retry", "选择重试,系统将尝试再次备份数据库");
            logger.error("", e);
            return obj;

        }
        // The same success is returned when there are no selected servers or when the start index
        // is already past the list, because the loop body never runs in those cases.
        return successed("备份成功!");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // The request is passed through unchanged, so its operationType decides whether the rerun
        // starts again from the first server or resumes.
        return bakDB(request);
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }
}
