/*
 * Runs one server's pending SQL upgrade scripts within an upgrade task, handling the commondb
 * script tree first and then the server's main database tree. Progress goes out over a WebSocket
 * and into the shared SqlUpgradeStatus. run() records script relations, collects and sorts the
 * files, and drops those already executed. It then reads each file line by line, cuts it into
 * statements at delimiter lines, and runs each statement on a pooled thread that sends a notice
 * after 60 seconds. Multilingual scripts are gathered into JDBC batches that may span several
 * files, while other statements run one at a time, either directly or through the sharding
 * manager. After a file finishes, its execution-log and timing rows are written and the file is
 * moved from the sqlupgrade tree to the data tree; an error is either skipped or halts the run so
 * a later run can continue or retry at the recorded file and line.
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
 * All per-run state lives in instance fields: the connection, the reader, the counters and the
 * error buffer. Two run() calls on one instance would therefore share them, and the anonymous
 * Callables below read jdbc_conn and upgradeStatus through the enclosing instance.
 */
public class ExecuteSqlBatch implements Runnable {

    /**
     * A static pool shared by every instance, sized at twice the available processors. Each
     * statement or batch is submitted here so the calling thread can wait with a 60-second
     * timeout, send a notice, and then keep waiting.
     */
    static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Built in the constructor as the execute root, then a fixed folder, the project name and
     * sqlupgrade, with a trailing separator. createSqlExecuteLog derives each file's destination
     * by replacing the /sqlupgrade/ segment, so the segment must stay in this path.
     */
    private String sqlexecuteDir_em;
    private String commondbDir_em;
    /**
     * Root folder for the dated sql_main_, sql_skip_ and sql_error_ log files. File names are
     * appended to it by plain concatenation, so it has to end with a separator for the logs to
     * land inside the folder.
     */
    private String SYSUPGRADELOG;
    private static Logger logger = LogManager.getLogger(ExecuteSqlBatch.class);
    private static UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * printLog and printBatchLog rebuild this buffer from scratch on every call and then hand it
     * to upgradeStatus, which is where the page reads the error text from.
     */
    private StringBuffer errorbuffer = new StringBuffer();
    /**
     * Only getPackageNo appends to this field, and nothing resets it, so repeated calls on one
     * instance keep adding to the earlier result.
     */
    private String packageno = "";
    private int runFileCount = 0;
    /**
     * Set to zero at the start of run() and incremented once per file across both database keys.
     * The status therefore shows a running count over the whole run, not a count within one
     * database.
     */
    private int runFile = 0;
    private String logpath;
    private int isMonitorMaster;

    /**
     * The connection for the database key being processed. It is replaced for each key, used by
     * the pooled Callables, passed to the timing inserts, and closed both after the key loop and
     * in finally.
     */
    Connection jdbc_conn = null;
    /**
     * Kept as a field rather than a local so that finally can close the reader of whichever file
     * was open when run() returned or threw.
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
    private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();
    private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

    /**
     * Shared with the task's UpProcess, so other code sees its changes. Its continueFlag is read
     * and written here: 0 means normal flow, 1 is set by a continue request and 2 by a retry
     * request.
     */
    private SqlUpgradeStatus upgradeStatus;

    /**
     * Replaced before every execution attempt and pushed into upgradeStatus, so the status always
     * exposes the statement currently being run.
     */
    private StringBuffer executesql = new StringBuffer();
    private StringBuffer executesqlShow = new StringBuffer();


    private Pattern sqlPattern = Pattern.compile("([\\s;]+)$", Pattern.CASE_INSENSITIVE);
    private final Pattern sequencePattern = Pattern.compile("^\\s*create\\s+sequence\\s",Pattern.CASE_INSENSITIVE);
    /**
     * Statement delimiters. A trimmed line equal to one of these, ignoring case, ends the current
     * statement.
     */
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
    private float percent;
    private int index;
    private int total;

    /**
     * Taken from the task and shared with it. Every statement run through the pool reports its
     * elapsed milliseconds, file and SQL text here.
     */
    private SqlExecTimeTracker sqlExecTimeTracker;
    /**
     * The setting value "0" makes run() treat the main database as unsharded (type 4) without
     * asking the sharding manager.
     */
    String checkSharding;
    /**
     * Written per database key in run() before filterExecutedScripts and the file loop, because
     * createSqlExecuteLog copies it into every log it builds.
     */
    private String dataId = "";
    private SqlExecuteLogMapper sqlExecuteLogMapper = new SqlExecuteLogMapper();

    /**
     * Looks up the task and the server process through TaskManager, so both must already be
     * registered or the chained getters throw. percent, index and total are unboxed by casts, so
     * they must arrive as Float and Integer objects; a missing entry throws NullPointerException.
     */
    public ExecuteSqlBatch(Map<String, Object> param) throws Exception {

        this.taskId = Util.null2String(param.get("taskId"));
        this.serverId = Util.null2String(param.get("serverId"));
        this.currentOperation = Util.null2String(param.get("currentOperation"));
        this.percent = (float) param.get("percent");
        this.index = (int) param.get("index");
        this.total = (int) param.get("total");
        this.operationType = Util.null2String(param.get("operationType"));
        // Later code dereferences upTask, upProcess and serverInfo without null checks, so an
        // unknown taskId or serverId fails here in the constructor rather than during run().
        this.upTask = taskManager.getUpTaskByTaskId(this.taskId);
        this.upProcess = this.upTask.getUpProcessById(this.serverId);
        this.upgradeStatus = this.upProcess.getSqlUpgradeStatus();
        this.serverInfo = this.upProcess.getUpServerInfo();
        this.projectName = serverInfo.getProjectName();
        this.dbType = upProcess.getDbtype();
        isMonitorMaster = this.upProcess.getInMonitorMaster();

        sqlexecuteDir_em = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + this.serverInfo.getProjectName() + File.separator + "sqlupgrade" + File.separator;
        // The commondb tree is keyed by the task's commondb name, not by the project. Every server
        // that shares a task therefore reads the same commondb script folder.
        commondbDir_em = GCONSTUClient.sqlExecuteRootPath + "allecologysql" + File.separator + this.upTask.getCommondbName() + File.separator + "sqlupgrade" + File.separator;

        this.webSocket = this.upTask.webSocket;

        dbname = serverInfo.getMainDb();
        // The database name that the commondb key maps to in run(). The same name also decides
        // whether sync applies and whether dbIp stays at its default.
        finalEteamsName = DBUtil.getFinalDB("eteams");
        checkSharding = UpSettingEnum.SUPPORT_SHARDING.getPropVal("1");
        this.sqlExecTimeTracker = upTask.getSqlExecTimeTracker();
        this.SYSUPGRADELOG = GCONSTUClient.sysupgradeLogRootPath;

        // Comma-joins the file names of the task's upgrade packages; for example, packages p1.zip
        // and p2.zip give "p1.zip,p2.zip". New execution logs record this string.
        this.upgNames = String.join(",", upTask.getUpgradePackages().stream().map(UpPackageFile::getPgFileName).collect(Collectors.toList()));
    }


