/*
 * Routes POST operations, chosen by operation name, for a monitoring console. The operations cover
 * Tomcat upgrade setup, the file whitelist, switching and listing the runtime file monitor, tool
 * version queries, upgrade task creation and cancellation, Nacos config checks and edits, and the
 * pre-check that starts a tool upgrade. Each branch reads fields from requestBody, checks them,
 * calls a service, and wraps the result with failed/successed (integer status 0/1 under "message")
 * or with HttpResponse. The Tomcat flow keeps its task id in the static
 * TomcatUpgradeService.taskId, which every request shares. tool_createTask refuses to run while
 * recordMapper reports an unfinished upgrade.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.fileMonitor.services.RuntimeFileMonitorService;
import weaver.monitor.rule.common.ui.fileMonitor.services.WhiteListService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.mapper.ToolUpgradeRecordMapper;
import weaver.monitor.rule.toolupgrade.services.ModifyNacosService;
import weaver.monitor.rule.toolupgrade.services.TomcatUpgradeService;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.websocket.WebSocketSender;

/**
 * @说明: 工具升级（中间件，cloud，tomcat）
 */
public class ToolUpgradeControl extends BaseControl{

	private static Logger logger = Logger.getLogger(ToolUpgradeControl.class);
	
	public static boolean isExistsUpgradeing = false; //是否有正在升级的任务

	/**
	 * Static, so all controller instances and concurrent requests use this one ToolUpgradeServices
	 * object; the services below are per instance.
	 */
	public static ToolUpgradeServices services = new ToolUpgradeServices();

	public WhiteListService whiteListService = new WhiteListService();

	private ToolUpgradeRecordMapper recordMapper = new ToolUpgradeRecordMapper();
	
	private RuntimeFileMonitorService fileMonitorService = new RuntimeFileMonitorService();

