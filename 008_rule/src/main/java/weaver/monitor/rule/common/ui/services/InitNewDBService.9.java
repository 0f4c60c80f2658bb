package weaver.monitor.rule.common.ui.services;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.commondetect.model.DatabaseDetectorFactory;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.PropUtil;

/**
 * 初始化新的数据库
 **/
public class InitNewDBService extends InstallBaseService{

	/**
	 * 检测内置mysql能否以root连接
	 * @param taskId
	 */
	public boolean checkInnerDb(String taskId) {
		ConnectionDb connectionDb = new ConnectionDb();
		connectionDb.setDbName("mysql");
		connectionDb.setAccount("root");
		connectionDb.setIp(getMysqlIp(taskId));
		connectionDb.setPort(PortConstant.MYSQL_PORT);
		connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
		if(isWindows()){
			connectionDb.setPassword("<WINDOWS_MYSQL_ROOT_PASSWORD>");
		}else{
			// On non-Windows hosts the port set just above is replaced with 3308; Windows keeps
			// PortConstant.MYSQL_PORT.
			connectionDb.setPort(3308);
			connectionDb.setPassword("<LINUX_MYSQL_ROOT_PASSWORD>");
		}
		JdbcUtil.initDatasource(connectionDb);
		// This only tests that a connection can be opened; try-with-resources closes it straight
		// away.
		try (Connection connection = JdbcUtil.getConnection(0)) {
			if(connection == null){
				writeLog("获取连接失败");
				return false;
			}
			return true;
		}catch (Exception e){
			writeErrorLog("获取连接异常，原因：",e);
			return false;
		}
	}

	/**
	 * 配置了使用自带mysql或者数据库模式为inner时，执行init脚本
	 * @param taskId
	 */
	public boolean useAutoMysql(String taskId) {
		String useAutoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
		String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
		// && binds tighter than ||, so either useAutoMysql equal to "1" or dbMode "inner" is
		// enough to run the init scripts.
		if(StringUtils.isNotEmpty(useAutoMysql) && "1".equals(useAutoMysql) || "inner".equals(dbMode)){
			try {
				return excuteInitSql(taskId);
			}catch (Exception e){
				writeErrorLog("执行init脚本发生异常，原因：",e);
				return false;
			}
		}
		// When the built-in database is not in use there is nothing to run, and that counts as
		// success.
		return true;
	}

	/**
	 * 执行建库和建用户脚本，执行过的不再执行
	 * @param taskId
	 */
	public boolean excuteInitSql(String taskId) {
		String excute = InstallConfigUtil.getConfig(taskId, "excuteAutoMysql");
		if(StringUtils.isNotEmpty(excute) && "1".equals(excute)){
			LogUtil.writeLog("已执行过建库和建用户脚本，无需再执行");
		}else{
			LogUtil.writeLog("开始执行建库和建用户脚本...");
			InitNewDBService initNewDBService = new InitNewDBService();
			boolean b = initNewDBService.excuteAutoSqlFile(taskId);
			if(!b){
				LogUtil.writeLog("自带数据库，执行建库建用户脚本失败");
				return false;
			}else{
				// The flag is set only after a successful run, so a failed run is tried again on
				// the next call.
				InstallConfigUtil.updateConfig(taskId,"excuteAutoMysql","1");
			}
			LogUtil.writeLog("执行建库和建用户脚本完成");
		}
		return true;
	}


