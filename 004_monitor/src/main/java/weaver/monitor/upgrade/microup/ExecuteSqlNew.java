/*
 * Runs the pending SQL upgrade scripts of one server in an upgrade task, against its service
 * database and the common database, and reports progress over the task's websocket. The
 * constructor takes its state from the params map and from the task and process held by
 * TaskManager. That state includes the shared SqlUpgradeStatus, which stores progress, the error
 * text and the resume point. run() records script relations, collects each database's files, sorts
 * them and filters out those already executed; it then splits each file into statements and runs
 * them on a JDBC connection through a shared thread pool, or through the sharding manager. A
 * failed statement is skipped, recorded or stops the run, and a later run started with
 * operationType continue or retry resumes at the stored file and row.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingSqlResult;
import weaver.monitor.rule.common.upgrade.util.DirFilter;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.upgrade.domain.DbInfoRelation;
import weaver.monitor.upgrade.domain.SqlExecTimeTracker;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.SqlFileRelation;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.SqlFileLogInfoRepository;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.DbInfoRelationMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileRelationMapper;
import weaver.monitor.util.Util;

/**
 * 功能描述 ：运行sql文件
 */
public class ExecuteSqlNew implements Runnable {
	/**
	 * Shared by every instance, with twice as many threads as available processors. Each
	 * non-sharded statement runs on a worker from this pool, so run() can wait 60 seconds, post a
	 * notice and then keep waiting for the result.
	 */
	static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
	private String sqlexecuteDir_em;
	private String commondbDir_em;
	private String SYSUPGRADELOG;
	private static Logger logger = LogManager.getLogger(ExecuteSqlNew.class);
	private static UpgradeLogger uplogger = new UpgradeLogger();
	/**
	 * Rebuilt by printLog for each failed or skipped statement and handed to upgradeStatus, whose
	 * error text the UI shows.
	 */
	private StringBuffer errorbuffer = new StringBuffer();
	/**
	 * Accumulated by getPackageNo; each call appends to the current value.
	 */
	private String packageno = "";
	/**
	 * runFileCount is the number of files found for the database being processed, counted before
	 * filtering. runFile counts the files started in this run across both databases and is reset
	 * to 0 when run() starts.
	 */
	private int runFileCount = 0;
	private int runFile = 0;
	private String logpath;
	private int isMonitorMaster;
	/**
	 * Connection to the database being upgraded. run() replaces it for each database, the Callable
	 * that executes statements reads it, and run()'s finally block closes it.
	 */
	Connection jdbc_conn = null;
	/**
	 * Reader for the file being executed, kept as a field so run()'s finally block can close it
	 * after an exception.
	 */
	BufferedReader is = null;
	private String serverId;
	private String taskId;
	private String operationType;
	private String dbname;
	private DBTypeEnum dbType;
	WebSocketUtil webSocket;
	TaskManager taskManager = TaskManager.getInstance();
	private UpHelper helper = new UpHelper();
	//升级数据库记录接口
	private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();
	//weaver-sharding执行升级脚本接口
	private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();
	//存放sql升级状态和执行语句的实体类
	private SqlUpgradeStatus upgradeStatus;
	/**
	 * Replaced for every statement and pushed into upgradeStatus, so the status shows the
	 * statement in flight.
	 */
	private StringBuffer executesql = new StringBuffer();
	private StringBuffer executesqlShow = new StringBuffer();
	//升级脚本中sql语句结束标志
	private Pattern sqlPattern = Pattern.compile("([\\s;]+)$", Pattern.CASE_INSENSITIVE);
	//脚本创建序列的语句
	private final Pattern sequencePattern = Pattern.compile("^\\s*create\\s+sequence\\s", Pattern.CASE_INSENSITIVE);
	//脚本用|GO|,/为结束符
	String linepara1 = "GO";
	String linepara2 = "/";
	String linepara3 = ";";
	private UpTask upTask;
	private UpProcess upProcess;
	private UpServerInfo serverInfo;
	private String currentOperation;
	private String projectName;
	private String finalEteamsName;
	private String upgNames = "";
	/**
	 * Progress values from the constructor params, passed unchanged into the WSMsgBody built by
	 * run() and removeOtherDBFiles.
	 */
	private float percent;
	private int index;
	private int total;
	private SqlExecTimeTracker sqlExecTimeTracker;
	/**
	 * "0" makes run() treat the service database as not sharded (type 4) without asking the
	 * sharding manager.
	 */
	String checkSharding;
	/**
	 * Set for each database in run() before createSqlExecuteLog copies it into the log records:
	 * the server's data id for the service database, "weaver" for the common database.
	 */
	private String dataId = "";
	private SqlExecuteLogMapper sqlExecuteLogMapper = new SqlExecuteLogMapper();

	/**
	 * The task with this taskId and its process for serverId must already be registered in
	 * TaskManager. percent must be a boxed Float, and index and total boxed Integers; a missing
	 * key or another boxed type makes the cast throw, so the constructor fails.
	 */
	public ExecuteSqlNew(Map<String, Object> params) throws Exception {
		taskId = Util.null2String(params.get("taskId"));
		serverId = Util.null2String(params.get("serverId"));
		currentOperation = Util.null2String(params.get("currentOperation"));
		percent = (float) params.get("percent");
		index = (int) params.get("index");
		total = (int) params.get("total");

		operationType = Util.null2String(params.get("operationType"));
		upTask = taskManager.getUpTaskByTaskId(taskId);
		upProcess = upTask.getUpProcessById(serverId);
		//获取sql升级状态和执行语句的实体类
		this.upgradeStatus = upProcess.getSqlUpgradeStatus();
		this.serverInfo = upProcess.getUpServerInfo();
		this.projectName = this.serverInfo.getProjectName();
		this.dbType = upProcess.getDbtype();
		this.isMonitorMaster = upProcess.getInMonitorMaster();
		// Script roots are <sqlExecuteRootPath>ecology/<project>/sqlupgrade/ for the service
		// database and <sqlExecuteRootPath>allecologysql/<commondb name>/sqlupgrade/ for the
		// common database. Both end with a separator so a database type folder can be appended.
		this.sqlexecuteDir_em = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + this.serverInfo.getProjectName() + File.separator + "sqlupgrade" + File.separator;
		this.commondbDir_em = GCONSTUClient.sqlExecuteRootPath + "allecologysql" + File.separator + upTask.getCommondbName() + File.separator + "sqlupgrade" + File.separator;
		//获取websocket
		this.webSocket = this.upTask.webSocket;
		this.dbname = this.serverInfo.getMainDb();
		this.finalEteamsName = DBUtil.getFinalDB("eteams");
		//是否检查数据分库分表
		this.checkSharding = UpSettingEnum.SUPPORT_SHARDING.getPropVal("1");
		sqlExecTimeTracker = this.upTask.getSqlExecTimeTracker();
		this.SYSUPGRADELOG = GCONSTUClient.sysupgradeLogRootPath;
		// Comma-joined package file names, such as "p1,p2" for two packages, stored on every new
		// SqlExecuteLog.
		this.upgNames = String.join(",", this.upTask.getUpgradePackages().stream().map(UpPackageFile::getPgFileName).collect(Collectors.toList()));
	}

