/*
 * Backs a database connectivity test tool that answers only while the DBTEST_TOOLS_AVAILABLE
 * setting equals "1". getDbBaseInfoList gathers deduplicated service names, dataIds, database
 * names and database types from the E10 server list and the common "eteams" database, and
 * getDBTestToolsAvailable adds these to the on/off status. getDBTestResult reads request
 * attributes and picks a path: dbTestByDataId and dbTestByDbName resolve a server and reuse
 * dbTestByServerName, or fall back to dbTestForCommondb. getDBTestWithParams tests a connection
 * built from form fields under a static sliding-window rate limit shared by all instances, and a
 * second rejection calls closeDBTestTools, which removes the setting.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 
 * 数据库测试
 *
 */
public class DBTestTools {

	private static Logger logger = LogManager.getLogger(DBTestTools.class);

	/**
	 * Supplies the server lists used by the base-info gathering and by all three lookup paths.
	 */
	private UpServerInfoManager usim = new UpServerInfoManager();

	/**
	 * Reads database config maps by serverId or by assignDatabase, and opens the connections that
	 * are tested.
	 */
	private UpDBUtils dbUtils = new UpDBUtils();

	private static long startTime = System.currentTimeMillis();

	private static final AtomicInteger counter = new AtomicInteger(0);

	/** 时间窗口（毫秒） */
	private static final long TIME_WINDOW = 60000;

	/** 最大请求数 */
	private static final int MAX_REQUESTS = 10;

	private static int AUTO_CLOSE_DBTOOLS_COUNT = 0;

	/** 时间窗口内的请求时间戳队列 */
	private static final Deque<Long> requestTimestamps = new LinkedList<>();

	/**
	 * Counts rejections since the last auto-close. It is shared by every instance and changed only
	 * while holding the requestTimestamps lock.
	 */
	private static int rejectedTimes = 0;

	/**
	 * End of the current lockout in epoch milliseconds. Until then every parameter test is
	 * rejected before the window check runs.
	 */
	private static long futureTime = 0;