	public boolean checkDBProp(String taskId) {
		if(isAdd(taskId)){
			writeLog("checkDbProp","","补充安装跳过数据库参数检测");
			return true;
		}
		List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryDbByTid(taskId, "E10_MICRO");
		if(ObjectUtils.isEmpty(mapList)){
			writeLog("没有查到绑定过数据库的服务");
			return false;
		}
		List<Map<String, Object>> e10Connection = new ArrayList<>();
		List<Map<String, Object>> eteamsConnection = new ArrayList<>();
		String eteamsDB = DBUtil.getFinalDB(taskId, "eteams");
		ConnectionDb connectionDB = null;
		Map<String, Object> connMap = null;
		String serverName = null;
		Integer dbId = null;
		Map<String, Object> microMap = null;
		String mainDb = null;
		Integer db_id = null;
		// The database type of the first row is applied to every row below.
		String dbType = (String) mapList.get(0).get("db_type");
		Map<String, Object> dbMap = new HashMap<>();
		for (Map<String, Object> map : mapList) {
			connectionDB = getConnectionDB(map);
			serverName = (String) map.get("server_name");
			dbId = (Integer) map.get("dbId");
			microMap = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
			mainDb = (String) microMap.get("main_db");
			if(StringUtils.isEmpty(mainDb)){
				writeLog("checkDbProp","",serverName+"的maindb为空，跳过检测");
				continue;
			}
			//同一个库在同一个连接上只检测一次
			db_id = (Integer) dbMap.get(mainDb);
			if(db_id != null && db_id.equals(dbId)){
				continue;
			}
			connectionDB.setDbName(mainDb);
			connectionDB.setDbType(dbType);
			connectionDB.setAccount(getUserName(mainDb,taskId,connectionDB.getDbType(),true));
			String passWordByDB = getPassWordByDB(mainDb,taskId);
			connectionDB.setPassword(passWordByDB);
			JdbcUtil.initDatasource(connectionDB);
			// The connection and URL are taken right after initDatasource for this row, before the
			// next row sets another data source.
			Connection connection = JdbcUtil.getConnection();
			if(connection == null){
				writeLog("checkDbProp","",serverName+"获取的conn为空");
				return false;
			}
			connMap = new HashMap<>();
			connMap.put("connection",connection);
			connMap.put("address",JdbcUtil.getUrl());
			connMap.put("dbName",mainDb);
			connMap.put("taskId",taskId);
			// Rows whose main_db matches the eteams library go to the eteams list; all others go
			// to the E10 list.
			if(eteamsDB.equals(mainDb)){
				eteamsConnection.add(connMap);
			}else{
				e10Connection.add(connMap);
			}
			dbMap.put(mainDb,dbId);
		}
		// Supplementary, split and fusion installs add eteams connections from the last successful
		// task. Standalone uses the current task. Both blocks run if both conditions hold.
		if(isAdd(taskId) || isSplit(taskId) || isFusion(taskId)){
			String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
			setEteamsConn(eteamsConnection, eteamsDB, dbType, successTaskId);
		}

		//单体取eteams自己的配置信息
		if(isStandAlone(taskId)){
			setEteamsConn(eteamsConnection,eteamsDB,dbType,taskId);
		}

		// Only the eteams connections are checked for time zone. A non-null response means the
		// check failed.
		JsonResponse jsonResponse = checkTimezone(eteamsConnection, dbType);
		if(jsonResponse != null){
			writeLog("checkDbProp","","时区检测不通过，结果："+jsonResponse.getData());
			return false;
		}
		DatabaseDetector databaseDetector = DatabaseDetectorFactory.createDetector(dbType);
		MethodResultDTO<Map<String, List<String>>> listMethodResultDTO = null;
		try{
			writeLog("checkDbProp","","");
			writeLog("checkDbProp","","开始调用数据库检测");
			listMethodResultDTO = databaseDetector.parameterDetect(e10Connection, eteamsConnection);
			if(listMethodResultDTO == null){
				writeLog("checkDbProp","","返回结果为null");
				return false;
			}
			writeLog("checkDbProp","","");
			writeLog("checkDbProp","","检测结果："+listMethodResultDTO.getMessage());
			// Warnings and errors are logged only for a failed result that carries data; the map
			// is read for both keys.
			if(!listMethodResultDTO.isSuccess() && listMethodResultDTO.getData()!=null){
				for (String result : listMethodResultDTO.getData().get("warning")) {
					LogUtil.writeLog("checkDbProp","","");
					writeLog("checkDbProp","","检测返回信息[warning]："+result);
				}
				for (String result : listMethodResultDTO.getData().get("error")) {
					LogUtil.writeLog("checkDbProp","","");
					writeLog("checkDbProp","","检测返回信息[error]："+result);
				}
			}
			writeLog("checkDbProp","","调用数据库检测结束");
		}catch (Exception e){
			writeErrorLog("checkDbProp","数据库检测异常，原因：",e);
			return false;
		}finally {
			closeConn(e10Connection);
			closeConn(eteamsConnection);
		}
		return listMethodResultDTO.isSuccess();
	}