	/**
	 * 如果还有需要数据库升级的脚本 只升级脚本文件不启动服务
	 */
	@Override
	public void run() {
		// "1" disables automatic skipping: the first error that checkCanSkipError does not accept
		// stops the run instead of being recorded as -Aerr and passed over.
		String closeAutoSkipErrorSql = UpSettingEnum.CLOSE_AUTO_SKIP_ERRORSQL.getPropVal("0");
		// 默认sql脚本中错误语句达到10条时报警
		int continuousErrorsqlWarningNum = Integer.parseInt(UpSettingEnum.CONTINUOUT_ERRORSQL_WARNING_NUM.getPropVal("10"));
		runFile = 0;
		UpDBUtils dbUtils = new UpDBUtils();
		// 1、分库 2、分表 3、分库分表 4、未分库分表
		int shardingType = -1;
		// The inner try turns any exception into an error text in upgradeStatus. The outer finally
		// runs on every path: it commits on Oracle, then closes the reader, the connection and the
		// sharding manager's connections.
		try {
			try {
				//即将执行脚本
				WSMsgBody wsMsgBody = new WSMsgBody(serverInfo).change(currentOperation, "即将执行脚本...", percent, index, total);
				//获取eteams升级脚本相关配置
				Map<String, Object> syncConfigMap = fetchSyncConfig();
				//向sql_file_relation表插入关系记录
				insertSqlFileRelation();
				// Insertion order is kept, so common-database scripts run before the service
				// database's scripts.
				LinkedHashMap<String, List<String>> map = new LinkedHashMap<String, List<String>>();
				webSocket.send(wsMsgBody.change(currentOperation, "开始整理" + upgradeStatus.getDbDirName() + "待执行脚本文件..."), upTask.targetPage, 10L);

				List<String> commondbSqlFiles = UpFileUtil.getAllFilePath(commondbDir_em, "/" + upgradeStatus.getDbDirName() + "/", true, false);
				List<String> serviceSqlFiles = UpFileUtil.getAllFilePath(sqlexecuteDir_em, "/" + upgradeStatus.getDbDirName() + "/", true, false);
				webSocket.send(wsMsgBody.change(currentOperation, "整理" + upgradeStatus.getDbDirName() + "待执行脚本文件完成..."), upTask.targetPage, 10L);

				if (!Util.isEmpty(commondbSqlFiles)) {
					map.put("eteams_commondb", commondbSqlFiles);
				}
				if (!Util.isEmpty(serviceSqlFiles)) {
					map.put(dbname, serviceSqlFiles);
				}

				// With nothing to run in either root, the status is set to 0 if it isn't already,
				// and the run counts as finished without opening any connection.
				if (map.size() == 0) {
					String status = upgradeStatus.getKeyValue("status");
					if (!"0".equals(status)) {
						upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
					}
					upgradeStatus.setRunFile(0);
					upgradeStatus.setUpgradeFinished(true);
					uplogger.info(sqlexecuteDir_em + "对应sqlupgrade/" + upgradeStatus.getDbDirName() + "下为空，不需要执行脚本......");
					return;
				}

				// Each entry is processed in turn with its own connection, script root, data id
				// and sharding type. A return from run() inside one entry means the entries after
				// it are not run.
				Iterator<String> iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String dbnameAlias = iterator.next();
					String sqlRootPath = "";
					List<String> runfilelist = map.get(dbnameAlias);
					String runningDBName = ("eteams_commondb".equals(dbnameAlias)) ? finalEteamsName : dbnameAlias;
					Map<String, String> dbparamsMap = new HashMap<>();
					// Only one database connection is open at a time: the previous entry's
					// connection and the sharding manager's connections are closed before new ones
					// are opened. Close errors are only logged.
					try {
						if (jdbc_conn != null) {
							jdbc_conn.close();
							jdbc_conn = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("执行脚本关闭数据库连接失败", e);
					}

					try {
						weaverShardingUpdateManager.closeAllConn();
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("关闭分库分表工具类数据库连接", e);
					}

					// When the process gave no database type, the type stored in the status is
					// used; a failure here is only logged.
					try {
						if (dbType == null) {
							String orgindbtype = upgradeStatus.getOrgindbtype();
							dbType = DBTypeEnum.nameOf(orgindbtype);
						}
					} catch (Exception e) {
						e.printStackTrace();
						uplogger.info("执行脚本前数据库类型获取异常：" + e.getMessage());
					}

					// For the service database, the sharding type comes from the sharding manager
					// unless checkSharding is "0". The script folders of the other database types
					// are deleted from disk under the service root.
					if (dbnameAlias.equals(dbname)) {
						sqlRootPath = sqlexecuteDir_em;
						dataId = serverInfo.getDataId();
						shardingType = "0".equals(checkSharding) ? 4 : weaverShardingUpdateManager.getShardingInfo(serverInfo.getServerName());
						jdbc_conn = dbUtils.getConnection(serverId);
						dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
						removeOtherDBFiles(upgradeStatus.getOtherDbtypeList(serverId), sqlexecuteDir_em);
					} else if (dbnameAlias.equals("eteams_commondb")) {
						sqlRootPath = commondbDir_em;
						dataId = "weaver";
						shardingType = 4;
						jdbc_conn = dbUtils.getCommondbConnection();
						dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
						removeOtherDBFiles(upgradeStatus.getOtherDbtypeList(serverId), commondbDir_em);
					}

					//输出数据库连接状态
					if (jdbc_conn == null) {
						// A missing connection stops the whole run before any file of this entry
						// is touched, leaving the error text for the UI.
						upgradeStatus.setUpgradeFinished(false);
						upgradeStatus.setErrorbuffer(new StringBuffer("获取" + dbnameAlias + "连接失败，无法执行脚本......"));
						webSocket.send(wsMsgBody.change(currentOperation, "获取" + dbnameAlias + "连接失败，无法执行脚本......"), upTask.targetPage, 10L);
						return;
					}

					/**************************************获取上次执行sql文件信息******************************************/
					String errorfile = upgradeStatus.getKeyValue("errorfile");
					// The resume point of an earlier failure comes from the stored key values,
					// with the status fields as fallback. For example, a blank stored errorline
					// gives 0, and then getErrorline() is used.
					errorfile = Util.isBlank(errorfile) ? upgradeStatus.getErrorfile() : errorfile;
					int errorline = Util.isBlank(upgradeStatus.getKeyValue("errorline")) ? 0 : Integer.valueOf(upgradeStatus.getKeyValue("errorline"));
					errorline = errorline == 0 ? upgradeStatus.getErrorline() : errorline;
					// Counts the files before filtering, so the total shown can exceed the number
					// actually executed.
					runFileCount = runfilelist.size();
					upgradeStatus.setRunFileCount(runFileCount);
					// Status 2 is set while this entry runs. An error sets it to 1 with the error
					// position, and each completed file sets it back to 0.
					upgradeStatus.changeUpgradeStatus(2, logpath, 0, 0, "", "");

					//整理待执行脚本
					sortScriptFiles(runfilelist);
					//判断当前数据库是否进行了分库分表
					String currentDBStr = "当前库" + runningDBName + "[" + dbnameAlias + "]";

					// Execution goes on only for a known sharding type, and the message names the
					// kind found.
					switch (shardingType) {
						//未分库分表
						case 4:
							webSocket.send(wsMsgBody.change(currentOperation, currentDBStr + "未检查到分库分表，即将执行脚本..."), upTask.targetPage, 10L);
							break;
						//单分库
						case 1:
						//单分表
						case 2:
						//分库分表混合
						case 3:
							String msg = shardingType == 1 ? "分库" : (shardingType == 2 ? "分表" : "分库分表");
							webSocket.send(wsMsgBody.change(currentOperation, currentDBStr + "检查到存在" + msg + "，即将执行脚本..."), upTask.targetPage, 10L);
							break;
						default:
							String errorMsg = currentDBStr + "获取分库分表信息出现异常，无法执行脚本！";
							webSocket.send(wsMsgBody.change(currentOperation, errorMsg), upTask.targetPage, 10L);
							upgradeStatus.setErrorbuffer(new StringBuffer(errorMsg));
							upgradeStatus.setUpgradeFinished(false);
							return;
					}
					//获取数据库ip
					String dbIp = "0.0.0.0";
					try {
						if ("1".equals(UpSettingEnum.IS_ECIM.getPropVal("0"))) {
							DbInfoRelationMapper dbInfoRelationMapper = new DbInfoRelationMapper();
							List<DbInfoRelation> dbInfoRelations = dbInfoRelationMapper.queryByServerIdInEm(serverId);
							if (!Util.isEmpty(dbInfoRelations) && !finalEteamsName.equals(runningDBName)) {
								dbIp = Util.null2String(dbInfoRelations.get(0).getDbIp(), "0.0.0.0");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					uplogger.info("数据库" + runningDBName + "（" + dbIp + "）脚本过滤开始");
					//过滤脚本文件
					filterExecutedScripts(runfilelist, runningDBName, dbIp, dbparamsMap, wsMsgBody);

					// runfilelist was sorted and then filtered in place, so it holds only the
					// files that still have to run, in execution order.
					for (int i = 0; i < runfilelist.size(); i++) {
						this.upgradeStatus.setRunFile(++runFile);
						File sqlFile = new File(runfilelist.get(i));
						String sqlfilepath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
						String sqlfilename = sqlFile.getName();
						// An existing record for the same task, server and file name is reused.
						// Its detail, error count and skip count therefore carry over when a
						// stopped file is run again.
						SqlExecuteLog sqlExecuteLog = createSqlExecuteLog(taskId, serverId, sqlfilepath, runningDBName, dbparamsMap, upgNames);
						// execDetail collects one token per handled statement: the row of its last
						// line plus an optional tag, such as "4,9-Aerr,15-Hskip,".
						String execDetail = Util.null2String(sqlExecuteLog.getExecDetail());
						int errCount = sqlExecuteLog.getErrCount();
						// errCountTemp starts from the stored count, feeds the warning threshold
						// and is reset to 0 when the user chose continue. errCount keeps the
						// record's running total.
						int errCountTemp = errCount;
						int skipCount = sqlExecuteLog.getSkipCount();

						boolean executedSql = false;
						upgradeStatus.setFilename(sqlfilename);
						String currentContent = "正在执行" + sqlfilename + "，第(" + (i+1) + "/" + runfilelist.size() + ")个脚本" + (shardingType == 4 ? "" : (shardingType == 1 ? "（分库）" : (shardingType == 2 ? "（分表）" : (shardingType == 3 ? "（分库分表）" : "")))) + "。";
						webSocket.send(wsMsgBody.change(currentOperation, currentContent), upTask.targetPage, 10L);
						/*******************************grant脚本预处理****************************************/
						File fin = new File(sqlExecuteLog.getSqlfileSourceFullPath());
						// Files named sql...12.sql are rewritten in place by
						// DBUtil.getGrantSqlFile before reading. A failure is only logged, and the
						// file then runs as it is.
						try {
							if (fin.getName().endsWith("12.sql") && fin.getName().startsWith("sql")) {
								DBUtil dbUtil = new DBUtil();
								dbUtil.getGrantSqlFile(fin.getAbsolutePath(), fin.getAbsolutePath());
							}
						} catch (Exception e) {
							logger.error("", e);
							e.printStackTrace();
						}
						String sqlstr = "";
						String readline = null;
						String executestr = "";
						// Start time of the whole file, later turned into elapsed seconds by
						// insertExecuteTime or insertExecuteTimeInCommondb.
						Calendar startcalendar = Calendar.getInstance();//获得当前时间
						long starttime = startcalendar.getTimeInMillis();
						// Counts every physical line read, comments and blank lines included, so
						// it matches the errorline stored when a statement failed.
						int rownum = 0;
						// 忽略错误继续
						if (!Util.isBlank(operationType) && upgradeStatus.continueFlag == 0) {
							if ("continue".equalsIgnoreCase(operationType)) {
								upgradeStatus.continueFlag = 1;
								upgradeStatus.setErrorCountAll(0);
								errCountTemp = 0;
								uplogger.info("脚本有错，点击继续执行。errorfile：" + errorfile + "，errorline:" + errorline);
							} else if ("retry".equalsIgnoreCase(operationType)) { // 重新执行
								upgradeStatus.continueFlag = 2;
								uplogger.info("脚本有错，点击重试。errorfile：" + errorfile + "，errorline:" + errorline);
							}
						}
						operationType = "";
						/*******************************文件逐行执行*****************************************/
						is = new BufferedReader(new InputStreamReader(new FileInputStream(fin), "UTF-8"));
						/********************记录一条sql语句是否执行，isNullSql为true，则表示该sql文件中无sql语句直接更新执行记录为成功******************/
						int oneSqlCount = 0;
						boolean isEnd = false;
						boolean isNullSql = false;

						// If the task was removed from TaskManager, the run aborts through the
						// outer catch before this file executes.
						if (taskManager.getUpTaskByTaskId(taskId) == null) {
							uplogger.info("任务已被删除，终止执行脚本");
							throw new Exception("wec_task_deleted_exception:任务已被删除，终止执行脚本");
						}
						// Each pass reads one line. At end of file isEnd is set and any statement
						// still in sqlstr runs as the last one; the next pass sees isEnd with an
						// empty sqlstr and leaves the loop.
						while (true) {
							if (isEnd && Util.isBlank(sqlstr)) {
								break;
							}
							isEnd = (readline = is.readLine()) == null;

							if (!isEnd) {
								rownum++;
							}

							// At end of file readLine returns null, which becomes an empty line
							// here.
							readline = Util.null2String(readline).trim();

							// Removes a byte order mark, which a UTF-8 file may carry at its
							// start.
							if (readline.contains("\ufeff")) {
								readline = readline.replace("\ufeff", "");
							}

							// Only whole-line comments are dropped; comment text after code on the
							// same line stays in the statement.
							if (readline.startsWith("--") || readline.startsWith("//")) {
								continue;
							}

							// A line that is exactly "GO", "/" or ";" (any case) ends the current
							// statement; every other line is appended with a leading newline. In
							// files whose name starts with a digit, a line ending in ";" also ends
							// the statement and the ";" is removed. For example, "insert into t
							// values(1);" in "1_a.sql" runs as "insert into t values(1)".
							if (!readline.equalsIgnoreCase(linepara1) && !readline.equalsIgnoreCase(linepara2) && !readline.equalsIgnoreCase(linepara3) && !isEnd) {//当前行不是sql结束字符
								if (!Character.isDigit(sqlfilename.charAt(0)) || !readline.endsWith(";") || readline.length() <= 1) {
									sqlstr += ("\n" + readline);
									executestr += (readline + "<br>");
									continue;
								}
								// 数字开头的脚本以;结尾的行作为一条语句的结束
								readline = readline.substring(0, readline.length() - 1);
								sqlstr += ("\n" + readline);
								executestr += (readline + "<br>");
							}
							// Resume inside the failed file, with errorline 15. Under continue
							// (flag 1), statements ending on rows up to 15 are discarded, and the
							// one ending on row 15 is recorded as 15-Hskip. Under retry or no
							// request (flag 0 or 2), statements ending before row 15 are
							// discarded, and the one ending on row 15 runs again. The first
							// statement kept resets the flag to 0.
							if (sqlfilename.equals(errorfile)) {
								// 跳过后面的sql，不执行，防止执行到同一段错误语句
								oneSqlCount++;
								if (upgradeStatus.continueFlag == 1) {
									if (rownum <= errorline) {
										sqlstr = "";
										executestr = "";
										if (rownum == errorline) {
											execDetail += (rownum + "-Hskip,");
											skipCount++;
											sqlExecuteLog.setSkipCount(skipCount);
										}
										continue;
									}
								} else if (upgradeStatus.continueFlag == 0 || upgradeStatus.continueFlag == 2) {
									if (rownum < errorline) {
										sqlstr = "";
										executestr = "";
										continue;
									}
								}
								upgradeStatus.continueFlag = 0;
							}

							// oneSqlCount stays 0 only while no non-blank statement has been seen.
							// Reaching end of file in that state marks the file as empty and
							// leaves the loop before any execution.
							boolean isSqlStrBlank = Util.isBlank(sqlstr.trim());
							if (!isSqlStrBlank) {
								oneSqlCount++;
							} else if (isEnd) {
								sqlstr = "";
								executestr = "";
								// sql脚本中不包含sql语句
								if (oneSqlCount == 0) {
									isNullSql = true;
									break;
								}
							}

							boolean sqlExecuteErrorFlag = false;
							String sqlExecuteErrorMsg = "";
							try {
								executestr = "";
								// The catch below catches the exception thrown here, so a missing
								// connection is handled like a failed statement.
								if (jdbc_conn == null) {
									upgradeStatus.setUpgradeFinished(false);
									String msg = "数据库" + dbnameAlias + "连接已断开，执行脚本已暂停......";
									upgradeStatus.setErrorbuffer(new StringBuffer(msg));
									webSocket.send(wsMsgBody.change(currentOperation, msg), upTask.targetPage, 10L);
									throw new Exception("wec_connection_closed_exception:" + msg);
								}
								executesqlShow = new StringBuffer(executestr);
								executesql = new StringBuffer(sqlstr.trim());
								upgradeStatus.setExecutesqlShow(executesqlShow);
								upgradeStatus.setExecutesql(executesql);
								
								// A blank statement, such as one ended by two terminator lines in
								// a row, counts as success without touching the database.
								if (Util.isBlank(sqlstr)) {
									sqlExecuteErrorFlag = false;
								} else if (shardingType == 4) {
									//未分库分表，直接执行
									String finalSqlstr = sqlstr.trim();
									Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
										@Override
										public Boolean call() throws SQLException, InterruptedException {
											try (Statement finalStatement = jdbc_conn.createStatement()) {
												long starttime = System.currentTimeMillis();
												finalStatement.execute(finalSqlstr);
												long executeTime = System.currentTimeMillis() - starttime;
												sqlExecTimeTracker.trackSqlExecution(executeTime, sqlfilename, sqlfilepath, finalSqlstr);
												return true;
											}
										}
									});

									try {
										future.get(60, TimeUnit.SECONDS);
									} catch (TimeoutException e) {
										// The path shown starts at "ecology/", so
										// "/opt/up/ecology/p/sqlupgrade/mysql/a.sql" becomes
										// "ecology/p/sqlupgrade/mysql/a.sql". Without "/ecology/",
										// indexOf gives -1 and the full path is kept.
										webSocket.send(wsMsgBody.change(currentOperation, "提示：当前sql语句已执行超过1分钟，系统仍在等待执行结果。[库名:"+ runningDBName+" 脚本路径：" + sqlfilepath.substring(sqlfilepath.indexOf("/ecology/")+1) +"]正在执行的语句为：" + sqlstr), upTask.targetPage, 2L);
									}

									future.get();
								} else if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
									//当前数据分库分表
									UpShardingResult upShardingResult = weaverShardingUpdateManager.executeShardingSql(sqlstr, serverInfo.getServerName(), true);
									if (!upShardingResult.isSuccess()) {
										sqlExecuteErrorFlag = true;
										List<UpShardingSqlResult> upShardingSqlResultList = upShardingResult.getShardingSqlResultList();
										for (UpShardingSqlResult uss : upShardingSqlResultList) {
											if (!uss.isSuccess()) {
												sqlExecuteErrorMsg += uss.getMsg() + uss.getShardingSql() + uss.getDataSourceInfo();
											}
										}
									}
								}
							} catch (Throwable e) {
								// An ExecutionException from the pool is unwrapped so the message
								// shows the database error itself. When that error has its own
								// cause, both texts are kept, each followed by two spaces.
								if (e instanceof ExecutionException && e.getCause() != null) {
									Throwable real = e.getCause();
									sqlExecuteErrorMsg = real.toString() + "  ";
									if(real.getCause() != null){
										sqlExecuteErrorMsg = real.toString() + "  " + real.getCause().toString() + "  ";
										logger.error("sql执行异常: " + real.getCause().toString() + real.getCause());
									} else {
										logger.error("sql执行异常: ", real.toString(), real);
									}
									real.printStackTrace();
								} else {
									sqlExecuteErrorMsg = e.toString() + "  ";
									e.printStackTrace();
									logger.error("sql执行异常: ", e.toString(), e);
								}
								sqlExecuteErrorFlag = true;
							}
							// Any resume mode ends after the first statement that reached
							// execution.
							upgradeStatus.continueFlag = 0;
							
							if (!sqlExecuteErrorFlag) {
								// Stores the row of the statement's last line as the last executed
								// line and clears the error text shown in the UI.
								upgradeStatus.setExecedLinenum(rownum);
								upgradeStatus.setErrorbuffer(new StringBuffer());
								String rownumInfo = "";
								
								// Sync runs only for eteams database statements outside _up.sql
								// and _ver.sql files, and only when the switch was on at start.
								// Tags are -SyncS for success, -SyncF when some target failed
								// (each failure is logged) and -SyncE for an exception, as in
								// "42-SyncS,".
								if ("1".equals(Util.null2String(syncConfigMap.get("isOpenSync"))) && !sqlfilename.endsWith("_up.sql") && !sqlfilename.endsWith("_ver.sql") && runningDBName.equals(finalEteamsName)) {
									//eteams同步操作
									if (!isEnd && Util.isNotBlank(sqlstr.trim())) {
										try {
											UpShardingResult upShardingResult = weaverShardingUpdateManager.executeSyncSql(sqlstr, syncConfigMap);
											if (upShardingResult.isSuccess()) {
												rownumInfo = "-SyncS,";
											} else {
												rownumInfo = "-SyncF,";
												List<UpShardingSqlResult> upShardingSqlResultList = upShardingResult.getShardingSqlResultList();
												for (UpShardingSqlResult uss : upShardingSqlResultList) {
													if (!uss.isSuccess()) {
														uplogger.info("执行eteams脚本" + sqlfilename + "第" + rownum + "行，同步逻辑出错：" + uss.getMsg() + uss.getShardingSql() + uss.getDataSourceInfo(), true);
													}
												}
											}
										} catch (Exception e) {
											rownumInfo = "-SyncE,";
											uplogger.info("执行eteams脚本" + sqlfilename + "第" + rownum + "行，同步逻辑出错：" + e.getMessage(), true);
											e.printStackTrace();
										}
										if (!Util.isBlank(rownumInfo)) {
											execDetail += (rownum + rownumInfo);
										} else {
											execDetail += (rownum + ",");
										}
									}
								} else if (!isEnd) {
									execDetail += (rownum + ",");
								}
							} else {
								//发生错误
								String currentDate = TimeUtil.getCurrentDateString();
								// Errors accepted by checkCanSkipError go to sql_skip_<date>.log
								// under the upgrade log root and are recorded as row-Askip. They
								// never count as errors or stop the run.
								boolean checkSqlError = SqlUpgradeStatus.checkCanSkipError(sqlExecuteErrorMsg, sqlstr);
								if (checkSqlError && jdbc_conn != null) {
									String sqllogSkipFilePath = SYSUPGRADELOG + "sql_skip_" + currentDate + ".log";
									printLog(serverInfo,  sqlFile, "" + rownum, i + 1, runfilelist.size(), runningDBName, sqlstr, sqlExecuteErrorMsg, sqllogSkipFilePath);
									execDetail += (rownum + "-Askip,");
									skipCount++;
									sqlExecuteLog.setSkipCount(skipCount);
								} else {
									// Errors at or before the stored error row are not counted
									// again, so failing the same statement on a retry leaves
									// errCount unchanged. With errorline 15, only failures past
									// row 15 raise it.
									if (rownum > errorline) {
										errCount++;
										sqlExecuteLog.setErrCount(errCount);
										errCountTemp++;
									}
									// A warning is due once this file's count in this run, or the
									// service total, reaches the threshold; with the default of
									// 10, the tenth counted error triggers it.
									// checkErrorNeedConfirm is asked only when no warning is due.
									boolean needWarning = errCountTemp >= continuousErrorsqlWarningNum || upgradeStatus.getErrorCountAll() >= continuousErrorsqlWarningNum;
									boolean needConfirm = false;
									if (needWarning) {
										if (errCountTemp >= continuousErrorsqlWarningNum) {
											sqlExecuteErrorMsg += ("\n" + "WARNING：当前脚本已检测到执行错误语句数为：" + errCount + "，已超过预警设置的错误数上限：" + continuousErrorsqlWarningNum + "！请联系安澜技术排查此次升级是否有风险！");
										} else if (upgradeStatus.getErrorCountAll() >= continuousErrorsqlWarningNum) {
											sqlExecuteErrorMsg += ("\n" + "WARNING：当前服务执行脚本已检测到执行错误语句数为：" + upgradeStatus.getErrorCountAll() + "，已超过预警设置的错误数上限：" + continuousErrorsqlWarningNum + "！请联系安澜技术排查此次升级是否有风险！");
										}
									} else {
										JSONObject needConfirmJson = upgradeStatus.checkErrorNeedConfirm(sqlExecuteErrorMsg, sqlfilename, dbType.orgindbType(), sqlstr);
										if (needConfirmJson.getIntValue("status") == 1) {
											sqlExecuteErrorMsg += ("\nWARNING：" + needConfirmJson.getString("message"));
											needConfirm = true;
										}
									}
									// The error goes to sql_error_<date>.log and is stored as
									// status 1 with its row and file name. That is the resume
									// point read when this entry starts in the next run.
									String sqllogErrorFilePath = SYSUPGRADELOG + "sql_error_" + currentDate + ".log";
									printLog(serverInfo, sqlFile, "" + rownum, i + 1, runfilelist.size(), runningDBName, sqlstr, sqlExecuteErrorMsg, sqllogErrorFilePath);

									upgradeStatus.changeUpgradeStatus(1, sqllogErrorFilePath, 0, rownum, sqlfilename, currentDate);
									webSocket.send(wsMsgBody.change("脚本:" + sqlfilename + "执行错误", Util.null2String(upgradeStatus.getErrorbuffer())), upTask.targetPage, 10L);
									// The run stops when auto-skip is disabled, a confirmation is
									// needed or the warning threshold is reached. The record is
									// then saved with -Herr, and the file stays in sqlupgrade for
									// a later continue or retry.
									if ("1".equals(closeAutoSkipErrorSql) || needConfirm || needWarning) {
										execDetail += (rownum + "-Herr,");
										is.close();
										upgradeStatus.setUpgradeFinished(false);
										sqlExecuteLog.setExecDetail(execDetail);
										sqlExecuteLogMapper.save2Em(sqlExecuteLog);
										return;
									}
									// 报错继续
									execDetail += (rownum + "-Aerr,");
									webSocket.send(wsMsgBody.change("脚本执行错误", "已自动跳过报错，正在执行" + sqlfilename + "后续脚本语句"), upTask.targetPage, 10L);
								}
							}

							// When TaskManager holds no task at all, the run stops after the
							// current statement and saves the record with a -stop token; the file
							// stays in sqlupgrade.
							if (Util.isEmpty(taskManager.getAllTaskId())) {
								execDetail += (rownum + "-stop,");
								sqlExecuteLog.setExecDetail(execDetail);
								insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));
								upgradeStatus.setUpgradeFinished(false);
								return;
							}

							sqlstr = "";
							// Marks that the file reached at least one execution attempt, which
							// the completion step below checks.
							executedSql = true;
						}

						if (is != null) {
							is.close();
						}
						// A file without statements is still logged, timed and moved to data, so
						// it is not collected again.
						if (isNullSql) {
							sqlExecuteLog.setExecDetail("脚本文件为空，无需执行");
							insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));
							if ("eteams_commondb".equals(dbnameAlias)) {
								insertExecuteTimeInCommondb(jdbc_conn, starttime, Arrays.asList(sqlfilename), runningDBName);
							} else {
								insertExecuteTime(jdbc_conn, starttime, sqlfilename, runningDBName);
							}
							FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());
						}

