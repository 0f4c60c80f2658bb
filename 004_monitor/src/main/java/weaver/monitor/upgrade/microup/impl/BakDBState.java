/*
 * Singleton upgrade state for the database backup step: every override here except bakDB and
 * continueExecute returns a failed status-mismatch reply. bakDB walks the task's running selected
 * servers, starting at the first or at the stored current index. For each server it sends a
 * WebSocket progress message saying the backup was confirmed by hand, and it moves the index
 * forward on the shared UpTask. This code runs no backup itself. continueExecute calls bakDB again
 * with the same request. Because bakDB is synchronized on the one instance, calls for all tasks
 * run one at a time.
 */
package weaver.monitor.upgrade.microup.impl;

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
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.util.Util;

public class BakDBState extends State {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private BakDBState() {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BakDBState instance = new BakDBState();

    public static BakDBState getInstance() {
        return instance;
    }

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Frame 1 of the stack trace is normally this method's own, so the message names the
        // action that was rejected.
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public synchronized JSONObject bakDB(HttpServletRequest request) {
        JSONObject obj = null;
        String curOperation = "备份数据库";
        try {
            // If no task matches taskId, the setCurrentOperation call below throws
            // NullPointerException, and the catch block turns it into the "备份失败!" reply.
            String taskId = (String) request.getAttribute("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            upTask.setCurrentOperation(curOperation);
            String operationType = Util.null2String(request.getAttribute("operationType"));
            WebSocketUtil webSocket = upTask.webSocket;
            List<String> selectedServerIds = upTask.getRunningSelectServerIds();
            int total = selectedServerIds.size();
            // The index counts from 1. A blank operationType restarts at the first server;
            // otherwise the run resumes at the saved currentIndex, so the loop begins at index -
            // 1.
            int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
            upTask.setCurrentIndex(index);
            for (int i = index - 1; i < total; i++) {
                String serverId = selectedServerIds.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                // Progress is this step's share of percentBase, scaled by servers done, plus the
                // task's base percent. If floatDivide(1, 4) yields 0.25, then percentBase 20,
                // index 2 and percent 30 give 0.25 * 20 * 2 + 30 = 40.
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
                WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change(curOperation, "", percent, index, total);
                // The message is rebuilt with the task's current operation and the
                // manual-confirmation text before it goes to UpTask.targetPage.
                webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已人工确认备份过对应数据库"), UpTask.targetPage, 20L);
                obj = successed("已人工确认备份过对应数据库");
                //判断当前任务是不是被取消了
                if (taskManager.getUpTaskByTaskId(taskId)==null){
                    // A task that is no longer in the task manager counts as cancelled. The reply
                    // has dontNeedRetryBtn set to 1 and no continue or retry prompts.
                    obj= failed("当前任务:"+taskId+"已经被取消！");
                    obj.put("dontNeedRetryBtn",1);
                    return obj;
                }
                if (obj == null || obj.getIntValue("status") != 1) {
                    // A non-success reply gets the server's main info prefixed to its message,
                    // plus prompts to continue without a backup or to retry. Because currentIndex
                    // was not moved, a retry resumes at this server.
                    obj.put("message",upServerInfo.getMainInfoMsg()+ Util.null2String(obj.getString("message")));
                    obj.put("continue", "选择继续,系统将不对数据库进行备份!");
                    obj.put("retry", "选择重试,系统将尝试再次备份数据库");
                    return obj;
                }
                // The index stops at total and never goes past it. After the last server,
                // currentIndex stays at total, so a resumed call with an operationType starts at
                // the last server.
                if (index != total) {
                    index++;
                    upTask.setCurrentIndex(index);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing process entry for a server id, yields a failed
            // reply with the same continue and retry prompts instead of propagating.
            e.printStackTrace();
            obj = failed("备份失败!");
            obj.put("continue", "选择继续,系统将不对数据库进行备份!");
            obj.put("retry", "选择重试,系统将尝试再次备份数据库");
            logger.error("",e);
            return obj;
        }
        // Reached only when the loop covers every remaining server, including the case of an empty
        // server list.
        return successed("备份成功!");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // Reuses the request as is, so its operationType decides whether the run restarts at the
        // first server or resumes at the saved index.
        return this.bakDB(request);
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+ Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

}