	/**
	 * Opens one eteams connection for each database id of the given task. A null connection is
	 * still added to the list.
	 */
	private void setEteamsConn(List<Map<String, Object>> eteamsConnection, String eteamsDB, String dbType, String successTaskId) {
		List<String> allDBId = ServerMachineManager.getInstance().getAllDBId(successTaskId);
		Map<String, Object> connInfoById = null;
		ConnectionDb connectionDb = null;
		Connection connection = null;
		Map<String, Object> connMap = null;
		String dbInstance = null;
		for (String dbId : allDBId) {
			connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
			connectionDb = new ConnectionDb();
			connectionDb.setIp((String) connInfoById.get("ip"));
			// The instance name is set only when db_instance is not blank.
			connectionDb.setPort((Integer)connInfoById.get("port"));
			connectionDb.setDbName(eteamsDB);
			connectionDb.setDbType(dbType);
			connectionDb.setAccount(getUserName(eteamsDB,successTaskId,connectionDb.getDbType(),true));
			String passWordByDB = getPassWordByDB(eteamsDB,successTaskId);
			connectionDb.setPassword(passWordByDB);
			dbInstance =(String)connInfoById.get("db_instance");
			if(StringUtils.isNotBlank(dbInstance)){
				connectionDb.setDbInstance(dbInstance);
			}
			JdbcUtil.initDatasource(connectionDb);
			connection = JdbcUtil.getConnection();
			connMap = new HashMap<>();
			connMap.put("connection",connection);
			connMap.put("address",JdbcUtil.getUrl());
			connMap.put("dbName",eteamsDB);
			connMap.put("taskId",successTaskId);
			eteamsConnection.add(connMap);
		}
	}

	/**
	 * Null or already closed connections are skipped. A close failure is logged and the loop goes
	 * on.
	 */
	private void closeConn(List<Map<String, Object>> e10Connection) {
		for (Map<String, Object> map : e10Connection) {
			Connection connection = (Connection) map.get("connection");
			try {
				if(connection != null && !connection.isClosed()){
					connection.close();
				}
			} catch (SQLException e) {
				writeErrorLog("checkDbProp","连接关闭失败,原因：",e);
			}
		}
	}


	/**
	 * 把升级脚本目录下的文件同步到表里
	 */
	public void syncFileToTable(){
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if(StringUtils.isEmpty(successTaskId)){
			writeLog("没有查到安装成功的任务");
			return;
		}
		File file = new File(InstallConstant.UP_SQLFILE_PATH);
		if(!file.exists()){
			writeLog(InstallConstant.UP_SQLFILE_PATH+"目录不存在");
			return;
		}
		File[] files = file.listFiles();
		if(ObjectUtils.isEmpty(files)){
			writeLog(InstallConstant.UP_SQLFILE_PATH+"目录下没有文件");
			return;
		}
		List<String> sqlFileByDb = null;
		List<Object[]> batchArgs = null;
		String dbId = null;
		List<String> sqlFileList = null;
		File sqlFile = null;
		String id = null;
		// Each entry under the upgrade script folder is treated as one database, and its name is
		// the database name.
		for (File dbFile : files) {
			String dbName = dbFile.getName();
			sqlFileByDb = SqlFileLogInfoManager.getInstance().getSqlFileByDb(dbName);
			dbId = DBUtil.getDBIdByDBName(dbName);
			sqlFileList = new ArrayList<>();
			getSqlFiles(sqlFileList,dbFile.getAbsolutePath());
			batchArgs = new ArrayList<>();
			for (String sqlfilePath : sqlFileList) {
				sqlFile = new File(sqlfilePath);
				// A script is skipped when its file name, not its path, is already recorded for
				// this database.
				if(ObjectUtils.isNotEmpty(sqlFileByDb) && sqlFileByDb.contains(sqlFile.getName())){
					continue;
				}
				// Removing the dashes from the UUID leaves 32 hex characters.
				id = UUID.randomUUID().toString().replace("-","");
				batchArgs.add(new Object[]{id,"",sqlfilePath,sqlFile.getName(),successTaskId,dbId,dbName,1});
			}
			//批量插入
			SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
			DBUtil.saveUpSqlFileLog(successTaskId,dbName);
		}
	}


	/**
	 * 处理重复的脚本
	 * @param taskId
	 */
	public boolean updateNeedRunSql(String taskId) {
		writeLog("开始处理重复的脚本");
		long start = System.currentTimeMillis();
		List<SqlFilelog> duplicateFile = SqlFileLogInfoManager.getInstance().getDuplicateFile(taskId);
		if(ObjectUtils.isEmpty(duplicateFile)){
			return true;
		}
		String dbType = DBUtil.getDBType(taskId);
		for (SqlFilelog sqlFilelog : duplicateFile) {
			getNeedRunSqlFileNew(sqlFilelog,taskId,dbType);
		}
		// Integer division, so 1999 ms is logged as 1 second.
		writeLog("重复的脚步处理完成，总耗时："+(System.currentTimeMillis() - start)/1000+"秒");
		return true;
	}

