/*
 * Routes upgrade-wizard actions to the shared UpDockerStateHandler and finishes every response the
 * same way. A request first passes TaskManager.beforeCheck, and a failing check is returned
 * untouched. Otherwise the type string picks one handler call by substring. The result is then
 * enriched with the current step, target page and restart flag from the UpTask that TaskManager
 * holds under the request's taskId attribute, and errors are pushed to the client over that task's
 * web socket. Every response that reaches the end carries the tool version and the K8S container
 * type, and error messages get a tip appended.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class UpDockerController {
	protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

	private final UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
	public TaskManager taskManager = TaskManager.getInstance();
    
	// 通过type区分请求方法
	public JSONObject doMethod(HashMap<String, String> map,
			HttpServletRequest request) {
		// The map must contain type; if the key is missing, this line throws a
		// NullPointerException before any check runs.
		String type = map.get("type").trim();
		JSONObject resJson = null;
		logger.info("## UpDockerController===Action: "+type);
		JSONObject checkRes = this.taskManager.beforeCheck(request, type);
		// A rejected check returns at once, so it gets none of the step data, tool version or tip
		// that are added below.
		if(checkRes.getIntValue("status") == 0)
		{
			return checkRes;
		}

		// Keys are matched by substring in this order and the first hit wins, so a new key must
		// not be contained in an earlier one. A type that matches no key leaves resJson null.
		if (type.contains("_createTask")) {//创建升级任务
			resJson = handler.createTask(request);
		} else if (type.contains( "_verifyReconnectUpgradeCode")) { // 校验重连升级任务验证码
			resJson = handler.verifyReconnectUpgradeCode(request);
		} else if (type.indexOf("_getImageRepositories") > -1) {//获取镜像仓库信息
			resJson = handler.getImageRepositories(request);
		} else if (type.indexOf( "_setMainRepository") > -1) {//设置主节点所在仓库
			resJson = handler.setMainRepository(request);
		} else if (type.indexOf( "_addImageRepository") > -1) {//新增自定义镜像仓库
			resJson = handler.addImageRepository(request);
		} else if (type.indexOf( "_startUpgrade") > -1) {//开始升级
			resJson = handler.startUpgrade(request);
		} else if (type.indexOf( "_stopUpgrade") > -1) {//结束升级
			resJson = handler.stopUpgrade(request);
		} else if (type.indexOf( "_uploadpackage") > -1) { // 获取上次选择的安装包信息
			resJson = handler.getUploadPackage(request);
		} else if (type.indexOf( "_historypackage") > -1) {//获取历史安装包信息
			resJson = handler.getHistoryPackage(request);
		} else if (type.indexOf( "_localpackage") > -1) {//获取客户端选择的安装包信息
			resJson = handler.getLocalPackage(request);
		} else if (type.indexOf( "_weaverPackageUp") > -1) { // 安装包上传
			resJson = handler.uploadPackage(request);
		} else if (type.indexOf( "_packageUpNext") > -1) { // 安装包后续操作
			resJson = handler.weaverPackageUpNext(request);
		} else if (type.indexOf( "_verifyCheckCode") > -1) { // 校验验证码
			resJson = handler.verifyCheckCode(request);
		} else if (type.indexOf( "_reChoosePackage") > -1) { // 重新选择安装包
			resJson = handler.reChoosePackage(request);
		} else if (type.indexOf( "_getAllServerByTaskId") > -1) { // 获取最新的服务器信息
			// Opens the event under this file name. The two clear-task branches below close the
			// same name, so the names must stay identical.
			MonitorCheckService.openMutEvent("emonitorUp_getAllServerByTaskId.json");
			resJson = handler.getAllServerByTaskId(request);
		} else if (type.indexOf( "_selectServers") > -1) { // 勾选需要升级的服务器
			resJson = handler.selectServers(request);
		} else if (type.indexOf( "_downloadFileChangeLog") > -1) { // 版本更新信息日志下载
			resJson =  handler.downloadFileChangeLog(request);
		} else if (type.indexOf( "_transferPackage") > -1) { // 传输安装包至节点服务器
			resJson = handler.transferPackage(request);
		} else if (type.indexOf( "_checkdb") > -1) {//数据库、备份检查
			resJson = handler.checkdb(request);
		} else if (type.indexOf( "_dbBakVerify") > -1) {//备份校验
			resJson = handler.customerVerifyDbBak(request);
		} else if (type.indexOf( "_getUpgradeMessage") > -1) { // 获取升级信息
			resJson = handler.getUpgradeMessage(request);
		} else if (type.indexOf( "_autoUpgrade") > -1) { // 自动升级
			resJson = handler.autoUpgrade(request);
		} else if (type.indexOf( "_continueExecute") > -1) { //继续执行
			resJson = handler.continueExecute(request);
		} else if (type.indexOf( "_showSuccessInfo") > -1) { // 展示操作成功信息
			resJson = handler.showSuccessInfo(request);
		} else if (type.indexOf( "_reconnectUpgrade") > -1) { // 重新连接升级页面
			resJson = handler.reconnectUpgrade(request);
		} else if (type.indexOf( "_clearUpTask") > -1) {//界面手动结束服务升级任务
			resJson = handler.stopUpgrade(request);//和stopUpgrade流程类似
			MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
		} else if (type.indexOf( "_forceClearUpTask") > -1) {//界面强制手动结束服务升级任务
			MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
			resJson = handler.forceStopUpgrade(request);
		} else if (type.indexOf( "_getDownloadVersionFileName") > -1) {//导出版本信息
			resJson = handler.exportVersion(request);
		}else if (type.indexOf( "_fastDealInfo") > -1) {
			resJson = handler.fastDealInfo(request);
		}else if (type.indexOf( "_fastDealConfig") > -1) {//参数配置
			resJson = handler.fastDealConfig(request);
		}
		
		//添加步骤信息
		String taskId = (String) request.getAttribute("taskId");
		// Step data is filled in only when the handler left step empty and a taskId attribute is
		// present. Values the handler already supplied are kept.
		if (resJson != null && Util.isBlank(resJson.getString("step"))) { // 获取当前步骤信息
		    if (!Util.isBlank(taskId)) {
                UpTask upTask = this.taskManager.getUpTaskByTaskId(taskId);
		        if (Util.isBlank(Util.null2String(resJson.getString("taskId")))){
                    resJson.put("taskId", taskId);
                }
		        if (upTask!=null){
                    resJson.put("step", upTask.getStatus().getKey());
                    // targetPage is read from a class-level field of UpTask, not from this task
                    // instance. The request attribute below is used only when that field is blank.
                    resJson.put("targetPage", UpTask.targetPage);
                    resJson.put("upgradeMonitorRestart", upTask.getUpgradeMonitorRestart());
                }
                if (Util.isBlank(resJson.getString("targetPage"))) { // 更新推送页
                    resJson.put("targetPage", Util.null2String(request.getAttribute("targetPage")));
                }
                // 出现错误时直接推送当前信息到客户端
                if (upTask!=null && resJson.getIntValue("status") == 0) {
                    // The pushed text is the raw handler message, taken before the tip is appended
                    // further down.
                    upTask.webSocket.send(new WSMsgBody().change("升级错误信息", "message:" + resJson.getString("message")), resJson.getString("targetPage"), 10L, true);
                }
            }
        }
		// Reached for unrecognised types. Status 0 marks the response as an error, so the tip
		// logic below still applies.
		if (resJson == null) {
			resJson = new JSONObject();
			resJson.put("status", 0);
			resJson.put("message", "未知的请求类型：" + type);
		}
		resJson.put("toolVersion", TaskManager.toolVersion);
		resJson.put("containerType", ContainerTypeEnum.K8S.getKey());
		
		//出错时在提示信息后追加通用提示
		if(resJson.getIntValue("status") == 0) {
			String message = resJson.getString("message");
			if(!resJson.containsKey("specialCommonTip")) {
				// A status-0 response must carry a message, because contains is called on it. The
				// contains test keeps the tip from being doubled: with tip T, "failed" becomes
				// "failedT", and "failedT" stays as it is. A specialCommonTip set by the handler
				// is used in place of the common tip.
				resJson.put("message", message.contains(TaskManager.commonTip) ? message : message + TaskManager.commonTip);
			} else {
				resJson.put("message", message.contains(resJson.getString("specialCommonTip")) ? message : message + resJson.getString("specialCommonTip"));
			}
		}
		return resJson;
	}
}
