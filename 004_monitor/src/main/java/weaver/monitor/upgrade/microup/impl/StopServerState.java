/*
 * Stops the servers chosen for an upgrade task before the later upgrade steps run. Every other
 * operation of this state returns a state-mismatch failure naming the class and method. stopServer
 * walks the task's running server list from a saved one-based position. When several front-end
 * servers take part, it first stops them in parallel, then handles each server in order and pushes
 * progress over WebSocket. On failure it leaves the task's current index on that server and
 * returns continue and retry hints, so a later call resumes there through continueExecute.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class StopServerState extends State {
    private StopServerState() {
    }

    /**
     * One shared instance; because stopServer is synchronized on it, stop runs for all tasks are
     * serialized.
     */
    private static StopServerState instance = new StopServerState();

    public static StopServerState getInstance() {
        return instance;
    }

    private static Logger logger = LogManager.getLogger(StopServerState.class);
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Frame 1 of the current thread's stack is the method running this line, so the message
        // names the rejected operation, such as createTask.
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Returns a success JSON when every server from the resume position on was stopped or skipped,
     * and otherwise a failure. Before the final success the half-policy confirmation check can
     * still return a failure.
     */
    @Override
    public synchronized JSONObject stopServer(HttpServletRequest request) {
        WebSocketUtil webSocket = new WebSocketUtil();
        // Both values come from request attributes, not request parameters; null2String turns a
        // missing operationType into an empty string.
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask == null){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // Works on a copy of the running list, so positions stay fixed for this call.
        List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
        JSONObject obj = null;
        int index = 1;
        int total = selectedServerIds.size();
        // A blank operationType means a fresh run starting at server 1. Any other value resumes
        // from the index saved by an earlier failed or interrupted call.
        if(!Util.isBlank(operationType)){
            index = upTask.getCurrentIndex();
        }else{
            upTask.setCurrentIndex(index);
        }

        boolean needStopFrontServer = false;
        // Parallel front stopping needs the setting to be "1", more than one selected server, and
        // at least two processes whose server name is e10-front. limit(2) ends the count once two
        // are found.
        if("1".equals(UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0"))
                && !Util.isEmpty(upTask.getSelectedServerIdsList())
                && upTask.getSelectedServerIdsList().size() > 1
                //只有多台前端才有启停必要性
                && upTask.getUpProcessMap().values().stream()
                .map(UpProcess::getUpServerInfo)
                .filter(Objects::nonNull)
                .map(UpServerInfo::getServerName)
                .filter(Objects::nonNull)
                .filter(n -> n.equalsIgnoreCase("e10-front")).limit(2)
                .count() > 1) {
            needStopFrontServer = true;
        }

        if(needStopFrontServer) {
            //前端服务异步停止
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, 10));
            // Only servers from the resume position onward are considered, matching the sequential
            // loop below.
            for (int i = index - 1; i < total; i++) {
                String serverId = selectedServerIds.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                if ("e10-front".equalsIgnoreCase(upServerInfo.getServerName())) {

                    String mainInfoMsg = upServerInfo.getMainInfoMsg();
                    executor.submit(() -> {
                        try {
                            Map<String, Object> requestBody = new HashMap<>();
                            requestBody.put("id", serverId);
                            uplogger.info(">> 开始优先强制停止前端服务 " + mainInfoMsg);
                            boolean stopped = ServerAction.getInstance().stopServer(requestBody);
                            uplogger.info("强制优先停止前端服务" + (stopped ? "成功！" : "失败！") + mainInfoMsg);
                        } catch (Exception e2) {
                            uplogger.info("停止前端服务" + mainInfoMsg + "异常" + e2);
                            e2.printStackTrace();
                        }
                    });
                }
            }
            // shutdown accepts no new tasks. The wait below caps the delay at 30 seconds; after a
            // timeout or interrupt the sequential loop starts while front stops may still be
            // running.
            executor.shutdown();
            try {
                // 最多等待30秒让前端停止任务完成
                if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    uplogger.info("停止前端服务任务未在30秒内全部完成，强制继续");
                }
            } catch (InterruptedException e) {
                uplogger.info("等待停止前端服务线程池被中断" + e);
            }
        }

        for (int i = index - 1; i < total; i++) {
            try {
                String serverId = selectedServerIds.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();

                // Progress is index/total of percentBase added to the task's base percent. For
                // example, if floatDivide(1, 4) is 0.25, percentBase is 20 and percent is 10,
                // server 2 reports 0.25*20*2+10 = 20.
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
                WSMsgBody wsMsgBody = buildWsMsg(upServerInfo)
                        .change("升级前停止服务", "开始停止服务", percent, index, total);
                webSocket.send(wsMsgBody, UpTask.targetPage, 10);

                try {
                    Map<String, Object> requestBody = new HashMap<>();
                    requestBody.put("id", serverId);
                    // Starts true so every skipped server counts as a success and the loop moves
                    // on.
                    boolean res = true;
                    // Front servers are skipped only when they were not stopped in parallel. When
                    // they were, they fall through to the checks below and can receive a second
                    // stop call.
                    if("e10-front".equalsIgnoreCase(upServerInfo.getServerName()) && !needStopFrontServer) {
                        webSocket.send(wsMsgBody.change("升级前停止服务", "前端服务无需停止，已跳过", percent, index, total), UpTask.targetPage, 10);
                    }else if(upServerInfo.isSpecial()){
                        webSocket.send(wsMsgBody.change("升级前停止服务", "专项服务无需停止，已跳过", percent, index, total), UpTask.targetPage, 10);
                    }else if(!upProcess.getNeedRestartServer()){
                        webSocket.send(wsMsgBody.change("升级前停止服务", "该服务升级过程无需启停，已跳过", percent, index, total), UpTask.targetPage, 10);
                    }else {
                        res = ServerAction.getInstance().stopServer(requestBody);
                    }

                    if (res) {
                        webSocket.send(wsMsgBody.change("升级前停止服务", "停止服务成功！", percent, index, total), UpTask.targetPage, 10);
                        obj = successed("服务停止成功!");
                    } else {
                        webSocket.send(wsMsgBody.change("升级前停止服务", "停止服务失败！", percent, index, total), UpTask.targetPage, 10);
                        obj = failed("停止服务失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("",e);
                    // An exception while stopping weaver-im is treated as a success; any other
                    // server's exception becomes a failure carrying the exception message.
                    if("weaver-im".equalsIgnoreCase(upServerInfo.getServerName())){
                        obj = successed("服务停止成功!");
                    }else{
                        obj = failed("停止服务出现异常！" + e.getMessage());
                    }
                }
                //检查任务是否已被取消
                if(taskManager.getUpTaskByTaskId(taskId) == null){
                    obj = failed("当前任务:" + taskId + "已经被取消！");
                    obj.put("dontNeedRetryBtn", 1);//不需要重试按钮
                    return obj;
                }
                //成功则处理下一台服务，失败则返回并提供继续、重试选项
                if(obj != null && obj.getIntValue("status") == 1){
                    if(index != total){
                        index++;
                        upTask.setCurrentIndex(index);
                    }
                }else{
                    // Returns without advancing currentIndex, so the next continue or retry call
                    // starts again with this same server. The message is prefixed with that
                    // server's info.
                    obj.put("continue","选择继续,系统将尝试再次停止服务");
                    obj.put("retry","选择重试,系统将尝试再次重新停止服务");
                    obj.put("message", upServerInfo.getMainInfoMsg() + Util.null2String(obj.getString("message")));
                    return obj;
                }
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
                return failed("停止服务出现异常！" + e.getMessage());
            }
        }
        //半量升级且开启手动确认时，非重试操作需用户确认后再继续
        if(upTask.getUpPolicy() == UpPolicyEnum.HALF
                && upTask.getCurrentBatch() > 1
                && UpSettingEnum.OPEN_HALF_UP_MANUAL_CONFIRM.getPropVal("0").equals("1")
                && !operationType.equals("retry")){
            return failed("【本提示信息非报错导致】第一批次升级完成，当前环境已开启“半量升级手动确认”开关！如需继续升级下一个批次，请点击“重试”按钮，继续升级！");
        }
        // Reached when every remaining server was stopped or skipped and no confirmation is
        // pending.
        return successed("停止待升级服务已完成");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // Re-runs the stop pass with the same request; it resumes from the saved index only if the
        // request carries a non-blank operationType.
        return stopServer(request);
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }
}
