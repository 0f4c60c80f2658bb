package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.WebSocketSender;

public class CloudUpgradeService {
	private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
	private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();

	/**
	 * 表示升级执行到的步骤
	 */
	protected static volatile int startUpgradeStep = 0;

	/**
	 * 本次升级包所对应的需要升级的服务名称
	 */
	private static String services = "";

	/**
	 * 需要升级的产品名与版本范围的映射
	 */
	private static Map<String, String> availPackageMap = null;

	/**
	 * 制作包接口返回的轮询UUID
	 */
	private static String pollingUUID = "";


	/**
	 * 获取升级任务的基本参数
	 */
	private static boolean commbineBasicData(HttpServletRequest request, String taskId, String targetPage, WebSocketBody body) {
		// These fields are static and shared by every instance. Each call clears them before
		// rebuilding them.
		availPackageMap = new HashMap<String, String>();
		services = "";

		Map<String, String> startVersionMap = AcquireApiHandle.startVersionMap;
		//判断当前升级任务中的初始版本获取结果是否符合要求
		if (null == startVersionMap || startVersionMap.size() < 1) {
			CloudUpgradeLogger.info("--获取初始版本异常---请核查初始版本信息");
			body.setContent("获取初始版本信息异常");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		Map<String, String> upgradeJson = null;
		//从前端获取升级信息
		if( null != request.getAttribute("upgradeChooseMsg") ){
			// Maps each product name to the target version chosen on the page.
			upgradeJson = (Map<String, String>) request.getAttribute("upgradeChooseMsg");
		}


		Set<String> serverNameSet = null;
		//请求正常
		if (null != upgradeJson && upgradeJson.size() > 0) {
			serverNameSet = upgradeJson.keySet();
			if (null == serverNameSet || serverNameSet.size() < 1) {
				CloudUpgradeLogger.info("前端页面未传入升级信息");
				body.setContent("升级失败,前端页面未传入升级信息");
				new WebSocketSender().send(body, targetPage);
				return false;
			}
		}


		boolean weappFlag = false;
		for (String productName : serverNameSet) {
			String rangeVersion = "0";
			//微应用特殊处理
			if(productName.startsWith("weapp") ){
				weappFlag = true;
				// Micro-app products have no start version, so their range is always "0," plus the
				// target, e.g. "0,10.0.5". They add no server name to services.
				rangeVersion = rangeVersion + "," + upgradeJson.get(productName);
			}else{
				// Every non-micro-app product chosen on the page must already be in
				// startVersionMap. A single mismatch stops the whole upgrade.
				if( !startVersionMap.containsKey(productName) ){
					body.setStep("检测");
					body.setContent("页面传入的服务名跟上一步获取到可升级的服务名不一致，停止升级");
					new WebSocketSender().send(body, targetPage);
					CloudUpgradeLogger.info("当前服务在startVersionMap中获取不到，检查参数getAvailPackage方法：");
					return false;
				}

				//版本范围：去掉逗号的起始版本 + 前端传入的目标版本
				rangeVersion = startVersionMap.get(productName).replaceAll(",","") + "," + upgradeJson.get(productName);

				// A product with no server_name aborts the call. Entries for earlier products are
				// left in availPackageMap and services.
				String server_name = recordSet.getServerNameByProductName( productName );
				if(null == server_name ){
					CloudUpgradeLogger.info("---根据productName无法查询到服务名信息，暂停升级"+ productName );
					body.setStep("检测");
					body.setContent("升级失败，根据productName无法查询到服务名信息,检查micro_server表数据是否异常");
					new WebSocketSender().send(body, targetPage);
					return false;
				}else{
					services = services + "," + server_name;
				}

			}

			CloudUpgradeLogger.info("需要升级的服务:" + productName + "//初始版本和需要升级到的版本信息:" + rangeVersion);
			availPackageMap.put(productName, rangeVersion);
		}
		//微应用需要追加weapp-build服务
		if(weappFlag){
			// "weapp-build" is appended only once, however many micro-app products were chosen.
			services = services + "," + "weapp-build";
		}

		//去掉开头的逗号
		if( services.contains(",") ){
			// Removes the leading comma that each append leaves. For example, ",a,weapp-build"
			// becomes "a,weapp-build", and ",weapp-build" becomes "weapp-build". The pattern is a
			// regex, but "," matches literally. When nothing was appended, services stays empty
			// and the call fails below.
			services = services.replaceFirst(",","");
		}
		CloudUpgradeLogger.info("重装services后:" + services);

		//更新cloud_upgrade表中需要升级的服务
		try {
			CloudUpgradeLogger.info("开始组装CloudUpgade");
			CloudUpgrade upgrade = cloudupgradeMapper.queryCloudUpgradeByTaskId(taskId);
			upgrade.setUpgrade_service_name(services);
			CloudUpgradeLogger.info("--组装服务成功");
			cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
			CloudUpgradeLogger.info("更新cloud_upgrade成功----");
		} catch (Exception es) {
			CloudUpgradeLogger.info("向Cloud_upgrade表插入正在升级的服务异常" + es.toString());
		}

		/*
		 * 调用配置管理部制作包接口
		 */
		if (null != services && services.length() >= 1) {
			body.setStep("下载");
			body.setContent("正在调用配置管理部制作包接口获取华为云下载ID,请等待接口响应返回值...");
			new WebSocketSender().send(body, targetPage);


			pollingUUID = AcquireApiHandle.buildUpgradePackByProjectName(targetPage, availPackageMap);

			CloudUpgradeLogger.info("获取制作包接口返回的查询UUID:"+ pollingUUID);
			body.setContent("接口获取轮询UUID成功..");
			new WebSocketSender().send(body, targetPage);

			// The step advances to 1 only after the package interface has returned a polling UUID.
			startUpgradeStep = 1;
			return true;
		} else {
			body.setContent("升级失败，未传入需要升级的服务");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

	}

	/**
	 * 继续执行失败的脚本
	 */
	public JSONObject continueExecuteSql(HttpServletRequest request) {
		String taskId = (String) request.getAttribute("taskId");
		JSONObject json = new JSONObject();
		String targetPage = Util.null2String(request.getAttribute("targetPage"));
		String operationType = Util.null2String(request.getAttribute("operationType"));
		String serverId = Util.null2String(request.getAttribute("serverId"));
		String servername = Util.null2String(request.getAttribute("serverName"));


		CloudSqlUpgradeStatus upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, servername);
		/**
		 * 检查1： CloudTaskManager中是否存在当前服务的升级状态
		 * 检查2： 当前服务是否已异常中断
		 */
		if (null != upgradeStatus && null != upgradeStatus.servername) {
			// A server already recorded as stopped by a script exception is refused a retry. Names
			// are compared without regard to case.
			List<CloudSqlExecuteStop> executeStopServerList = exceptionMapper.queryCloudUpgradeByTaskId(taskId);
			if (null != executeStopServerList && executeStopServerList.size() > 0) {
				for (CloudSqlExecuteStop executeStop : executeStopServerList) {
					CloudUpgradeLogger.info("本次升级脚本执行异常中断服务名为:" + executeStop.getServerName() + "///需要重试的服务为:" + servername);
					if (null != executeStop && null != executeStop.getServerName() && executeStop.getServerName().equalsIgnoreCase(servername)) {
						return failed("服务升级异常中断,重试无效!,请排查中断原因");
					}
				}
			}


			Map<String, Object> params = new HashMap<>();
			params.put("taskId", taskId);
			params.put("targetPage", targetPage);
			params.put("serverId", serverId);
			params.put("operationType", operationType);
			params.put("servername", servername);

			try {
				CloudExecuteSql executesql = new CloudExecuteSql(params);
				Thread executesqlThread = new Thread(executesql);
				executesqlThread.start();
				// Joining makes the call wait for the scripts to finish, so the status read below
				// reflects this run.
				executesqlThread.join();

				// 获取脚本执行后的升级状态
				CloudSqlUpgradeStatus status = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, servername);
				if (status.getUpgradeFinished()) {
					Map<String, Object> json1 = new HashMap<>();
					json = successed("当前服务升级完成");
					json.put("serverId", serverId);
					json.put("servername", servername);

				} else {
					CloudUpgradeLogger.info(" 脚本执行报错，请处理！", true);

					json = failed("执行脚本报错，请处理！");
					json.put("errorSqlMsg", Util.null2String(status.getErrorbuffer().toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();

				json = failed("执行脚本出现异常，请处理！");
			}

		} else {
			CloudUpgradeLogger.info("----未注入CloudSqlUpgradeStatus到CloudTaskManager,停止该服务执行脚本");
			json = failed("CloudTaskManager中无法获取当前服务升级状态");
		}
		return json;
	}

	private CloudUPProcessMapper processMapper = new CloudUPProcessMapper();

	/**
	 * 包名与服务名的映射关系
	 */
	public static Map<String, String> packageNameMatchServerNameMap;

	private static CloudMonitorRecordSet recordSet = new CloudMonitorRecordSet();

	public static synchronized Map<String, String> getNameMatch() {
		if (null != packageNameMatchServerNameMap) {
			packageNameMatchServerNameMap = new HashMap<String, String>();
		}
		// A non-empty database result replaces the cached map. A null or empty result leaves the
		// previous value in place.
		Map<String, String> map = recordSet.acquirePackageServerName();
		if (null != map && map.size() > 0) {
			packageNameMatchServerNameMap = map;
		}
		return packageNameMatchServerNameMap;
	}

	/**
	 * test测试
	 * 1.测试对目录下多个文件执行脚本
	 */
	public void testExetractSql() {
		//1.先重命名目录
		String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator + "ecology";
		// A failed rename is only logged, and the test continues with the directory as it is.
		boolean changeNameFlag = changePackToServerName(extractSqlPath);

		if (!changeNameFlag) {
			CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
		}
		//2.获取该升级包中的节点服务名
		Map<String, String> upgradeServiceMap = getServiceName("TEST0504", "ecology");
		Set<String> serviceNameSet = upgradeServiceMap.keySet();
		if (null != serviceNameSet && serviceNameSet.size() >= 1) {
		} else {
			CloudUpgradeLogger.info("---");
			return;
		}

		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject item = new JSONObject();
		boolean booflag = true;
		WebSocketBody body = new WebSocketBody();
		// obj is overwritten on each pass, so only the last server's outcome is kept. An exception
		// for one server does not stop the loop.
		for (String serverName : serviceNameSet) {
			try {
				CloudUpgradeLogger.info("开始对" + serverName + "执行脚本");
				obj = startParse("TEST0504", "sss", body, upgradeServiceMap, serverName);
			} catch (Exception e) {
				obj = failed("解析脚本文件出错!");
			}
		}

		//查询解析成功的脚本
		SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
		List<SqlFileMatch> matchList = null;
		try {
			matchList = repo.queryByTaskIdInEm("TEST0504");
		} catch (Exception e) {
			e.printStackTrace();
		}
		CloudUpgradeLogger.info("返回给前端的解析成功的脚本数量为:" + matchList.size());
	}

	/**
	 * Looked up once when the class loads, so the Spring context must exist before this class is
	 * first used.
	 */
	private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * 前端返回升级执行成功的服务器列表
	 */
	public JSONObject successMsg(String type, String taskId) {
		if ("1".equals(type)) { // 升级成功的ip:port:server_name
			// The in-memory set is preferred. The database is queried only when that set is null
			// or empty.
			Set<String> successNode = CloudMessage.getSuccessNodeMap();
			if (null == successNode || successNode.size() < 1) {
				successNode = new HashSet<>();
				CloudUpgradeLogger.info("---内存中获取失败，开始查询数据库获取本次升级成功的节点:" + taskId);
				// In cloud_up_process, upgradeFlag '0' marks a successful server for this task.
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId= ?";
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String server_name = nameMap.get("server_name") + "";
							// Each successful server name expands to one ip:port:server_name entry
							// per node known to ServerInfoManager. Names with no known node are
							// logged and skipped.
							List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(server_name);
							if (null != serverInfoList && serverInfoList.size() > 0) {
								for (ServerInfo info : serverInfoList) {
									String msg = info.getIpPortServerName();
									CloudUpgradeLogger.info("数据库中获取到本次升级成功的节点信息:" + msg);
									successNode.add(msg);
								}
							} else {
								CloudUpgradeLogger.info("无法通过serverName获取serverInfo:" + server_name);
							}
						}
					}
				}
			}
			CloudUpgradeLogger.info("successNode.size:" + successNode.size() + "//" + successNode.toString());
			JSONObject res = successed("获取数据成功");
			res.put("successNode", successNode);
			return res;
		} else if ("0".equals(type)) { // 升级成功的server_name
			Set<String> successServer = CloudMessage.getSuccessServerMap();
			if (null == successServer || successServer.size() < 1) {
				successServer = new HashSet<>();
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId=?";
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String server_name = nameMap.get("server_name") + "";
							successServer.add(server_name);
						}
					}
				}
			}
			CloudUpgradeLogger.info("successServer.size:" + successServer.size() + "//" + successServer.toString());
			JSONObject res = successed("获取数据成功");
			res.put("successServer", successServer);

			return res;
		}
		return failed("获取数据失败");
	}

	/**
	 * 失败的服务
	 */
	public JSONObject failedMsg(String type, String taskId) {
		if ("1".equals(type)) { // 失败的ip:port:server_name
			Set<String> failNode = CloudMessage.getFailedNodeMap();
			if (null == failNode || failNode.size() < 1) {
				failNode = new HashSet<>();
				// Failed rows with the message '取消升级' are left out, so cancelled servers are not
				// reported as failures. For type "1", the stored failNodeMsg text itself is
				// returned as the node entry.
				String query_Sql = "select failNodeMsg from cloud_up_process where upgradeFlag = '1'  " +
						" and failNodeMsg !='取消升级' "+
						" and taskId= ?";
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String failNodeMsg = nameMap.get("failNodeMsg") + "";
							failNode.add(failNodeMsg);
						}
					}
				}
			}
			CloudUpgradeLogger.info("failNode.size:" + failNode.size() + "//" + failNode.toString());
			JSONObject res = successed("获取数据成功");
			res.put("failedNode", failNode);
			return res;
		} else if ("0".equals(type)) {//失败的server_name
			Set<String> failServer = CloudMessage.getFailedServerMap();
			if (null == failServer || failServer.size() < 1) {
				failServer = new HashSet<>();
				// Uses the same '取消升级' exclusion as the node query, so the server and node failure
				// lists cover the same rows.
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '1'" +
						" and failNodeMsg !='取消升级' "+
						" and taskId= ?  "
						;
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String server_name = nameMap.get("server_name") + "";
							failServer.add(server_name);
						}
					}
				}
			}
			CloudUpgradeLogger.info("failServer.size:" + failServer.size() + "//" + failServer.toString());

			JSONObject res = successed("获取数据成功");
			res.put("failedServer", failServer);

			return res;

		}
		return failed("获取数据失败");
	}

}
