/*
 * Serves the cloud-upgrade API by choosing a branch from the "type" parameter with substring
 * matches tried in a fixed order, so the first branch whose keyword appears in the value handles
 * the request. The usual order is createTask, then startUpgrade or autoupgrade, then successMsg or
 * failedMsg per service, and clearUpTask to cancel or reset. Branches share static state held in
 * CloudUpgradeService, AcquireApiHandle, CloudTaskManager and CloudMessage, so each call sees the
 * effects of earlier calls. Each reply is a JSON object with status 1 or 0 and a message, or null
 * when no branch returns.
 */
package weaver.monitor.cloudupgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.UpTablesInitByChange;
import weaver.monitor.cloudupgrade.services.AcquireApiHandle;
import weaver.monitor.cloudupgrade.services.CloudCreateTask;
import weaver.monitor.cloudupgrade.services.CloudUpgradeService;
import weaver.monitor.cloudupgrade.services.FailUpgradeDelRecord;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.ExportVersionJsonUtil;
import weaver.monitor.controller.BaseController;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.util.ThreadUtils;

/**
 * 云环境版本管理的api入口类
 */
public class CloudUpgradeController extends BaseController {
	
	/**
	 * Static, so every controller instance shares one mapper, while the service and process mapper
	 * below are created per instance.
	 */
	private static CloudupgradeMapper  cloudupgradeMapper = new CloudupgradeMapper();
	private   CloudUpgradeService  service = new CloudUpgradeService();
	private   CloudUPProcessMapper processMapper = new CloudUPProcessMapper();
	
	public static Map<String,Thread> clearUpgradeMap = null;