	/*
	* 查询同名脚本，连接失败时最多重试5次
	* */
	private void getNeedRunSqlFileNew(SqlFilelog sqlFilelog, String taskId,String dbType) {
		List<SqlFilelog> sqlFilelogs = null;
		try {
			writeLog("select","",String.format("开始执行queryByDBAndFileName,sqlFileName=%s,taskId=%s,dbName=%s,dbId=%s",sqlFilelog.getSqlFileName(),taskId,sqlFilelog.getDbName(),sqlFilelog.getDbId()));
			long start2 = System.currentTimeMillis();
			sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDBAndFileName(sqlFilelog.getSqlFileName(),taskId,sqlFilelog.getDbName(),sqlFilelog.getDbId());
			writeLog("select","","执行完毕，耗时："+(System.currentTimeMillis()-start2)+"毫秒");
		}catch (Exception e){
			// Only "Communications link failure" is retried, up to 5 more times, which makes 6
			// attempts in all. Any other error is rethrown at once.
			if(e.getMessage().contains("Communications link failure")){
				for (int j = 1; j < 6; j++) {
					String msg = "queryByDBAndFileName发生异常,fileName="+sqlFilelog.getSqlFileName()+",dbName="+sqlFilelog.getDbName()+",dbId="+sqlFilelog.getDbId()+"，开始第"+j+"次重试";
					writeLog(msg);
					try {
						long start3 = System.currentTimeMillis();
						sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDBAndFileName(sqlFilelog.getSqlFileName(),taskId,sqlFilelog.getDbName(),sqlFilelog.getDbId());
						writeLog("queryByDBAndFileName 第"+j+"次重试成功，耗时："+(System.currentTimeMillis()-start3)+"毫秒");
						break;
					}catch (Exception e2){
						if(j == 5){
							// After the fifth failed retry, the first exception is rethrown, not
							// the last one.
							throw e;
						}
					}
				}

			}else {
				throw e;
			}
		}
		//只有一个或没有同名脚本时无需处理
		if(sqlFilelogs == null || sqlFilelogs.size() <= 1){
			return ;
		}
		//同名脚本中已有执行成功的，当前脚本改为不需要执行
		for (SqlFilelog filelog : sqlFilelogs) {
			if(filelog.getStatus() == 1){
				SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelog.getId(),4,0L);
				return ;
			}
		}
		//没有成功的：保留第一个，其他的更新为不需要执行
		for (int i = 0; i < sqlFilelogs.size(); i++) {
			// Which entry is kept depends on the order the query returns.
			if(i == 0){
				String s = "文件名："+sqlFilelog.getSqlFileName()+",取第一个文件，路径为："+sqlFilelogs.get(0).getSqlFilePath();
				writeLog("createTable","",s);
			}else{
				SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelogs.get(i).getId(),4,0L);
			}
		}
	}

	public boolean updateRightSql(String taskId) {
		List<SqlFilelog> rightFile = SqlFileLogInfoManager.getInstance().getRightFile(taskId);
		if(ObjectUtils.isEmpty(rightFile)){
			return true;
		}
		try {
			for (SqlFilelog sqlFilelog : rightFile) {
				// Each file is passed as both source and target path. The first exception stops
				// the loop; files handled before it stay converted.
				DBUtil.getGrantSqlFile(sqlFilelog.getSqlFilePath(),sqlFilelog.getSqlFilePath(),taskId);
			}
			return true;
		}catch (Exception e){
			writeErrorLog("right","12结尾的权限脚本转换异常,原因:",e);
		}
		return false;
	}

	/**
	 * null means either nothing to do or success. Only a supplementary install in inner mode runs
	 * init.sql, and here the mode comes from DBUtil.getDbMode(), not from the task config.
	 */
	public JsonResponse addInitSql(String taskId) {
		if(!ServiceUtil.isAdd(taskId)){
			return null;
		}
		String dbMode = DBUtil.getDbMode();
		if(!"inner".equals(dbMode)){
			return null;
		}
		InitNewDBService initNewDBService = new InitNewDBService();
		writeLog("开始执行内置数据库的init.sql");
		boolean b = initNewDBService.excuteInitSql(taskId);
		writeLog("内置数据库的init.sql执行完毕，结果："+b);
		if(!b){
			return failed("init.sql执行失败，详情查看"+ InstallConstant.PACKAGE_PATH+ File.separator+"logs"+File.separator+"install.log");
		}
		return null;
	}

}
