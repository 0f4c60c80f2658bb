package weaver.monitor.rule.common.ui.services;

import com.alibaba.druid.pool.DruidDataSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.util.PropUtil;

/**
 * Creates the databases and users for an install task and runs the SQL init scripts. Progress
 * counters are static, so all instances share one count.
 */
public class InitNewDBService extends InstallBaseService {

    private static Integer total = 0;

    private static AtomicInteger current = new AtomicInteger(0);

    private boolean runSqlByRunner(String sqlfile, String fileId,
                                   MyScriptRunner runner, String dbType,
                                   String ignoreError) {

        writeLog("sqlRunner", "", "开始执行脚本文件: " + sqlfile);

        try {
            long start = System.currentTimeMillis();
            String fullScript = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // 只有mysql开启此配置项
            if (("Mysql").equalsIgnoreCase(
                DBTypeEnum.nameOf(dbType).dbtype())) {
                // Sending the whole script at once applies only to MySQL, and only when fullScript
                // is "1". A missing value or any other value means statement-by-statement
                // execution.
                runner.setSendFullScript(("1").equals(fullScript));
            } else {
                runner.setSendFullScript(false);
            }
            // 设置出现异常时，是否停止执行
            String stopOnError = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "stopOnError");
            // Only "1" stops execution on the first error. A missing value continues past errors.
            runner.setStopOnError(("1").equals(stopOnError));
            File file = new File(sqlfile);
            setLogPath(file.getName(), sqlfile, runner);
            // Only files not named "sql…" on a database other than SQL Server split on ";"
            // anywhere in a line. All other files use the database-specific break, which must
            // stand alone on its own line.
            if (!file.getName().startsWith("sql") &&  !DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
                runner.setDelimiter(";");
                runner.setFullLineDelimiter(false);
            } else {
                runner.setDelimiter(DBTypeEnum.getScriptbreak(dbType));
                runner.setFullLineDelimiter(true);
            }
            runner.setRemoveCRs(true);
            // The error flag must be reset before each file because runSqlByRunner reuses the
            // caller's runner across files. Otherwise an earlier failure would mark this file as
            // failed too.
            runner.setHasError(false);
            runner.setAutoCommit(true);
            runner.setCurrentFileId(fileId);
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            InputStreamReader inputStreamReader = new InputStreamReader(
                new FileInputStream(sqlfile), "utf-8");
            runner.runScript(inputStreamReader);
            long end = System.currentTimeMillis();
            int status = 1;
            if (runner.isHasError()) {
                writeLog("sqlRunner", "",
                    "当前脚本文件:" + sqlfile + ",执行失败，耗时：" + (end - start));
                // The failing script is copied to a mirror path under package/logs/sqlErrfile.
                // Example: ROOT/ecology/data/x/a.sql is copied to
                // ROOT/package/logs/sqlErrfile/data/x/a.sql. The path only changes when it
                // contains ROOT + "/ecology".
                String targetfile = sqlfile.replace(AnsibleConfig.E_MONITOR_ROOT_PATH + "/ecology", AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/logs/sqlErrfile");
                File target = new File(targetfile);
                FileUtils.copyFile(file, target);
                status = 2;
                // An ignoreError of "0" stops at once and leaves the file status unrecorded. Any
                // other value, null included, records status 2 and returns true so the caller
                // moves on to the next file.
                if("0".equals(ignoreError)){
                    return false;
                }
            }
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, status,
                end - start);
            writeLog("sqlRunner", "",
                "当前脚本文件:" + sqlfile + ",执行结束，耗时：" + (end - start));
            return true;
        } catch (Exception e) {
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, 2, 0L);
            List<String> strings = new ArrayList<>();
            strings.add(e.getMessage());
            writeErrorLog("sqlRunner", "当前脚本文件:" + sqlfile + "执行异常：",
                e);
            return false;
        }
    }

    /**
     * Opens its own connection for each call. A failure whose message contains "connection
     * disabled" is retried after 500 ms. Starting from count 0, that allows at most five attempts:
     * the fifth failure raises count to 5 and returns false.
     */
    private boolean runSqlByRunnerNew(String sqlfile, String fileId,
                                   DruidDataSource dataSource, String dbType, int count, String ignoreError) {
        writeLog("sqlRunner", "", "开始执行脚本文件: " + sqlfile +",count="+count);
        MyScriptRunner runner = null;
        try(Connection conn = getConn(dataSource, 0, sqlfile);) {
            // No connection after getConn's retries means the file status is not recorded here.
            if (conn == null) {
                return false;
            }
            runner = new MyScriptRunner(conn);
            long start = System.currentTimeMillis();
            String fullScript = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // 只有mysql开启此配置项
            if (("Mysql").equalsIgnoreCase(
                DBTypeEnum.nameOf(dbType).dbtype())) {
                runner.setSendFullScript(("1").equals(fullScript));
            } else {
                runner.setSendFullScript(false);
            }
            // 设置出现异常时，是否停止执行
            String stopOnError = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "stopOnError");
            runner.setStopOnError(("1").equals(stopOnError));
            File file = new File(sqlfile);
            setLogPath(file.getName(), sqlfile, runner);
            if (!file.getName().startsWith("sql") && !DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
                runner.setDelimiter(";");
                runner.setFullLineDelimiter(false);
            } else {
                runner.setDelimiter(DBTypeEnum.getScriptbreak(dbType));
                runner.setFullLineDelimiter(true);
            }
            runner.setRemoveCRs(true);
            runner.setHasError(false);
            runner.setAutoCommit(true);
            runner.setCurrentFileId(fileId);
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            InputStreamReader inputStreamReader = new InputStreamReader(
                new FileInputStream(sqlfile), "utf-8");
            runner.runScript(inputStreamReader);
            long end = System.currentTimeMillis();
            int status = 1;
            if (runner.isHasError()) {
                status = 2;
                writeLog("sqlRunner", "",
                    "当前脚本文件:" + sqlfile + ",执行失败，耗时：" + (end - start));
                String targetfile = sqlfile.replace(AnsibleConfig.E_MONITOR_ROOT_PATH + "/ecology", AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/logs/sqlErrfile");
                File target = new File(targetfile);
                FileUtils.copyFile(file, target);
                if("0".equals(ignoreError)){
                    return false;
                }
            }
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, status,
                end - start);
            writeLog("sqlRunner", "",
                "当前脚本文件:" + sqlfile + ",执行结束，耗时：" + (end - start));
            return true;
        } catch (Exception e) {
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, 2, 0L);
            List<String> strings = new ArrayList<>();
            strings.add(e.getMessage());
            writeErrorLog("sqlRunner", "当前脚本文件:" + sqlfile + "执行异常：",
                e);
            LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + "," + "开始进行重试...");
            // Only the "connection disabled" message triggers a retry. Every other exception fails
            // the file straight away, after it has been marked status 2.
            if (e.getMessage().contains("connection disabled")) {
                if (++count == 5) {
                    LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + ","  + "第" + count + "次重试,直接返回结果：false");
                    return false;
                }
                LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + "," + "第" + count + "次重试...");
                try {
                    Thread.sleep(500);
                    // The retry runs inside the catch block. By then this attempt's connection is
                    // already closed by try-with-resources, and the runner is closed in finally
                    // once the retry returns.
                    boolean b = runSqlByRunnerNew(sqlfile, fileId, dataSource, dbType, count,ignoreError);
                    if (!b) {
                        return false;
                    }
                    LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + "," + "第" + count + "次的时候重试成功：" + b);
                    return true;
                } catch (Exception ex) {
                    LogUtil.writeErrorLog("sqlRunner", "sqlfile=" + sqlfile + "," + "第" + count + "次重试结果异常，原因：", ex);
                    return false;
                }
            }
            return false;
        } finally {
            if (runner != null) {
                runner.closeConnection();
            }
        }
    }


    /**
     * Retries by recursion with no delay. A null connection is retried until count reaches 10, so
     * a start at 0 makes up to eleven attempts. The log shows the URL and user name but never the
     * password.
     */
    private Connection getConn(DruidDataSource dataSource, int count, String sqlFile) {
        try {
            writeLog("sqlRunner", "", "url:" + dataSource.getRawJdbcUrl() + " username:" +
                    dataSource.getUsername() + "  password:******" +
                    "  sqlFile="+ sqlFile +",开始获取连接,当前第" + count + "次");
            Connection connection = dataSource.getConnection();
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",获取连接结果：" + (connection != null) + ",当前第" + count + "次");
            if (connection != null || count >= 10) {
                return connection;
            }
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",获取连接失败，开始重试,当前第" + count + "次");
            count++;
            Connection conn = getConn(dataSource, count, sqlFile);
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",当前第" + count + "次获取连接结果：" + (conn != null));
            if (conn != null) {
                return conn;
            }
        } catch (SQLException e) {
            writeLog("sqlRunner", "", "获取连接异常，原因：" + e);
            count++;
            writeLog("sqlRunner", "", "sqlFile=" + sqlFile +",获取连接异常，开始重试,当前第" + count + "次");
            Connection conn = getConn(dataSource, count, sqlFile);
            writeLog("sqlRunner", "", String.valueOf(conn) + " sqlFile=" + sqlFile +",当前第" + count + "次获取连接结果：" + (conn != null));
            if (conn != null) {
                return conn;
            }
        }
        writeLog("sqlRunner", "", "sqlFile=" + sqlFile + ",最终没有获取到连接");
        return  null;
    }

    /**
     * 设置日志路径
     * @param fileName      文件名称
     * @param sqlfile       文件路径
     * @param runner     myScript
     */
    private void setLogPath(String fileName, String sqlfile,MyScriptRunner runner) {
        //通过正则表达式从文件路径中取出数据库名称
        Pattern pattern = Pattern.compile(".*/data/(.*?)/datainit");
        Matcher matcher = pattern.matcher(sqlfile);
        String db = "";
        if (matcher.find()) {
            db = matcher.group(1);
        }
        String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlErrorlog" + File.separator + db + "_" + fileName + ".log";
        File logFile = new File(logPath);
        // Creates the log directory up front, before the runner writes any error log.
        if(!logFile.getParentFile().exists()){
            logFile.getParentFile().mkdirs();
        }
        runner.setErrorLogPath(logPath);

        String ignoreErrorlogPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlIgnoreErrorlog" + File.separator + db + "_" + fileName + ".log";
        File ignoreFilePath = new File(ignoreErrorlogPath);
        if(!ignoreFilePath.getParentFile().exists()){
            ignoreFilePath.getParentFile().mkdirs();
        }
        runner.setIgnoreErrorLogPath(ignoreErrorlogPath);
    }

    /**
     * 推送执行状态
     */
    private void sendStatus(String targetPage, String sqlFileName) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        // The percentage uses float division, so a total of 0 gives NaN or infinity in the text
        // instead of an exception. Example: 3 of 8 scripts done shows "37.5%".
        int currentInt = current.get();
        String percent = numberFormat.format(
            (float)currentInt / (float)total.intValue()
                * 100) + "%";
        String msg = String.format(
            "正在进行数据库初始化，共%s个脚本，已执行完成%s个脚本,已完成%s,当前执行脚本%s", total,
            currentInt, percent, sqlFileName);
        ProgressUtils.sendProgressStep("installLoadingProgress", msg);
        writeLog("initDB", "", msg);
    }

    /**
     * 通过类型及数据库名称生成创建数据库及用户初始化的sql脚本
     *
     * @param dbType     db类型
     * @param targetPath 文件路径
     * @param dbNames    数据库名称
     * @param taskId
     */
    private void getSqlFile(String dbType, String targetPath,
                            List<String> dbNames, String taskId) {
        // 新增实例时按已成功的任务查询已初始化的数据库
        String exsitsTaskId;
        // Adding an instance checks existing databases against the last successful task, not the
        // new task id.
        if (isAdd(taskId)) {
            exsitsTaskId = ServerInstallTaskManager.getInstance()
                .getSuccessTaskId();
        } else {
            exsitsTaskId = taskId;
        }
        // 已初始化过的数据库不再生成脚本
        List<String> strings = SqlFileLogInfoManager.getInstance()
            .queryExsitsDB(exsitsTaskId);
        if (strings != null && strings.size() != 0) {
            // This removes entries from the caller's dbNames list, so the caller sees the
            // shortened list.
            dbNames.removeAll(strings);
        }
        List<String> sqlList = new ArrayList<>();
        List<String> dbList = new ArrayList<>();
        String eteams = getMappingDB("eteams", taskId);
        // Outside add tasks, eteams is always first and removed from dbNames so it appears only
        // once. In add tasks it is created only if it is still in dbNames.
        if (!isAdd(taskId)) {
            dbList.add(eteams);
            dbNames.remove(eteams);
        }
        dbList.addAll(dbNames);
        // When nothing is left to create, no file is written. The nacos database is appended after
        // this check, so it never produces a file on its own.
        if (ObjectUtils.isEmpty(dbList)) {
            return;
        }
        if (isNormal(taskId)) {
            if (ServiceUtil.haveNacos(taskId)) {
                dbList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        // "Mysql" and "Oracle" must match case exactly. The other types are compared ignoring case
        // or through DBTypeEnum.
        if ("Mysql".equals(dbType)) {
            getMysql(dbType, taskId, sqlList, dbList, eteams);
        }
        if ("Oracle".equals(dbType)) {
            getOracle(taskId, dbList, sqlList);
        }
        if ("DM".equalsIgnoreCase(dbType)) {
            getDM(dbType, taskId, dbList, sqlList);
        }
        if ("OB".equalsIgnoreCase(dbType)) {
            getOB(dbType, taskId, sqlList, dbList, eteams);
        }
        if ("OBORACLE".equalsIgnoreCase(dbType)) {
            getOBOracle(taskId, dbList, sqlList);
        }
        if (DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
            getSqlserverSql(sqlList, dbList, taskId);
        }
        if (DBTypeEnum.PG.orgindbType().equals(dbType)) {
            getPostgreSql(sqlList, dbList, taskId);
        }
        if (DBTypeEnum.OG.orgindbType().equals(dbType)) {
            getOpengaussSql(sqlList, dbList, taskId);
        }
        if (DBTypeEnum.OGORACLE.orgindbType().equals(dbType)) {
            getOpengaussOracleSql(sqlList, dbList, taskId);
        }
        if (DBTypeEnum.ST.orgindbType().equals(dbType)) {
            getST(sqlList, dbList, taskId);
        }
        try {
            // A write failure is only logged, so callers cannot tell whether the file exists.
            FileUtil.writeToFile(targetPath, sqlList);
        } catch (Exception e) {
            writeErrorLog("写入文件失败，路径：" + targetPath + ",原因：", e);
        }
    }

    /**
     * 获取mysql脚本
     *
     * @param dbType
     * @param taskId
     * @param sqlList
     * @param dbList
     * @param eteams
     */
    private void getMysql(String dbType, String taskId, List<String> sqlList,
                          List<String> dbList, String eteams) {
        if (!isAdd(taskId)) {
            List<String> userList = ServerInstallDbInfoManager.getInstance()
                .getUserList(taskId);
            // When no users are recorded for the task, the defaults are eteams, ecology, and imapp
            // or nacos when those services are present.
            if (ObjectUtils.isEmpty(userList)) {
                userList.add(DBUtil
                    .getDbMappingUser("eteams", taskId));
                userList.add(DBUtil
                    .getDbMappingUser("ecology", taskId));
                if (ServiceUtil.haveIm(taskId)) {
                    userList.add(DBUtil
                        .getDbMappingUser("imapp", taskId));
                }
                if (ServiceUtil.haveNacos(taskId)) {
                    userList.add(DBUtil.getNacosUserName(taskId));
                }
            }
            // Duplicates are removed so that each CREATE USER statement is issued once.
            List<String> collect = userList.stream().distinct()
                .collect(Collectors.toList());
            // 创建用户
            for (String s : collect) {
                sqlList.add(
                    "CREATE USER '" + s
                        + "'@'%' IDENTIFIED WITH mysql_native_password BY '"
                        + getPassWordByUser(s, taskId) + "';");
            }
            // Server-wide settings are written only for a new install, never when adding an
            // instance.
            sqlList.add("set global max_allowed_packet=1073741824;");
            sqlList.add("set global max_connections = 2000;");
            sqlList.add("set global max_user_connections = 0;");
            // Blank lines separate the statement blocks in the generated file.
            sqlList.add("");
            sqlList.add("");
        }
        if (isAdd(taskId)) {
            if (ServiceUtil.haveIm(taskId)) {
                // 创建用户
                String imUser = DBUtil
                    .getDbMappingUser("imapp", taskId);
                sqlList.add("CREATE USER '" + imUser
                    + "'@'%' IDENTIFIED WITH mysql_native_password BY '"
                    + getPassWordByUser(imUser, taskId) + "';");
                // The IM user is granted access on the eteams mapping of the last successful task,
                // which holds the existing data.
                String successTaskId = ServerInstallTaskManager
                    .getInstance().getSuccessTaskId();
                // 赋权
                sqlList.add(
                    "GRANT SELECT,INSERT,UPDATE,DELETE ON `"
                        + DBUtil.getDbMappingUser("eteams",
                        successTaskId)
                        + "`.* TO '"
                        + DBUtil
                        .getDbMappingUser("imapp", taskId)
                        + "'@'%';");
            }
        }
        String dbsql = "CREATE DATABASE `${dbName}` /*!40100 DEFAULT CHARACTER SET utf8 */;";
        for (String dbName : dbList) {
            // 创建数据库
            sqlList.add(dbsql.replace("${dbName}", dbName));
            // 赋权
            sqlList.add(getMysqlRightSql(dbName, dbType, taskId));
            // The eteams database also gets DML grants for the ecology user and, when IM is
            // present, for the imapp user.
            if (dbName.equals(eteams)) {
                sqlList.add(
                    "GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName
                        + "`.* TO '" + DBUtil
                        .getDbMappingUser("ecology", taskId)
                        + "'@'%';");
                // 赋权
                if (ServiceUtil.haveIm(taskId)) {
                    sqlList.add(
                        "GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName
                            + "`.* TO '" + DBUtil
                            .getDbMappingUser("imapp", taskId)
                            + "'@'%';");
                }
            }
            sqlList.add("");
        }
    }

    /**
     * 获取oboracle创建用户以及赋权sql脚本
     *
     * @param taskId
     * @param dbNames
     * @param sqlList
     * @return
     */
    private List<String> getOBOracle(String taskId, List<String> dbNames,
                                     List<String> sqlList) {
        // The tablespace is created once, ahead of all users that may depend on it.
        sqlList.add("create tablespace ecology;");
        sqlList.add("");
        for (String dbName : dbNames) {
            oboracleUserAndRightSql(taskId, dbName, sqlList);
            sqlList.add("");
        }
        return sqlList;
    }
}
