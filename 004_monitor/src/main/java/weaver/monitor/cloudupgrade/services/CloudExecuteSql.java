/*
 * Runs one service's database upgrade scripts on its own thread. run() gathers the script names
 * requested by change-info lists, picks the database type from the status directory name, and
 * opens a service connection and a common-database connection. It then moves scripts for other
 * database types to data and reads each remaining .sql file line by line, splitting statements on
 * lines that are exactly "GO" or ";". Each statement goes to the common database, a plain
 * Statement or the sharding manager, depending on file name and sharding type. Progress, the
 * failing file and line, and the pending statement are kept in a CloudSqlUpgradeStatus shared
 * through CloudTaskManager, so a later "continue" or "retry" run can resume there. Finished files
 * are timed, archived and moved from sqlupgrade to data; errors go to a daily log and to a page
 * over WebSocket.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.SqlFileLogInfo;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExecuteCacheMapper;
import weaver.monitor.cloudupgrade.mappertable.repository.SqlFileLogInfoRepository;
import weaver.monitor.cloudupgrade.mappertable.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.db.AppDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingSqlResult;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlExecuteCacheRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.SqlExecuteCache;
import weaver.monitor.upgrade.domain.repository.ScriptRepository;
import weaver.monitor.upgrade.microup.FileManage;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.WebSocketSender;

public class CloudExecuteSql implements Runnable {

    /**
     * Total number of script paths found for the current database directory. runFile below is the
     * 1-based position of the script being handled. Both are copied into upgradeStatus for
     * progress display.
     */
    private int runFileCount = 0;
    private int runFile = 0;
    /**
     * Connection to the service's own database, opened in run() by
     * getCloudUpgradeConnection(serverId). commondb_jdbc_conn is the common-database connection.
     * Both are null until run() opens them, and both are closed in run()'s finally block.
     */
    Connection jdbc_conn = null;
    Connection commondb_jdbc_conn = null;

    /**
     * Reader for the script file currently being executed. It is stored under "stream" in
     * connectMagager each time a new file is opened, and closed after each file and again in
     * run()'s finally block.
     */
    BufferedReader is = null;
    private String serverId;
    private String taskId;
    /**
     * Root prefix of the daily error logs. The current date string and ".log" are appended
     * directly to it, so the constant itself must end with a path separator for the log to land
     * inside that directory.
     */
    private String SYSUPGRADELOG;

    private String targetPage;
    private String operationType;
    private WebSocketBody body = new WebSocketBody();
    private String dbname;

    private DBTypeEnum dbType;
    private String logpath = "";
    TaskManager taskManager = TaskManager.getInstance();
    /**
     * HTML-formatted text of the last statement error. printLog rebuilds it on each call, and
     * run() then copies it into upgradeStatus for the page to show.
     */
    private StringBuffer errorbuffer = new StringBuffer();

    private HashMap<String, String> closedrtrigger = new HashMap<String, String>();
    private String packageno = "";

    /**
     * Filled by setRunnedFileList from CLOUD_UP_SQLFILELOGINFO and only ever tested with
     * contains() against a bare file name, so duplicate entries do no harm.
     */
    private List runedSqlList = new ArrayList();//当前微服务数据库已经执行过的sql脚本信息
    private Set cloudClientSignedSqlList = new HashSet();//当前任务中云端签章指定跳过的脚本

    /**
     * Writes one timing row per processed script through insertExecuteTime, to both targets the
     * repository offers.
     */
    private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();

    /**
     * Per-task, per-service status object taken from CloudTaskManager. Every progress, error and
     * resume value is written here and pushed back with updateStatusByTaskIdAndServerName, which
     * run() calls after each statement.
     */
    private CloudSqlUpgradeStatus upgradeStatus;

    /**
     * Keys "jdbc", "commondb_jdbc_conn" and "stream" give the status object access to the live
     * connections and reader. run() overwrites the null values stored by the constructor once the
     * real resources exist.
     */
    HashMap<String, Object> connectMagager = new HashMap<String, Object>();
    HashMap<String, Object> commondb_connectMagager = new HashMap<String, Object>();

    /**
     * Raw text of the last statement sent for execution. executesqlShow is the same lines joined
     * with "<br>" for display. Both are saved into upgradeStatus so a retry can re-run the exact
     * statement.
     */
    private StringBuffer executesql = new StringBuffer();
    private StringBuffer executesqlShow = new StringBuffer();

    /**
     * Matches trailing whitespace and semicolons at the end of a string, ignoring case.
     */
    private Pattern sqlPattern = Pattern.compile("([\\s;]+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches text that starts with "create sequence" followed by whitespace, ignoring case and
     * leading spaces.
     */
    private final Pattern sequencePattern = Pattern.compile("^\\s*create\\s+sequence\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a delimiter directive line, optionally prefixed by "--" and with an optional "=",
     * capturing the new delimiter token in group 2.
     */
    public static final Pattern delimP = Pattern.compile("^\\s*(--)?\\s*delimiter\\s*=?\\s*([^\\s]+)+\\s*.*$", Pattern.CASE_INSENSITIVE);

    /**
     * Passed as the last argument to checkSqlError whenever a statement fails, alongside the error
     * text, file name, database directory and statement.
     */
    private ArrayList<HashMap<String, String>> skipSqlList = null;

    private UpServerInfo serverInfo;

    public boolean checksqlname = true; //是否跳过文件名以skipsqlfilename中前缀开头的SQL文件

    /**
     * Name prefixes of scripts to skip when checksqlname is true. Blank entries are ignored, and a
     * script whose name starts with any entry is moved to data without running.
     */
    private List<String> skipsqlfilename = new ArrayList<String>();

    private String currentProcess;
    private String projectName;
    private float percent;
    private int index;
    private int total;

    /**
     * Static Spring-managed template shared by the static helpers and by run(). It reads
     * CLOUD_UP_SQLFILELOGINFO and also receives each statement from cloudup...up.sql scripts.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Counted down once in run()'s finally block when non-null, so a waiting thread is released
     * whether the run succeeds or fails.
     */
    private CountDownLatch latch = null;
    private JSONObject messageObj;

    public boolean isFullUgradeFlag = false;//是否全量升级标识

    /**
     * Formats are per instance and only used inside moveSqlFileToTargetDir, which is synchronized.
     * sdf gives the yyyyMMdd day folder; sdfSecond gives the millisecond timestamp in archived
     * file names.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat sdfSecond = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");

    /**
     * 移动sql脚本文件到指定目录存放；用来归档处理
     */
    public synchronized boolean moveSqlFileToTargetDir(File sqlfile, String serverName, boolean isCommonDb, boolean isSignSkip) {
        // Returns true only when main_db and the product name are both found, the source file
        // exists, and the target file exists after PropUtil.copy. Every other outcome, including
        // any exception, returns false.
        try {
            CloudMonitorRecordSet monitorRecordSet = new CloudMonitorRecordSet();
            //通过serverName获取main_db
            String main_db = monitorRecordSet.getMainDbByServerName(serverName);
            if(null == main_db) {
                CloudUpgradeLogger.info("---当前服务无法获取Main_db,serverName:" + serverName);
                return false;
            }

            //获取年月日作为文件夹
            String dayDirName = sdf.format(new Date());
            //按 日期/产品名 目录存放，文件名为 产品名_main_db_时间.sql
            String productName = monitorRecordSet.getProductByServerName(serverName);
            if(null == productName) {
                CloudUpgradeLogger.info("---当前服务无法获取 productName,serverName:"+ serverName);
                return false;
            }

            // Archive layout is executed_sql_store/<yyyyMMdd>/<productName>, created on demand
            // with mkdirs.
            String prefixPath = CloudConstant.executed_sql_store + File.separator + dayDirName + File.separator + productName;
            CloudUpgradeLogger.info("-moveSqlFileToTargetDir 需要存放的脚本文件目录为:"+ prefixPath);
            File targetFileDir = new File(prefixPath);
            if(!targetFileDir.exists()) {
                targetFileDir.mkdirs();
            }

            //移动文件到执行的目录中
            if(null != sqlfile && sqlfile.exists()) {
                String endPrefix = ".sql";
                if(isSignSkip) {
                    endPrefix = "_signSkip.sql";
                }
                // Target name is product_main_db_timestamp.sql, or product_eteams_timestamp.sql
                // for common-database files. A sign-skipped file ends in "_signSkip.sql" instead.
                // Example: product "p", main_db "m", isSignSkip true gives
                // p_m_<timestamp>_signSkip.sql under the day/product folder.
                String targeFileName = prefixPath + File.separator + productName + "_" + main_db +"_" + sdfSecond.format(new Date()) + endPrefix;
                if(isCommonDb) {
                    targeFileName = prefixPath + File.separator + productName + "_eteams_" + sdfSecond.format(new Date()) + endPrefix;
                }
                // The source path is left as is here; run() moves the source into the data tree
                // separately after archiving.
                PropUtil.copy(sqlfile.getAbsolutePath(), targeFileName);

                if(new File(targeFileName).exists()) {
                    CloudUpgradeLogger.info("---文件拷贝成功targeFileName："+ targeFileName +"//存在");
                    return true;
                } else {
                    CloudUpgradeLogger.info("targeFileName拷贝文件失败");
                    return false;
                }
            } else {
                CloudUpgradeLogger.info("传入的sqlfile不是一个文件，请核查:"+ sqlfile);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("moveSqlFileToTargetDir--->执行过程抛出异常");
            return false;
        }
    }

    /**
     * 控制前端脚本是否执行
     * @return: true 不执行   false 执行
     */
    public boolean controlExecuteSqlFlag() {
        // Returns true, meaning do not execute, only when the file exists and its executeFlag
        // trims to "0". A missing file, a missing or empty value, any other value or an exception
        // all return false, so scripts run by default. run() reads this once and applies it only
        // to files whose names start with "sql".
        File configPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar + "cloudversionupgrade" + File.separator + "config" + File.separator + "executeSqlConfig.properties");
        if(null != configPath && configPath.exists() && configPath.isFile()) {
            CloudUpgradeLogger.info("--开始解析文件，获取是否执行 0 不执行  1 执行");
            Properties properties = PropUtil.getProperties(configPath);

            try {
                String value = properties.getProperty("executeFlag");
                CloudUpgradeLogger.info("--是否执行 0 不执行  1 执行value："+ value);
                if(null == value || value.length() < 1) {
                    return false;
                }

                if("0".equals(value.trim())) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                CloudUpgradeLogger.info("--获取是否执行脚本配置异常"+ e.toString());
                return false;
            }
        } else {
            CloudUpgradeLogger.info("--未读取到是否执行脚本的配置文件，返回false,默认执行");
            return false;
        }
    }

    /**
     * Inserts a CloudSqlExecuteStop row when run() or removeOtherDBFiles fails, recording task,
     * service, time and message.
     */
    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();

    /**
     * Each param goes through Util.null2String, so absent keys become empty strings. An
     * operationType of "continue" or "retry" makes run() resume inside the recorded error file.
     * isFullUgradeFlag changes which files are filtered by changeSqlFileList.
     */
    public CloudExecuteSql(Map<String, Object> params, JSONObject object, Boolean isFullUgradeFlag) {

        this.taskId = Util.null2String(params.get("taskId"));
        this.serverId = Util.null2String(params.get("serverId"));
        this.operationType = Util.null2String(params.get("operationType"));
        this.targetPage = Util.null2String(params.get("targetPage"));
        UpServerInfo upServerInfo = new UpServerInfo();
        upServerInfo.setServerId(Util.null2String(params.get("serverId")));
        upServerInfo.setServerName(Util.null2String(params.get("servername")));
        this.projectName = Util.null2String(params.get("servername"));
        this.messageObj = object;
        this.serverInfo = upServerInfo;
        this.dbname = new UpMicroServerManager().getDbNameByServerName(this.serverInfo.getServerName());
        // The status comes from CloudTaskManager by task and service name, so other objects for
        // the same pair see the same progress and error data.
        this.upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(this.taskId, this.projectName);

        this.isFullUgradeFlag = isFullUgradeFlag;

        // The connections and reader are still null at this point; run() puts the opened objects
        // under the same keys later.
        this.connectMagager.put("jdbc", this.jdbc_conn);
        this.connectMagager.put("commondb_jdbc_conn", this.commondb_jdbc_conn);
        this.connectMagager.put("stream", is);

        SYSUPGRADELOG = CloudConstant.sysupgradeLogRootPath;

        this.upgradeStatus.setConnectMagager(connectMagager);
    }

    /**
     * Builds a fresh object on every call from CloudMessage's static counters. It is embedded as
     * "messageObj" in every WebSocket payload this class sends.
     */
    public JSONObject getMessageObj(){
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode", CloudMessage.getTotalNode());
        messageObj.put("upgradeingServer",CloudMessage.getUpgradeingServer());
        messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode());
        messageObj.put("waitServer",CloudMessage.getWaitServer());
        messageObj.put("waitNode",CloudMessage.getWaitNode());
        messageObj.put("successServer", CloudMessage.getSuccessServer());
        messageObj.put("successNode",CloudMessage.getSuccessNode());
        messageObj.put("failedServer",CloudMessage.getFailedServer());
        messageObj.put("failedNode",CloudMessage.getFailedNode());
        return messageObj;
    }

    /**
     * Same setup as the other constructor, minus messageObj. isFullUgradeFlag keeps its default
     * false, so every script must be named in changeSqlFileList before any of its statements run.
     */
    public CloudExecuteSql(Map<String, Object> params) {

        this.taskId = Util.null2String(params.get("taskId"));
        this.serverId = Util.null2String(params.get("serverId"));
        this.operationType = Util.null2String(params.get("operationType"));
        this.targetPage = Util.null2String(params.get("targetPage"));
        UpServerInfo upServerInfo = new UpServerInfo();
        upServerInfo.setServerId(Util.null2String(params.get("serverId")));
        upServerInfo.setServerName(Util.null2String(params.get("servername")));
        this.projectName = Util.null2String(params.get("servername"));
        this.serverInfo = upServerInfo;
        this.dbname = new UpMicroServerManager().getDbNameByServerName(this.serverInfo.getServerName());
        this.upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(this.taskId, this.projectName);

        this.connectMagager.put("jdbc", this.jdbc_conn);
        this.connectMagager.put("commondb_jdbc_conn", this.commondb_jdbc_conn);
        this.connectMagager.put("stream", is);

        SYSUPGRADELOG = CloudConstant.sysupgradeLogRootPath;

        this.upgradeStatus.setConnectMagager(connectMagager);
    }

    /**
     * e10没有数据库脚本执行插入前端数据库
     */
    public static void executeE10FrontSql(String serverName) {
        // Runs version-insert scripts against the jdbcTemplate database for a service that has no
        // database of its own.
        CloudMonitorRecordSet monitorRecordSet = new CloudMonitorRecordSet();
        String package_name = monitorRecordSet.getPackageNameByServerName(serverName);
        // With no package name, a fixed placeholder is used so the name match below still has a
        // second term to test.
        if(null == package_name || package_name.length() < 1) {
            package_name = "XXXXXXXX";
        }

        //获取前端数据库版本升级脚本目录
        String sqlExecutePublicPath = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName+ File.separator + "sqlupgrade"+ File.separator +"Mysql";
        CloudUpgradeLogger.info("没有数据库的服务执行版本插入sqlExecutePublicPath:"+ sqlExecutePublicPath);
        File mysqlDirPath = new File(sqlExecutePublicPath);
        if(mysqlDirPath.exists() && mysqlDirPath.isDirectory()){
            //获取本服务对应的脚本
            File[] files = mysqlDirPath.listFiles();
            if(null != files && files.length > 0) {
                for (File dateFile : files) {
                    if(dateFile.isDirectory()) {
                        File[] sqlFile = dateFile.listFiles();
                        for(File file : sqlFile) {
                            // A file qualifies when its name contains "cloud" and also contains
                            // either the server name or the package name.
                            if(file.isFile() && file.getName().contains("cloud")){
                                if(file.getName().contains(serverName) || file.getName().contains(package_name)){
                                    executeFrontVersion(file);
                                }
                            }
                        }
                    } else {
                        if(dateFile.isFile() && dateFile.getName().contains("cloud")){
                            if(dateFile.getName().contains(serverName) || dateFile.getName().contains(package_name)){
                                executeFrontVersion(dateFile);
                            }
                        }
                    }
                }
            }
        } else {
            CloudUpgradeLogger.info("---sqlExecutePublicPath路径不是一个文件夹，请核查脚本抽取过程:"+ sqlExecutePublicPath);
        }
    }

    /**
     * e10前端脚本执行
     * @param file
     */
    public static void executeFrontVersion(File file) {
        // Reads the whole file as UTF-8, joined with "\n" and trimmed, so the file must hold
        // exactly one statement. Example: "insert into t values(1);\n" becomes "insert into t
        // values(1)" after trimming and dropping the final ";". Read errors are only printed,
        // leaving whatever text was read so far.
        String sqlExe = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            CloudUpgradeLogger.info("--开始执行前端脚本执行变更up_ecologyuplist中的版本");
            BufferedReader br = new BufferedReader(isr);
            // 读取文件数据
            String line = "";
            while ((line = br.readLine()) != null) {
                sqlExe = sqlExe + line + "\n";
            }
            sqlExe = sqlExe.trim();
            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            // 文件没找到处理
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // 错误类型不支持
            e.printStackTrace();
        } catch (IOException e) {
            // 读文件时出错
            e.printStackTrace();
        }
        CloudUpgradeLogger.info("--开始向前端数据库中执行变更版本语句sqlExe:"+ sqlExe);
        // Runs only when the text is non-empty and ends in ";". Update failures are logged with
        // the statement and not rethrown, so the caller never sees them.
        if(sqlExe.length() > 0 && sqlExe.endsWith(";")) {
            try {
                //去掉;号
                jdbcTemplate.update(sqlExe.substring(0, sqlExe.length() - 1));
            } catch (Exception e) {
                CloudUpgradeLogger.info("---脚本执行异常:"+ sqlExe.substring(0, sqlExe.length() - 1));
            }
        } else {
            CloudUpgradeLogger.info("---脚本读取异常sqlExe:"+ sqlExe);
        }
    }

    /**
     * 查询已经执行过的脚本信息
     * @param serverName
     */
    public void setRunnedFileList(String serverName) {
        // For each ServerInfo with a non-blank id, every sqlfileName recorded for that server_id
        // is appended to runedSqlList. run() then skips scripts whose bare name is in that list.
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
        CloudUpgradeLogger.info("从运维平台up_sqlfileloginfo表获取已执行过的脚本信息list.size:"+ list.size());
        if(null != list && list.size() > 0) {
            for(ServerInfo info : list) {
                String serverId = info.getId();
                if(null == serverId || serverId.length() < 1){
                    continue;
                }

                // Parameterised by server_id; several servers under one name add their rows in
                // turn.
                String query_Sql = " select sqlfileName from CLOUD_UP_SQLFILELOGINFO where server_id=? ";
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, serverId);
                if(null != mapList && mapList.size() > 0) {
                    for(int i=0; i<mapList.size(); i++) {
                        Map<String, Object> nameMap = mapList.get(i);
                        if(null != nameMap && nameMap.size() > 0) {
                            // Concatenating with "" turns a null column value into the string
                            // "null" rather than failing.
                            String sqlfileName = nameMap.get("sqlfileName")+"";
                            this.runedSqlList.add(sqlfileName);
                        }
                    }
                } else {
                    CloudUpgradeLogger.info("setRunnedFileList--->query_Sql未查询获取到结果" + query_Sql +"///serverName:"+ serverName);
                }
            }
        }
    }

    /**
     * 处理e10-allinone-intcenter服务第一次升级脚本
     * @return 需要额外执行的脚本文件名
     */
    public static Set<String> specialHandleAllinoneSql() {
        // Returns the names of every entry in a fixed directory, or an empty set when that path is
        // not a directory. run() adds these names to needExecuteSqlSet so the
        // e10-allinone-intcenter service executes them.
        Set<String> keySetAllinone = new HashSet<String>();
        String sqlDirPath = "/opt/e-monitor/cloudversionupgrade/allinoneExecuteSql";
        File dirFile = new File(sqlDirPath);
        if(dirFile.isDirectory()){
            File[] files = dirFile.listFiles();
            if(files.length > 0){
                for(File file : files){
                    keySetAllinone.add(file.getName());
                }
            }
        }
        return keySetAllinone;
    }

    private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

    public void run() {
        CloudUpgradeLogger.info("---开始单独线程执行脚本:"+ this.projectName);

        //获取本次升级包中的changeSqlFileList.txt,解析放到set集合中，如果没有change-info文件夹则是全量升级。
        String changaeSqlFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + this.taskId + File.separator + "ecology"+
                File.separator + this.projectName + File.separator + "change-info";
        // Each version subfolder of change-info contributes the names in its
        // changeSqlFileList.txt. Their union is needExecuteSqlSet, the only list of scripts whose
        // statements are actually executed.
        File changeInfoDir = new File(changaeSqlFilePath);

        CloudUpgradeLogger.info("changaeSqlFilePath--changeInfo路径若不存在则为全量升级，不执行脚本-:"+ changaeSqlFilePath);
        // Stays empty when change-info is absent. Then no statement passes the set check further
        // down, yet each file is still timed, recorded and moved to data.
        Set<String> needExecuteSqlSet = new HashSet<>();//本次需要执行的脚本名称增量升级包中解析出
        if(null != changeInfoDir && changeInfoDir.isDirectory()) {
            CloudUpgradeLogger.info("--存在changeinfo路径，查找需要执行的sql");
            File[] versionDir = changeInfoDir.listFiles();
            if(null != versionDir && versionDir.length > 0){
                for(File fileVersionDir : versionDir){
                    if(null != fileVersionDir && fileVersionDir.isDirectory()){
                        //循环读取每个文件中需要执行的sql信息
                        String fileSqlPath = fileVersionDir.getAbsoluteFile() + File.separator + "changeSqlFileList.txt";
                        CloudUpgradeLogger.info("读取该文件fileSqlPath:"+ fileSqlPath);
                        //获取fileName脚本文件中，需要执行的脚本名称
                        Set<String> sqlSet = CloudGetSqlByTxt.getSqlFileSetByPath(fileSqlPath);
                        if(null != sqlSet && sqlSet.size() > 0) {
                            for(String sqlFileName : sqlSet) {
                                CloudUpgradeLogger.info("---读取路径"+ fileSqlPath +"下，需要执行的脚本名称为："+ sqlFileName);
                                needExecuteSqlSet.add(sqlFileName);
                            }
                        }
                    }
                }
            } else {
                CloudUpgradeLogger.info("--存在changeinfo,但未获取到changeinfo下的版本号文件夹"+ changeInfoDir.getAbsolutePath());
            }
        } else {
            CloudUpgradeLogger.info("--不存在changeinfo路径，是全量升级包");
        }

        if(null != needExecuteSqlSet && needExecuteSqlSet.size() > 0){
            for(String needExecuteSqlName : needExecuteSqlSet){
                CloudUpgradeLogger.info("---needExecuteSqlSet:-"+ needExecuteSqlName);
            }
        }

        // -1 is kept for weaver-im services or when the lookup throws. Types -1, 0 and 4 get plain
        // Statements. Types 1, 2 and 3 send statements through weaverShardingUpdateManager.
        int shardingType = -1;
        try {
            if(!projectName.contains("weaver-im")) {
                shardingType = this.weaverShardingUpdateManager.getShardingInfo(projectName);
                CloudUpgradeLogger.info("shardingType:" + shardingType);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            CloudUpgradeLogger.info("----");
        }

        // Evaluated once per run; editing the properties file mid-run has no effect until the next
        // run.
        boolean executeSqlConfigFlag = controlExecuteSqlFlag();

        String sqlexecuteDir_em = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + this.projectName + File.separator + "sqlupgrade";
        SqlFileMatchRepositoryImpl ruleMatchRepository = new SqlFileMatchRepositoryImpl();
        new SqlExecuteCacheRepositoryImpl();
        ScriptRepository scriptRepository = new ScriptRepositoryImpl();
        // Defaults to "1". With "0", only runedSqlList decides skipping. Any other value also
        // skips scripts already in the data tree and scripts signed for skipping in this task.
        String checkdata = Util.null2String(PropUtil.getProperties(CloudConstant.configRootPath + "upgradesetting.properties", "checkdata"), "1");
        CloudUpgradeLogger.info("checkData:"+ checkdata);

        runFile = 0;
        new CloudDBUtilsE10();
        // After trimming, a line equal to "GO" or ";", ignoring case, ends the statement, and that
        // line is not added to it. A line like "drop table t;" does not end a statement; it keeps
        // accumulating until a line holding only ";" or "GO".
        String linepara1 = "GO";
        String linepara3 = ";";
        Statement statement = null;
        CloudUpgradeLogger.info("projectName:"+ this.projectName);

        // Names from the special directory join needExecuteSqlSet, so those files pass the
        // changeSqlFileList check.
        if(projectName.contains("e10-allinone-intcenter")){
            CloudUpgradeLogger.info("开始对e10-allinone服务第一次升级做特殊脚本修改");
            Set<String> specialSet = specialHandleAllinoneSql();
            CloudUpgradeLogger.info("needExecuteSqlSet.size:"+ needExecuteSqlSet.size()+ "///specialSet:"+ specialSet.size());
            if(null != specialSet && specialSet.size() > 0){
                for(String fileName : specialSet){
                    needExecuteSqlSet.add(fileName);
                }
            }
        }

        Statement commondbStatement = null;
        // dbType stays null when the directory name mentions none of the three. It is only
        // consulted for MySQL reconnects and the Oracle commit in finally.
        if(this.upgradeStatus.getDbDirName().toLowerCase().contains("mysql")) {
            dbType = DBTypeEnum.MYSQL;
        } else if(this.upgradeStatus.getDbDirName().toLowerCase().contains("sqlserver")) {
            dbType = DBTypeEnum.SQLSERVER;
        } else if(this.upgradeStatus.getDbDirName().toLowerCase().contains("oracle")) {
            dbType = DBTypeEnum.ORACLE;
        }
        try {
            // 获取并选择数据库
            AppDbService.getInstance();
            // Opening either connection can throw. That lands in the outer catch, which records a
            // stop entry and cleans this task's upgrade records.
            jdbc_conn = new CloudDBUtilsE10().getCloudUpgradeConnection(this.serverId);
            commondb_jdbc_conn = new CloudDBUtilsE10().getCommondbConnection();
            Map<String, String> paramsMap = null;
            paramsMap = new HashMap<>();
            paramsMap.put("servername", projectName);
            paramsMap.put("serverId", serverId);
            // Replaces the null entries stored by the constructor, so the status object now
            // reaches the real connections.
            connectMagager.put("jdbc", jdbc_conn);
            connectMagager.put("commondb_jdbc_conn", commondb_jdbc_conn);

            // For sharding types 1 to 3 both Statements stay null, since their statements go
            // through the sharding manager instead.
            if(shardingType == -1 || shardingType == 4 || shardingType == 0) {
                statement = this.jdbc_conn.createStatement();
                commondbStatement = commondb_jdbc_conn.createStatement();
            }
            // Labeled block: "break errorline" on a blocking error skips the rest of the files and
            // the final status calculation, but the finally block still updates the status and
            // closes resources.
            errorline: {
                // Resume position is read first from the status key values and falls back to the
                // status fields. A blank errorline counts as 0, which matches no line.
                String errorfile = this.upgradeStatus.getKeyValue("errorfile");
                int errorline = Util.isBlank(this.upgradeStatus.getKeyValue("errorline")) ? 0 : Integer.valueOf(this.upgradeStatus.getKeyValue("errorline"));
                CloudUpgradeLogger.info("upgradeStatus:"+this.upgradeStatus.servername+ "///" + this.upgradeStatus.getErrorline() + "///FS");
                if (Util.isBlank(errorfile)) {
                    errorfile = this.upgradeStatus.getErrorfile();
                }
                if (errorline == 0) {
                    errorline = this.upgradeStatus.getErrorline();
                }
                //去掉其他数据库值
                this.removeOtherDBFiles(this.upgradeStatus.getOtherDbtypeList(this.serverId));

                CloudUpgradeLogger.info("用不到的数据库类型脚本移动到data成功upgradeStatus.getDbDirName() ："+this.upgradeStatus.getDbDirName());

                // Scripts for other database types have just been moved to data, so this list
                // holds only the current database directory's files under sqlupgrade.
                List<String> runfilelist = UpFileUtil.getAllFilePath(sqlexecuteDir_em, "/" + this.upgradeStatus.getDbDirName() + "/", true, false);
                CloudUpgradeLogger.info("---需要执行的脚本数量为:"+ runfilelist.size() +"///sqlexecuteDir_em:"+ sqlexecuteDir_em);
                try {
                    this.runFileCount = runfilelist.size();
                    this.upgradeStatus.setRunFileCount(runFileCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String executestr = "";
                String sqlstr = "";
                boolean fullsql = false;

                // An empty or null list takes the else branch, which marks the service finished
                // without reading any file.
                if (runfilelist != null && runfilelist.size() > 0) {
                    // Status code 2 is written before the loop, 1 when a blocking error stops it,
                    // and 0 when the loop ends or nothing is found.
                    this.upgradeStatus.changeUpgradeStatus(2, logpath, 0, 0, "", "");
                    this.setRunnedFileList(this.projectName);
                    Set<String> temp_set = ruleMatchRepository.querySignedByTaskIdInEm(this.taskId);
                    if(temp_set != null) {
                        this.cloudClientSignedSqlList.addAll(temp_set);
                    }
                    CloudUpgradeLogger.info("已执行过的数据库脚本数量为:"+ this.runedSqlList.size());
                    //按文件的名字排序
                    Collections.sort(runfilelist, new Comparator<String>() {
                        @Override
                        public int compare(final String first, final String second) {
                            // Sorts only on the text from the last "/" on, so directories do not
                            // affect order and comparison is plain string order. Example:
                            // "/sql10.sql" sorts before "/sql9.sql" because '1' < '9'.
                            final String name1 = first.substring(UpFileUtil.formatLinuxPath(first).lastIndexOf("/"));
                            final String name2 = second.substring(UpFileUtil.formatLinuxPath(second).lastIndexOf("/"));
                            return name1.compareTo(name2);
                        }
                    });

                    // Labeled loop over the sorted script paths; each pass handles exactly one
                    // file.
                    fileLoop:for (int i = 0; i < runfilelist.size(); i++) {
                        runFile = i + 1;//当前执行脚本所属位置
                        upgradeStatus.setRunFile(runFile);
                        String sqlfilepath = UpFileUtil.formatLinuxPath(Util.null2String(runfilelist.get(i)));

                        // Target path mirrors the source with "/sqlupgrade/" swapped for "/data/".
                        // Example: .../proj/sqlupgrade/Mysql/a.sql becomes
                        // .../proj/data/Mysql/a.sql.
                        String sqlfilename = sqlfilepath.substring(sqlfilepath.lastIndexOf("/")+1);
                        String runningsqlfile_em = sqlfilepath;
                        String runedsqlfile_em = sqlfilepath.replace("/sqlupgrade/", "/data/");
                        upgradeStatus.setFilename(sqlfilename);
                        // Only names ending in "sql" are read. Any other entry is removed in the
                        // else branch at the end of this file loop.
                        String currentContent = "";
                        //对执行过的sql文件和跳过的动作一起处理
                        if (sqlfilename.endsWith("sql")) {

                            // Skipped files take "continue" before insertExecuteTime, so they get
                            // no new timing row.
                            if("0".equals(checkdata)) {
                                //不校验data目录，只按数据库中已执行的脚本跳过，并移到data目录
                                if(this.runedSqlList.contains(sqlfilename)) {
                                    FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);
                                    currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。数据库已执行该脚本。";
                                    CloudUpgradeLogger.info(currentContent);
                                    continue;
                                }
                            } else {
                                //data目录已存在的脚本跳过
                                if (sqlfilename.endsWith("sql") && (new File(runedsqlfile_em)).exists()) {

                                    // The copy already in data counts as executed; the source is
                                    // moved over it so it is not listed again.
                                    FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);

                                    currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。data目录已存在该脚本。";
                                    CloudUpgradeLogger.info(currentContent);
                                    continue;
                                }

                                //数据库已执行过的脚本
                                if(this.runedSqlList.contains(sqlfilename)) {
                                    //move到data下面
                                    FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);
                                    currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。数据库已执行该脚本。";
                                    CloudUpgradeLogger.info(currentContent);
                                    continue;
                                }
                                
                                // Signed-skip files are moved to data and also archived with the
                                // "_signSkip" suffix. Names containing "common" use the
                                // common-database naming.
                                if(this.cloudClientSignedSqlList.contains(sqlfilename)) {//云端签章指定的跳过
                                    //move到data下面
                                    FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);
                                    currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。云端升级指定需要跳过的脚本，无需执行。";
                                    CloudUpgradeLogger.info(currentContent);

                                    File sqlfile = new File(sqlfilepath);
                                    if(sqlfilename.contains("common")) {
                                        this.moveSqlFileToTargetDir(sqlfile, this.projectName, true, true);
                                    } else {
                                        this.moveSqlFileToTargetDir(sqlfile, this.projectName, false, true);
                                    }
                                    continue;
                                }
                            }

                            //忽略配置中需要跳过的脚本
                            if(checksqlname){
                                // Prefix test is indexOf == 0, the same as startsWith. The first
                                // matching prefix moves the file and stops the search.
                                boolean isskip = false;
                                for(String sqlfilename1 : skipsqlfilename){
                                    if(Util.isBlank(sqlfilename1)) continue;
                                    if(sqlfilename.indexOf(sqlfilename1) == 0){
                                        //移到data下面
                                        FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);
                                        currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。" + "该脚本文件自动跳过。";
                                        CloudUpgradeLogger.info(currentContent);
                                        isskip = true;
                                        break;
                                    }
                                }
                                if(isskip){
                                    continue ;
                                }
                            }
                            //显示当前的脚本执行信息
                            currentContent = "正在执行" + sqlfilename + ",第(" + (i + 1) + ")个脚本，共(" + runfilelist.size() + ")个。";
                            CloudUpgradeLogger.info(currentContent);

                            // Statements of this file build up in sqlstr as plain lines, and in
                            // executestr as display text joined with "<br>".
                            File fin = new File(runningsqlfile_em);
                            //主体执行循环
                            sqlstr = "";
                            String readline = null;
                            executestr = "";
                            Calendar startcalendar = Calendar.getInstance();
                            long starttime = startcalendar.getTimeInMillis();
                            // Counts every pass of the row loop, so it equals the file line number
                            // for lines read. One extra pass happens after end of file when a
                            // statement is still pending.
                            int rownum = 0;

                            fullsql = false;
                            String primitiveLine = null;
                            // Set again at the start of every file. It only skips lines in the
                            // file named errorfile and is cleared on the first line that is not
                            // skipped.
                            if(!Util.isBlank(operationType) && "continue".equalsIgnoreCase(operationType)){
                                this.upgradeStatus.continueFlag = 1;
                                CloudUpgradeLogger.info("脚本有错，点击跳过继续执行。errorfile："+ errorfile + ",errorline:" + errorline);
                            } else if(!Util.isBlank(operationType) && "retry".equalsIgnoreCase(operationType)){
                                this.upgradeStatus.continueFlag = 2;
                                CloudUpgradeLogger.info("跳过和重试都按跳过处理，脚本有错，点击继续执行。errorfile："+ errorfile + ",errorline:" + errorline);
                            }

                            // Pushes the status before reading, so the page sees the current file
                            // name and position.
                            CloudTaskManager.updateStatusByTaskIdAndServerName(this.taskId, this.projectName, this.upgradeStatus);
                            is = new BufferedReader(new InputStreamReader(new
                                    FileInputStream(fin),"UTF-8"));
                            // Keeps the status object's "stream" entry pointing at the reader now
                            // open.
                            this.connectMagager.put("stream", is);

                            // isCommonDb marks an archived copy to use common-database naming.
                            // executedFlag marks that the file should be archived after its loop.
                            boolean isCommonDb = false;
                            boolean executedFlag = false;
                            // Runs while lines remain, or once more after end of file if a
                            // statement is still pending. A file whose last statement lacks a
                            // terminator line still has it executed.
                            rowLoop:while ((readline = is.readLine()) != null || !Util.isBlank(sqlstr)) {
                                boolean isEnd = false;
                                try {
                                    if (null == readline) {
                                        isEnd = true;
                                    } else {
                                        readline = readline.trim();
                                    }
                                } catch (Exception e) {
                                    CloudUpgradeLogger.info("读取脚本文件抛出异常"+ e.toString());
                                }

                                rownum++;
                                //判断是否是前次出错后的继续执行
                                if(this.upgradeStatus.continueFlag == 1 || this.upgradeStatus.continueFlag == 2){
                                    CloudUpgradeLogger.info("errorline:"+ errorline);
                                    CloudUpgradeLogger.info("---rownum:"+ rownum);
                                    CloudUpgradeLogger.info("readline:"+ readline);
                                }
                                try {
                                    //执行过的行跳过
                                    if (((this.upgradeStatus.continueFlag == 1) && (errorline >= rownum)
                                            || ((this.upgradeStatus.continueFlag == 2) && (errorline > rownum))) && (sqlfilename.equals(errorfile))) {
                                        executedFlag = true;
                                        continue;
                                    }else if((this.upgradeStatus.continueFlag == 2) && (errorline == rownum) && sqlfilename.equals(errorfile)) {
                                        executestr = Util.null2String(this.upgradeStatus.getExecutesqlShow());
                                        sqlstr = Util.null2String(this.upgradeStatus.getExecutesql());
                                        fullsql = true;
                                    } else {
                                        executestr += readline + "<br>";
                                    }
                                    // Cleared after the first line that is not skipped, so later
                                    // lines of this file run normally.
                                    this.upgradeStatus.continueFlag = 0;

                                    // Non-terminator lines are appended and the loop moves on. A
                                    // terminator, a restored retry statement or end of file falls
                                    // through to execution.
                                    if (!readline.equalsIgnoreCase(linepara1) &&
                                            !readline.equalsIgnoreCase(linepara3) && !fullsql
                                            && !isEnd) {
                                        sqlstr += "\n" + readline;
                                        continue rowLoop;
                                    }
                                } catch(Exception  es) {
                                    CloudUpgradeLogger.info(es.toString());
                                }
                                // Reset so the next statement needs a real terminator line again.
                                fullsql = false;

                                boolean sqlExecuteErrorFlag = false;//脚本执行报错标识
                                String sqlExecuteErrorMsg = "";

                                try {
                                    // The statement about to run is saved into the status first,
                                    // so if it fails a retry can restore it exactly.
                                    this.executesqlShow = new StringBuffer(executestr);
                                    this.executesql = new StringBuffer(sqlstr);
                                    this.upgradeStatus.setExecutesqlShow(this.executesqlShow);
                                    this.upgradeStatus.setExecutesql(this.executesql);
                                    executestr = "";
                                    // For MySQL, a connection found closed is reopened through
                                    // getCloudUpgradeConnection(serverId) and its Statement
                                    // recreated before the statement runs.
                                    if (shardingType == -1 || shardingType == 4 || shardingType == 0) {
                                        if (DBTypeEnum.MYSQL == dbType && this.commondb_jdbc_conn.isClosed()) {
                                            CloudUpgradeLogger.info("重新获得数据库连接...");
                                            commondb_jdbc_conn = new CloudDBUtilsE10().getCloudUpgradeConnection(this.serverId);
                                            commondbStatement = commondb_jdbc_conn.createStatement();
                                        }
                                        if (DBTypeEnum.MYSQL == dbType && this.jdbc_conn.isClosed()) {
                                            CloudUpgradeLogger.info("重新获得数据库连接...");
                                            this.jdbc_conn = new CloudDBUtilsE10().getCloudUpgradeConnection(this.serverId);
                                            statement = this.jdbc_conn.createStatement();
                                        }
                                    }
                                    // Statements from cloudup...up.sql files also run through
                                    // jdbcTemplate. A failure there is only logged, and the same
                                    // statement still goes on to the normal execution path below.
                                    try {
                                        if(sqlfilename.startsWith("cloudup") && sqlfilename.endsWith("up.sql")) {
                                            CloudUpgradeLogger.info("--当前执行的脚本是往up_ecologyuplist表中插入数据的脚本，需要在运维平台执行保存一份sqlfilename："+ sqlfilename);
                                            jdbcTemplate.update(sqlstr);
                                        }
                                    } catch (Exception e) {
                                        CloudUpgradeLogger.info("---向运维平台up_ecologyuplist表插入数据出现异常,插入语句为:"+ sqlstr);
                                    }
                                    //如果脚本是前置脚本 判断,判断配置文件executeSqlConfig.properties 0 不执行, 1 执行
                                    if(executeSqlConfigFlag && sqlfilename.startsWith("sql")) {
                                        // Reached when the config asks to hold back scripts and
                                        // the name starts with "sql". Nothing runs, but the line
                                        // number is still recorded below, so the file is later
                                        // moved to data as done.
                                        CloudUpgradeLogger.info("---配置文件中executeSqlConfig.properties要求不执行业务脚本");
                                    } else {
                                        String prefix_common = sqlfilename;
                                        //如果包含common则按_截取,拼接成脚本文件名
                                        if(sqlfilename.contains("common")) {
                                            isCommonDb = true;
                                            // Common-database file names are cut at the first "_"
                                            // to match changeSqlFileList entries. Example:
                                            // "sql001_commondb.sql" becomes "sql001.sql".
                                            prefix_common = sqlfilename.substring(0, sqlfilename.indexOf("_")) +".sql";
                                        }
                                        CloudUpgradeLogger.info("needExecuteSqlSet.size:"+ needExecuteSqlSet.size() + "sqlfilename:"+ sqlfilename + "//prefix_common:"+ prefix_common);
                                        // With the full-upgrade flag set, a "sql"-prefixed file
                                        // outside e10-allinone-intcenter skips this block and
                                        // nothing runs. Every other file runs only if its name or
                                        // common prefix is in needExecuteSqlSet.
                                        if(!this.isFullUgradeFlag || !sqlfilename.startsWith("sql") || projectName.contains("e10-allinone-intcenter")){
                                            // executedFlag is set before executing, so the file is
                                            // archived even when this statement fails and the
                                            // error is then tolerated.
                                            if(null != needExecuteSqlSet && needExecuteSqlSet.size() > 0 && needExecuteSqlSet.contains(prefix_common)) {
                                                executedFlag = true;
                                                CloudUpgradeLogger.info("--changeSqlFileList中要求执行的脚本sqlfilename:"+ sqlfilename);
                                                // File names containing "commondb" go to the common
                                                // database through executeCommonStr; i18n-service
                                                // and i18n-upgrade-service skip them.
                                                if (sqlfilename.contains("commondb")) { //执行commondb
                                                    if (projectName.contains("i18n-service")
                                                            || projectName.contains("i18n-upgrade-service")) {
                                                        CloudUpgradeLogger.info("---蓝湾的i18n不执行commdb的脚本");
                                                    } else {
                                                        Object executeResult = CloudDBUtilsE10.executeCommonStr(sqlstr);
                                                        CloudUpgradeLogger.info("--commdb中要求执行的脚本执行结果:"+ executeResult);
                                                        // Any result other than the success text is cast to
                                                        // Exception and thrown, which the surrounding catch
                                                        // turns into a statement error.
                                                        if(!"执行成功".equals(executeResult.toString())){
                                                            throw (Exception) executeResult;
                                                        }
                                                    }
                                                } else if (shardingType == 4) {
                                                    CloudUpgradeLogger.info("--未检查到分库分表，即正常执行脚本sqlstr:" + sqlstr);
                                                    statement.execute(sqlstr);
                                                } else if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
                                                    //在此处如果是分库分表，则进行调用jar包处理
                                                    CloudUpgradeLogger.info("---检查到该服务是分库分表,该语句调用jar进行执行脚本操作:" + shardingType + "///sqlfilename:" + sqlfilename);
                                                    CloudUpgradeLogger.info("CloudDBUtilsE10.DBSwitchMap:" + CloudDBUtilsE10.DBSwitchMap.size());
                                                    // Sharding types 1 to 3 pass the statement, service
                                                    // name and CloudDBUtilsE10.DBSwitchMap to the
                                                    // sharding manager. A failed result marks an error
                                                    // without throwing.
                                                    UpShardingResult upShardingResult = weaverShardingUpdateManager.executeShardingSqlByFs(sqlstr, this.serverInfo.getServerName(), true, CloudDBUtilsE10.DBSwitchMap);
                                                    if (!upShardingResult.isSuccess()) {
                                                        sqlExecuteErrorFlag = true;
                                                        // The error text joins message, sharding SQL and
                                                        // data source info of every failed sub-result, in
                                                        // list order.
                                                        List<UpShardingSqlResult> upShardingSqlResultList = upShardingResult.getShardingSqlResultList();
                                                        for (UpShardingSqlResult uss : upShardingSqlResultList) {
                                                            if(!uss.isSuccess()){
                                                                sqlExecuteErrorMsg = sqlExecuteErrorMsg + uss.getMsg() + uss.getShardingSql()+ uss.getDataSourceInfo();
                                                            }
                                                        }
                                                        CloudUpgradeLogger.info("---分库分表调用jar执行语句未成功:");
                                                    }
                                                } else {
                                                    // Covers -1, 0 and any value not handled above; the
                                                    // statement runs on the plain Statement.
                                                    CloudUpgradeLogger.info("--shardingType值异常，即正常执行脚本shardingType:" + shardingType +"///sqlstr:" + sqlstr);
                                                    statement.execute(sqlstr);
                                                }
                                            } else {
                                                // The statement is dropped; the file is still timed,
                                                // recorded and moved to data later.
                                                CloudUpgradeLogger.info("非全量升级，但changeSqlFileList.txt中并未要求执行该脚本，直接跳过脚本执行，插入数据库为已执行sqlfilename:"+ sqlfilename);

                                            }
                                        }
                                    }
                                    // Recorded after every statement that did not throw, including
                                    // ones filtered out, and the error buffer is emptied.
                                    this.upgradeStatus.setExecedLinenum(rownum);
                                    this.upgradeStatus.setErrorbuffer(new StringBuffer());
                                } catch (Exception es) {
                                    // Any exception from execution, reconnecting or the commondb
                                    // cast becomes the error flag and message handled below.
                                    CloudUpgradeLogger.info("---执行脚本报错:"+ es.toString());
                                    es.printStackTrace();
                                    sqlExecuteErrorFlag = true;
                                    sqlExecuteErrorMsg = es.toString();
                                }finally{
                                    // Runs after every statement, success or not, so the shared
                                    // status always reflects the latest line.
                                    CloudTaskManager.updateStatusByTaskIdAndServerName(this.taskId, this.projectName, this.upgradeStatus);
                                }

                                // checkSqlError decides whether the failure can be tolerated. If
                                // it returns true, processing goes on with the next statement; if
                                // false, the service stops here.
                                if(sqlExecuteErrorFlag){
                                    //是真实的错误则停止执行，返回错误给页面
                                    String error = "";
                                    String currentDate = TimeUtil.getCurrentDateString();
                                    error = sqlExecuteErrorMsg;
                                    CloudUpgradeLogger.info(sqlExecuteErrorMsg);
                                    // Same file name printLog writes to; it is stored in the
                                    // status as the log location.
                                    String logFilePath = SYSUPGRADELOG + currentDate + ".log";
                                    CloudUpgradeLogger.info("语句执行报错sqlstr：" + sqlstr);
                                    // printLog appends the error to the daily log and rebuilds
                                    // errorbuffer, which is copied into the status on the next
                                    // line.
                                    printLog(this.serverInfo, sqlfilename, rownum + "", (i + 1), runfilelist.size(), sqlstr, error);
                                    this.upgradeStatus.setErrorbuffer(errorbuffer);
                                    CloudUpgradeLogger.info("报错信息为:" + errorbuffer);

                                    boolean checkSqlError = this.upgradeStatus.checkSqlError(error, sqlfilename,this.upgradeStatus.getDbDirName(),sqlstr,skipSqlList );
                                    if(!checkSqlError){
                                        CloudUpgradeLogger.info("脚本:"+ sqlfilename + "执行错误<br/> "+ Util.null2String(this.upgradeStatus.getErrorbuffer()));
                                        // The reader is closed here because "break errorline"
                                        // skips the normal close after the row loop.
                                        is.close();
                                        // Status 1 records rownum and sqlfilename, which the next
                                        // run reads as errorline and errorfile to resume with
                                        // "continue" or "retry".
                                        this.upgradeStatus.changeUpgradeStatus(1, logFilePath, 0, rownum, sqlfilename, currentDate);
                                        body.setStep("3");
                                        body.setContent("脚本:"+ sqlfilename + "执行错误<br/> "+ Util.null2String(this.upgradeStatus.getErrorbuffer()));
                                        JSONObject serverMsgObj = new JSONObject();
                                        serverMsgObj.put("serverName", this.projectName);
                                        serverMsgObj.put("message", "脚本:"+ sqlfilename + "执行错误<br/> "+ Util.null2String(this.upgradeStatus.getErrorbuffer()));
                                        serverMsgObj.put("serverStatus", "脚本执行中");
                                        serverMsgObj.put("operationType", "1");

                                        JSONObject data = new JSONObject();
                                        data.put("messageObj", getMessageObj());
                                        data.put("serverMsg", serverMsgObj);
                                        body.setData(data);
                                        new WebSocketSender().send(body, this.targetPage);
                                        this.upgradeStatus.setUpgradeFinished(false);
                                        // Leaves both loops and the final status calculation;
                                        // finally still pushes the status and closes connections.
                                        break errorline;
                                    }
                                }

                                // Cleared after every executed or tolerated statement, so the next
                                // one starts empty.
                                sqlstr = "";
                            }

                            // Archives the file only when a statement was sent for execution or
                            // lines were skipped on resume.
                            if(executedFlag) {
                                File sqlfile = new File(sqlfilepath);
                                if(!sqlfile.exists()){
                                    CloudUpgradeLogger.info("=需要拷贝的sqlfilepat:不存在"+ sqlfilepath);
                                } else {
                                    // Common-database files use the "eteams" naming in place of
                                    // main_db.
                                    if(this.moveSqlFileToTargetDir(sqlfile, this.projectName, isCommonDb, false)){
                                        CloudUpgradeLogger.info(sqlfilepath+"文件拷贝完成");
                                    }
                                }
                            }

                            try {
                                // For each script record matching this file and database, a cache
                                // row with status 0 is written. "_commondb" is removed from the
                                // name and the common flag passed for common-database files.
                                // Failures here are only printed.
                                List<Script> scripts = scriptRepository.queryListInEm(sqlfilename, dbname);
                                for (Script s : scripts) {
                                    SqlExecuteCache sqlExecuteCache = new SqlExecuteCache();
                                    sqlExecuteCache.setDbname(dbname);
                                    sqlExecuteCache.setServerId(serverId);
                                    sqlExecuteCache.setTargetName(s.getSqlTargetName());
                                    sqlExecuteCache.setSqlType(s.getSqltype());
                                    sqlExecuteCache.setCacheStatus(0);
                                    CloudUpgradeLogger.info("----sqlfilename:" + sqlfilename);
                                        if (sqlfilename.contains("_commondb")) {
                                            sqlExecuteCache.setSqlFileName(sqlfilename.replaceAll("_commondb", ""));
                                            new CloudSqlExecuteCacheMapper().insertOrUpdateInEc(sqlExecuteCache, true);
                                        } else {
                                            sqlExecuteCache.setSqlFileName(sqlfilename);
                                            new CloudSqlExecuteCacheMapper().insertOrUpdateInEc(sqlExecuteCache, false);
                                        }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Recorded for every file that reaches this point, including files
                            // whose statements were all filtered out.
                            insertExecuteTime(starttime, sqlfilename);

                            // The reader is closed before the move so the file is no longer held
                            // open.
                            is.close();
                            try {
                                // Moving to data keeps the file out of the next sqlupgrade
                                // listing; a failed move is only printed.
                                FileManage.moveFileTo(runningsqlfile_em, runedsqlfile_em);//执行完后移动的data目录中去

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Entries whose names do not end in "sql" are removed: directories
                            // with delete(), other files through FileManage.
                            File tfile_em = new File(runningsqlfile_em);
                            if (tfile_em.isDirectory()) {
                                tfile_em.delete();
                            } else {
                                FileManage.DeleteFile(runningsqlfile_em);
                            }
                        }
                    }
                    CloudUpgradeLogger.info("sqlexecuteDir_em+File.separator+upgradeStatus.getDbDirName():"+ sqlexecuteDir_em+File.separator+this.upgradeStatus.getDbDirName());
                    // Any .sql still under sqlupgrade/<dbDir> after the loop means the run is not
                    // complete.
                    List<String> currRunFileList = UpFileUtil.getAllFilePath(sqlexecuteDir_em+File.separator+this.upgradeStatus.getDbDirName(), ".sql", true, false);
                    CloudUpgradeLogger.info("currRunFileList.size:"+currRunFileList.size());
                    // With none left, status 0 is written with today's date and the upgrade is
                    // marked finished. Otherwise status 0 is written without a date and the
                    // finished flag is left unchanged.
                    if(currRunFileList.size() == 0) {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                        String time = simpleDate.format(calendar.getTime());
                        this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", time);
                        this.upgradeStatus.setUpgradeFinished(true);
                        CloudUpgradeLogger.info("执行完成......");
                    } else {
                        this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
                        CloudUpgradeLogger.info("sqlupgrade下还有脚本......");
                    }

                    CloudTaskManager.updateStatusByTaskIdAndServerName(this.taskId, this.projectName, this.upgradeStatus);
                } else {
                    //结果为空
                    String status = this.upgradeStatus.getKeyValue("status");
                    if(!"0".equals(status)) {
                        this.upgradeStatus.changeUpgradeStatus(0, logpath, 0, 0, "", "");
                    }
                    
                    this.upgradeStatus.setRunFile(0);
                    this.upgradeStatus.setUpgradeFinished(true);
                    CloudUpgradeLogger.info("sqlupgrade下为空,不需要执行脚本......");
                    this.upgradeStatus.initErrorRecord();
                    CloudTaskManager.updateStatusByTaskIdAndServerName(this.taskId, this.projectName, this.upgradeStatus);
                }
            }
        } catch (Exception e) {
            // Reached for failures outside statement execution, such as opening connections or the
            // rethrow from removeOtherDBFiles. The service is marked finished and a stop record is
            // inserted.
            e.printStackTrace();
            CloudUpgradeLogger.info(e.getMessage());
            this.upgradeStatus.setUpgradeFinished(true);
            CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
            executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
            executeStop.setTaskId(this.taskId);
            executeStop.setServerName(this.projectName);
            CloudUpgradeLogger.info("脚本执行抛出异常CloudExecute的Run--");
            executeStop.setExceptionError("脚本执行抛出异常CloudExecute的Run:"+ e.getMessage());
            exceptionMapper.insertIntoTableEMonitor(executeStop);
            //执行报错需清理记录，下次继续升级
            try {
                // Clears this task's upgrade records for the service so the next upgrade can start
                // again; a failure here is only logged.
                FailUpgradeDelRecord failUpgradeDelRecord = new FailUpgradeDelRecord();
                failUpgradeDelRecord.cleanFailUpgradeRecord(this.taskId, this.projectName);
                CloudUpgradeLogger.info("服务升级失败后完成对升级信息的清理，up_ecologyuplist up_sqlfileloginfo 以及data下本次升级包中版本文件，以及对应服务DB");
            } catch (Exception exception) {
                exception.printStackTrace();
                CloudUpgradeLogger.info("服务升级，脚本执行过程中断，清理记录时抛出异常" + exception.getMessage());
            }
        } finally {
            // Pushes the final status and releases the latch before closing resources, on both
            // success and failure.
            CloudTaskManager.updateStatusByTaskIdAndServerName(this.taskId, this.projectName, this.upgradeStatus);
            if(null != latch){
                latch.countDown();
            }
            try {
                // The reader may already be closed by the normal path; closing it again here is
                // harmless for a BufferedReader.
                if(null != is) {
                    is.close();
                }
            } catch (Exception e) {
                CloudUpgradeLogger.info(e.getMessage());
            }
            // If a connection was never opened, close throws and the exception is only logged, as
            // is any commit or close failure.
            try {
                if(shardingType== -1 || shardingType == 4 || shardingType == 0) {
                    // Oracle is committed before closing. Other types are closed without an
                    // explicit commit. Commit happens only for the direct-execution
                    // sharding types.
                    if(DBTypeEnum.ORACLE == dbType) {
                        this.jdbc_conn.commit();
                    }
                }
                //将数据库连接关闭
                commondb_jdbc_conn.close();
                jdbc_conn.close();
            }catch (Exception e){
                CloudUpgradeLogger.info(e.getMessage());
            }
        }
    }


    /**
     * Example: 2500 ms elapsed gives expendTime 2, since integer division drops the remainder. A
     * negative difference is stored as 0.
     */
    public void insertExecuteTime(long starttime, String sqlfilename) {
        Calendar endcalendar = Calendar.getInstance();
        long endtime = endcalendar.getTimeInMillis();
        long expendTime = endtime - starttime;
        if(expendTime >= 0){
            expendTime = expendTime/1000;
        } else {
            expendTime = 0;
        }
        // Builds one log row with the end time, duration in seconds and destLocation "EC".
        SqlFileLogInfo sfli = SqlFileLogInfo.Builder()
                .sqlFileName(sqlfilename)
                .serverId(this.serverInfo.getServerId())
                .sqlFileName(this.serverInfo.getServerName())
                .sqlFileName(sqlfilename)
                .execTime(TimeUtil.getTimeString(endcalendar.getTime()))
                .expendTime(expendTime)
                .destLocation("EC")
                .build();

        // The same row is written to both stores the repository offers.
        this.sqlFileLogInfoRepo.addOne2Em(sfli);
        this.sqlFileLogInfoRepo.addOne2Ec(sfli);
    }

    /*
     * 日志路径以日期为命名方式，追加记录
     */
    public void printLog(UpServerInfo upServerInfo, String sqlfilename, String rownum, int currentCount, int totalCount, String sqlstr, String e) {
        try {
            // Creates the log directory on demand, then appends to the file for the current date.
            FileManage.createDir(SYSUPGRADELOG);
            String logFilePath = SYSUPGRADELOG + TimeUtil.getCurrentDateString() + ".log";
            FileOutputStream fileOutputStream = new FileOutputStream(new File(logFilePath),
                    true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter outtext = new PrintWriter(outputStreamWriter,true);
            // Replaced on every call; run() copies it into the status right after this method
            // returns.
            this.errorbuffer = new StringBuffer();
            outtext.println("错误服务信息");
            outtext.println(upServerInfo.getMainInfoMsg() + (Util.isBlank(dbname) ? "" : " 库名：" + dbname));
            this.errorbuffer.append("<br>").append("错误时间").append("<br>");
            outtext.println("错误时间");
            // Uses the timestamp from index 11 on; a shorter string throws, and the outer catch
            // only prints it.
            this.errorbuffer.append(TimeUtil.getCurrentTimeString().substring(11)).append("<br>");
            outtext.println("  " + TimeUtil.getCurrentTimeString().substring(11));
            this.errorbuffer.append("<span style=\"font-weight:bold;color:#ff4d4d\">").append("进度信息").append("<br>");
            outtext.println("进度信息");
            this.errorbuffer.append("正在执行" + sqlfilename + "第(" + currentCount + ")个脚本第" + rownum + "行，共(" + totalCount + ")个").append("<br>");
            outtext.println("  正在执行" + sqlfilename + "第(" + currentCount + ")个脚本第" + rownum + "行，共(" + totalCount + ")个");
            this.errorbuffer.append("错误语句").append("<br>");
            outtext.println("错误语句");
            this.errorbuffer.append(sqlstr).append("<br></span>");
            outtext.println(sqlstr);
            outtext.println("错误原因");
            this.errorbuffer.append("错误原因").append("<br>");
            outtext.println("  " + e.toString());
            String errormessage = e.toString();
            // Single quotes become two spaces in the HTML copy only; the log file keeps the raw
            // message.
            errormessage = errormessage.replaceAll("'", "  ");
            this.errorbuffer.append("  " + errormessage).append("<br>");
            outtext.println("");
            outtext.println("");
            outtext.flush();
            outtext.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 将其他数据库类型的文件迁移到data目录中
     * @param otherDbtypeList
     * @throws Exception
     */
    private void removeOtherDBFiles(ArrayList<String> otherDbtypeList) throws Exception {
        // 脚本根目录
        String sqlexecuteDir = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + this.projectName + File.separator + "sqlupgrade" + File.separator;
        // Files for other database types are moved from the sqlupgrade tree to the matching place
        // in the data tree, which is created if missing.
        String sqldataDir = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + this.projectName + File.separator + "data" + File.separator;

        File dataSqlFileDir = new File(sqldataDir);
        if(!dataSqlFileDir.exists()) {
            dataSqlFileDir.mkdirs();
        }

        try {
            // The list comes from the status object's getOtherDbtypeList(serverId). A null list
            // throws and is handled by the catch below.
            for(int k = 0; k < otherDbtypeList.size(); k++) {

                String otherDbtype = otherDbtypeList.get(k);
                CloudUpgradeLogger.info("----开始剪切otherDbtype" + otherDbtype + "下的数据库脚本");

                List<String> otherDbtypeSqlfileList_ec = UpFileUtil.getAllFilePath(sqlexecuteDir, "/" + otherDbtype + "/", true, false);
                CloudUpgradeLogger.info("开始剪切脚本，剪切路径为：" + sqlexecuteDir + "//db:"+ otherDbtype +"//脚本数量为:"+ otherDbtypeSqlfileList_ec.size());
                if (otherDbtypeSqlfileList_ec != null && otherDbtypeSqlfileList_ec.size() > 0) {
                    //对脚本进行剪切,将脚本移动到data目录中去
                    for (int i = 0; i < otherDbtypeSqlfileList_ec.size(); i++) {
                        String sqlupgrade_sql = otherDbtypeSqlfileList_ec.get(i);
                        // Keeps the text after "sqlupgrade", ten characters long, and appends it
                        // to the data root. Example: ".../sqlupgrade/Oracle/a.sql" adds
                        // "/Oracle/a.sql" after the data directory.
                        String sqldata_sql = sqldataDir + sqlupgrade_sql.substring(sqlupgrade_sql.indexOf("sqlupgrade") + 10);
                        // Non-.sql entries are deleted rather than moved.
                        if(!sqlupgrade_sql.endsWith(".sql")) {
                            FileManage.DeleteFile(sqlupgrade_sql);
                        } else {
                            FileManage.moveFileTo(sqlupgrade_sql, sqldata_sql);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the page is told the service stopped, the upgrade is marked finished, and
            // a stop record is inserted.
            body.setStep("3");
            body.setContent("执行脚本预处理出错");
            JSONObject serverMsgObj = new JSONObject();
            serverMsgObj.put("serverName", this.projectName);
            serverMsgObj.put("message", "执行脚本预处理出错,该服务停止升级");
            serverMsgObj.put("serverStatus", "脚本执行失败");
            this.upgradeStatus.setUpgradeFinished(true);
            CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
            executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
            executeStop.setTaskId(this.taskId);
            executeStop.setServerName(this.projectName);
            executeStop.setExceptionError("执行脚本预处理出错,该服务停止升级");
            CloudUpgradeLogger.info("执行脚本预处理出错,该服务停止升级");
            exceptionMapper.insertIntoTableEMonitor(executeStop);

            JSONObject data = new JSONObject();
            data.put("messageObj",getMessageObj());
            data.put("serverMsg", serverMsgObj);
            body.setData(data);
            new WebSocketSender().send(body, this.targetPage);
            // Rethrown wrapped so run()'s outer catch also records the stop and cleans the task's
            // upgrade records.
            throw new Exception(e);
        }
    }

    /**
     * 移动文件公共方法
     * @param fromFile
     * @param toFile
     * @param ip 监控节点ip
     * @param isMonitorMaster 是否监控主控 1主控 0从控
     */
    public synchronized void moveFile(String fromFile,String toFile,String ip,int isMonitorMaster){
        try {
            // 1 moves the file locally. 0 asks the node at ip to move it through a secured POST to
            // "moveFile", and the parsed response is printed. Other values do nothing. An
            // IOException is only printed.
            if(isMonitorMaster == 1){
                FileManage.moveFileTo(fromFile, toFile);
            }else if(isMonitorMaster == 0){
                //从控节点通过接口移动文件
                Map<String,Object> requestParam = new HashMap<>();
                requestParam.put("fromFile",fromFile);
                requestParam.put("toFile",toFile);
                // 889032704 and 24 * 60 * 60 * 1000 (86,400,000) are passed through to
                // doPostSecurity unchanged.
                String resp =  HttpClient.doPostSecurity("moveFile","e-monitor-robot-upgrade", ip,requestParam,889032704, 24 * 60 * 60 * 1000);
                System.out.println(JSON.parseObject(resp));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件公共方法
     * @param deleteFilePath
     * @param ip
     * @param isMonitorMaster 是否监控主控 1主控 0从控
     */
    public synchronized void deleteFile(String deleteFilePath,String ip,int isMonitorMaster){
        try {
            // 1 deletes locally. 0 sends a secured POST to "deleteFile" on the node at ip and
            // ignores the response. Other values do nothing.
            if(isMonitorMaster == 1){
               FileManage.DeleteFile(deleteFilePath);
            }else if(isMonitorMaster == 0){
                Map<String,Object> requestParam = new HashMap<>();
                requestParam.put("deleteFilePath",deleteFilePath);
                // Uses the same fixed arguments as moveFile; an IOException is only printed.
                HttpClient.doPostSecurity("deleteFile","e-monitor-robot-upgrade", ip,requestParam,889032704, 24 * 60 * 60 * 1000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