						// Completing a file sets the status back to 0 with the current date and
						// clears errorline, so no later file of this entry skips rows. The record
						// is written and its errors are added to the service total; a failed write
						// is only logged. The timing is still recorded and the file moved to data.
						if (!isNullSql && (executedSql || i == runfilelist.size() - 1)) {
							errorline = 0;
							upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", TimeUtil.getCurrentDateString());
							try {
								sqlExecuteLog.setExecDetail(execDetail);
								insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));
								upgradeStatus.setErrorCountAll(upgradeStatus.getErrorCountAll() + errCount);
							} catch (Exception e) {
								e.printStackTrace();
								logger.error("插入脚本执行记录失败：" + e);
							}

							// Timing for the common database goes through the batch commondb path;
							// other databases use insertExecuteTime.
							if ("eteams_commondb".equals(dbnameAlias)) {
								insertExecuteTimeInCommondb(jdbc_conn, starttime, Arrays.asList(sqlfilename), runningDBName);
							} else {
								insertExecuteTime(jdbc_conn, starttime, sqlfilename, runningDBName);
							}

							try {
								//执行完成后，移动脚本文件
								if (Files.exists(Paths.get(sqlExecuteLog.getSqlfileSourceFullPath()))) {
									FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());
								}
							} catch (Exception e){
								e.printStackTrace();
								logger.error("", e);
							}
						}
					}

					//判断对应sqlupgrade目录是否还有未执行的脚本
					List<String> currRunFileList = UpFileUtil.getAllFilePath(sqlRootPath + dbType.orgindbType(), ".sql", true, false);
					if (currRunFileList.size() == 0) {
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						String time = format.format(calendar.getTime());
						upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", time);
						upgradeStatus.setUpgradeFinished(true);
						uplogger.info("执行完成......");
					} else {
						upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
						upgradeStatus.setErrorbuffer(new StringBuffer("还有" + currRunFileList.size() + "个脚本未执行完成，请确认对应脚本文件！"));
						uplogger.info("sqlupgrade下还有" + currRunFileList.size() + "脚本：" + currRunFileList);
					}
				}

				try {
					if (jdbc_conn != null) {
						jdbc_conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("执行脚本关闭数据库连接失败", e);
				}
				// Reached only when every entry finished without returning early.
				upgradeStatus.initErrorRecord();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
				// A message containing wec_reconnect_exception is shown as taken over by another
				// page; any other exception is shown as a general execution failure.
				if (("" + e).contains("wec_reconnect_exception")) {
					upgradeStatus.setErrorbuffer(new StringBuffer("已被其他页面接回！<br/>" + e.toString()));
				} else {
					upgradeStatus.setErrorbuffer(new StringBuffer("执行脚本出现异常<br/>" + e.toString()));
				}
				upgradeStatus.setUpgradeFinished(false);
				return;
			}
		} finally {
			try {
				// The Oracle commit has to come before the close below. Each cleanup step has its
				// own catch, so one failure does not skip the others; if the connection is already
				// closed here, the commit error is only logged.
				if (DBTypeEnum.ORACLE == dbType) {
					if (jdbc_conn != null) {
						jdbc_conn.commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}

			try {
				if (jdbc_conn != null) {
					jdbc_conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}

			try {
				weaverShardingUpdateManager.closeAllConn();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("关闭分库分表工具类数据库连接", e);
			}
		}
	}

	/**
	 * 获取eteams同步配置信息
	 */
	public Map<String, Object> fetchSyncConfig(){
		// Starts empty, so a failure below still returns a map, without the sync settings and
		// possibly without isOpenSync.
		Map<String, Object> syncConfigMap = new HashMap<>();
		try {
			//获取开关状态
			Map<String, Object> checkOpenSyncMap = NacosUtil.getAllConfigByDataId("weaver-data-sync-app.properties", true);
			// The switch comes from weaver-data-sync-app.properties, and the full sync settings
			// are loaded only when it is on. The == test holds because both sides are the same
			// interned literal.
			String isOpenSync = (weaverShardingUpdateManager.checkOpenSync(checkOpenSyncMap)) ? "1" : "0";
			if ("1" == isOpenSync) {
				syncConfigMap = NacosUtil.getAllConfigByDataId("weaver-data-sync.properties", true);
			}
			uplogger.info("根据weaver-data-sync-app.properties配置，获取开关状态为：" + isOpenSync, true);
			syncConfigMap.put("isOpenSync", isOpenSync);
		} catch (Exception e) {
			e.printStackTrace();
			uplogger.info("获取eteams配置信息失败" + e.getMessage(), true);
		}
		uplogger.info("获取eteams同步所需配置信息：" + JSONObject.toJSONString(syncConfigMap));
		return syncConfigMap;
	}

	/**
	 * 创建升级脚本执行记录实体类，已有记录时沿用已有记录
	 */
	private SqlExecuteLog createSqlExecuteLog(String taskId, String serverId, String sqlfilepath, String runningDBName, Map<String, String> dbparamsMap, String upgNames) {
		// Looks up records by task, server and bare file name and reuses the first match. A new
		// record gets the database url from the config map, the package names, the database name
		// and the current time. Every record gets the current dataId, the source path and a
		// destination with each "/sqlupgrade/" replaced by "/data/", so
		// ".../ecology/p/sqlupgrade/mysql/a.sql" maps to ".../ecology/p/data/mysql/a.sql".
		File sqlFile = new File(sqlfilepath);
		List<SqlExecuteLog> sqlExecuteLogList = sqlExecuteLogMapper.getListInEm(taskId, serverId, sqlFile.getName());
		SqlExecuteLog sqlExecuteLog;
		if (Util.isEmpty(sqlExecuteLogList)) {
			sqlExecuteLog = new SqlExecuteLog(sqlFile, taskId, serverInfo);
			sqlExecuteLog.setDbUrl(Util.null2String(dbparamsMap.get("url")));
			sqlExecuteLog.setUpgNames(upgNames);
			sqlExecuteLog.setDbName(runningDBName);
			sqlExecuteLog.setExectime(TimeUtil.getCurrentTimeString());
		} else {
			sqlExecuteLog = sqlExecuteLogList.get(0);
		}
		sqlExecuteLog.setDataId(dataId);
		sqlExecuteLog.setSqlfileSourceFullPath(sqlfilepath);
		sqlExecuteLog.setSqlfileDestFullPath(sqlfilepath.replace("/sqlupgrade/", "/data/"));
		return sqlExecuteLog;
	}

	/**
	 * Inserts the records in one batch, then appends each one as indented JSON to
	 * sql_main_<date>.log under the upgrade log root. A failed insert throws before anything is
	 * logged.
	 */
	private void insertSqlExecuteLogRecord(List<SqlExecuteLog> sqlExecuteLogs) throws Exception {
		sqlExecuteLogMapper.insertBatch(sqlExecuteLogs);
		String sqllogErrorFilePath = SYSUPGRADELOG + "sql_main_" + TimeUtil.getCurrentDateString() + ".log";
		for (SqlExecuteLog sqlExecuteLog : sqlExecuteLogs) {
			UpgradeLogger.info2File(sqllogErrorFilePath, JSONObject.toJSONString(sqlExecuteLog, true));
		}
	}

	/**
	 * Deletes, under the given root, the folder of each non-blank type in the list, and always
	 * returns null. Any failure is sent to the UI and rethrown, which ends run() through its outer
	 * catch.
	 */
	private JSONObject removeOtherDBFiles(ArrayList<String> otherDbtypeList, String sqlexecuteDir) throws Exception {
		try {
			for (int k = 0; k < otherDbtypeList.size(); k++) {
				String otherDbtype = otherDbtypeList.get(k);
				if (Util.isBlank(otherDbtype)) {
					continue;
				}
				String otherDbtypeDir = UpFileUtil.formatLinuxPath(sqlexecuteDir + File.separator + otherDbtype);
				if (new File(otherDbtypeDir).exists()) {
					UpFileUtil.deleteFileWithForce(otherDbtypeDir, true);
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			webSocket.send(new WSMsgBody(serverInfo).change(currentOperation, "执行脚本预处理出错！", percent, index, total), upTask.targetPage, 10L);
			throw new Exception(e);
		}
	}

	public void procSql() {}


	/**
	 * Collects the names in f's listing that DirFilter accepts, strips every "upgrade" and
	 * "_up.sql", and joins the rest with commas: upgrade01_up.sql and upgrade02_up.sql give
	 * "01,02". The result is appended to the packageno field, which is returned. A null listing,
	 * as for a path that is not a directory, adds nothing.
	 */
	public String getPackageNo(File f) {
		String[] filenames = f.list(new DirFilter("upgrade,_up.sql"));
		if (filenames != null) {
			for (int i = 0; i < filenames.length; i++) {
				String currentlabel = filenames[i];
				currentlabel = currentlabel.replace("upgrade", "").replace("_up.sql", "");
				if (i == (filenames.length - 1)) {
					packageno = packageno + currentlabel;
				} else {
					packageno = packageno + currentlabel + ",";
				}
			}
			
		}
		return packageno;
	}

	/**
	 * Elapsed time is in whole seconds, truncated: 2500 ms gives 2, and a negative difference
	 * gives 0. The record is written to the em store first, then to the target database on the
	 * open connection. If that call returns false or throws, addOne2Ec is used instead.
	 */
	public void insertExecuteTime(Connection conn, long starttime, String sqlfilename, String dbname) {
		Calendar endcalendar = Calendar.getInstance();
		long endtime = endcalendar.getTimeInMillis();
		long expendTime = endtime - starttime;
		if (expendTime >= 0) {
			expendTime = expendTime / 1000;
		} else {
			expendTime = 0;
		}
		//记录脚本执行耗时
		SqlFileLogInfo sfli = SqlFileLogInfo.Builder().serverId(serverInfo.getServerId()).dbName(dbname)
			.taskId(taskId).mergeServiceName(serverInfo.getServerName())
			.sqlFileName(sqlfilename).execTime(TimeUtil.getTimeString(endcalendar.getTime()))
			.expendTime(expendTime).destLocation("EC").build();
		sqlFileLogInfoRepo.addOne2Em(sfli);
		try {
			boolean isInsertSuccess = sqlFileLogInfoRepo.addOne2EcButDontCloseConn(conn, sfli);
			if(!isInsertSuccess) {
				throw new Exception("addOne2EcButDontCloseConn to ec failed , try to addOne2Ec");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sqlFileLogInfoRepo.addOne2Ec(sfli);
		}
	}

	/**
	 * Uses the same timing rule as insertExecuteTime, but one end time and elapsed value is shared
	 * by every name. The records go to the commondb store in a batch, falling back to
	 * batchAdd2Commondb when the call on the open connection fails.
	 */
	public void insertExecuteTimeInCommondb(Connection conn, long starttime, List<String> sqlfilenames, String dbname) {
		Calendar endcalendar = Calendar.getInstance();
		long endtime = endcalendar.getTimeInMillis();
		long expendTime = endtime - starttime;
		if (expendTime >= 0) {
			expendTime = expendTime / 1000;
		} else {
			expendTime = 0;
		}
		// 记录脚本执行耗时
		List<SqlFileLogInfo> sqlFileLogInfos = new ArrayList<>();
		for(String sqlfilename:sqlfilenames) {
			SqlFileLogInfo sfli = SqlFileLogInfo.Builder().serverId(serverInfo.getServerId()).dbName(dbname)
				.taskId(taskId).mergeServiceName(serverInfo.getServerName())
				.sqlFileName(sqlfilename).execTime(TimeUtil.getTimeString(endcalendar.getTime()))
				.expendTime(expendTime).destLocation("EC").build();
			sqlFileLogInfos.add(sfli);
		}
		sqlFileLogInfoRepo.batchAdd2Em(sqlFileLogInfos);
		try {
			boolean isInsertSuccess = sqlFileLogInfoRepo.batchAdd2CommondbButDontCloseConn(conn, sqlFileLogInfos);
			if(!isInsertSuccess) {
				throw new Exception("batchAdd2CommondbButDontCloseConn to commondb failed , try to batchAdd2Commondb");
			}
		} catch (Exception e) {
			sqlFileLogInfoRepo.batchAdd2Commondb(sqlFileLogInfos);
		}
	}

	/**
	 * Appends a block to the log file at logFilePath and builds the same content as HTML in
	 * errorbuffer, which becomes upgradeStatus's error text that run() then sends to the UI.
	 * Single quotes in the message become two spaces only in the HTML copy. Any exception is
	 * printed and swallowed, so the error text may stay as it was.
	 */
	public void printLog(UpServerInfo upServerInfo, File sqlFile, String rownum, int currentCount, int totalCount, String runningDBName, String sqlstr, String errormessage, String logFilePath) {
		try {
			String sqlfilename = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
			// The shown path starts at "ecology/"; if "/ecology/" is absent, the full path is
			// kept.
			sqlfilename = sqlfilename.substring(sqlfilename.indexOf("/ecology/") + 1);
			FileManage.createDir(logFilePath);
			FileOutputStream fileOutputStream = new FileOutputStream(new File(logFilePath), true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
			PrintWriter outtext = new PrintWriter(outputStreamWriter, true);
			errorbuffer = new StringBuffer();
			outtext.println("错误服务信息");
			outtext.println(upServerInfo.getMainInfoMsg());

			errorbuffer.append("<br>").append("错误时间").append("<br>");
			outtext.println("错误时间");
			errorbuffer.append(TimeUtil.getCurrentTimeString().substring(11)).append(Util.isBlank(runningDBName) ? "" : " (库名：" + runningDBName + ")").append("<br>");
			outtext.println("  " + TimeUtil.getCurrentTimeString().substring(11) + (Util.isBlank(runningDBName) ? "" : " (库名：" + runningDBName + ")"));

			errorbuffer.append("<span style=\"font-weight:bold;color:#ff4d4d\">").append("进度信息").append("<br>");
			outtext.println("进度信息");
			errorbuffer.append("正在执行" + sqlfilename + "第(" + currentCount + "/" + totalCount + ")个脚本第" + rownum + "行。").append("<br>");
			outtext.println("  正在执行" + sqlfilename + "第(" + currentCount + "/" + totalCount + ")个脚本第" + rownum + "行。");

			errorbuffer.append("错误语句").append("<br>");
			outtext.println("错误语句");
			errorbuffer.append(sqlstr).append("<br></span>");
			outtext.println(sqlstr);

			outtext.println("错误原因");
			errorbuffer.append("错误原因").append("<br>");
			outtext.println("  " + errormessage);
			errormessage = errormessage.replaceAll("'", "  ");

			errorbuffer.append("  " + errormessage).append("<br><br> ");

			upgradeStatus.setErrorbuffer(errorbuffer);
			outtext.println("");
			outtext.println("");
			outtext.flush();
			outtext.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * Reloads the status through getMapValue, then copies its fields into a JSON object, storing
	 * counts and flags as strings.
	 */
	private JSONObject getExecuteSqlInfo() {
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		SqlUpgradeStatus upgradeStatus = upTask.getUpProcessById(serverId).getSqlUpgradeStatus();
		upgradeStatus.getMapValue();
		JSONObject object = new JSONObject();
		object.put("status", upgradeStatus.status);
		object.put("pagestatus", upgradeStatus.pagestatus);
		object.put("errorfile", upgradeStatus.errorfile);
		object.put("errorline", upgradeStatus.errorline);
		object.put("logpath", upgradeStatus.logpath);
		object.put("runfilecount", "" + upgradeStatus.getRunFileCount());
		object.put("runfile", "" + upgradeStatus.getRunFile());
		object.put("filename", upgradeStatus.getFilename());
		object.put("upgradefinished", "" + upgradeStatus.getUpgradeFinished());
		object.put("skipErrtimes", "" + upgradeStatus.getErrorTimes());
		object.put("isopenSkipErrCheck", "" + upgradeStatus.getIsopenSkipErrCheck());
		object.put("executesql", Util.null2String(upgradeStatus.getExecutesql()));
		object.put("executesqlShow", Util.null2String(upgradeStatus.getExecutesqlShow()));
		object.put("errormessage", Util.null2String(upgradeStatus.getErrorbuffer()));
		return object;
	}

	/**
	 * 根据升级机类型，分别对脚本移动至data目录
	 */
	public synchronized void moveFile(String fromFile, String toFile, String ip, int isMonitorMaster) {
		// isMonitorMaster 1 moves the file locally. 0 asks the e-monitor-robot-upgrade service at
		// ip to move it over HTTP and prints the reply, and any other value does nothing. Only an
		// IOException is caught and logged, and calls are serialized on this instance.
		try {
			if (isMonitorMaster == 1) {
				FileManage.moveFileTo(fromFile, toFile);
			} else if (isMonitorMaster == 0) {
				Map<String, Object> requestParam = new HashMap<>();
				requestParam.put("fromFile", fromFile);
				requestParam.put("toFile", toFile);
				String resp = HttpClient.doPostSecurity("moveFile", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
				System.out.println(JSON.parseObject(resp));
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	/**
	 * 根据升级机类型，本地删除或通过http接口删除脚本
	 */
	public synchronized void deleteFile(String deleteFilePath, String ip, int isMonitorMaster) {
		// Same split as moveFile: 1 deletes locally, 0 posts the path to the
		// e-monitor-robot-upgrade service at ip, and any other value does nothing.
		try {
			if (isMonitorMaster == 1) {
				FileManage.DeleteFile(deleteFilePath);
			} else if (isMonitorMaster == 0) {
				Map<String, Object> requestParam = new HashMap<>();
				requestParam.put("deleteFilePath", deleteFilePath);
				HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	/**
	 * 在每次执行脚本之前向sql_file_relation表中插入服务与脚本的关系记录
	 */
	public JSONObject insertSqlFileRelation() throws Exception {
		// run() calls this before any script, and a failure here aborts the run. Each
		// *_sqlList.txt under change-info is loaded once; a copy under change-info-history marks
		// it as done. The service name is the file name before "_sqlList.txt", so hrm_sqlList.txt
		// gives "hrm". Only listed paths ending in .sql and containing "/<db type>/" are saved,
		// and the whole change-info folder is deleted afterwards.
		SqlFileRelationMapper mapper = new SqlFileRelationMapper();
		try {
			String changeinfo = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + serverInfo.getProjectName() + File.separator + "change-info";
			List<String> list = UpFileUtil.getAllFilePath(changeinfo, "_sqlList.txt", false, false);
			for (String path : list) {
				File f = new File(path);
				File runnedF = new File(f.getAbsolutePath().replace("change-info", "change-info-history"));//已加载的sqlList文件存放路径
				if (f.exists() && f.isFile() && f.getName().endsWith("_sqlList.txt")) {
					if (runnedF.exists()) {
						logger.info("已加载过文件,不再重复插入数据库:"+ f.getAbsolutePath());
						continue;
					}
					String serverNameTemp = UpFileUtil.formatLinuxPath(path);
					serverNameTemp = serverNameTemp.substring(serverNameTemp.lastIndexOf("/") + 1, serverNameTemp.indexOf("_sqlList.txt"));
					List<String> sqlfileRecords = UpFileUtil.readTxtFileContent(path, true);
					if (Util.isEmpty(sqlfileRecords)) {
						continue;
					}

					for (String s : sqlfileRecords) {
						SqlFileRelation relation = new SqlFileRelation();
						relation.setTaskId(taskId);
						relation.setMergeServiceName(serverInfo.getServerName());
						relation.setSingleServiceName(serverNameTemp);
						relation.setSqlFilePath(s);
						relation.setExectime(TimeUtil.getCurrentTimeString());
						relation.setPgcodes(String.join(",", upProcess.getPgCodes()));
						s = UpFileUtil.formatLinuxPath(s);
						if (!s.endsWith(".sql") || !s.contains("/" + dbType.orgindbType() + "/") || s.indexOf("/") < 0) {
							continue;
						}
						relation.setSqlFileName(s.substring(s.lastIndexOf("/") + 1));
						mapper.save2Em(relation);
					}
					UpFileUtil.copyFile(f, runnedF); //复制sqlList.txt文件至历史目录
				}
			}
			//清空change-info目录
			UpFileUtil.deleteFileWithForce(changeinfo, true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("插入脚本关系记录失败" + e.getMessage());
		}

		return helper.successed("插入脚本关系记录成功");
	}

	/**
	 * 判断脚本是否需要执行
	 * @param runfilelist 脚本列表
	 * @param runningDBName 执行数据库
	 * @param dbIp 执行数据库ip
	 * @param dbparamsMap 执行数据库配置项
	 * @param wsMsgBody 反馈输出对象
	 */
	public void filterExecutedScripts(List<String> runfilelist, String runningDBName, String dbIp, Map<String, String> dbparamsMap, WSMsgBody wsMsgBody) throws Exception {
		// Both checks can be turned off by settings. For each file the data folder record is
		// checked first, and the database's own execution record only when that did not confirm an
		// earlier run. A lookup with status 0 throws, which aborts run().
		boolean dontCheckData = UpSettingEnum.DONT_CHECK_DATA.encryptEquals("1");
		boolean dontCheckSqlData = UpSettingEnum.DONT_CHECK_SQL_DATA.encryptEquals("1");
		ExecuteSqlUtil executeSqlUtil = ExecuteSqlUtil.getInstance();
		List<SqlExecuteLog> sqlExecuteLogFilterList = new ArrayList<>();
		Iterator<String> iterator = runfilelist.iterator();
		int allSqlFileCnt = runfilelist.size();
		int cnt = 0;
		while (iterator.hasNext()) {
			cnt++;

			// Records for dropped files are written in batches of 1000, flushed before the next
			// file is handled and once more at the end.
			if (sqlExecuteLogFilterList.size() >= 1000) {
				insertSqlExecuteLogRecord(sqlExecuteLogFilterList);
				sqlExecuteLogFilterList.clear();
			}

			File sqlFile = new File(iterator.next());
			String sqlfilepath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
			String sqlfilename = sqlFile.getName();

			SqlExecuteLog sqlExecuteLog = createSqlExecuteLog(taskId, serverId, sqlfilepath, runningDBName, dbparamsMap, upgNames);
			// Names not ending in "sql", or ending in "_et.sql", are deleted from disk and dropped
			// without a log record.
			if (!sqlfilename.endsWith("sql") || sqlfilename.endsWith("_et.sql")) {
				uplogger.info("文件不是需要执行的sql文件，跳过：" + sqlfilename);
				UpFileUtil.deleteFileWithForce(sqlExecuteLog.getSqlfileSourceFullPath(), false);
				iterator.remove();
				continue;
			}
			JSONObject checkResJson = null;
			//检查data目录是否存在该脚本
			if (!dontCheckData) {
				checkResJson = executeSqlUtil.getExecuteHistory(sqlfilename, runningDBName, dbIp, dbType.orgindbType(), ExecutedSqlInfo.RecordTypeEnum.FILE_RECORD);
				if (checkResJson.getIntValue("status") == 0) {
					throw new Exception("判断脚本历史执行情况失败：" + checkResJson.get("message"));
				}
			}
			//检查数据库是否执行过该脚本
			if (!dontCheckSqlData && (checkResJson == null || !checkResJson.getBoolean("checkResult"))) {
				checkResJson = executeSqlUtil.getExecuteHistory(sqlfilename, runningDBName, dbIp, dbType.orgindbType(), ExecutedSqlInfo.RecordTypeEnum.SQL_RECORD);
				if (checkResJson.getIntValue("status") == 0) {
					throw new Exception("判断脚本历史执行情况失败：" + checkResJson.get("message"));
				}
			}

			// A confirmed earlier run moves the file to data, logs the reason and drops the file
			// from the list.
			if (checkResJson != null && checkResJson.getBoolean("checkResult")) {
				//不需要重复执行的脚本，需要移动脚本至data目录
				FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());

				String currentContent = "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。";
				currentContent += checkResJson.getIntValue("recordType") == ExecutedSqlInfo.RecordTypeEnum.FILE_RECORD.getCode() ? "data目录已存在该脚本。" : "数据库已执行该脚本。";
				webSocket.send(wsMsgBody.change(currentOperation, currentContent), upTask.targetPage, 10L);
				sqlExecuteLog.setMessage(currentContent + checkResJson.getString("message") + "，不再执行");
				sqlExecuteLogFilterList.add(sqlExecuteLog);
				iterator.remove();
				continue;
			}

			// A file that is no longer on disk is logged and dropped. Unlike the branches above,
			// this one still falls through to the progress message.
			if (!sqlFile.exists()) {
				String currentContent = "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。";
				currentContent += "未发现需要执行的脚本文件。路径：" + sqlFile.getAbsolutePath();
				webSocket.send(wsMsgBody.change(currentOperation, currentContent), upTask.targetPage, 10L);
				sqlExecuteLog.setMessage(currentContent + (checkResJson == null ? "" : checkResJson.getString("message")) + "，不再执行");
				sqlExecuteLogFilterList.add(sqlExecuteLog);
				iterator.remove();
			}

			// Progress is sent for every 200th file and for the last file when it reaches this
			// point; 450 files give messages at 200, 400 and 450.
			if (cnt % 200 == 0 || cnt == allSqlFileCnt) {
				webSocket.send(wsMsgBody.change(currentOperation, "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。"), upTask.targetPage, 10L);
			}
		}
		if (sqlExecuteLogFilterList.size() > 0) {
			insertSqlExecuteLogRecord(sqlExecuteLogFilterList);
			sqlExecuteLogFilterList.clear();
		}
		// The filtered count is the difference in list size, so files dropped for any of the
		// reasons above are included.
		uplogger.info("数据库" + runningDBName + "（" + dbIp + "）脚本过滤结束，共过滤了" + (allSqlFileCnt - runfilelist.size()) + "条无需执行的脚本");
	}

	/**
	 * 根据文件名称对脚本进行排序，_ver.sql、_up.sql结尾的脚本最后执行
	 * @param runfilelist 脚本文件路径列表
	 */
	public void sortScriptFiles(List<String> runfilelist) {
		// Orders by group, then by name with String.compareTo. The groups, in order: names
		// starting with a digit, other names, names ending in 05.sql or containing 05_,
		// sql...12.sql, then _ver.sql and _up.sql. For example, 1_a.sql, b.sql, sql05.sql,
		// sql12.sql, x_up.sql is already sorted. A leading digit overrides every other rule, so
		// 2_up.sql falls in the first group.
		Collections.sort(runfilelist, new Comparator<String>() {
			public int compare(String path1, String path2) {
				// The substring starts after the last "/", so name1 and name2 are the bare file
				// names.
				String name1 = path1.substring(UpFileUtil.formatLinuxPath(path1).lastIndexOf("/") + 1);
				String name2 = path2.substring(UpFileUtil.formatLinuxPath(path2).lastIndexOf("/") + 1);
				int numP1 = 0;
				int numP2 = 0;
				if (name1.endsWith("_ver.sql") || name1.endsWith("_up.sql")) {
					numP1 = 4;
				} else if (name1.endsWith("12.sql") && name1.startsWith("sql")) {
					numP1 = 3;
				} else if (name1.endsWith("05.sql") || name1.contains("05_")) {
					numP1 = 2;
				} else {
					numP1 = 1;
				}

				if (name2.endsWith("_ver.sql") || name2.endsWith("_up.sql")) {
					numP2 = 4;
				} else if (name2.endsWith("12.sql") && name2.startsWith("sql")) {
					numP2 = 3;
				} else if (name2.endsWith("05.sql") || name2.contains("05_")) {
					numP2 = 2;
				} else {
					numP2 = 1;
				}
				// 非规范命名文件优先执行
				numP1 = Character.isDigit(name1.charAt(0)) ? 0 : numP1;
				numP2 = Character.isDigit(name2.charAt(0)) ? 0 : numP2;
				if (numP1 - numP2 > 0) {
					return 1;
				} else if (numP1 - numP2 < 0) {
					return -1;
				} else {
					return name1.compareTo(name2);
				}
			}
		});
	}
}