	public Object doMethod(HashMap<String,String> map, HttpServletRequest request) {
		// The "type" key must be present, since trim() is called on it directly.
		String type = map.get("type").trim();
		CloudUpgradeLogger.info("---FStype:"+type);
		JSONObject resJson = null;
		if(type.contains("getDownloadVersionFileName")) {
			//导出当前服务器版本信息json文件，返回文件名
			String fileName = ExportVersionJsonUtil.exportVersionByMonitor();
			if(null != fileName && fileName.length() > 0) {
				return successed(fileName);
			}else {
				return failed("无法获取版本信息");
			}
		}
		//检测服务部署环境
		else if(type.contains("checkEnvironmentCloud")) {
			return service.checkEnvironmentCloud();
		}
		//用户录入server服务器的信息
		else if(type.contains("pageInputServer")) {
			return service.pageInputServer(request);
		}
		//创建升级任务taskId
		else if(type.contains("createTask")) {
			//上次未完成的升级任务提示
			if(cloudupgradeMapper.existClouUpgradeing()){
				resJson = failed("有未完成的升级任务，禁止重复升级");
				return resJson;
			}
			//初始化em表数据
			new UpTablesInitByChange().initTablesInEm();
			String taskId = CloudCreateTask.createTaskId();
			resJson = successed("创建taskId成功");
			// Stored in a static field, so each successful createTask replaces the task id seen by
			// every later request.
			CloudUpgradeService.taskIdFromCurl = taskId;
			resJson.put("taskId", taskId);
			return resJson;
		}
		//记录升级成功的服务
		else if(type.contains("successMsg")) {
			// Reads from request attributes rather than from the parameter map, so the caller must
			// set these attributes before calling doMethod.
			String taskId = (String) request.getAttribute("taskId");
			String acquireType = (String) request.getAttribute("acquireType");
			if(null == taskId || taskId.length()< 1) {
				return failed("请传入正确的taskId");
			}
			if(null == acquireType || acquireType.length()< 1 ) {
				return failed("请传入正确的acquireType");
			}
			JSONObject resObj = service.successMsg(acquireType, taskId);
			return resObj;
		}
		//记录升级失败的服务
		else if(type.contains("failedMsg")) {
			String taskId = (String) request.getAttribute("taskId");
			String acquireType = (String) request.getAttribute("acquireType");
			if(null == taskId || taskId.length()< 1) {
				return  failed("请传入正确的taskId");
			}
			if(null == acquireType || acquireType.length()< 1 ) {
				return failed("请传入正确的acquireType");
			}
		
			JSONObject resObj = service.failedMsg(acquireType, taskId);
			return resObj;
		}
		//继续执行sql脚本
		else if(type.contains("continueSqlExecute")) {
			return service.continueSqlExecute(request);
		}
		//保存已执行sql的标记记录
		else if(type.contains("saveSignedRecord")) {
			return service.saveSignedRecord(request);
		}
		//清理升级进程
		else if(type.contains("clearUpTask")) {
			String taskId = (String) request.getAttribute("taskId");
			// Cleared before the mapper call, so it is null even when clearUpTask then returns
			// false.
			AcquireApiHandle.allServerVersionMap = null;
			if(cloudupgradeMapper.clearUpTask(taskId)) {
				CloudUpgradeLogger.info("---删除升级进程--");
				if(CloudUpgradeService.currentLongThreadIdList.size() > 0) {
					// Each kill has its own try, so an exception from one kill does not skip the
					// remaining thread ids.
					for(Long threadId:CloudUpgradeService.currentLongThreadIdList) {
						try {
							CloudUpgradeLogger.info("杀掉上次未完成的startUpgade对应的进程:"+threadId);
							ThreadUtils.killThread(threadId);
						} catch (Exception e) {
							e.printStackTrace();
							CloudUpgradeLogger.info("杀掉进程抛出异常:"+e.toString());
						}
					}
				}
				//清理sql变更的中间文件，以便该服务重新发起升级时回到起点
				CloudUpgradeService.clearTaskMoveSqlupgradeFile();
				//下载步骤重置为0
				AcquireApiHandle.downloadStep = 0;
				// Emptied only after the loop above, so every recorded thread id gets a kill
				// attempt first.
				CloudUpgradeService.currentLongThreadIdList.clear();
				String message = "";
				try {
					Set<String> totalUpgradeSet = CloudMessage.getTotalServerSet();
					Set<String> successUpgradeSet = CloudMessage.getSuccessServerMap();
					String cancleServer = "";
					if(null != totalUpgradeSet && totalUpgradeSet.size()>0) {
						CloudUpgradeLogger.info("---");
						// Compares only the set sizes: with 3 servers in total and 3 successes,
						// nothing is rolled back and message stays empty.
						if(null != successUpgradeSet && successUpgradeSet.size() == totalUpgradeSet.size()) {
							CloudUpgradeLogger.info("服务全部升级成功");
						}else {
							String successServer = "";
							for(String serverName:totalUpgradeSet) {
								//未升级成功的服务回滚版本号信息，并记录取消升级
								if(null == successUpgradeSet || successUpgradeSet.size() < 1 || !successUpgradeSet.contains(serverName)) {
									cancleServer = cancleServer + ","+ serverName;
									CloudUpgradeLogger.info("--该服务未升级成功，此时取消升级clearUpTask,需要回滚版本号信息");
									// Each server has its own try, so a rollback error on one
									// server still lets the others be rolled back and recorded.
									try {
									new FailUpgradeDelRecord().cleanFailUpgradeRecord(taskId,serverName);
									//写取消记录到表，历史取消记录也保留
									CloudUPProcess process = new CloudUPProcess();
									process.setProcess_status("");
									process.setSqlexecute_status("");
									process.setCreate_time(TimeUtil.getCurrentTimeString());
									process.setFailNodeMsg("取消升级");
									process.setUpgradeFlag("1"); //失败记录标识为 1
									process.setServer_name(serverName);
									process.setTaskId(taskId);
									processMapper.insertTableEMonitor(process);
									} catch (Exception e) {
										e.printStackTrace();
										CloudUpgradeLogger.info("--回滚服务信息异常:"+serverName+","+ e.toString());
									}

								}else {
									successServer = successServer + ","+ serverName;
								}
							}
							// Names were joined with a leading comma; replaceFirst drops only that
							// first one, turning ",A,B" into "A,B".
							if(successServer.contains(",")) {
								successServer = successServer.replaceFirst(",", "");
							}
							if(cancleServer.contains(",")) {
								cancleServer = cancleServer.replaceFirst(",", "");
							}
							message = "升级成功的服务:"+successServer +";取消升级的服务为:"+cancleServer; 
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					CloudUpgradeLogger.info("--获取升级服务信息异常:"+ e.toString());
				}
				// Setting the flag back to true lets the next autoupgrade request start.
				CloudUpgradeService.finshedUpgradeFlag = true;
				CloudUpgradeService.autoUpgradeExecute = false;
				CloudTaskManager.cloudUpgradeStatusMap = null;
				CloudTaskManager.cloudServerStatusMap = null;
				//清理内存中的升级信息
				CloudMessage.cleanMemValue();
				CloudUpgradeService.chooseServiceSet = null;
				//有服务升级结果时返回升级成功和取消的服务列表
				if(message.length() > 2) {
					return successed(message);
				}else {
					return successed("清理升级进程成功");
				}
			}else {
				CloudUpgradeLogger.info("清理升级进程失败---");
				return failed("清理升级进程失败");
			}
		}
		//执行服务的一轮升级
		else if(type.contains("startUpgrade")) {
			resJson = service.startUpgrade(request);
			//标记本轮升级已结束，允许再次发起一键升级
			CloudUpgradeService.finshedUpgradeFlag = true;
			return resJson;
		}
		//标记sql，暂未实现
		else if(type.contains("markSql")) {
			return successed("该功能暂时不做，模拟已标记");
		}
		//下载sql，暂未实现
		else if(type.contains("downloadSql")) {
			return successed("该功能暂时不做，模拟下载成功");
		}
		//一键升级
		else if(type.contains("autoupgrade")) {
			//当前有未完成的升级时不再发起
			boolean canStart = false;
			// The test and the reset of the flag happen under the class lock, so of two concurrent
			// autoupgrade requests only one sees true and starts.
			synchronized (CloudUpgradeController.class) {
				if(CloudUpgradeService.finshedUpgradeFlag) {
					CloudUpgradeService.finshedUpgradeFlag = false;
					canStart = true;
				}
			}
			if(canStart) {
				resJson = service.autoUpgrade(request);
				return resJson;
			}else {
				// No reply is built, so this case falls through to the null return below.
				CloudUpgradeLogger.info("autoupgrade----有未完成的升级,finshedUpgradeFlag标识未更新");
			}
		}
		else if(type.contains("fileRecoverAndOther")) {
		}
		// Reached for unmatched types, for fileRecoverAndOther, and for a refused autoupgrade.
		return null;
	}
	
	/**
	 * 服务请求失败时的响应
	 * @param message
	 * @return
	 */
	public synchronized static JSONObject failed(String message) {
		// Being static synchronized, this takes the same CloudUpgradeController.class lock as the
		// autoupgrade block.
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("message", message);
		return resObj;
	}

	/**
	 * 服务请求成功时的响应
	 * @param message
	 * @return
	 */
	public synchronized static JSONObject successed(String message) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", message);
		return resObj;
	}

}
