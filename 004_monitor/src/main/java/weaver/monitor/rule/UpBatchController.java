/*
 * Dispatches upgrade-flow requests from the front end to UpBatchStateHandler, choosing the handler
 * by which token the type parameter contains, but only after TaskManager.beforeCheck has approved
 * the request. The handler's JSON result is then filled out from the UpTask found under the
 * request's taskId attribute: task id, current step, target page and restart flag. On error it is
 * also pushed over that task's websocket. Every dispatched result then gets the tool version, the
 * no-container type key and, on status 0, a tip appended to its message.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;
import weaver.monitor.util.Util;

/**
 *  标准版接收前端请求, 统一分发 升级逻辑
 */
public class UpBatchController {
    /**
     * Upgrade activity is logged under the named logger "weaver.monitor.upgrade", which
     * UpCenterController also uses.
     */
    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");
    /**
     * Both collaborators are taken from getInstance when the controller is built; every branch
     * below goes through them.
     */
    private UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
    public  TaskManager taskManager = TaskManager.getInstance();

    // 相应请求并转发
    public JSONObject doMethod(HashMap<String, String> params, HttpServletRequest req) {
        // The type parameter must be present, since trim is called on it directly. Matching is by
        // substring and the first matching branch wins, so the order of the chain decides which
        // handler runs when a type holds more than one token.
        String type = params.get("type").trim();
        // Progress polling via _getUpgradeMessage is kept out of the info log; every other action
        // logs its task id and operation type.
        if(!type.contains("_getUpgradeMessage")){
            logger.info("## UpBatchController===Action: "+type+"--taskId: "+req.getAttribute("taskId")+ "--operationType: "+req.getAttribute("operationType"));
        }
        // 升级状态校验
        JSONObject checkRes = taskManager.beforeCheck(req,type);
        // A status of 0 from the pre-check ends the request here. The check result is returned
        // untouched, without dispatch, step enrichment, tool version or tip.
        if(checkRes.getIntValue("status") == 0){
            return checkRes;
        }
        JSONObject  res = null;
        if(type.contains("_createTask")) { //创建升级任务
            res = handler.createTask(req);
        }else if(type.contains("_verifyReconnectUpgradeCode")){ //校验重连实时码
            res = handler.verifyReconnectUpgradeCode(req);
        }else if(type.indexOf("_startUpgrade") > -1) { //开始升级
            res = handler.startUpgrade(req);
        }else if(type.indexOf("_stopUpgrade") > -1) { //停止升级
            res = handler.stopUpgrade(req);
        }else if(type.indexOf("_uploadpackage") > -1) { //获取上传的包
            res = handler.getUploadPackage(req);
        }else if(type.indexOf("_historypackage") > -1) { //获取历史包
            res = handler.getHistoryPackage(req);
        }else if(type.indexOf("_localpackage") > -1) { //获取本地包
            res = handler.getLocalPackage(req);
        }else if(type.indexOf("_weaverPackageUp") > -1) { //上传安装包
            res = handler.uploadPackage(req);
        }else if(type.indexOf("_packageUpNext") > -1) { //上传包 下一步
            res = handler.weaverPackageUpNext(req);
        }else if(type.indexOf("_verifyCheckCode") > -1) { //校验校验码
            res = handler.verifyCheckCode(req);
        }else if(type.indexOf("_reChoosePackage") > -1) { //重新选择包
            res = handler.reChoosePackage(req);
        }else if(type.indexOf("_getAllServerByTaskId") > -1) { //获取所有微服务信息
            // The same event name is opened here, when the server list is fetched, and closed
            // again by both task-clearing branches below.
            MonitorCheckService.openMutEvent("emonitorUp_getAllServerByTaskId.json");
            res = handler.getAllServerByTaskId(req);
        }else if(type.indexOf("_selectServers") > -1) { //确认微服务列表
            res = handler.selectServers(req);
        }else if(type.indexOf("_downloadFileChangeLog") > -1) { //下载文件变更日志
            res = handler.downloadFileChangeLog(req);
        } else if(type.indexOf("_transferPackage") > -1) { // 数据迁移
            res = handler.transferPackage(req);
        } else if(type.indexOf("_checkdb") > -1) { // 检查数据库
            res = handler.checkdb(req);
        } else if(type.indexOf("_dbBakVerify") > -1) { // 验证是否需要备份数据库
            res = handler.customerVerifyDbBak(req);
        } else if(type.indexOf("_autoUpgrade") > -1) { // 立即升级
            res = handler.autoUpgrade(req);
        } else if(type.indexOf("_getUpgradeMessage") > -1) { // 获取升级进度
            res = handler.getUpgradeMessage(req);
        } else if(type.indexOf("_continueExecute") > -1) { // 继续执行
            res = handler.continueExecute(req);
        } else if(type.indexOf("_showSuccessInfo") > -1) { // 成功提示页面
            res = handler.showSuccessInfo(req);
        } else if(type.indexOf("_reconnectUpgrade") > -1) {  // 重新升级
            res = handler.reconnectUpgrade(req);
        } else if(type.indexOf("_getProcessInfo") > -1) { //获取所有流程, 无此功能
        } else if(type.indexOf("_downloadLog") > -1) { //下载日志, 无此功能
        } else if(type.indexOf("_writeOperateLog") > -1) { //运维日志, 无此功能
        } else if(type.indexOf("_startServer") > -1) { //启动微服务, 无此功能
        }else if(type.indexOf("_clearUpTask") > -1) { //清零升级任务
            // Clearing a task reuses stopUpgrade after closing the event; the forced variant below
            // closes the same event before calling forceStopUpgrade.
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
            res = handler.stopUpgrade(req);
        }else if(type.indexOf("_forceClearUpTask") > -1){ //强制清零升级任务
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
            res = handler.forceStopUpgrade(req);
        }else if(type.indexOf("_getDownloadVersionFileName") > -1){ //导出版本信息
            res = handler.exportVersion(req);
        }else if(type.indexOf("_fastDealInfo") > -1){ //智能排错-信息提示
            res = handler.fastDealInfo(req);
        }else if(type.indexOf("_fastDealConfig") > -1){ //智能排错-排错配置
            res = handler.fastDealConfig(req);
        }else{
            // 微服务版不适用
            if(type.indexOf("_checkSkipPackage") > -1){
            } else if(type.indexOf("_ignoreSkipPackage") > -1){
            } else if(type.indexOf("_parseSqlFiles") > -1){
            } else if(type.indexOf("_saveSignedRecord") > -1) {
            } else if(type.indexOf("_stopServerAndStartUpgrade") > -1) {
            } else if(type.indexOf("_checkServerStatus") > -1){
            }else if(type.indexOf("_restartServer") > -1){
            }else if(type.indexOf("_stopServer4SelectServers") > -1){
            }else if(type.indexOf("_startServer4SelectServers") > -1){
            }else if(type.indexOf("_restartServer4SelectServers") > -1){
            }
        }

        // Branches with empty bodies, and types that match no token, leave res null and end up
        // here as a bare success with status 1.
        if(res == null){ // 无此功能的请求返回空结果
            res = new JSONObject();
            res.put("status", 1);
        }
        String taskId = (String)req.getAttribute("taskId");
        // Enrichment runs only when the handler set no step and the request carries a non-blank
        // taskId. A taskId already in the result is kept.
        if(res != null && Util.isBlank(res.getString("step")) && !Util.isBlank(taskId)){ //补充任务步骤信息
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            if(Util.isBlank(Util.null2String(res.getString("taskId")))){
                res.put("taskId",taskId);
            }
            if(upTask!=null){
                // The step is the key of the task's current status. The target page is read from
                // the static UpTask.targetPage, not from the task instance.
                res.put("step",upTask.getStatus().getKey());
                res.put("targetPage", UpTask.targetPage);
                res.put("upgradeMonitorRestart",upTask.getUpgradeMonitorRestart());
            }
            // If neither the handler nor a registered task supplied a target page, the request's
            // own targetPage attribute is used.
            if(Util.isBlank(res.getString("targetPage"))){
                res.put("targetPage",Util.null2String(req.getAttribute("targetPage")));
            }

            // 升级错误信息透传
            if( upTask != null && res.getIntValue("status") == 0){
                // A failed result for a registered task is also sent over that task's websocket to
                // the resolved target page, carrying the result's message text.
                upTask.webSocket.send(new WSMsgBody().change("升级错误信息", "message:" + res.getString("message")), res.getString("targetPage"), 10L, true); //升级出现问题，错误信息单独处理
            }
        }

        // These two fields are added to every result that got past the pre-check, whether it
        // succeeded, failed or was empty.
        res.put("toolVersion",taskManager.toolVersion);
        res.put("containerType", ContainerTypeEnum.NO_CONTAINER.getKey());

        // 公共提示
        if(res.getIntValue("status") == 0){
            String message = res.getString("message");
            if(!res.containsKey("specialCommonTip")){
                // The tip is appended only once. For message "X" and tip "T" the result is "XT",
                // and a message already containing "T" is left as is. A result-specific
                // specialCommonTip takes the place of the common tip when present.
                res.put("message",message.contains(taskManager.commonTip) ? message: message+taskManager.commonTip);
            }else{
                res.put("message",message.contains(res.getString("specialCommonTip")) ? message: message+ res.getString("specialCommonTip"));
            }
        }
        return res;
    }

}