	/**
	 * 获取数据库相关的一些基础数据
	 *  1、服务名
	 *  2、数据库实例名
	 *  3、dataId
	 *  4、数据库类型
	 */
	public JSONObject getDbBaseInfoList() {
		// Sets collapse repeats across servers, so two servers with the same mainDb give one
		// dbNameList entry.
		Set<String> serverNameList = new HashSet<>();
		Set<String> dataIdList = new HashSet<>();
		Set<String> dbNameList = new HashSet<>();
		Set<String> dbtypeList = new HashSet<>();
		// eteams库
		try {
			// Each source has its own try block, so a failure in one still leaves the other sets
			// filled.
			dbNameList.add(DBUtil.getFinalDB("eteams"));
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			// eteams库的dataId是weaver.properties
			dataIdList.add("weaver.properties");
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			// Only dbtype is taken from the common database config here; the other entries are
			// ignored.
			Map<String, String> dbparamsMap = dbUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
			if (dbparamsMap != null) {
				String dbtype = Util.null2String(dbparamsMap.get("dbtype"));
				if (Util.isNotBlank(dbtype)) {
					dbtypeList.add(dbtype);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取eteams库配置失败", e);
		}
		try {
			// 服务器信息
			List<UpServerInfo> serverInfoList = this.usim.getE10ServerInfoList();
			// A null or empty server list leaves the service-name set empty, and the call still
			// reports success.
			if(!Util.isEmpty(serverInfoList)){
				for (UpServerInfo usi : serverInfoList) {
					// 服务名
					if(Util.isNotBlank(usi.getServerName())){
						serverNameList.add(usi.getServerName());
					}
					// dataId
					if(Util.isNotBlank(usi.getDataId())){
						dataIdList.add(usi.getDataId());
					}
					// 数据库实例名
					if(Util.isNotBlank(usi.getMainDb())){
						dbNameList.add(usi.getMainDb());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取DB测试工具信息失败", e);
		}
		// Success is reported even if every step above failed; the sets are then empty or partly
		// filled.
		JSONObject result = UpHelper.successed("获取数据库相关基础数据成功");
		result.put("serverNameList", serverNameList);
		result.put("dataIdList", dataIdList);
		result.put("dbNameList", dbNameList);
		result.put("dbtypeList", dbtypeList);
		return result;
	}

	/**
	 * Returns the tool status as "0" or "1". When the tool is on, it also returns the four
	 * base-info sets.
	 */
	public JSONObject getDBTestToolsAvailable() {

		if(!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")){
			JSONObject result = UpHelper.successed("DB测试工具未开启");
			result.put("dbtestToolsAvailable", "0");
			return  result;
		}
		JSONObject result = UpHelper.successed("DB测试工具已开启");
		result.put("dbtestToolsAvailable", "1");
		JSONObject beseInfoJson = this.getDbBaseInfoList();
		// The sets are copied only when the base-info result carries status 1; otherwise just the
		// status fields are returned.
		if (beseInfoJson.getIntValue("status") == 1) {
			result.put("serverNameList", beseInfoJson.get("serverNameList"));
			result.put("dataIdList", beseInfoJson.get("dataIdList"));
			result.put("dbNameList", beseInfoJson.get("dbNameList"));
			result.put("dbtypeList", beseInfoJson.get("dbtypeList"));
		}
		return result;
	}

	/**
	 * 获取DB测试结果
	 */
	public JSONObject getDBTestResult(HttpServletRequest request) {
		// Same gate as the status call, but here a disabled tool yields a failure.
		if(!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.failed("DB测试工具未开启");
		}
		// Criteria come from request attributes, not parameters, with priority serverName, then
		// dataId, then dbName. If both serverName and dbName are set, only serverName is used.
		String serverName = (String) request.getAttribute("serverName");
		String dataId = (String) request.getAttribute("dataId");
		String dbName = (String) request.getAttribute("dbName");
		if(!Util.isBlank(serverName)){
			return dbTestByServerName(serverName);
		}else if(!Util.isBlank(dataId)){
			return dbTestByDataId(dataId);
		}else if(!Util.isBlank(dbName)){
			return dbTestByDbName(dbName);
		}
		// With no criteria, a success with no dbTestVoList is returned.
		return UpHelper.successed("没有条件信息，不做处理");
	}

	/**
	 * Builds one DBTestVo per distinct database config among the instances of a service. Configs
	 * are identified by the concatenation url+user+pwd.
	 */
	private JSONObject dbTestByServerName(String serverName) {
		List<DBTestVo> dbTestVoList = new ArrayList<>();
		Set<String> successCacheSet = new HashSet<>();
		Set<String> errorCacheSet = new HashSet<>();
		String baseDataCheckMsg = "";
		try {
			if(Util.isBlank(serverName)){
				return UpHelper.failed("未指定服务名");
			}
			// 服务器信息
			List<UpServerInfo> serverInfoList = this.usim.getServerInfosByServerName(serverName);
			if(Util.isEmpty(serverInfoList)){
				return UpHelper.failed("根据服务名未找到服务名信息");
			}

			// 对基础数据进行数据IsNull校验
			JSONObject checkMsgJson = UpProblemTools.checkBaseDataByServerName(serverName);
			baseDataCheckMsg = checkMsgJson.getString("message");

			for (UpServerInfo usi : serverInfoList) {
				DBTestVo dbTestVo = new DBTestVo();
				dbTestVo.setServerName(usi.getServerName());
				// An exception here lies outside the inner try, so it fails the whole call and
				// discards rows already built.
				dbTestVo.setIp(usi.getMachineInfo().getIp());
				try {
					// When the config is null or empty, the vo fields stay null and the cache key
					// becomes "nullnullnull". All such instances then share one key.
					Map<String, String> dbConfig = dbUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", usi.getServerId()));
					if(dbConfig != null && !dbConfig.isEmpty()){
						dbTestVo.setUser(dbConfig.get("username"));
						dbTestVo.setPwd(dbConfig.get("password"));
						dbTestVo.setDriver(dbConfig.get("driver"));
						dbTestVo.setUrl(dbConfig.get("url"));
						dbTestVo.setDataId(dbConfig.get("dataId"));
						dbTestVo.setDbType(dbConfig.get("dbtype"));
					}
					// 已检测过的同一数据库配置直接跳过，避免对同一个数据库进行多次检测。
					if(successCacheSet.contains(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd())){
						continue;
					}
					if(errorCacheSet.contains(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd())){
						continue;
					}

					// The connection is opened by serverId. The vo's url is used only for the
					// cache key and the output.
					Connection collection = dbUtils.getConnection(usi.getServerId());
					if (collection != null) {
						dbTestVo.setTestStatus(1);
						dbTestVo.setTestMessage("连接E10数据库正常！" + baseDataCheckMsg);
						successCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
						collection.close();
					}else {
						dbTestVo.setTestStatus(0);
						dbTestVo.setTestMessage("连接E10数据库失败！" + baseDataCheckMsg);
						errorCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
					}
				}catch (Exception e){
					e.printStackTrace();
					dbTestVo.setTestStatus(0);
					dbTestVo.setTestMessage("连接E10数据库失败：" + e.getMessage() + baseDataCheckMsg);
					errorCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
				}
				dbTestVoList.add(dbTestVo);
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error("获取服务名信息失败", e);
			return UpHelper.failed("根据服务名测试数据库失败，" + e.getMessage() + baseDataCheckMsg);
		}
		JSONObject result = UpHelper.successed("根据服务名测试数据库成功");
		result.put("dbTestVoList", dbTestVoList);
		return result;
	}

	/**
	 * Finds the first server whose dataId matches exactly. It then tests every instance sharing
	 * that server's name, not only the matched one.
	 */
	private JSONObject dbTestByDataId(String dataId) {
		if(Util.isBlank(dataId)){
			return UpHelper.failed("未指定dataId");
		}
		UpServerInfo serverInfo = null;
		try {
			List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();
			if(Util.isEmpty(serverInfoList)){
				return UpHelper.failed("未找到E10服务器信息，无法根据dataId" + dataId + "测试数据库");
			}
			for (UpServerInfo usi : serverInfoList) {
				if(!Util.isNotBlank(usi.getDataId())){
					continue;
				}
				if(usi.getDataId().equals(dataId)){
					serverInfo = usi;
					break;
				}
			}
			if(serverInfo != null){
				return dbTestByServerName(serverInfo.getServerName());
			}else{
				// 判断是否为eteams库的dataId，eteams库的dataId是weaver.properties
				if("weaver.properties".equalsIgnoreCase(dataId)){
					return dbTestForCommondb();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error("获取DB测试工具信息失败", e);
		}
		return UpHelper.failed("根据dataId测试数据库失败，该dataId:" + dataId + "未找到对应的服务信息");
	}

	/**
	 * Mirrors the dataId lookup but matches server mainDb exactly. The common database name is
	 * resolved only after no server matched.
	 */
	private JSONObject dbTestByDbName(String dbName) {
		if(Util.isBlank(dbName)){
			return UpHelper.failed("未指定库名");
		}
		UpServerInfo serverInfo = null;
		try {
			List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();
			if(Util.isEmpty(serverInfoList)){
				return UpHelper.failed("未找到E10服务器信息，无法根据库名" + dbName + "测试数据库");
			}
			for (UpServerInfo usi : serverInfoList) {
				if(!Util.isNotBlank(usi.getMainDb())){
					continue;
				}
				if(usi.getMainDb().equals(dbName)){
					serverInfo = usi;
					break;
				}
			}
			if(serverInfo != null){
				return dbTestByServerName(serverInfo.getServerName());
			} else {
				// 判断是否为eteams库
				String commondb = DBUtil.getFinalDB("eteams");
				if(dbName.equals(commondb)){
					return dbTestForCommondb();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error("获取DB测试工具信息失败", e);
			return UpHelper.failed("根据数据库名测试数据库失败，" + e.getMessage());
		}
		return UpHelper.failed("根据数据库名测试数据库失败，该数据库名:" + dbName + "未找到对应的服务信息");

	}

	/**
	 * Tests the common "eteams" database as a single row. The overall result is always a success,
	 * and the row's testStatus holds the outcome.
	 */
	public JSONObject dbTestForCommondb() {
		List<DBTestVo> dbTestVoList = new ArrayList<>();
		DBTestVo dbTestVo = new DBTestVo();
		String commondb = "";
		try {
			commondb = DBUtil.getFinalDB("eteams");
			// Placeholder texts stand in for service and IP, because this database has no service
			// entry.
			dbTestVo.setServerName("无（" + commondb + "库不对应服务信息）");
			dbTestVo.setIp("无（" + commondb + "库不对应服务信息）");
			Map<String, String> dbConfig = dbUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
			if (dbConfig != null && !dbConfig.isEmpty()) {
				dbTestVo.setUser(dbConfig.get("username"));
				dbTestVo.setPwd(dbConfig.get("password"));
				dbTestVo.setDriver(dbConfig.get("driver"));
				dbTestVo.setUrl(dbConfig.get("url"));
				dbTestVo.setDataId(dbConfig.get("dataId"));
				dbTestVo.setDbType(dbConfig.get("dbtype"));
			}
			// When getFinalDB gives a blank name, the configured username is used as the label
			// instead.
			if (Util.isBlank(commondb)) {
				commondb = dbTestVo.getUser();
				dbTestVo.setServerName("无（" + commondb + "库不对应服务信息）");
				dbTestVo.setIp("无（" + commondb + "库不对应服务信息）");
			}
			// The connection comes from getCommondbConnection and does not use the config map read
			// above.
			Connection collection = dbUtils.getCommondbConnection();
			if(collection != null){
				dbTestVo.setTestStatus(1);
				dbTestVo.setTestMessage("连接E10服务对应的" + commondb + "库正常");
				collection.close();
			}else{
				dbTestVo.setTestStatus(0);
				dbTestVo.setTestMessage("连接E10服务对应的" + commondb + "库失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbTestVo.setTestStatus(0);
			dbTestVo.setTestMessage("根据库名" + commondb + "测试数据库失败：" + e.getMessage());
			logger.info("根据库名{}测试数据库失败：{}", commondb, e.getMessage());
		}
		dbTestVoList.add(dbTestVo);
		JSONObject result = UpHelper.successed("根据库名测试数据库成功");
		result.put("dbTestVoList", dbTestVoList);
		return result;
	}

	/**
	 * 根据表单参数测试数据库连接
	 * @param request
	 */
	public JSONObject getDBTestWithParams(HttpServletRequest request) {
		// The gate is checked before rate limiting, so calls to a disabled tool never use up
		// window slots.
		if(!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.failed("DB测试工具未开启");
		}
		// 获取当前时间
		long currentTime = System.currentTimeMillis();
		// The lockout check runs outside the lock as a fast rejection path.
		if(currentTime < futureTime) {
			return UpHelper.failed("请求次数过快超过限制，稍后再试！");
		}

		// The deque's monitor guards all limiter state: the timestamps, rejectedTimes and the
		// write to futureTime.
		synchronized (requestTimestamps) {
			// 检查时间窗口
			while (!requestTimestamps.isEmpty() &&
					currentTime - requestTimestamps.peekFirst() > TIME_WINDOW) {
				requestTimestamps.pollFirst(); // 移除超出时间窗口的请求
			}
			// Ten accepted calls within 60 s cause the eleventh to be rejected. The queue is then
			// cleared and all calls are locked out for 60 s. Rejected calls are never added to the
			// queue.
			if (requestTimestamps.size() >= MAX_REQUESTS) {
				rejectedTimes ++;
				requestTimestamps.clear();
				futureTime = currentTime + TIME_WINDOW;
				if(rejectedTimes >= 2){
					// 两次被限制，关闭DB测试工具
					closeDBTestTools();
					rejectedTimes = 0;
				}
				return UpHelper.failed("请求次数过快超过限制，稍后再试！");
			}
			// 将当前请求的时间戳加入队列
			requestTimestamps.addLast(currentTime);
		}

		// A missing attribute becomes an empty string and is caught by the blank checks below.
		String dbtype = Util.null2String(request.getAttribute("dbtype"));
		String ip = Util.null2String(request.getAttribute("ip"));
		String port = Util.null2String(request.getAttribute("port"));
		String username = Util.null2String(request.getAttribute("username"));
		String instanceName = Util.null2String(request.getAttribute("instanceName"));
		String pwd = Util.null2String(request.getAttribute("pwd"));
		// 校验参数是否有空
		if(Util.isBlank(dbtype) || Util.isBlank(ip) || Util.isBlank(port) || Util.isBlank(username) || Util.isBlank(pwd)){
			return UpHelper.failed("参数不完整");
		}
		// Format is checked before any connection is tried.
		if(!Util.isIp(ip) || !Util.isPort(port)){
			return UpHelper.failed("ip或端口不合法");
		}
		// 检验：Oracle下实例名不能为空
		if(DBTypeEnum.ORACLE.dbName().equals(dbtype) && Util.isBlank(instanceName)){
			return UpHelper.failed("Oracle数据库实例名不能为空");
		}
		try {
			// 根据数据库类型，拼接出完整的url和driver
			DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbtype.toLowerCase());
			if(dbTypeEnum == null){
				return UpHelper.failed("数据库类型不支持");
			}
			Map<String, String> urlAndDriver = null;
			if(dbTypeEnum == DBTypeEnum.MYSQL){
				// mysql的dbName放在实例和用户名中间，因此对参数位置需要调换下
				urlAndDriver = DBTypeEnum.getUrlAndDriver(dbTypeEnum, ip, port, instanceName, username);
			} else {
				urlAndDriver = DBTypeEnum.getUrlAndDriver(dbTypeEnum, ip, port, username, instanceName);
			}
			if(urlAndDriver == null){
				return UpHelper.failed("根据页面表单信息，无法拼接出完整的url和driver");
			}
			// Carriage returns are stripped from the driver before the blank check.
			String driver = Util.null2String(urlAndDriver.get("driver")).replaceAll("\r","");
			String url = Util.null2String(urlAndDriver.get("url"));
			if(Util.isBlank(driver)){
				return UpHelper.failed("无法根据表单信息获取数据库驱动");
			}
			if(Util.isBlank(url)){
				return UpHelper.failed("无法根据表单信息获取数据库url");
			}
			driver = driver.replaceAll("\r","");
			// UpDBHelper takes an array of candidate driver classes; here there is a single one.
			String[] driverClasses = {driver};
			Connection connection = null;
			String connMsg = "";
			try {
				// For SQL Server the instanceName field is used as the login user, which the hint
				// in the catch block explains to the user.
				if (dbTypeEnum == DBTypeEnum.SQLSERVER) {
					connMsg = "【处理后的连接参数为：driver=" + driver + ", url=" + url + ", username=" + instanceName + ", pwd=" + pwd + "】";
					connection = UpDBHelper.getConnection(driverClasses, url, instanceName, pwd);
				} else {
					connMsg = "【处理后的连接参数为：driver=" + driver + ", url=" + url + ", username=" + username + ", pwd=" + pwd + "】";
					connection = UpDBHelper.getConnection(driverClasses, url, username, pwd);
				}
				// On success the connection is closed and the call returns; the finally block
				// still runs.
				if(connection != null){
					connection.close();
					return UpHelper.successed("连接数据库成功！" + connMsg);
				}
				return UpHelper.failed("连接数据库失败！" + connMsg);
			}catch (Exception e){
				e.printStackTrace();
				if (dbTypeEnum == DBTypeEnum.SQLSERVER) {
					connMsg += ",注意：如果是SqlServer数据库，需要在“实例名”中填入spring.datasource.url中的DatabaseName，“用户名”中填spring.datasource.username中的用户名";
				} else if (dbTypeEnum == DBTypeEnum.MYSQL) {
					connMsg += ",注意：如果是Mysql数据库，需要在“实例名”中填入spring.datasource.url中的库名，“用户名”中填spring.datasource.username中的用户名。";
				}
				return UpHelper.failed(e.getMessage() + connMsg);
			}finally {
				if(connection != null){
					connection.close();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			return UpHelper.failed("连接数据库失败：" + e.getMessage());
		}
	}

	/**
	 * Already-disabled tools get a success without touching the settings file. Otherwise the
	 * setting's key is removed from the upgrade settings file.
	 */
	public JSONObject closeDBTestTools() {
		if(!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.successed("数据库测试工具已关闭");
		}
		try {
			PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.DBTEST_TOOLS_AVAILABLE.getKey());
			return UpHelper.successed("关闭数据库测试工具成功");
		}catch (Exception e){
			e.printStackTrace();
			return UpHelper.failed("关闭数据库测试工具失败");
		}
	}


	/**
	 * One tested database in dbTestVoList. fastjson serializes it through its getters.
	 */
	public static class DBTestVo{
		private String serverName;
		private String ip;
		private String user;
		private String pwd;
		private String driver;
		private String url;
		private String dataId;
		private String dbType;
		/** 测试结果 */
		private String testMessage;
		/** 测试结果：0-失败，1-成功*/
		private int testStatus;

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		/**
		 * The password is left out of the JSON output, but it stays readable in Java and is part
		 * of the cache key.
		 */
		@JSONField(serialize = false)
		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public String getDriver() {
			return driver;
		}

		public void setDriver(String driver) {
			this.driver = driver;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDataId() {
			return dataId;
		}

		public void setDataId(String dataId) {
			this.dataId = dataId;
		}

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public String getTestMessage() {
			return testMessage;
		}

		public void setTestMessage(String testMessage) {
			this.testMessage = testMessage;
		}

		public int getTestStatus() {
			return testStatus;
		}

		public void setTestStatus(int testStatus) {
			this.testStatus = testStatus;
		}
	}

	/** 请求信息（时间戳和请求计数器） */
	private static class RequestInfo {
		long startTime;
		AtomicInteger counter;
		RequestInfo(long startTime) {
			this.startTime = startTime;
			this.counter = new AtomicInteger(0);
		}
	}

}