    /**
     * Every return inside the try still goes through finally, which commits on Oracle and closes
     * the reader, the connection and the sharding manager's connections. A failed or halted run is
     * reported through upgradeStatus, not through a thrown exception.
     */
    public void run() {
        // Two settings are read once per run. The value "1" turns off automatic skipping of failed
        // statements. The warning threshold defaults to 10, and a non-numeric value throws
        // NumberFormatException here, outside the try, so run() itself throws.
        String closeAutoSkipErrorSql = UpSettingEnum.CLOSE_AUTO_SKIP_ERRORSQL.getPropVal("0");
        int continuousErrorsqlWarningNum = Integer.parseInt(UpSettingEnum.CONTINUOUT_ERRORSQL_WARNING_NUM.getPropVal("10"));
        runFile = 0;
        UpDBUtils dbUtils = new UpDBUtils();
        // Holds a code taken from the messages below: 1 means database sharding, 2 table sharding,
        // 3 both, and 4 none. The initial -1 is replaced once a known key is processed.
        int shardingType = -1;  //分库分表检查标志位
        try {
            WSMsgBody wsMsgBody = new WSMsgBody(this.serverInfo).change(this.currentOperation, "即将执行脚本...", percent, index, total);
            // Fetched once, before any file runs. Every statement and batch in this run uses the
            // same sync switch and settings.
            Map<String, Object> syncConfigMap = this.fetchSyncConfig();

            // Runs before the script lists are gathered. If it throws, the outer catch stores the
            // message and no script runs.
            this.insertSqlFileRelation();  //插入sql文件关系

            LinkedHashMap<String, List<String>> map;
            map = new LinkedHashMap();

            webSocket.send(wsMsgBody.change(this.currentOperation, "开始整理" + this.upgradeStatus.getDbDirName() + "待执行脚本文件..."), UpTask.targetPage, 10);

            // Collects script paths under each root, passing the status's database-directory name
            // wrapped in slashes to UpFileUtil.getAllFilePath.
            List<String> commondbSqlFiles = UpFileUtil.getAllFilePath(commondbDir_em, "/" + this.upgradeStatus.getDbDirName() + "/", true, false);
            List<String> serviceSqlFiles = UpFileUtil.getAllFilePath(sqlexecuteDir_em, "/" + this.upgradeStatus.getDbDirName() + "/", true, false);

            webSocket.send(wsMsgBody.change(this.currentOperation, "整理" + this.upgradeStatus.getDbDirName() + "待执行脚本文件完成..."), UpTask.targetPage, 10);

            // LinkedHashMap keeps insertion order, so when both lists are non-empty the commondb
            // scripts are executed before the main database's scripts.
            if (!Util.isEmpty(commondbSqlFiles)) map.put("eteams_commondb", commondbSqlFiles);
            if (!Util.isEmpty(serviceSqlFiles)) map.put(dbname, serviceSqlFiles);

            // With nothing to run, the status is set to 0 (unless it is already "0"), the file
            // count to 0 and the run to finished, and the method returns.
            if (map.size() == 0) {
                String status = this.upgradeStatus.getKeyValue("status");
                if (!"0".equals(status)) this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
                this.upgradeStatus.setRunFile(0);
                this.upgradeStatus.setUpgradeFinished(true);
                uplogger.info(sqlexecuteDir_em + "对应sqlupgrade/" + this.upgradeStatus.getDbDirName() + "下为空，不需要执行脚本......");
                return;
            }
            for (String key : map.keySet()) {
                String sqlRootPath = "";
                List<String> runfilelist = map.get(key);
                // The commondb key stands for finalEteamsName in logs, history checks and
                // messages. Any other key is already a real database name.
                String runningDBName = "eteams_commondb".equals(key) ? finalEteamsName : key;
                Map<String, String> dbparamsMap = new HashMap<>();
                // A connection left over from the previous key is closed before the next key opens
                // its own. Close failures are only logged so that processing continues.
                if (jdbc_conn != null) {
                    try {
                        jdbc_conn.close();
                        jdbc_conn = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("执行脚本关闭数据库连接失败", e);
                    }
                }
                try {
                    weaverShardingUpdateManager.closeAllConn();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("关闭分库分表工具类数据库连接", e);
                }

                if (key.equals(dbname)) {
                    sqlRootPath = this.sqlexecuteDir_em;
                    this.dataId = serverInfo.getDataId();
                    // Example: with checkSharding "0" the type is always 4. Otherwise the
                    // manager's answer for the server name is used, and any answer outside 1–4
                    // stops the run below.
                    shardingType = "0".equals(checkSharding) ? 4 : weaverShardingUpdateManager.getShardingInfo(this.serverInfo.getServerName()); // 存在分库分表且开启了分库分表校验
                    jdbc_conn = dbUtils.getConnection(this.serverId);
                    dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", this.serverId));

                    // Deletes the directories of the other database types under this root. This
                    // happens after the lists above were collected and before filtering, which
                    // drops missing files.
                    this.removeOtherDBFiles(this.upgradeStatus.getOtherDbtypeList(this.serverId), this.sqlexecuteDir_em);
                } else if (key.equals("eteams_commondb")) {
                    sqlRootPath = this.commondbDir_em;
                    this.dataId = "weaver";
                    shardingType = 4; // 公共库默认不存在分库分表
                    jdbc_conn = dbUtils.getCommondbConnection();
                    dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
                    this.removeOtherDBFiles(this.upgradeStatus.getOtherDbtypeList(this.serverId), this.commondbDir_em);
                }

                // Without a connection the run is marked unfinished with an error message, and the
                // method returns without touching later keys.
                if (null == jdbc_conn) {
                    this.upgradeStatus.setUpgradeFinished(false);
                    this.upgradeStatus.setErrorbuffer(new StringBuffer().append("获取" + key + "连接失败，无法执行脚本......"));
                    webSocket.send(wsMsgBody.change(this.currentOperation, "获取" + key + "连接失败，无法执行脚本......"), UpTask.targetPage, 10);
                    return;

                } else {

                    // Finds the resume point. Values in the key-value store win; otherwise the
                    // status fields are used. Example: a blank stored errorline with a field value
                    // of 37 gives 37, and 0 means there is no error line.
                    String errorfile = this.upgradeStatus.getKeyValue("errorfile");
                    errorfile = Util.isBlank(errorfile) ? this.upgradeStatus.getErrorfile() : errorfile;
                    int errorline = Util.isBlank(this.upgradeStatus.getKeyValue("errorline")) ? 0 : Integer.valueOf(this.upgradeStatus.getKeyValue("errorline"));
                    errorline = errorline == 0 ? this.upgradeStatus.getErrorline() : errorline;
                    // The count is taken before filterExecutedScripts removes executed or missing
                    // files, so it can be larger than the number of files actually run.
                    runFileCount = runfilelist.size();
                    this.upgradeStatus.setRunFileCount(runFileCount);
                    // Status 2 is set as execution starts. The code below sets 1 when an error is
                    // recorded and 0 after each completed file and at the end.
                    this.upgradeStatus.changeUpgradeStatus(2, logpath, 0, 0, "", "");

                    sortScriptFiles(runfilelist);

                    String currentDBStr = "当前库" + runningDBName + "[" + key + "]";

                    // Only types 1–4 let execution proceed. Any other value, such as the initial
                    // -1 or an unknown code from getShardingInfo, stores an error and returns.
                    if (shardingType == 4) {
                        webSocket.send(wsMsgBody.change(this.currentOperation, currentDBStr + "未检查到分库分表，即将执行脚本..."), UpTask.targetPage, 10);
                    } else if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
                        webSocket.send(wsMsgBody.change(this.currentOperation, currentDBStr + "检查到存在" + (shardingType == 1 ? "分库" : (shardingType == 2 ? "分表" : "分库分表")) + "，即将执行脚本..."), UpTask.targetPage, 10);
                    } else {
                        String errorMsg = currentDBStr + "获取分库分表信息出现异常，无法执行脚本！";
                        webSocket.send(wsMsgBody.change(this.currentOperation, errorMsg), UpTask.targetPage, 10);
                        this.upgradeStatus.setErrorbuffer(new StringBuffer().append(errorMsg));
                        this.upgradeStatus.setUpgradeFinished(false);
                        return;
                    }

                    // Used only to look up execution history. It is replaced by the first recorded
                    // server IP only when the IS_ECIM setting is "1" and the database is not
                    // finalEteamsName. Lookup errors are swallowed and the default is kept.
                    String dbIp = "0.0.0.0";
                    try {
                        if("1".equals(UpSettingEnum.IS_ECIM.getPropVal("0"))){
                            DbInfoRelationMapper dbInfoRelationMapper = new DbInfoRelationMapper();
                            List<DbInfoRelation> dbInfoRelations = dbInfoRelationMapper.queryByServerIdInEm(serverId);
                            if(!Util.isEmpty(dbInfoRelations) && !finalEteamsName.equals(runningDBName)){
                                dbIp = Util.null2String(dbInfoRelations.get(0).getDbIp(), "0.0.0.0");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Both maps live outside the file loop so that a multilingual batch can
                    // collect statements and logs from several consecutive files. They are emptied
                    // only after the batch has been handled.
                    LinkedHashMap<String, List<String>> batchSqlsMap = new LinkedHashMap<>();
                    LinkedHashMap<String, SqlExecuteLog> sqlExecuteLogs = new LinkedHashMap<>();

                    uplogger.info("数据库" + runningDBName + "（" + dbIp + "）脚本过滤开始");
                    // Removes entries from runfilelist in place. The loop below therefore iterates
                    // only the files still to run, and its progress messages use the reduced size.
                    this.filterExecutedScripts(runfilelist, runningDBName,dbIp, dbparamsMap, wsMsgBody);

                    // i is advanced only at the bottom of the body. Every pass either returns or
                    // reaches that increment, including the break that defers a multilingual
                    // batch.
                    for (int i = 0; i < runfilelist.size(); ) {
                        this.upgradeStatus.setRunFile(++runFile);
                        File sqlFile = new File(runfilelist.get(i));
                        // Looks one file ahead. At the last index the lookahead is the same file,
                        // and the name-equality check in isLanguageSqlNext then makes it false, so
                        // a batch is never deferred past the last file.
                        File sqlFileNext = new File(runfilelist.get(i + 1 >= runfilelist.size() ? i : i + 1));
                        String sqlfilepath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
                        String sqlfilename = sqlFile.getName();
                        boolean isLanguageSql = isLanguageSql(sqlfilepath);
                        boolean isLanguageSqlNext = isLanguageSql(sqlFileNext.getAbsolutePath()) && !sqlfilename.equals(sqlFileNext.getName());
                        // When a log for this file already exists for the task and server, it is
                        // reused. Its execDetail, errCount and skipCount therefore carry over from
                        // an earlier, interrupted run.
                        SqlExecuteLog sqlExecuteLog = this.createSqlExecuteLog(taskId, serverId, sqlfilepath, runningDBName, dbparamsMap, upgNames);
                        String execDetail = Util.null2String(sqlExecuteLog.getExecDetail());
                        int errCount = sqlExecuteLog.getErrCount();
                        // errCountTemp feeds the warning threshold. It starts at the stored error
                        // count but is reset to 0 by a continue request, while errCount keeps the
                        // full total for the log.
                        int errCountTemp = errCount;

                        int skipCount = sqlExecuteLog.getSkipCount();

                        // Becomes true only after a statement has gone all the way through the
                        // loop body. A multilingual file that only adds statements and then defers
                        // its batch leaves this false.
                        boolean executedSql = false; // 记录是否执行过sql
                        this.upgradeStatus.setFilename(sqlfilename);
                        String currentContent = (isLanguageSql ? "正在批量加载脚本" : "正在执行") + sqlfilename + "，第(" + (i + 1) + "/" + runfilelist.size() + ")个脚本"
                                + (shardingType == 4 ? "" : (shardingType == 1 ? "（分库）" : (shardingType == 2 ? "（分表）" : (shardingType == 3 ? "（分库分表）" : ""))))
                                + "。";
                        webSocket.send(wsMsgBody.change(this.currentOperation, currentContent), UpTask.targetPage, 10);
                        File fin = new File(sqlExecuteLog.getSqlfileSourceFullPath());

                        try {
                            // A file whose name starts with "sql" and ends with "12.sql" is handed
                            // to DBUtil.getGrantSqlFile with the same path as source and target
                            // before it is opened. Failures are only logged.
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
                        Calendar startcalendar = Calendar.getInstance();
                        long starttime = startcalendar.getTimeInMillis();

                        int rownum = 0;
                        // The statement threshold at which a growing multilingual batch stops
                        // waiting for the next file. The check runs after a file's statements are
                        // added, so a batch can exceed it.
                        int batchSize = 1000;

                        // A continue or retry request is applied only while continueFlag is 0.
                        // operationType is then cleared, so the request affects just the first
                        // file of this run.
                        if (!Util.isBlank(this.operationType)){
                            if(this.upgradeStatus.continueFlag == 0){
                                if("continue".equalsIgnoreCase(this.operationType)){
                                    this.upgradeStatus.continueFlag = 1;
                                    this.upgradeStatus.setErrorCountAll(0);
                                    errCountTemp = 0;
                                    uplogger.info("脚本有错，点击继续执行。errorfile："+errorfile+"，errorline:"+errorline);
                                }else if ("retry".equalsIgnoreCase(this.operationType)){
                                    this.upgradeStatus.continueFlag = 2;
                                    uplogger.info("脚本有错，点击重试。errorfile："+errorfile+"，errorline:"+errorline);
                                }
                            }
                        }
                        this.operationType = "";

                        is = new BufferedReader(new InputStreamReader(new FileInputStream(fin), "UTF-8"));

                        int oneSqlCount = 0;
                        boolean isEnd = false;
                        boolean isNullSql = false;
                        // Checked once per file. If the task has been removed, the exception
                        // carries a marker text and the outer catch ends the run.
                        if(this.taskManager.getUpTaskByTaskId(taskId)==null){
                            uplogger.info("任务已被删除，终止执行脚本");
                            throw new Exception("wec_task_deleted_exception:任务已被删除，终止执行脚本");
                        }
                        // Each pass reads one line. The loop ends only when the file is exhausted,
                        // no statement text is pending and no multilingual batch is waiting.
                        while (true) {
                            if(isEnd && Util.isBlank(sqlstr) && batchSqlsMap.size() <= 0){
                                break;
                            }
                            // Once the end of the file is reached, rownum stops growing. Any
                            // statement executed at EOF is therefore reported at the last line
                            // number of the file.
                            isEnd = ((readline = is.readLine()) == null);
                            if(!isEnd){
                                rownum++;
                            }

                            readline = Util.null2String(readline).trim();

                            // Removes the UTF-8 byte-order mark, which usually sits on the first
                            // line, so that the first statement or delimiter compares correctly.
                            if (readline.contains("\ufeff")) {
                                readline = readline.replace("\ufeff", "");
                            }

                            // 过滤注释行
                            if (readline.startsWith("--") || readline.startsWith("//")) {
                                // Only whole lines that start with these markers after trimming
                                // are dropped. Comments at the end of a SQL line stay in the
                                // statement.
                                continue;
                            }

                            // A statement ends at a line that is exactly GO, / or ;
                            // (case-insensitive), or at EOF. Any other line is appended with a
                            // leading newline, plus an HTML-joined copy for display.
                            if (!readline.equalsIgnoreCase(linepara1) && !readline.equalsIgnoreCase(linepara2) && !readline.equalsIgnoreCase(linepara3) && !isEnd) {  // 拼接sql
                                // In files whose name starts with a digit, a line ending in a
                                // semicolon also ends a statement. Example: "insert into t
                                // values(1);" is stored without the semicolon and executed
                                // immediately. A lone ";" line is handled by the delimiter test
                                // instead.
                                if (Character.isDigit(sqlfilename.charAt(0))) {
                                    if (readline.endsWith(";") && readline.length() > 1) {
                                        readline = readline.substring(0, readline.length() - 1);
                                        sqlstr = sqlstr + "\n" + readline;
                                        executestr = executestr + readline + "<br>";
                                    } else {
                                        sqlstr = sqlstr + "\n" + readline;
                                        executestr = executestr + readline + "<br>";
                                        continue;
                                    }
                                } else {
                                    sqlstr = sqlstr + "\n" + readline;
                                    executestr = executestr + readline + "<br>";
                                    continue;
                                }
                            }

                            // 让非多语言的sql在错误行继续执行
                            if (!isLanguageSql && sqlfilename.equals(errorfile)) {
                                // 计算每个脚本的sql语句条数，用于后边比对
                                oneSqlCount++;
                                // Worked example with errorline 40. On continue, statements ending
                                // at rows 10 and 25 are discarded, row 40 is discarded and logged
                                // as "40-Hskip", and row 55 runs. On retry, or with flag 0, rows
                                // 10 and 25 are discarded, and the flag is reset when row 40 runs
                                // again.
                                if (this.upgradeStatus.continueFlag == 1 && rownum <= errorline) { // 判定标识为继续执行，此时需要跳过错误行所有语句
                                    sqlstr = "";
                                    executestr = "";
                                    if (rownum == errorline) {
                                        execDetail = execDetail + rownum + "-Hskip,";
                                        skipCount++;
                                        sqlExecuteLog.setSkipCount(skipCount);
                                    }
                                    continue;
                                } else {
                                    if ((this.upgradeStatus.continueFlag == 0 || this.upgradeStatus.continueFlag == 2) && rownum < errorline) { // 判定标识为重试(重试为包含错误行)，且当前行小于错误行，需要跳过
                                        sqlstr = "";
                                        executestr = "";
                                        continue;
                                    } else { // 重置标识并进入实际执行
                                        this.upgradeStatus.continueFlag = 0;
                                    }
                                }
                            }

                            // Reaching the end of the file with no statement counted and no batch
                            // pending marks the file as empty. It is logged, timed and moved
                            // without execution.
                            boolean isSqlStrBlank = Util.isBlank(sqlstr.trim());
                            if (!isSqlStrBlank) {
                                oneSqlCount++;
                            } else {
                                if(isEnd){
                                    sqlstr = "";
                                    executestr = "";
                                    if(oneSqlCount == 0 && batchSqlsMap.isEmpty()){
                                        isNullSql = true;
                                        break;
                                    }
                                }
                            }
                            int sumSqlsNum = 0;
                            boolean sqlExecuteErrorFlag = false;
                            String sqlExecuteErrorMsg = "";

                            try {
                                executestr = "";
                                // jdbc_conn is checked again here because it is a field. A null
                                // connection stops with a marker exception, which the catch below
                                // turns into a statement error.
                                if (jdbc_conn == null) {
                                    this.upgradeStatus.setUpgradeFinished(false);
                                    String msg = "数据库" + key + "连接已断开，执行脚本已暂停......";
                                    this.upgradeStatus.setErrorbuffer(new StringBuffer().append(msg));
                                    webSocket.send(wsMsgBody.change(this.currentOperation, msg), UpTask.targetPage, 10);
                                    throw new Exception("wec_connection_closed_exception:"+msg);
                                }
                                executesqlShow = new StringBuffer(executestr);
                                executesql = new StringBuffer(sqlstr.trim());
                                this.upgradeStatus.setExecutesqlShow(executesqlShow);
                                this.upgradeStatus.setExecutesql(executesql);
                                // Statements from a multilingual file are grouped by file name.
                                // Nothing executes until the end of the file; the continue below
                                // skips result handling for every earlier statement.
                                if (isLanguageSql) {
                                    // 多语言脚本
                                    String finalSqlstr = sqlstr.trim();
                                    if (!Util.isBlank(finalSqlstr)) {
                                        List<String> batchSqlList = batchSqlsMap.get(sqlfilename);
                                        if (batchSqlList == null) {
                                            batchSqlList = new ArrayList<>();
                                            batchSqlList.add(finalSqlstr);
                                            batchSqlsMap.put(sqlfilename, batchSqlList);
                                        } else {
                                            batchSqlList.add(finalSqlstr);
                                        }
                                    }

                                    sqlstr = "";
                                    if (!isEnd) {
                                        continue;
                                    }

                                    // The success text is written before the batch runs.
                                    // Afterwards it is overwritten by execution or sync results,
                                    // or the run returns on error.
                                    sqlExecuteLog.setExecDetail("多语言脚本执行成功");
                                    sqlExecuteLogs.put(sqlfilename, sqlExecuteLog);

                                    // Example: pending files holding 300 and 400 statements give
                                    // 700. Since that is under 1000, a third multilingual file
                                    // would be added before anything executes.
                                    sumSqlsNum = batchSqlsMap.values().stream().mapToInt(List::size).sum();

                                    // 合并多语言语句批量执行，可能跨文件
                                    if (sumSqlsNum <= batchSize && i != runfilelist.size() - 1 && isLanguageSqlNext) {
                                        break;
                                    }

                                    // One random 8-character number tags every log in this batch.
                                    // It later reappears in the batch error report and in the
                                    // progress message.
                                    String batchNo = Util.getRandomString(8);

                                    for(String key1: sqlExecuteLogs.keySet()){
                                        SqlExecuteLog sqlExecuteLog_t = sqlExecuteLogs.get(key1);
                                        sqlExecuteLog_t.setBatchNo(batchNo);
                                    }

                                    LinkedHashMap<String, List<String>> finalBatchSqls = batchSqlsMap;
                                    int finalSumSqlsNum = sumSqlsNum;
                                    Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            try (Statement finalStatement = jdbc_conn.createStatement()) {
                                                // After a continue request, each statement runs on
                                                // its own. A failing statement is counted as
                                                // skipped, and its first message is kept, but
                                                // nothing is thrown, so the batch counts as
                                                // successful.
                                                if (upgradeStatus.continueFlag == 1) {
                                                    // 逐条执行
                                                    for (String key : finalBatchSqls.keySet()) {
                                                        int skipCount = 0;
                                                        int successCount = 0;
                                                        List<String> sqlList = finalBatchSqls.get(key);
                                                        String errMsg = "";
                                                        for (String sql_t : sqlList) {
                                                            try {
                                                                long starttime = System.currentTimeMillis();
                                                                finalStatement.execute(sql_t);
                                                                long executeTime = System.currentTimeMillis() - starttime;
                                                                sqlExecTimeTracker.trackSqlExecution(executeTime, key, sqlExecuteLogs.get(key).getSqlfileSourceFullPath(), sql_t);
                                                                successCount++;

                                                            } catch (SQLException sqlError) {
                                                                // 逐条执行模式下忽略语句执行相关异常
                                                                skipCount++;
                                                                sqlError.printStackTrace();
                                                                uplogger.info("执行脚本" + key + "语句：" + sql_t + "出现异常：" + sqlError.getMessage());
                                                                if (Util.isBlank(errMsg)) {
                                                                    errMsg = "执行脚本" + key + "语句：" + sql_t + "报错,错误信息：" + sqlError.toString();
                                                                }
                                                            }
                                                        }
                                                        sqlExecuteLogs.get(key).setSkipCount(skipCount);
                                                        sqlExecuteLogs.get(key).setExecDetail("点击“跳过”，以逐条执行的方式执行完成。执行成功" + successCount + "条，失败" + skipCount + "条" + (skipCount > 0 ? "。抓取其中一条报错信息：" + errMsg : ""));
                                                        webSocket.send(wsMsgBody.change(currentOperation, "逐条执行脚本" + key + "完成。执行成功" + successCount + "条，失败" + skipCount + "条" + (skipCount > 0 ? "。抓取其中一条报错信息：" + errMsg : "")), UpTask.targetPage, 10);
                                                    }
                                                } else {
                                                    // 合并执行
                                                    for (String key : finalBatchSqls.keySet()) {
                                                        List<String> sqlList = finalBatchSqls.get(key);
                                                        for (String sql_t : sqlList) {
                                                            finalStatement.addBatch(sql_t);
                                                        }
                                                    }
                                                    try {
                                                        // The update counts are joined into the progress
                                                        // text; for example, counts 1, 0 and 1 become
                                                        // "1,0,1,".
                                                        int[] resIntArr = finalStatement.executeBatch();
                                                        String logStr = "";
                                                        for (int i = 0; i < resIntArr.length; i++) {
                                                            logStr += resIntArr[i] + ",";
                                                        }
                                                        webSocket.send(wsMsgBody.change(currentOperation, "批量加载脚本完成，执行本批次脚本成功（" + batchNo + "），共加载" + finalBatchSqls.size() + "个脚本，" + finalSumSqlsNum + "条语句,执行结果：" + logStr), UpTask.targetPage, 10);
                                                    } catch (Exception batchE) {
                                                        batchE.printStackTrace();
                                                        // 批量执行异常，尝试逐条执行。
                                                        uplogger.info("批量执行多语言脚本同步逻辑出错：" + batchE.getMessage(), true);
                                                        uplogger.info("批量执行多语言脚本开始切换到单条执行模式,重新执行当前批次脚步。(批次号：" + batchNo + ")", true);

                                                        for (String key : finalBatchSqls.keySet()) {
                                                            int skipCount = 0;
                                                            int successCount = 0;
                                                            List<String> sqlList = finalBatchSqls.get(key);
                                                            String errMsg = "";
                                                            for (String sql_t : sqlList) {
                                                                try {
                                                                    long starttime = System.currentTimeMillis();
                                                                    finalStatement.execute(sql_t);
                                                                    long executeTime = System.currentTimeMillis() - starttime;
                                                                    sqlExecTimeTracker.trackSqlExecution(executeTime, key, sqlExecuteLogs.get(key).getSqlfileSourceFullPath(), sql_t);
                                                                    successCount++;

                                                                } catch (SQLException sqlError) {
                                                                    sqlError.printStackTrace();
                                                                    uplogger.info("执行脚本" + key + "语句：" + sql_t + "出现异常：" + sqlError.getMessage());
                                                                    if (Util.isBlank(errMsg)) {
                                                                        errMsg = "执行脚本" + key + "语句：" + sql_t + "报错,错误信息：" + sqlError.toString();
                                                                    }
                                                                    throw new Exception("wec_batch_execute_exception:批量执行多语言脚本异常，自动转为单条执行模式，仍然发现错误：" + errMsg);
                                                                }
                                                            }
                                                            sqlExecuteLogs.get(key).setSkipCount(skipCount);
                                                            sqlExecuteLogs.get(key).setExecDetail("切换到单条执行后完成。执行成功" + successCount + "条，失败" + skipCount + "条" + (skipCount > 0 ? "。抓取其中一条报错信息：" + errMsg : ""));
                                                            webSocket.send(wsMsgBody.change(currentOperation, "切换到单条执行脚本" + key + "完成。执行成功" + successCount + "条，失败" + skipCount + "条" + (skipCount > 0 ? "。抓取其中一条报错信息：" + errMsg : "")), UpTask.targetPage, 10);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // The exception is rethrown so that the Future
                                                // completes exceptionally. future.get then throws an
                                                // ExecutionException, which the surrounding catch
                                                // records as a batch error.
                                                e.printStackTrace();
                                                throw e;
                                            }
                                            return true;
                                        }
                                    });
                                    try {
                                        // After 60 seconds without a result, a notice is sent.
                                        // future.get() below then waits without a limit, and an
                                        // ExecutionException from either call goes to the catch
                                        // below.
                                        future.get(60, TimeUnit.SECONDS);
                                    } catch (TimeoutException e) {
                                        webSocket.send(wsMsgBody.change(this.currentOperation, "提示：当前sql语句已执行超过1分钟，系统仍在等待执行结果。[库名:" + runningDBName + " 脚本路径："
                                                + sqlfilepath.substring(sqlfilepath.indexOf("/ecology/") + 1) + "]正在批量执行" + finalBatchSqls.size() + "个脚本，共计" + finalSumSqlsNum + "条语句。"), UpTask.targetPage, 2);
                                    }
                                    future.get();

                                } else if (Util.isBlank(sqlstr)) {
                                    sqlExecuteErrorFlag = false;
                                } else if (shardingType == 4) {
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
                                            }  // statement自动调用close关闭资源
                                        }
                                    });
                                    try {
                                        future.get(60, TimeUnit.SECONDS); // 超时抛出异常
                                    } catch (TimeoutException e) {
                                        webSocket.send(wsMsgBody.change(this.currentOperation, "提示：当前sql语句已执行超过1分钟，系统仍在等待执行结果。[库名:" + runningDBName + " 脚本路径："
                                                + sqlfilepath.substring(sqlfilepath.indexOf("/ecology/") + 1) + "]正在执行的语句为：" + sqlstr), UpTask.targetPage, 2);
                                    }

                                    future.get();

                                } else if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
                                    // For a sharded database, the manager runs the statement on
                                    // this thread, with no timeout. The error message joins the
                                    // message, SQL and data-source text of each failed shard.
                                    UpShardingResult upShardingResult = weaverShardingUpdateManager.executeShardingSql(sqlstr, this.serverInfo.getServerName(), true);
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
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("", e);
                                sqlExecuteErrorFlag = true;
                                sqlExecuteErrorMsg = e.toString()+"  ";
                            }
                            // The flag is cleared after every statement that gets this far. A
                            // continue or retry request therefore covers only the first resume
                            // point reached; a later error file sees flag 0, which skips only the
                            // rows before errorline.
                            this.upgradeStatus.continueFlag = 0;

                            if (isLanguageSql) {
                                if (sqlExecuteErrorFlag) {
                                    String currentDate = TimeUtil.getCurrentDateString();
                                    String sqllogErrorFilePath = SYSUPGRADELOG + "sql_error_" + currentDate + ".log";
                                    List<String> sqlfiles = sqlExecuteLogs.values().stream().map(SqlExecuteLog::getSqlfileSourceFullPath).collect(Collectors.toList());
                                    // All logs in the batch share one batch number, so reading it
                                    // from the first entry is enough for the report.
                                    String batchNo = sqlExecuteLogs.values().stream().findFirst().get().getBatchNo();
                                    this.printBatchLog(this.serverInfo, sqlfiles, i + 1, runfilelist.size(), sumSqlsNum, batchNo, runningDBName, sqlExecuteErrorMsg, sqllogErrorFilePath);

                                    // Status 1 records the error log path with row 0 and a fixed
                                    // label in place of a file name. The batch error then stops
                                    // the run.
                                    this.upgradeStatus.changeUpgradeStatus(1, sqllogErrorFilePath, 0, 0, "批量执行多语言脚本", currentDate);
                                    webSocket.send(wsMsgBody.change("批量执行多语言脚本同步逻辑出错：", Util.null2String(this.upgradeStatus.getErrorbuffer())), UpTask.targetPage, 10);

                                    is.close();
                                    this.upgradeStatus.setUpgradeFinished(false);
                                    return;
                                } else {
                                    // For multilingual files, the executed line number is reset to
                                    // 0, because batch statements are not tracked line by line.
                                    this.upgradeStatus.setExecedLinenum(0);
                                    this.upgradeStatus.setErrorbuffer(new StringBuffer());

                                    String rownumInfo = ""; // 日志标识

                                    // Sync runs only when the switch is "1" and the database is
                                    // finalEteamsName. One marker (S for success, F for failure, E
                                    // for exception) then replaces execDetail on every log in the
                                    // batch.
                                    if ("1".equals(Util.null2String(syncConfigMap.get("isOpenSync"))) && runningDBName.equals(finalEteamsName)) {
                                        try {
                                            List<String> finalBatchSqls = new ArrayList<>();
                                            for(String key1: batchSqlsMap.keySet()){
                                                List<String> sqlList = batchSqlsMap.get(key1);
                                                if(!Util.isEmpty(sqlList)){
                                                    finalBatchSqls.addAll(sqlList);
                                                }
                                            }
                                            UpShardingResult upShardingResult = weaverShardingUpdateManager.executeBatchSyncSql(finalBatchSqls, syncConfigMap);
                                            if (upShardingResult.isSuccess()) {
                                                rownumInfo = "-BatchSyncS,";
                                            } else {
                                                rownumInfo = "-BatchSyncF,";
                                                List<UpShardingSqlResult> upShardingSqlResultList = upShardingResult.getShardingSqlResultList();
                                                for (UpShardingSqlResult uss : upShardingSqlResultList) {
                                                    if (!uss.isSuccess()) {
                                                        uplogger.info("批量执行多语言脚本同步逻辑出错：" + uss.getMsg(), true);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            rownumInfo = "-BatchSyncE,";
                                            uplogger.info("批量执行多语言脚本同步逻辑出错：" + e.getMessage(), true);
                                            e.printStackTrace();
                                        }
                                        execDetail = rownumInfo;
                                        for(SqlExecuteLog sel: sqlExecuteLogs.values()){
                                            sel.setExecDetail(execDetail);
                                        }
                                    }
                                }
                            } else {
                                if (!sqlExecuteErrorFlag) {
                                    // Records the row at which the statement ended and clears any
                                    // previous error text, so the status shows no error while the
                                    // run goes on.
                                    this.upgradeStatus.setExecedLinenum(rownum);
                                    this.upgradeStatus.setErrorbuffer(new StringBuffer());

                                    String rownumInfo = ""; // 日志标识
                                    // 只针对eteams执行 && !eteams的_up.sql或_ver.sql脚本文件
                                    if ("1".equals(Util.null2String(syncConfigMap.get("isOpenSync"))) && !sqlfilename.endsWith("_up.sql") && !sqlfilename.endsWith("_ver.sql") && runningDBName.equals(finalEteamsName)) {
                                        // A statement executed at the end of a file with no
                                        // closing delimiter has isEnd set. It is neither synced
                                        // nor added to execDetail, here or in the non-sync branch.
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
                                                uplogger.info("执行eteams脚本" + sqlfilename + "第" + (rownum) + "行，同步逻辑出错：" + e.getMessage(), true);
                                                e.printStackTrace();
                                            }
                                            if (!Util.isBlank(rownumInfo)) {
                                                // execDetail is a comma-terminated list of row
                                                // numbers with optional markers, for example
                                                // "12,25-SyncS,40-Askip,". The same format is used
                                                // by every append in this file.
                                                execDetail += rownum + rownumInfo;
                                            } else {
                                                execDetail += rownum + ",";
                                            }
                                        }
                                    } else {
                                        if (!isEnd) execDetail += rownum + ",";
                                    }
                                } else {
                                    String currentDate = TimeUtil.getCurrentDateString();
                                    // Errors that SqlUpgradeStatus.checkCanSkipError accepts are
                                    // written to the dated skip log and recorded as "-Askip". The
                                    // file then continues with no error count.
                                    if (SqlUpgradeStatus.checkCanSkipError(sqlExecuteErrorMsg,sqlstr) && null != jdbc_conn) {
                                        String sqllogSkipFilePath = SYSUPGRADELOG + "sql_skip_" + currentDate + ".log";
                                        this.printLog(this.serverInfo, sqlFile, "" + rownum, i + 1, runfilelist.size(), runningDBName, sqlstr, sqlExecuteErrorMsg, sqllogSkipFilePath);
                                        execDetail += rownum + "-Askip,";
                                        skipCount++;
                                        sqlExecuteLog.setSkipCount(skipCount);
                                    } else {
                                        // Errors at or before the recorded errorline are not
                                        // counted again. Example: with errorline 40, a retry
                                        // failing again at row 40 adds nothing, while a failure at
                                        // row 55 adds one.
                                        if(rownum > errorline) {
                                            errCount++;
                                            sqlExecuteLog.setErrCount(errCount);
                                            errCountTemp++;
                                        }
                                        String sqllogErrorFilePath;
                                        // Example with the default threshold of 10: a tenth error
                                        // in this file, or a run total already at 10, forces a
                                        // warning. That halts execution even when automatic
                                        // skipping is on.
                                        boolean needWarning = errCountTemp >= continuousErrorsqlWarningNum || this.upgradeStatus.getErrorCountAll() >= continuousErrorsqlWarningNum;
                                        boolean needConfirm = false;
                                        if(needWarning){
                                            if(errCountTemp >= continuousErrorsqlWarningNum){
                                                sqlExecuteErrorMsg += "\nWARNING：当前脚本已检测到执行错误语句数为：" + errCount + "，已超过预警设置的错误数上限：" + continuousErrorsqlWarningNum + "！请联系示例科技技术排查此次升级是否有风险！";
                                            }else if(this.upgradeStatus.getErrorCountAll() >= continuousErrorsqlWarningNum){
                                                sqlExecuteErrorMsg += "\nWARNING：当前服务执行脚本已检测到执行错误语句数为：" + this.upgradeStatus.getErrorCountAll() + "，已超过预警设置的错误数上限：" + continuousErrorsqlWarningNum + "！请联系示例科技技术排查此次升级是否有风险！";
                                            }
                                        }else{
                                            // The confirmation check runs only when no warning
                                            // applies. A status of 1 adds its message and halts in
                                            // the same way.
                                            JSONObject needConfirmJson = this.upgradeStatus.checkErrorNeedConfirm(sqlExecuteErrorMsg, sqlfilename, dbType.orgindbType(),sqlstr);
                                            if (needConfirmJson.getIntValue("status") == 1){
                                                sqlExecuteErrorMsg += "\nWARNING：" + needConfirmJson.getString("message");
                                                needConfirm = true;
                                            }
                                        }
                                        sqllogErrorFilePath = SYSUPGRADELOG + "sql_error_" + currentDate + ".log";
                                        this.printLog(this.serverInfo, sqlFile, "" + rownum, i + 1, runfilelist.size(), runningDBName, sqlstr, sqlExecuteErrorMsg, sqllogErrorFilePath);

                                        // Status 1 stores the error log path, the row and the file
                                        // name. A later run reads them back as errorfile and
                                        // errorline to resume.
                                        this.upgradeStatus.changeUpgradeStatus(1, sqllogErrorFilePath, 0, rownum, sqlfilename, currentDate);
                                        webSocket.send(wsMsgBody.change("脚本:" + sqlfilename + "执行错误", Util.null2String(this.upgradeStatus.getErrorbuffer())), UpTask.targetPage, 10);
                                        // Example: with the setting at "0" and no warning or
                                        // confirmation, the error is marked "-Aerr" and the next
                                        // statement runs. Otherwise it is marked "-Herr", the log
                                        // is saved and the run returns unfinished.
                                        if(!"1".equals(closeAutoSkipErrorSql) && !needConfirm && !needWarning){
                                            execDetail += rownum + "-Aerr,";

                                            webSocket.send(wsMsgBody.change("脚本执行错误", "已自动跳过报错，正在执行" + sqlfilename + "后续脚本语句"), UpTask.targetPage, 10);
                                        }else{
                                            execDetail += rownum + "-Herr,";
                                            is.close();
                                            this.upgradeStatus.setUpgradeFinished(false);
                                            sqlExecuteLog.setExecDetail(execDetail);
                                            sqlExecuteLogMapper.save2Em(sqlExecuteLog);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Checked after every statement that reaches this point. If no task is
                            // registered at all, the run stops; a non-multilingual file first
                            // records "-stop" in its log.
                            if (Util.isEmpty(TaskManager.getAllTaskId())) {
                                if (!isLanguageSql) {
                                    execDetail += rownum + "-stop,";
                                    sqlExecuteLog.setExecDetail(execDetail);
                                    this.insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));
                                }
                                this.upgradeStatus.setUpgradeFinished(false);
                                return;
                            }
                            // Clears the pending statement and any completed batch, so the
                            // loop-exit test at the top can end the file after its last statement.
                            sqlstr = "";
                            batchSqlsMap.clear();
                            executedSql = true;
                        }

                        if (is != null) {
                            is.close();
                        }
                        // Empty files are logged, timed and moved to the data tree here. The
                        // bookkeeping below skips them.
                        if (isNullSql) {
                            sqlExecuteLog.setExecDetail("脚本文件为空，无需执行");
                            insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));

                            if ("eteams_commondb".equals(key)) {
                                insertExecuteTimeInCommondb(jdbc_conn, starttime, Arrays.asList(sqlfilename), runningDBName);
                            } else {
                                insertExecuteTime(jdbc_conn, starttime, sqlfilename, runningDBName);
                            }
                            FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());
                        }
                        // Bookkeeping runs once a file actually executed something, or at the last
                        // file unless it was empty and handled above. A deferred multilingual file
                        // reaches here with executedSql false,
                        // so its logs, timings and moves wait for the batch that includes it.
                        if (!isNullSql && (executedSql || i == runfilelist.size() - 1)) {
                            // 重置错误行，避免影响下一个脚本
                            errorline = 0;
                            // Each completed file resets the status to 0 with today's date. A
                            // later file's error sets it to 1 again.
                            this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", TimeUtil.getCurrentDateString());

                            try {
                                if (isLanguageSql) {
                                    insertSqlExecuteLogRecord(new ArrayList<>(sqlExecuteLogs.values()));
                                    // After a batch the run's error total is reset to 0. A single
                                    // file instead adds its own error count, which the warning
                                    // threshold then compares against.
                                    this.upgradeStatus.setErrorCountAll(0);
                                } else {
                                    sqlExecuteLog.setExecDetail(execDetail);
                                    insertSqlExecuteLogRecord(Arrays.asList(sqlExecuteLog));
                                    this.upgradeStatus.setErrorCountAll(this.upgradeStatus.getErrorCountAll() + errCount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("插入脚本执行记录失败：" + e);
                            }

                            // The commondb key writes one timing row per file name. For a batch,
                            // all rows share the start time of the current file, so the recorded
                            // duration covers only that file and the batch run.
                            if ("eteams_commondb".equals(key)) {
                                if (isLanguageSql) {
                                    List<String> fileNames = sqlExecuteLogs.values().stream().map(SqlExecuteLog::getSqlfileSourceFullPath).map(path -> new File(path).getName()).collect(Collectors.toList());
                                    insertExecuteTimeInCommondb(jdbc_conn, starttime, fileNames, runningDBName);
                                } else {
                                    insertExecuteTimeInCommondb(jdbc_conn, starttime, Arrays.asList(sqlfilename), runningDBName);
                                }
                            } else {
                                insertExecuteTime(jdbc_conn, starttime, sqlfilename, runningDBName);
                            }

                            // 多语言脚本移动文件
                            if (isLanguageSql) {
                                for (SqlExecuteLog sel: sqlExecuteLogs.values()) {
                                    try {
                                        FileManage.moveFileTo(sel.getSqlfileSourceFullPath(), sel.getSqlfileDestFullPath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        logger.error("", e);
                                    }
                                }
                            } else {
                                try {
                                    FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("", e);
                                }
                            }

                            // 数据重置
                            sqlExecuteLogs.clear();
                        }
                        i++;
                    }
                    // Counts the .sql files still left under the root's folder for this database
                    // type. The run is marked finished with today's date only when none remain;
                    // otherwise an error message gives the count.
                    List<String> currRunFileList = UpFileUtil.getAllFilePath(sqlRootPath + dbType.orgindbType(), ".sql", true, false);
                    if(currRunFileList.size() == 0){
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        String time = format.format(calendar.getTime());
                        this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", time);
                        this.upgradeStatus.setUpgradeFinished(true);
                        uplogger.info("执行完成......");
                    }
                    else {
                        this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
                        this.upgradeStatus.setErrorbuffer(new StringBuffer().append("还有"+ currRunFileList.size() +"个脚本未执行完成，请确认对应脚本文件！" ));
                        uplogger.info("sqlupgrade下还有"+ currRunFileList.size() +"脚本："+ currRunFileList);
                    }
                }
            }
            // Closes the last key's connection after normal completion. finally tries again, which
            // also covers early returns.
            try {
                if (jdbc_conn != null) {
                    jdbc_conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("执行脚本关闭数据库连接失败", e);
            }
            // The error record is reset only when every key has been processed without returning
            // early.
            this.upgradeStatus.initErrorRecord();
        } catch (Exception e) {

            e.printStackTrace();
            logger.error("", e);
            // The message contains the marker text "wec_reconnect_exception" when the run was
            // taken over elsewhere. Every other failure gets a generic prefix, and the run is
            // marked unfinished.
            if ((e + "").contains("wec_reconnect_exception")) {
                this.upgradeStatus.setErrorbuffer(new StringBuffer().append("已被其他页面接回！").append("<br/>").append(e.toString()));
            } else {
                this.upgradeStatus.setErrorbuffer(new StringBuffer().append("执行脚本出现异常").append("<br/>").append(e.toString()));
            }
            this.upgradeStatus.setUpgradeFinished(false);
            return;
        } finally {
            try {
                // On Oracle, a commit is issued before closing, whether the run completed, halted
                // or failed.
                if(DBTypeEnum.ORACLE == dbType){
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
     * Reads the sync switch from one configuration data id and, only when the switch is on, loads
     * the full sync settings from a second one. If a lookup throws, the map has no isOpenSync
     * entry at all.
     */
    public Map<String, Object> fetchSyncConfig() {
        Map<String, Object> syncConfigMap = new HashMap<>();
        try {
            Map<String, Object> checkOpenSyncMap = NacosUtil.getAllConfigByDataId("weaver-data-sync-app.properties", true);
            String isOpenSync = weaverShardingUpdateManager.checkOpenSync(checkOpenSyncMap) ? "1" : "0";
            // Both possible isOpenSync values are string literals, which Java interns, so this
            // reference comparison matches exactly when checkOpenSync returned true.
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
     * Looks up an existing log by task, server and file name and reuses the first match; otherwise
     * it builds a new one with URL, package names, database name and time. The data id and both
     * paths are always overwritten.
     */
    private SqlExecuteLog createSqlExecuteLog(String taskId, String serverId, String sqlfilepath, String runningDBName, Map<String, String> dbparamsMap, String upgNames) {
        File sqlFile = new File(sqlfilepath);
        List<SqlExecuteLog> sqlExecuteLogList = sqlExecuteLogMapper.getListInEm(taskId, serverId, sqlFile.getName());
        SqlExecuteLog sqlExecuteLog;
        if (Util.isEmpty(sqlExecuteLogList)) {
            sqlExecuteLog = new SqlExecuteLog(sqlFile, taskId, this.serverInfo);
            sqlExecuteLog.setDbUrl(Util.null2String(dbparamsMap.get("url")));
            sqlExecuteLog.setUpgNames(upgNames);
            sqlExecuteLog.setDbName(runningDBName);
            sqlExecuteLog.setExectime(TimeUtil.getCurrentTimeString());
        } else {
            sqlExecuteLog = sqlExecuteLogList.get(0);
        }
        sqlExecuteLog.setDataId(this.dataId);
        sqlExecuteLog.setSqlfileSourceFullPath(sqlfilepath);
        // Example: "/r/p/sqlupgrade/mysql/a.sql" becomes "/r/p/data/mysql/a.sql". replace swaps
        // every occurrence of the segment, not only the first.
        sqlExecuteLog.setSqlfileDestFullPath(sqlfilepath.replace("/sqlupgrade/", "/data/"));
        return sqlExecuteLog;
    }

    /**
     * Writes all logs in one batch insert, then appends each one as formatted JSON to the dated
     * sql_main_ log. An insert failure throws before anything is written to the file.
     */
    private void insertSqlExecuteLogRecord(List<SqlExecuteLog> sqlExecuteLogs) throws Exception {
        sqlExecuteLogMapper.insertBatch(sqlExecuteLogs);

        String sqllogErrorFilePath = SYSUPGRADELOG + "sql_main_" + TimeUtil.getCurrentDateString() + ".log";
        for (SqlExecuteLog sqlExecuteLog : sqlExecuteLogs) {
            UpgradeLogger.info2File(sqllogErrorFilePath, JSONObject.toJSONString(sqlExecuteLog,true));
        }
    }

    /**
     * Deletes, by force, the subfolder of each non-blank database type in the list that exists
     * under the given root. A failure sends a preprocessing error over the WebSocket and is
     * rethrown wrapped.
     */
    private JSONObject removeOtherDBFiles(ArrayList<String> otherDbtypeList, String sqlexecuteDir) throws Exception{
        try {
            for (int k = 0; k < otherDbtypeList.size(); k++) {
                String otherDbtype = otherDbtypeList.get(k);
                if (Util.isBlank(otherDbtype)) continue;
                String otherDbtypeDir = UpFileUtil.formatLinuxPath(sqlexecuteDir + File.separator + otherDbtype);
                if (new File(otherDbtypeDir).exists()) {
                    UpFileUtil.deleteFileWithForce(otherDbtypeDir, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            WSMsgBody wsMsgBody = new WSMsgBody(this.serverInfo).change(this.currentOperation, "执行脚本预处理出错！", percent, index, total);
            webSocket.send(wsMsgBody, UpTask.targetPage, 10);

            throw new Exception(e);
        }
        return null;
    }

    public void procSql() {

    }


    /**
     * Strips "upgrade" and "_up.sql" from each name accepted by DirFilter and joins the results
     * with commas; for example, "upgrade1001_up.sql" gives "1001". The result is appended to the
     * packageno field.
     */
    public String getPackageNo(File f) {
        String[] filenames = f.list(new DirFilter("upgrade,_up.sql"));
        if ((filenames != null)) {
            for (int i = 0; i < filenames.length; i++) {
                String currentlabel = filenames[i];
                currentlabel = currentlabel.replace("upgrade", "");
                currentlabel = currentlabel.replace("_up.sql", "");
                if (i == filenames.length - 1) {
                    packageno += currentlabel;
                } else {
                    packageno += currentlabel + ",";
                }
            }
        }

        return packageno;
    }


    /**
     * The duration is the time since starttime in whole seconds, and a negative difference becomes
     * 0; for example, 2,500 ms gives 2.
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

        SqlFileLogInfo sfli = SqlFileLogInfo.Builder()
                .serverId(serverInfo.getServerId())
                .dbName(dbname)
                .taskId(taskId)
                .mergeServiceName(serverInfo.getServerName())
                .sqlFileName(sqlfilename)
                .execTime(TimeUtil.getTimeString(endcalendar.getTime()))
                .expendTime(expendTime)
                .destLocation("EC")
                .build();

        // The row is always added through addOne2Em first. It is then added through the open
        // connection, and addOne2Ec is used if that returns false or throws.
        sqlFileLogInfoRepo.addOne2Em(sfli);

        try{

            boolean isInsertSuccess = sqlFileLogInfoRepo.addOne2EcButDontCloseConn(conn,sfli);
            if(!isInsertSuccess) throw new Exception("addOne2EcButDontCloseConn to ec failed , try to addOne2Ec");
        }catch (Exception e){
            e.printStackTrace();
            sqlFileLogInfoRepo.addOne2Ec(sfli);
        }
    }

    /**
     * Works like insertExecuteTime but builds one row per file name, with a shared end time and
     * duration. It writes them as one batch, falling back from the open connection to
     * batchAdd2Commondb.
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

        List<SqlFileLogInfo> sqlFileLogInfos = new ArrayList<>();
        for(String sqlfilename: sqlfilenames){
            SqlFileLogInfo sfli = SqlFileLogInfo.Builder()
                    .serverId(serverInfo.getServerId())
                    .dbName(dbname)
                    .taskId(taskId)
                    .mergeServiceName(serverInfo.getServerName())
                    .sqlFileName(sqlfilename)
                    .execTime(TimeUtil.getTimeString(endcalendar.getTime()))
                    .expendTime(expendTime)
                    .destLocation("EC")
                    .build();
            sqlFileLogInfos.add(sfli);
        }

        sqlFileLogInfoRepo.batchAdd2Em(sqlFileLogInfos);

        try{

            boolean isInsertSuccess = sqlFileLogInfoRepo.batchAdd2CommondbButDontCloseConn(conn,sqlFileLogInfos);
            if(!isInsertSuccess) throw new Exception("batchAdd2CommondbButDontCloseConn to commondb failed , try to batchAdd2Commondb");
        }catch (Exception e){
            e.printStackTrace();
            sqlFileLogInfoRepo.batchAdd2Commondb(sqlFileLogInfos);
        }
    }

    /**
     * 输出执行脚本报错日志
     */
    public void printLog(UpServerInfo upServerInfo, File sqlFile, String rownum, int currentCount, int totalCount, String runningDBName, String sqlstr, String errormessage, String logFilePath) {
        // Appends to the dated log file and builds an HTML copy of the same report in errorbuffer.
        // The copy becomes the status's error text; any exception is only printed.
        try {
            String sqlfilename = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
            // Keeps the path from just after the first slash of a fixed directory segment. If that
            // segment is missing, indexOf returns -1 and the whole path is kept.
            sqlfilename = sqlfilename.substring(sqlfilename.indexOf("/ecology/") + 1);
            FileManage.createDir(logFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(logFilePath), true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter outtext = new PrintWriter(outputStreamWriter, true);
            this.errorbuffer = new StringBuffer();
            outtext.println("错误服务信息");
            outtext.println(upServerInfo.getMainInfoMsg());
            this.errorbuffer.append("<br>").append("错误时间").append("<br>");
            outtext.println("错误时间");
            // Drops the first 11 characters of the current-time string, so the report shows the
            // time part only.
            this.errorbuffer.append(TimeUtil.getCurrentTimeString().substring(11)).append(Util.isBlank(runningDBName) ? "" : (
                    " (库名：" + runningDBName + ")")).append("<br>");
            outtext.println("  " + TimeUtil.getCurrentTimeString().substring(11) + (Util.isBlank(runningDBName) ? "" : (
                    " (库名：" + runningDBName + ")")));
            this.errorbuffer.append("<span style=\"font-weight:bold;color:#ff4d4d\">").append("进度信息").append("<br>");
            outtext.println("进度信息");
            this.errorbuffer.append("正在执行" + sqlfilename + "第(" + currentCount + "/" + totalCount + ")个脚本第" + rownum + "行。").append("<br>");
            outtext.println("  " + "正在执行" + sqlfilename + "第(" + currentCount + "/" + totalCount + ")个脚本第" + rownum + "行。");
            this.errorbuffer.append("错误语句").append("<br>");
            outtext.println("错误语句");
            this.errorbuffer.append(sqlstr).append("<br></span>");
            outtext.println(sqlstr);
            outtext.println("错误原因");
            this.errorbuffer.append("错误原因").append("<br>");
            outtext.println("  " + errormessage);
            // Single quotes are replaced by two spaces only in the HTML copy. The log file has
            // already received the original message.
            errormessage = errormessage.replaceAll("'", "  ");
            this.errorbuffer.append("  " + errormessage).append("<br><br> ");
            upgradeStatus.setErrorbuffer(errorbuffer);
            outtext.println("");
            outtext.println("");
            outtext.flush();
            outtext.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes the same report as printLog but for a batch: it lists the batch number, the statement
     * count and every file path in place of a single statement.
     */
    public void printBatchLog(UpServerInfo upServerInfo, List<String> sqlFiles, int currentCount, int totalCount, int sumSqlsNum, String batchNo, String runningDBName, String errormessage, String logFilePath) {
        try {
            FileManage.createDir(logFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(logFilePath), true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter outtext = new PrintWriter(outputStreamWriter, true);
            this.errorbuffer = new StringBuffer();
            outtext.println("错误服务信息");
            outtext.println(upServerInfo.getMainInfoMsg());
            this.errorbuffer.append("<br>").append("错误时间").append("<br>");
            outtext.println("错误时间");
            this.errorbuffer.append(TimeUtil.getCurrentTimeString().substring(11)).append(Util.isBlank(runningDBName) ? "" : (
                    " (库名:" + runningDBName + " , 批次号:" + batchNo + " )")).append("<br>");
            outtext.println("  " + TimeUtil.getCurrentTimeString().substring(11) + (Util.isBlank(runningDBName) ? "" : (
                    " (库名:" + runningDBName + " , 批次号:" + batchNo + " )")));
            this.errorbuffer.append("<span style=\"font-weight:bold;color:#ff4d4d\">").append("进度信息").append("<br>");
            outtext.println("进度信息");
            this.errorbuffer.append("正在批量执行" + sqlFiles.size() + "个脚本(" + currentCount + "/" + totalCount + ")，共计" + sumSqlsNum + "条语句。脚本名：").append("<br>");
            outtext.println("正在批量执行" + sqlFiles.size() + "个脚本(" + currentCount + "/" + totalCount + ")，共计" + sumSqlsNum + "条语句。脚本名：");
            for(String sqlFile: sqlFiles){
                String sqlfilename = UpFileUtil.formatLinuxPath(sqlFile);
                sqlfilename = sqlfilename.substring(sqlfilename.indexOf("/ecology/") + 1);
                this.errorbuffer.append(sqlfilename).append("<br>");
                outtext.println(sqlfilename);
            }
            outtext.println("错误原因");
            this.errorbuffer.append("错误原因").append("<br>");
            outtext.println("  " + errormessage);
            errormessage = errormessage.replaceAll("'", "  ");
            this.errorbuffer.append("  " + errormessage).append("<br><br> ");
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
     * Refreshes the status through getMapValue, then copies its fields into a JSON object. Counts
     * and flags are stored as strings, and absent text fields are converted with Util.null2String.
     */
    private JSONObject getExecuteSqlInfo() {
        UpTask upTask = this.taskManager.getUpTaskByTaskId(this.taskId);

        SqlUpgradeStatus upgradeStatus = upTask.getUpProcessById(this.serverId).getSqlUpgradeStatus();
        upgradeStatus.getMapValue();
        JSONObject object = new JSONObject();
        object.put("status", upgradeStatus.status);
        object.put("pagestatus", upgradeStatus.pagestatus);
        object.put("errorfile", upgradeStatus.errorfile);
        object.put("errorline", upgradeStatus.errorline);
        object.put("logpath", upgradeStatus.logpath);
        object.put("runfilecount", upgradeStatus.getRunFileCount() + "");
        object.put("runfile", upgradeStatus.getRunFile() + "");
        object.put("filename", upgradeStatus.getFilename());
        object.put("upgradefinished", upgradeStatus.getUpgradeFinished() + "");

        object.put("skipErrtimes", upgradeStatus.getErrorTimes() + "");  //智能跳过报错次数
        object.put("isopenSkipErrCheck", upgradeStatus.getIsopenSkipErrCheck() + ""); //是否开启智能跳过报错检查
        object.put("executesql", Util.null2String(upgradeStatus.getExecutesql()));//当前执行的sql
        object.put("executesqlShow", Util.null2String(upgradeStatus.getExecutesqlShow()));
        object.put("errormessage", Util.null2String(upgradeStatus.getErrorbuffer()));
        return object;
    }

    /**
     * Examples: "x_upl.sql" and "x_ver.sql" give false; "a/languagepack/b.sql", "abc05.sql" and
     * "t05_x.sql" give true; "abc.sql" gives false.
     */
    public boolean isLanguageSql(String sqlPath) {
        if (sqlPath.endsWith("_upl.sql") || sqlPath.endsWith("_ver.sql")) {
            return false;
        }
        return sqlPath.contains("languagepack") || sqlPath.endsWith("05.sql") || sqlPath.contains("05_");
    }

    /**
     * A value of 1 moves the file locally and 0 asks the robot-upgrade service at ip to move it.
     * Any other value does nothing, and only IOException is caught.
     */
    public synchronized void moveFile(String fromFile, String toFile, String ip, int isMonitorMaster){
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
     * Same dispatch as moveFile: 1 deletes the file locally, 0 posts the path to the remote
     * service, and other values do nothing.
     */
    public synchronized void deleteFile(String deleteFilePath, String ip, int isMonitorMaster){
        try {
            if(isMonitorMaster == 1){
                FileManage.DeleteFile(deleteFilePath);
            }else if(isMonitorMaster == 0){
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("deleteFilePath", deleteFilePath);
                HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
            }
        } catch (IOException e) {
            logger.error("", e);
        }
    }


    /**
     * Reads each *_sqlList.txt under the project's change-info folder, saves one relation per
     * listed path that is a .sql file for the current database type, and copies the list into
     * change-info-history. Finally it deletes the whole change-info folder.
     */
    public JSONObject insertSqlFileRelation() throws Exception {
        SqlFileRelationMapper mapper = new SqlFileRelationMapper();

        try {
            String changeinfo = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + this.serverInfo.getProjectName() + File.separator + "change-info";
            List<String> list = UpFileUtil.getAllFilePath(changeinfo, "_sqlList.txt", false, false);

            for (String path : list) {
                File f = new File(path);
                // The history copy marks a list as loaded. If it exists, the list is skipped so
                // its relations are not inserted twice.
                File runnedF = new File(f.getAbsolutePath().replace("change-info", "change-info-history"));
                if (f.exists() && f.isFile() && f.getName().endsWith("_sqlList.txt")) {
                    if(runnedF.exists()){
                        logger.info("已加载过文件,不再重复插入数据库:" + f.getAbsolutePath());
                        continue;
                    }

                    String serverNameTemp = UpFileUtil.formatLinuxPath(path);
                    // Example: ".../change-info/svcA_sqlList.txt" gives the single-service name
                    // "svcA".
                    serverNameTemp = serverNameTemp.substring(serverNameTemp.lastIndexOf("/") + 1, serverNameTemp.indexOf("_sqlList.txt"));

                    List<String> sqlfileRecords = UpFileUtil.readTxtFileContent(path, true);
                    if(Util.isEmpty(sqlfileRecords)){
                        continue;
                    }

                    for (String s : sqlfileRecords) {
                        SqlFileRelation relation = new SqlFileRelation();
                        relation.setTaskId(this.taskId);
                        relation.setMergeServiceName(serverInfo.getServerName());
                        relation.setSingleServiceName(serverNameTemp);
                        relation.setSqlFilePath(s);
                        relation.setExectime(TimeUtil.getCurrentTimeString());
                        relation.setPgcodes(String.join(",",upProcess.getPgCodes()));
                        s = UpFileUtil.formatLinuxPath(s);
                        // Example with database type mysql: "a/mysql/x.sql" is saved with file
                        // name "x.sql", while "a/oracle/x.sql" and "a/mysql/x.txt" are not saved.
                        if (s.endsWith(".sql")&&s.contains("/"+dbType.orgindbType()+"/")&&s.indexOf("/")>=0) {
                            relation.setSqlFileName(s.substring(s.lastIndexOf("/")+1));
                            mapper.save2Em(relation);
                        }
                    }
                    UpFileUtil.copyFile(f,runnedF);
                }
            }
            UpFileUtil.deleteFileWithForce(changeinfo,true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("插入脚本关系记录失败" + e.getMessage());
        }

        return helper.successed("插入脚本关系记录成功");
    }


    /**
     * Removes from runfilelist every entry that is not a script, has already run, or no longer
     * exists. Each removal except non-scripts produces an execution log; a failed history lookup
     * throws and stops the run.
     */
    public void filterExecutedScripts(List<String> runfilelist, String runningDBName, String dbIp, Map<String, String> dbparamsMap, WSMsgBody wsMsgBody) throws Exception {
        boolean dontCheckData = UpSettingEnum.DONT_CHECK_DATA.encryptEquals("1");
        boolean dontCheckSqlData = UpSettingEnum.DONT_CHECK_SQL_DATA.encryptEquals("1");
        ExecuteSqlUtil executeSqlUtil = ExecuteSqlUtil.getInstance();
        List<SqlExecuteLog> sqlExecuteLogFilterList = new ArrayList<>();
        Iterator<String> iterator = runfilelist.iterator();
        int allSqlFileCnt = runfilelist.size();
        int cnt = 0;
        while (iterator.hasNext()) {
            cnt++;
            // Pending filter logs are written in chunks of 1,000 to keep the list small.
            if(sqlExecuteLogFilterList.size() >= 1000){
                this.insertSqlExecuteLogRecord(sqlExecuteLogFilterList);
                sqlExecuteLogFilterList.clear();
            }
            File sqlFile = new File(iterator.next());
            String sqlfilepath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
            String sqlfilename = sqlFile.getName();
            SqlExecuteLog sqlExecuteLog = this.createSqlExecuteLog(taskId, serverId, sqlfilepath, runningDBName, dbparamsMap, upgNames);
            // Only names ending in "sql" are checked, and "_et.sql" names are excluded. Example:
            // "a_et.sql" and "b.txt" are deleted from disk and from the list without a log.
            if (sqlfilename.endsWith("sql") && !sqlfilename.endsWith("_et.sql")) {
                JSONObject checkResJson = null;
                if(!dontCheckData){
                    checkResJson = executeSqlUtil.getExecuteHistory(sqlfilename, runningDBName, dbIp, dbType.orgindbType(), ExecutedSqlInfo.RecordTypeEnum.FILE_RECORD);
                    if(checkResJson.getIntValue("status") == 0){
                        throw new Exception("判断脚本历史执行情况失败："+checkResJson.get("message"));
                    }
                }
                if(!dontCheckSqlData){
                    // The SQL-record lookup runs only when it is enabled and the file-record
                    // lookup either was not made or did not find the script.
                    if(checkResJson == null || !checkResJson.getBoolean("checkResult")){
                        checkResJson = executeSqlUtil.getExecuteHistory(sqlfilename, runningDBName, dbIp, dbType.orgindbType(), ExecutedSqlInfo.RecordTypeEnum.SQL_RECORD);
                        if(checkResJson.getIntValue("status") == 0){
                            throw new Exception("判断脚本历史执行情况失败："+checkResJson.get("message"));
                        }
                    }
                }
                // A script found in history is moved to the data tree and logged with the kind of
                // record that matched. It is removed from the list so it never runs.
                if (checkResJson!=null && checkResJson.getBoolean("checkResult")) {
                    FileManage.moveFileTo(sqlExecuteLog.getSqlfileSourceFullPath(), sqlExecuteLog.getSqlfileDestFullPath());
                    String currentContent = "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。";
                    currentContent += checkResJson.getIntValue("recordType") == ExecutedSqlInfo.RecordTypeEnum.FILE_RECORD.getCode() ? "data目录已存在该脚本。" : "数据库已执行该脚本。";
                    webSocket.send(wsMsgBody.change(this.currentOperation, currentContent), UpTask.targetPage, 10);
                    sqlExecuteLog.setMessage(currentContent + checkResJson.getString("message")+"，不再执行");
                    sqlExecuteLogFilterList.add(sqlExecuteLog);
                    iterator.remove();
                    continue;
                }else {
                    // A script with no history that is missing on disk is logged and removed.
                    // Other scripts stay in the list to run.
                    if(!sqlFile.exists()){
                        String currentContent = "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。";
                        currentContent +="未发现需要执行的脚本文件。路径："+sqlFile.getAbsolutePath();
                        webSocket.send(wsMsgBody.change(this.currentOperation, currentContent), UpTask.targetPage, 10);
                        sqlExecuteLog.setMessage(currentContent + (checkResJson == null ? "" : checkResJson.getString("message"))+"，不再执行");
                        sqlExecuteLogFilterList.add(sqlExecuteLog);
                        iterator.remove();
                    }
                }

                // Sends a progress message every 200 files and once at the last file.
                if (cnt % 200 == 0 || cnt == allSqlFileCnt) {
                    webSocket.send(wsMsgBody.change(this.currentOperation, "正在检查" + sqlfilename + "，第(" + cnt + "/" + allSqlFileCnt + ")个脚本。"), UpTask.targetPage, 10);
                }
            } else {
                uplogger.info("文件不是需要执行的sql文件，跳过：" + sqlfilename);
                UpFileUtil.deleteFileWithForce(sqlExecuteLog.getSqlfileSourceFullPath(), false);
                iterator.remove();
            }
        }
        if(sqlExecuteLogFilterList.size()>0){
            this.insertSqlExecuteLogRecord(sqlExecuteLogFilterList);
            sqlExecuteLogFilterList.clear();
        }
        uplogger.info("数据库" + runningDBName + "（" + dbIp + "）脚本过滤结束，共过滤了" + (allSqlFileCnt - runfilelist.size()) + "条无需执行的脚本");
    }

    /**
     * Sorts by file name only, ignoring directories. Names starting with a digit come first, then
     * ordinary scripts, then 05 scripts, then "sql…12.sql" files, then _ver.sql and _up.sql; ties
     * are broken alphabetically.
     */
    public void sortScriptFiles(List<String> runfilelist){
        Collections.sort(runfilelist, new Comparator<String>() {
            public int compare(String s1, String s2) {
                String p1 = s1.substring(UpFileUtil.formatLinuxPath(s1).lastIndexOf("/") + 1);
                String p2 = s2.substring(UpFileUtil.formatLinuxPath(s2).lastIndexOf("/") + 1);
                // Examples: "a.sql" ranks 1, "b05.sql" 2, "sql12.sql" 3 and "x_up.sql" 4. Unlike
                // isLanguageSql, a languagepack directory does not change the rank.
                int numP1 = p1.endsWith("_ver.sql") || p1.endsWith("_up.sql") ? 4 : (p1.endsWith("12.sql") && p1.startsWith("sql") ? 3 : ((p1.endsWith("05.sql") || p1.contains("05_")) ? 2 : 1));
                int numP2 = p2.endsWith("_ver.sql") || p2.endsWith("_up.sql") ? 4 : (p2.endsWith("12.sql") && p2.startsWith("sql") ? 3 : ((p2.endsWith("05.sql") || p2.contains("05_")) ? 2 : 1));
                // A leading digit overrides every other rank; for example, "1_x_up.sql" ranks 0
                // and runs before "a.sql".
                numP1 = Character.isDigit(p1.charAt(0)) ? 0 : numP1; // 带数字的文件优先执行
                numP2 = Character.isDigit(p2.charAt(0)) ? 0 : numP2;

                // 通过多语言脚本后置、自定义sql后置、_ver.sql和_up.sql置后规则递增排序
                if (numP1 - numP2 > 0) return 1;
                else if (numP1 - numP2 < 0) return -1;
                else return p1.compareTo(p2);
            }
        });
    }
}