	/**
	 * Most operation names are matched exactly; only the four tool_ version/upgrade-message
	 * queries use equalsIgnoreCase. A name that matches no branch ends at the final return of
	 * null.
	 */
	@Override
	public Object doPost( String operation,  HttpServletRequest request, HttpServletResponse response,Map<String, Object> requestBody) {
		
		//tomcat版本选择
		if("chooseTomcatVersion.json".equals(operation)){
			return new TomcatUpgradeService().chooseTomcatVersion();
			//选择tomcat版本选择下一步
		}else if("chooseTomcatUpgradeNext.json".equals(operation)){
			Map<String,Object> data = new HashMap<>();
			// The cast assumes the JSON field arrived as a string; a number here would throw
			// ClassCastException instead of giving the "missing parameter" reply.
			String tomcatVersionName = (String)requestBody.get("tomcatVersionName");
			if(null == tomcatVersionName || tomcatVersionName.length() < 1){
				// These Tomcat branches reply with a map using "msg" and the string "0", not the
				// "message"/integer format built by failed().
				data.put("msg", "未入参tomcatVersionName，请入参");
				data.put("status", "0");
				return HttpResponse.createInstance(data);
			}
			return new TomcatUpgradeService().chooseTomcatUpgradeNext(tomcatVersionName);
			//点击tomcat工具升级的立即升级，之后的步骤
		}else if("tomcatUpgradeStart.json".equals(operation)){
			Map<String,Object> data = new HashMap<>();
			// The agent connectivity check runs before the targetPage check, so a lost agent is
			// reported even when the request is otherwise incomplete.
			boolean robotCheckFlag = EnvCheck.checkRobotStatus();
			if(!robotCheckFlag){
				data.put("msg", "有代理失联，请先修复代理失联");
				data.put("status", "0");
				return HttpResponse.createInstance(data);
			}
			String targetPage = (String)requestBody.get("targetPage");
			if(null == targetPage || targetPage.length() < 1){
				data.put("msg", "未入参targetPage，请入参");
				data.put("status", "0");
				return HttpResponse.createInstance(data);
			}
			// The websocket helper is bound to targetPage, so progress from tomcatUpgradeStart
			// goes to that page rather than into this response.
			MigrationWsUtil wsUtil = new MigrationWsUtil(targetPage);
			new TomcatUpgradeService(wsUtil).tomcatUpgradeStart();
			// The reply is a fixed "success" and does not depend on anything tomcatUpgradeStart
			// reports.
			return HttpResponse.createInstance("success");
		}else if("tomcatUpgradeCreateTask.json".equals(operation)){
			Map<String,String> data = new HashMap<>();
			boolean robotCheckFlag = EnvCheck.checkRobotStatus();
			if(!robotCheckFlag){
				data.put("msg", "有代理失联，请先修复代理失联");
				data.put("status", "0");
				return HttpResponse.createInstance(data);
			}
			// False means a task already exists. On true, the new id is read back from the static
			// taskId field rather than returned.
			boolean createFlag = TomcatUpgradeService.tomcatUpgradeCreateTask(); //创建taskId
			if(createFlag == false){
				data.put("msg", "已有升级任务，请等待上次升级完");
				data.put("status", "0");
				return HttpResponse.createInstance(data);
			}
			data.put("msg", TomcatUpgradeService.taskId);
			data.put("status", "1");
			return HttpResponse.createInstance(data);
		}else if("tomcatUpgradeClearTask.json".equals(operation)){
			// Resets the shared static task id without checking which caller created it, so any
			// request can end the current Tomcat task.
			TomcatUpgradeService.taskId = ""; //结束任务
			Map<String,String> data = new HashMap<>();
			data.put("msg", "success");
			data.put("status", "1");
			return HttpResponse.createInstance(data);
		}
		//白名单列表获取
		else if("whiteListData.json".equals(operation)){
			String currentPageStr = (String)requestBody.get("currentPage");
			String pageSizeStr = (String)requestBody.get("pageSize");
			String searchValue = (String)requestBody.get("searchValue");
			// Paging values pass through as raw strings, possibly null; note pageSize comes before
			// currentPage in the argument order.
			JSONObject object = whiteListService.getWhiteList(pageSizeStr, currentPageStr, searchValue);
			return object;
		}else if("addWhiteList.json".equals(operation)){
			String serverName = (String)requestBody.get("serverName");
			String dirPath = (String)requestBody.get("dirPath");
			String fileName = (String)requestBody.get("fileName");
			JSONObject object = whiteListService.addWhiteList(serverName, dirPath, fileName);
			return object;
		}else if("deleteWhiteList.json".equals(operation)){
			String id = (String)requestBody.get("id");
			JSONObject object = whiteListService.deleteWhiteList(id);
			return object;
		}else if("editWhiteList.json".equals(operation)){
			String serverName = (String)requestBody.get("serverName");
			String dirPath = (String)requestBody.get("dirPath");
			String fileName = (String)requestBody.get("fileName");
			String id = (String)requestBody.get("id");
			// The id goes first here, unlike addWhiteList, which takes no id.
			JSONObject object = whiteListService.editWhiteList(id,serverName, dirPath, fileName);
			return object;
		}
		//运行时 - 文件监控
		//开关
		else if("switchWatchFile.json".equals(operation)){
			// Only "start" and "stop" are acted on; any other non-empty value falls through to the
			// failure at the end of this branch.
			String type = (String)requestBody.get("type");
			//入参不完整
			if(null == type || type.length() <= 0) return failed("入参异常，请检查入参");
			if("start".equals(type)){
				//开启
				if(SystemUtils.IS_OS_WINDOWS){//windows系统
					if(!SystemUtils.IS_OS_WINDOWS){//windows系统
						SystemMigrationLogger.info("windows环境不进行文件监控，2025.11.05在群里，王五，赵六要求关闭windows环境的文件监控功能");
						return false;
					}
				}else{//linux 系统
					// On non-Windows systems, the monitor is started through the function API and
					// the boolean result picks the reply.
					if(RuntimeFileMonitorService.startFunctionAPI()){
						//开启文件变动功能成功
						return successed("开启文件监控成功");
					}else{
						//开启文件变动功能失败
						return failed("开启文件变动失败");
					}
				}
			}else if("stop".equals(type)){
				//关闭
				if(SystemUtils.IS_OS_WINDOWS){//windows系统
					// Stopping uses stopJNotify on Windows and stopFunctionAPI elsewhere, so each
					// OS has its own stop mechanism.
					if(RuntimeFileMonitorService.stopJNotify()){
						//关闭文件变动功能成功
						return successed("关闭文件变动成功");
					}else{
						//关闭文件变动功能失败
						return failed("关闭文件变动失败");
					}
				}else{//linux系统
					if(RuntimeFileMonitorService.stopFunctionAPI()){
						//关闭文件变动功能成功
						return successed("关闭文件变动成功");
					}else{
						//关闭文件变动功能失败
						return failed("关闭文件变动失败");
					}
				}
			}
			// Reached when type is neither "start" nor "stop".
			return failed("入参异常，请检查入参");
		}else if("queryWatchFileStatus.json".equals(operation)){
			//根据是否注册监听信息，判断是否开启文件监听
			if(RuntimeFileMonitorService.watchFlag()) return successed("开启状态");
			return failed("关闭状态");
		}else if("watchFileMonitorSersion.json".equals(operation)){
			String currentPageStr = (String)requestBody.get("currentPage");
			String pageSizeStr = (String)requestBody.get("pageSize");
			String searchValue = (String)requestBody.get("searchValue");
			// The fourth argument is always an empty string from this endpoint.
			JSONObject object = fileMonitorService.watchFileAllMsg(pageSizeStr,currentPageStr,searchValue,"");
			return  object;
		}
		//列表模糊查询
		else if("tool_acquireServiceVersion.json".equalsIgnoreCase(operation)){
			JSONObject object = successed("获取成功");
			String currentPageStr = (String)requestBody.get("currentPage");
			String pageSizeStr = (String)requestBody.get("pageSize");
			// Unlike the whitelist listing, both paging fields are required here, and null or ""
			// is rejected before the service is called.
			if(null == currentPageStr || currentPageStr.length() < 1 || null == pageSizeStr || pageSizeStr.length() < 1 ){
				return failed("未传入正确入参");
			}
			Object obj = services.acquireVersionObj(pageSizeStr, currentPageStr);
			return obj;
		}//模糊查询
		else if("tool_fuzzyServerVersion.json".equalsIgnoreCase(operation)){
			String searchValue = (String)requestBody.get("searchValue");
			String currentPageStr = (String)requestBody.get("currentPage");
			String pageSizeStr = (String)requestBody.get("pageSize");
			//入参是否正确
			if(null == currentPageStr || currentPageStr.length() < 1 || null == pageSizeStr || pageSizeStr.length() < 1 ){
				return failed("未传入正确入参");
			}
			// searchValue is not checked, so null or empty is passed through to the fuzzy search.
			Object obj = services.fuzzyServerVersion(pageSizeStr,currentPageStr,searchValue);
			return obj;
		}//serverName查询对应版本
		else if("tool_acquireVersionByServiceName.json".equalsIgnoreCase(operation)){
			String serverName = (String)requestBody.get("serverName");
			if(null == serverName || serverName.length() < 1) return failed("未传入正确serverName");
			JSONObject object = successed("获取成功");
			Object obj = services.acquireVersionByServerNameObj(serverName);
			// The service result is attached under "data" next to the status/message pair.
			object.put("data", obj);
			return object;
		}//获取正在升级的任务信息
		else if("tool_checkUpgradeStatus.json".equals(operation)){
			// Only reports whether an unfinished upgrade exists; it creates nothing.
			if(recordMapper.existToolUpgrade()){
				return failed("有未完成的升级任务，禁止重复升级");
			}
			return successed("无正在升级任务，可发起升级");
		}//创建升级的taskId
		else if("tool_createTask.json".equals(operation)){
			//有升级任务的时候，不允许发起升级
			if(recordMapper.existToolUpgrade()){
				return failed("有未完成的升级任务，禁止重复升级");
			}
			String type = (String)requestBody.get("type");
			if(null == type || type.length() < 1) return failed("未传入正确升级类型");
			String taskId = ToolUpgradeRecordMapper.createTaskId(type);
			// Only an id longer than one character counts as created: null, "" or a single
			// character such as "7" gives the failure reply.
			if(null != taskId && taskId.length() > 1){
				JSONObject resJson =null;
				resJson = successed("创建taskId成功");
				resJson.put("taskId", taskId);
				return resJson;
			} else return failed("创建taskId失败,请联系管理员");
		}//nacos修改预检
		else if("nacosModifyCheck.json".equals(operation)){
			String flag = new ModifyNacosService().checkNacosNodeMethod();
			// checkNacosNodeMethod returns "success" or an error text, and that text becomes the
			// failure message as is.
			if("success".equals(flag)){
				return HttpResponse.createInstance(successed("预检通过"));
			}else {
				return HttpResponse.createInstance(failed(flag));
			}
			//获取nacos关键信息
		}else if("nacosMessageAcquire.json".equals(operation)){
			Map<String,String> mapSet = new ModifyNacosService().getNacosMsgMap();
			// A null or empty map is treated as failure to read the Nacos settings.
			if(null != mapSet && mapSet.size() >= 1)
				return HttpResponse.createInstance(successedObj(mapSet));
			return HttpResponse.createInstance(failed("无法获取nacos信息"));
			//接受nacos页面信息
		}else if("nacosInputMsgSave.json".equals(operation)){
			String ip = (String)requestBody.get("ip");
			String port = (String)requestBody.get("port");
			String username = (String)requestBody.get("username");
			String password = (String)requestBody.get("password");
			String nameSpace = (String)requestBody.get("nameSpace");
			// The request is rejected only when all five fields are empty. For example, a request
			// with only ip set goes on to the save.
			if((null == ip || ip.length() < 1) && (null == port || port.length() < 1) &&
				(null == username || username.length() < 1) && (null == password || password.length() < 1) &&
				(null == nameSpace || nameSpace.length() < 1) )return HttpResponse.createInstance(failed("页面输入修改信息不能为空"));
			// The namespace is passed before username and password in this call, not in the order
			// the fields were read.
			boolean flag = new ModifyNacosService().inputNaocsMsgMap(ip,port,nameSpace,username,password);
			if(!flag) return HttpResponse.createInstance(failed("修改失败，请联系管理员查看日志。"));
			return HttpResponse.createInstance(successed("修改完成"));
		}//终止升级
		else if("tool_cancleToolUpgrade.json".equals(operation)){
			String taskId = (String)requestBody.get("taskId");
			if(null == taskId || taskId.length() < 1) return failed("未传入正确taskId");
			if(recordMapper.clearUpTask(taskId)) return successed("升级进程已结束");
			return failed("升级进程结束过程异常");
		}else if("tool_getUpgradeMsg.json".equalsIgnoreCase(operation)) {
			String toolName = (String)requestBody.get("toolName");
			if(null == toolName || toolName.length() < 1) return failed("未接传入正确的toolName");
			String taskId = (String) requestBody.get("taskId");
			if(null == taskId || taskId.length() < 1) return failed("未接传入正确的taskId");
			String unitUpgrade ="";
			// Only "jdk" produces a reply here, and it requires unitUpgrade; other tool names
			// leave this branch without returning, so the request ends at the final null.
			if("jdk".equalsIgnoreCase(toolName)){
				//需要入参unitUpgrade
				unitUpgrade = (String)requestBody.get("unitUpgrade");
				if(null == unitUpgrade || unitUpgrade.length() < 1) return failed("未接传入正确的unitUpgrade");
				return services.acquireJDKUpgradeMsg(toolName,unitUpgrade);
			}else if("nginx".equalsIgnoreCase(unitUpgrade) || "nacos".equalsIgnoreCase(unitUpgrade)){
				//不需要入参unitUpgrade
			}
		}//前置校验
		else if("tool_startUpgradeCheck.json".equals(operation)){
			String toolName = (String)requestBody.get("toolName");
			String unitUpgrade = (String)requestBody.get("unitUpgrade");
			String targetPage = (String)requestBody.get("targetPage");
			String chooseMsg = "";
			// When unitUpgrade is missing or "server", chooseMsg is a single string. Otherwise it
			// is a list joined with trailing commas, e.g. ["a","b"] gives "a,b,". An absent or
			// empty list leaves "", which fails the check below.
			if(null == unitUpgrade || "server".equalsIgnoreCase(unitUpgrade)){
				chooseMsg = (String)requestBody.get("chooseMsg");
			}else{
				List<String> chooseMsgList = (List<String>)requestBody.get("chooseMsg");
				if(null != chooseMsgList && chooseMsgList.size() > 0) {
					for(String str:chooseMsgList){
						chooseMsg = chooseMsg + str + ",";
					}
				}
			}
			String taskId = (String)requestBody.get("taskId");
			// All five values must be non-empty, so a null unitUpgrade, although it picks the
			// string branch above, still stops the upgrade here.
			if(checkParams(toolName) && checkParams(unitUpgrade) && checkParams(targetPage) && checkParams(chooseMsg) && checkParams(taskId)){
				//入参完整
				WebSocketBody body = new WebSocketBody();
				body.setContent("参数校验通过，开始升级....");
				ToolUpgradeLogger.info("-----111111111111111111111");
				// The "checks passed" websocket message is sent before startUpgrade runs, so the
				// page sees it before any upgrade progress.
				new WebSocketSender().send(body,targetPage);
				JSONObject object = services.startUpgrade(toolName,unitUpgrade,targetPage,chooseMsg,taskId);
				return object;
			}else{
				return failed("入参不完整停止升级，请检查入参");
			}
		}//上传升级包测试
		else if("tool_uploadPackage.json".equals(operation)){
			JSONObject jsonObject = new JSONObject();
			jsonObject = services.uploadPackage(request);
			// Whatever uploadPackage put under "data" is replaced with an empty object before
			// replying.
			jsonObject.put("data", new JSONObject());
			return jsonObject;
		}//tool升级
		else if("tool_startUpgrade.json".equals(operation)){

		}
		// Reached for unknown operations and for matched branches that did not return above.
		return null;
	}
	
	/**
	 * @param message
	 * @return
	 * @用途:请求失败返回信息
	 */
	public static synchronized JSONObject failed(String message) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("message", message);
		return resObj;
	}
	
	/**
	 * @return
	 * @用途:请求成功返回信息
	 */
	public static synchronized JSONObject successed(String message) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", message);
		return resObj;
	}

	/**
	 * Puts any object, such as the Nacos settings map, under "message" instead of a text message.
	 */
	public static synchronized JSONObject successedObj(Object message) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", message);
		return resObj;
	}

	/**
	 * True only for a non-null, non-empty string; whitespace-only values such as " " still pass.
	 */
	public boolean checkParams(String param){
		if(null == param || param.length() < 1) return false;
		return true;
	}
}
