package weaver.monitor.rule.common.ui.services;

import com.alibaba.druid.pool.DruidDataSource;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ConnectionDbResp;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.util.PropUtil;

/**
 * Generates and runs the database init scripts for an install task. total and current are static,
 * so every instance and thread shares one progress count, and each run resets both.
 */
public class InitNewDBService extends InstallBaseService {

    // 总数
    private static Integer total = 0;
    // 当前个数
    private static AtomicInteger current = new AtomicInteger(0);

    /**
     * For a supplementary install, failed() means there is nothing to fill in (inner database
     * mode, or every database the services use already exists), and successed("") means new
     * database info is needed. Otherwise the bound databases are returned.
     */
    public JsonResponse queryDBInfo(String taskId) {
        if (isAdd(taskId)) {
            //如果是补充安装的话，如果服务使用的数据库之前已经存在了，这些数据库无需填写信息,如果有新增的数据库，则需要填写数据库信息
            String dbMode = DBUtil.getDbMode();
            // 如果是使用内置数据库，无需填写数据库信息
            if ("inner".equals(dbMode)) {
                return failed("使用内置数据库，无需填写数据库信息，直接点击下一步");
            }

            int count = MicroServerManager.getInstance().countDbNoBind(taskId);
            if (count == 0) {
                return failed("补充安装的服务使用的数据库均已存在，无需填写数据库信息，直接点击下一步");
            }
            return successed("");
        }
        List<ConnectionDbResp> dbInfoList = ServerMachineManager.getInstance().queryBindDB(taskId);
        // With no list, or with only one bound database, the list is returned as is and no master
        // flag is set.
        if (dbInfoList == null || dbInfoList.size() == 1) {
            return successed(dbInfoList);
        }
        // Entries are flagged by comparing their id with master.dbId from the install config.
        String dbId = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "master.dbId");
        int isMaster = 0;
        for (ConnectionDbResp connectionDb : dbInfoList) {
            if (connectionDb.getId().equals(dbId)) {
                isMaster = 1;
            }
            connectionDb.setIsMaster(isMaster);
        }
        return successed(dbInfoList);
    }

    /**
     * A blank dbType means scripts are generated for every listed type. Each type is handled by a
     * fresh instance.
     */
    void getSqlFile(String dbType, String taskId) {
        List<String> dbTypes = new ArrayList<>();
        if (StringUtils.isBlank(dbType)) {
            dbTypes.add(DBTypeEnum.MYSQL.orgindbType());
            dbTypes.add(DBTypeEnum.ORACLE.orgindbType());
            dbTypes.add(DBTypeEnum.SQLSERVER.orgindbType());
            dbTypes.add(DBTypeEnum.DM.orgindbType());
            dbTypes.add(DBTypeEnum.PG.orgindbType());
            dbTypes.add(DBTypeEnum.ST.orgindbType());
            dbTypes.add(DBTypeEnum.OB.orgindbType());
            dbTypes.add(DBTypeEnum.OBORACLE.orgindbType());
            dbTypes.add(DBTypeEnum.OG.orgindbType());
            dbTypes.add(DBTypeEnum.OGORACLE.orgindbType());
        } else {
            dbTypes.add(dbType);
        }

        for (String type : dbTypes) {
            InitNewDBService initNewDBService = new InitNewDBService();
            initNewDBService.getInitSql(taskId, type);
        }

    }

    /**
     * With zero or one database, a single init.sql goes under the folder for the type. With
     * several, each database gets its own file named ip_port_init.sql. For example, taskId "t1"
     * and type "ob" give SCRIPT_FILE_PATH + "t1" + separator + "Oceanbase(mysql租户)" + separator +
     * "init.sql".
     */
    public void getInitSql(String taskId, String dbType) {
        List<String> allDBId = ServerMachineManager.getInstance().getAllDBId(taskId, 0);
        String targetPath = "";
        if (allDBId == null || allDBId.size() == 0 || allDBId.size() == 1) {
            // OB, OBORACLE, OG and OGORACLE are matched ignoring case and mapped to folder names.
            // Any other type is used as the folder name unchanged.
            String context = dbType;
            if (context.equalsIgnoreCase("OB")) {
                context = "Oceanbase(mysql租户)";
            } else if (context.equalsIgnoreCase("OBORACLE")) {
                context = "Oceanbase(oracle租户)";
            } else if (context.equalsIgnoreCase("OG")) {
                context = "opengauss(pg模式)";
            } else if (context.equalsIgnoreCase("OGORACLE")) {
                context = "opengauss(oracle模式)";
            }
            targetPath =
                    InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + context + File.separator + "init.sql";
            List<String> dbNames = DBUtil.getAllDB(taskId);
            List<ServerInstallDbInfo> byTid = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
            // Names recorded in ServerInstallDbInfo for the task override DBUtil.getAllDB.
            // distinct drops repeated new names.
            if (ObjectUtils.isNotEmpty(byTid)) {
                dbNames = byTid.stream()
                        .map(ServerInstallDbInfo::getNewDbName).distinct().collect(Collectors.toList());
            }
            getSqlFile(dbType, targetPath, dbNames, taskId);
            return;
        }

        for (String dbId : allDBId) {
            ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            String context = dbType;
            if (context.equalsIgnoreCase("OB")) {
                context = "Oceanbase(mysql租户)";
            } else if (context.equalsIgnoreCase("OBORACLE")) {
                context = "Oceanbase(oracle租户)";
            } else if (context.equalsIgnoreCase("OG")) {
                context = "opengauss(pg模式)";
            } else if (context.equalsIgnoreCase("OGORACLE")) {
                context = "opengauss(oracle模式)";
            }
            targetPath =
                    InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + context + File.separator + connectionDb
                            .getIp() + "_" + connectionDb.getPort() + "_init.sql";
            List<String> dbNames = MicroServerManager.getInstance().queryDBNamesByDBId(taskId, dbId);
            getSqlFile(dbType, targetPath, dbNames, taskId);
        }
    }

    /**
     * Runs the databases one after another. It returns false when a connection cannot be obtained,
     * or when a database's scripts fail while ignoreError is "0". Exceptions are logged and the
     * loop moves on to the next database.
     */
    public boolean runSqlByDBName(String taskId, String targetPage) {
        String needCurrentDb = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        // 如果使用已有数据库（且不是补充安装），则跳过初始化，将脚本状态改为已执行
        boolean useExistDb = StringUtils.isNotEmpty(needCurrentDb) && needCurrentDb.equals("1");
        if (useExistDb && !isAdd(taskId)) {
            writeLog("使用已有数据库，无需初始化，将保存的需要初始化的脚本的状态改为已执行");
            SqlFileLogInfoManager.getInstance().updateAll(taskId);
            writeLog("初始化的脚本的状态修改成功");
            return true;
        }
        List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryAllDB(taskId, 0);

        if (mapList == null || mapList.size() == 0) {
            writeLog("没有查到需要执行的sql文件");
            return true;
        }
        String ignoreError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError");
        // A missing ignoreError is written back as "0", so later reads see the same default. "0"
        // means stop at the first failed file.
        if (StringUtils.isEmpty(ignoreError)) {
            ignoreError = "0";
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError", ignoreError);
        }
        // total is the number of pending (status 0) script files and drives progress. current
        // restarts from zero.
        total = SqlFileLogInfoManager.getInstance().count(0, taskId);
        current = new AtomicInteger(0);
        ConnectionDb connectionDb;
        for (Map<String, Object> map : mapList) {

            String dbId = (String) map.get("db_id");
            connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            // 数据库名称
            String dbName = (String) map.get("db_name");
            connectionDb.setDbName(dbName);
            // The account and password are resolved per database name, because each database can
            // have its own credentials.
            connectionDb.setAccount(getUserName(dbName, taskId, connectionDb.getDbType(), true));
            connectionDb.setPassword(getPassWordByDB(dbName, taskId));
            // getConnection below comes from the datasource initialized here, so these two calls
            // must stay in this order.
            JdbcUtil.initDatasource(connectionDb);
            MyScriptRunner scriptRunner = null;
            try (Connection conn = JdbcUtil.getConnection()) {
                if (conn == null) {
                    writeLog("initDB", "", "获取连接失败：" + connectionDb.toString());
                    return false;
                }
                scriptRunner = new MyScriptRunner(conn);

                List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDB(taskId, dbName, dbId);
                boolean result = runSqlFile(scriptRunner, sqlFilelogs, ignoreError, targetPage, taskId,
                        connectionDb.getDbType());
                if (result != true && "0".equals(ignoreError)) {
                    return result;
                }
            } catch (Exception e) {
                writeErrorLog("执行脚本异常:", e);
            } finally {
                if (scriptRunner != null) {
                    scriptRunner.closeConnection();
                }
            }
        }
        return true;
    }

    /**
     * Parallel version with one thread per database entry, so the pool size equals mapList.size().
     * It waits for all threads and returns false if any database failed or threw. Here ignoreError
     * never stops the other databases.
     */
    public boolean runSqlByDBNameNew(String taskId, String targetPage) throws InterruptedException {
        LogUtil.writeLog("开始执行数据库初始化脚本");
        long start = System.currentTimeMillis();
        String needCurrentDb = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        // 如果使用已有数据库（且不是补充安装），则跳过初始化，将脚本状态改为已执行
        boolean useExistDb = StringUtils.isNotEmpty(needCurrentDb) && needCurrentDb.equals("1");
        if (useExistDb && !isAdd(taskId)) {
            writeLog("使用已有数据库，无需初始化，将保存的需要初始化的脚本的状态改为已执行");
            SqlFileLogInfoManager.getInstance().updateAll(taskId);
            writeLog("初始化的脚本的状态修改成功");
            return true;
        }
        List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryAllDB(taskId, 0);

        if (mapList == null || mapList.size() == 0) {
            writeLog("没有查到需要执行的sql文件");
            return true;
        }
        String ignoreError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError");
        if (StringUtils.isEmpty(ignoreError)) {
            ignoreError = "0";
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError", ignoreError);
        }
        total = SqlFileLogInfoManager.getInstance().count(0, taskId);
        ProgressUtils.setProgressStep(total);
        current = new AtomicInteger(0);

        // The database type is read once for the task and shared by all threads.
        String dbType = DBUtil.getDBType(taskId);
        AtomicBoolean finalResult = new AtomicBoolean(true);
        // 每个数据库一个线程
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        for (Map<String, Object> map : mapList) {
            String finalIgnoreError = ignoreError;
            executorService.submit(() -> {
                String dbId = (String) map.get("db_id");
                // 数据库名称
                String dbName = (String) map.get("db_name");

                writeLog("initDB", "", "开始初始化数据库" + dbName + "的脚本");

                long time = System.currentTimeMillis();

                boolean result = true;
                DruidDataSource dataSource = getDataSource(dbName, dbId, taskId, dbType);

                try {
                    // The database matching the final eteams name runs its scripts in stages. The
                    // others run all their files in one pass.
                    String finalEteams = DBUtil.getFinalDB(taskId, "eteams");
                    if (finalEteams.equals(dbName)) {
                        result = runEteamsFiles(dataSource, dbId, dbName, finalIgnoreError, taskId, targetPage, dbType);
                    } else {
                        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDB(taskId, dbName, dbId);
                        result = startRunByFiles(dataSource, dbId, dbName, sqlFilelogs, finalIgnoreError, taskId, targetPage, dbType);
                    }
                } catch (Exception e) {
                    writeErrorLog("执行脚本异常，原因：", e);
                    finalResult.set(false);
                }
                if (result != true) {
                    writeLog("数据库" + dbName + "执行脚本失败");
                    finalResult.set(false);
                }
                writeLog("initDB", "",
                        "数据库" + dbName + "的脚本执行完毕，耗时：" + (System.currentTimeMillis() - start) / 1000 + "秒");
            });
        }
        // shutdown lets submitted tasks finish. Calling it again does not stop running tasks, so
        // the loop ends only when every task has finished.
        executorService.shutdown();
        // 每次最多等待10小时
        while (!executorService.awaitTermination(600, TimeUnit.MINUTES)) {
            logger.error("线程池中的线程600分钟还未执行完毕，强制关闭线程池");
            executorService.shutdown();
        }
        LogUtil.writeLog("数据库初始化脚本执行完毕，耗时：" + (System.currentTimeMillis() - start) / 1000 + "秒");
        ProgressUtils.progressStepClose("installLoadingProgress");
        return finalResult.get();

    }

    /**
     * Runs the scripts in three stages: first the non-i18n scripts, and a failure there returns
     * immediately; then the i18n directories in parallel; then the incremental scripts whose names
     * start with sql. The incremental stage still runs after an i18n failure, and the result
     * reflects both stages.
     */
    public boolean runEteamsFiles(DruidDataSource dataSource, String dbId, String dbName, String ignoreError,
                                  String taskId, String targetPage, String dbType) throws InterruptedException {
        // 获取i18n下的所有路径
        List<String> i18nListDir = getI18nListDir();

        // 先执行非i18n的脚本
        List<SqlFilelog> noI18n = SqlFileLogInfoManager.getInstance().queryNoI18n(taskId, dbName, dbId);
        boolean result = startRunByFiles(dataSource, dbId, dbName, noI18n, ignoreError, taskId, targetPage, dbType);
        if (!result) {
            writeLog("数据库" + dbName + "执行脚本失败");
            return result;
        }

        AtomicBoolean finalResult = new AtomicBoolean(true);
        // 按i18n目录多线程执行脚本
        if (ObjectUtils.isNotEmpty(i18nListDir)) {
            long i18nStart = System.currentTimeMillis();
            writeLog("initDB", "", "开始执行i18n相关的脚本");
            // 查询多线程数量
            String sqlThreads = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "sqlThreads");
            int threadCount = 1;
            if (StringUtils.isNotBlank(sqlThreads)) {
                threadCount = Integer.parseInt(sqlThreads);
            } else {
                threadCount = i18nListDir.size();
            }
            ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
            for (String i18nDir : i18nListDir) {
                executorService.submit(() -> {
                    long start = System.currentTimeMillis();
                    writeLog("initDB", "", "开始执行" + i18nDir + "下i18n的脚本");
                    List<SqlFilelog> i18nFilelogs =
                            SqlFileLogInfoManager.getInstance().queryByPath(taskId, dbName, dbId,
                                    i18nDir.replace("\\", "\\\\"));
                    boolean i18nResult =
                            startRunByFiles(dataSource, dbId, dbName, i18nFilelogs, ignoreError, taskId,
                                    targetPage, dbType);
                    if (!i18nResult) {
                        writeLog("数据库" + dbName + "执行脚本失败");
                        // 设置一下 不然返回成功了 实际上失败了
                        finalResult.set(i18nResult);
                    }
                    writeLog("initDB", "",
                            i18nDir + "下i18n的脚本执行完毕，耗时：" + (System.currentTimeMillis() - start) / 1000 + "秒");
                });
            }
            executorService.shutdown();
            // As above, shutdown does not interrupt running tasks, so this waits until every i18n
            // directory is done.
            while (!executorService.awaitTermination(60, TimeUnit.MINUTES)) {
                logger.error("线程池中的线程600分钟还未执行完毕，强制关闭线程池");
                executorService.shutdown();
            }
            writeLog("initDB", "",
                    "i18n相关的脚本全部执行完毕，耗时：" + (System.currentTimeMillis() - i18nStart) / 1000 + "秒");
        }

        // 执行以sql开头的增量脚本
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryIncrementSql(taskId, dbName, dbId);
        boolean sqlResult = startRunByFiles(dataSource, dbId, dbName, sqlFilelogs, ignoreError, taskId,
                targetPage, dbType);
        if (!sqlResult) {
            writeLog("数据库" + dbName + "执行sql开头的脚本失败");
            finalResult.set(false);
        }
        return finalResult.get();
    }


    public boolean startRunByFiles(DruidDataSource dataSource, String dbId, String dbName,
                                   List<SqlFilelog> sqlFilelogs, String ignoreError, String taskId,
                                   String targetPage, String dbType) {
        // A disabled or closed datasource is replaced by a new one for this call only. The caller
        // keeps its own reference.
        boolean enable = dataSource.isEnable();
        boolean closed = dataSource.isClosed();
        if (!enable || closed) {
            writeLog("initDB", "", "dbName=" + dbName + "datasource不可用,enable=" + enable + ",closed=" + closed);
            writeLog("initDB", "", "dbName=" + dbName + "重新创建datasource");
            dataSource = getDataSource(dbName, dbId, taskId, dbType);
        }
        // updateTestTable must succeed before any file runs. If it fails, false is returned
        // whatever ignoreError says.
        boolean updateTestTable = updateTestTable(dataSource, dbId, dbName, dbType);
        if (!updateTestTable) {
            writeLog("initDB", "", "执行updateTestTable失败");
            return false;
        }
        for (SqlFilelog sqlFilelog : sqlFilelogs) {
            // current is counted before each file runs. AtomicInteger keeps increments from
            // parallel threads from being lost.
            current.getAndIncrement();
            boolean result = runSqlByRunnerNew(sqlFilelog.getSqlFilePath(), sqlFilelog.getId(), dataSource,
                    dbType, 0, ignoreError);
            sendStatus(targetPage, sqlFilelog.getSqlFileName());
            // With ignoreError "0", the first failed file stops the rest of this list. Any other
            // value runs every file and returns true.
            if (result != true && "0".equals(ignoreError)) {
                return result;
            }
        }
        return true;
    }
}
