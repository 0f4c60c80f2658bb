/*
 * Prepares, runs and checks the database initialisation of an install task. saveInitSqlFile
 * records, for each database a microservice uses, the .sql files it needs as rows in the script
 * log: status 0 means to run and status 5 means listed in an ignore file. runSqlByDBNameNew runs
 * the status-0 rows through MyScriptRunner over one Druid pool per database, each database on its
 * own thread. runOtherRightSql then applies the grant scripts, and syncUpSqlFileByTid copies the
 * data folders aside. Other methods write the create-database and create-user scripts for download
 * and check connections, rights and database settings. The static total and current counters are
 * shared by every instance and thread.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.imservice.task.FileTask;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.SendWsProcessor;
import cn.hutool.core.util.ZipUtil;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import com.alibaba.druid.pool.DruidDataSource;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.rule.common.entity.ConnectionDbResp;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Properties;
import weaver.monitor.rule.common.ui.bean.DbSslProp;
import weaver.monitor.rule.common.ui.constant.SqlScriptTypeEnum;
import weaver.monitor.rule.common.util.FileUtil;
import java.sql.SQLException;
import java.text.NumberFormat;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import java.io.FileReader;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import org.apache.commons.lang3.time.DateFormatUtils;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.commondetect.model.DatabaseDetectorFactory;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import java.sql.Statement;

/**
 * Generates and runs the database init scripts for an install task. total and current are static,
 * so every instance and thread shares one progress count, and each run resets both.
 *
 * Builds Druid data sources for the init databases and gathers the .sql scripts under the
 * data-init directories. For some database types it can first copy scripts over from a related
 * type's directory.
 *
 * Creates the databases and users for an install task and runs the SQL init scripts. Progress
 * counters are static, so all instances share one count.
 *
 * 初始化新的数据库
 *
 * Installer service that checks a target database's create, modify and query rights and detects
 * earlier installs through the TEST_TABLE marker row.
 */
public class InitNewDBService extends InstallBaseService {

    // 总数
    private static Integer total = 0;
    // 当前个数
    private static AtomicInteger current = new AtomicInteger(0);

    /**
     * Entry point of the run path, used when the local node drives the install. The machine id
     * found for the local intranet IP is passed as the target page, and websocket failure messages
     * go to that machine.
     */
    public boolean initDBMicro(String taskId) {
        String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(masterIp);

        writeLog("开始初始化数据库...");
        // The shared progressStop flag is held at true while the scripts run and is set back to
        // false once the inner call returns normally.
        InstallMicroService.progressStop = true;
        boolean b;
        try {
            // Passes "1" as isContinue, so saveInitSqlFile takes its recovery branch and keeps
            // rows already logged instead of deleting them.
            b = initDBMicro(taskId, machineId, "1");
        } catch (Exception e) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId, "数据库初始化异常" + e.getMessage());
            writeErrorLog("数据库初始化异常:", e);
            return false;
        }
        InstallMicroService.progressStop = false;
        writeLog("数据库初始化完成,结果：" + b);
        return b;
    }

    /**
     * 初始化数据库
     *
     * @param taskId     交付任务id
     * @param isContinue 是否继续安装，为空或0表示重新开始
     * @return 执行结果
     */
    public boolean initDBMicro(String taskId, String targetPage, String isContinue) {
        // When savesql is missing, or equals 1 in any case, the script records are rebuilt before
        // running. Any other value runs whatever rows the log table already holds.
        String savesql = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "savesql");
        if (savesql == null || savesql.equalsIgnoreCase("1")) {
            // 生成本次任务需要执行的sql脚本记录
            saveInitSqlFile(taskId, isContinue);
        }
        // 执行脚本
        try {
            // Scripts run before the grant scripts, because the grants need the tables those
            // scripts create. A false result or an exception ends the method before any grant is
            // attempted.
            boolean b = runSqlByDBNameNew(taskId, targetPage);
            if (!b) {
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("执行脚本异常，原因：", e);
            return false;
        }
        // 执行权限脚本
        boolean b = runOtherRightSql(taskId);
        // A grant failure fails the whole init, even though every script has already run.
        if (!b) {
            writeLog("对eteams的权限脚本执行失败");
            return false;
        }
        // The sync runs on a one-thread executor that is shut down right after submit. Shutdown
        // still lets the queued task finish, so this method returns true without waiting for the
        // copy. onlyData is false, so the data folders are copied as well as the executed-script
        // log.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.submit(() -> syncUpSqlFileByTid(taskId, isContinue, false));
        executorService.shutdown();
        return true;
    }

    /**
     * 按数据库生成sql执行记录
     * @param taskId
     */
    public void saveInitSqlFileByDB(String taskId, Integer isContinue) {
        // A null or 0 isContinue starts over. An add task deletes only its own rows, and any other
        // task clears the whole log through deleted(). Any other value calls recovery(taskId) and
        // keeps earlier progress.
        if (isContinue == null || isContinue == 0) {
            if (isAdd(taskId)) {
                SqlFileLogInfoManager.getInstance().deletedByTaskId(taskId);
            } else {
                SqlFileLogInfoManager.getInstance().deleted();
            }
        } else {
            SqlFileLogInfoManager.getInstance().recovery(taskId);
        }

        // setSqlFile writes generated default and grant scripts into the data folders first, so
        // the scan below finds them. For add tasks it returns at once.
        setSqlFile(taskId);
        List<String> dbNames = MicroServerManager.getInstance().queryDBNames(taskId);
        // With no database names, only an add-standalone task goes on, and it does so with
        // "ecology" as its one name. Every other task records nothing.
        if (ObjectUtils.isEmpty(dbNames)) {
            if (!isAddStandAlone(taskId)) {
                return;
            } else {
                dbNames.add("ecology");
            }
        }
        // The eteams name is taken from the last successful task when this is an add task, because
        // an add reuses that install's eteams. The name is appended when missing, so eteams
        // scripts are recorded even if no service lists the database.
        String finalEteams = "";
        if (isAdd(taskId)) {
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            finalEteams = getFinalDB("eteams", successTaskId);
        } else {
            finalEteams = getFinalDB("eteams", taskId);
        }
        if (!dbNames.contains(finalEteams)) {
            dbNames.add(finalEteams);
        }
        // Joining and then splitting flattens entries that themselves hold comma-separated names.
        // For example, ["a,b","c"] becomes ["a","b","c"].
        String join = String.join(",", dbNames);
        String[] dbs = join.split(",");

        // The database type is read once, because it picks the datainit subfolder for every
        // database in the loop.
        String dbType = getDBType(taskId);
        for (String dbName : dbs) {
            List<Object[]> batchArgs = new ArrayList<>();
            if (!StringUtils.isEmpty(dbName)) {
                // Each name is mapped to its final name and then back to its pre-mapping name. The
                // pre-mapping name keys the merge-module lookup of the original databases whose
                // folders feed this one.
                dbName = getFinalDB(dbName, taskId);
                String oldDB = getOldDB(dbName, taskId);
                if (StringUtils.isEmpty(oldDB)) {
                    oldDB = dbName;
                }
                // 以下需要检查原始数据库
                List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId,oldDB);
                // A single original database can still be made of parts. When getDBInclude returns
                // parts, they replace the one-element list.
                if (dbList.size() == 1) {
                    List<String> dbInclude = DBUtil.getDBInclude(taskId,dbName);
                    if (ObjectUtils.isNotEmpty(dbInclude)) {
                        dbList = dbInclude;
                    }
                }
                String dbIdByDBName = "";
                // Standalone installs bind every database to the connection of the final ecology
                // database. Otherwise the connection bound to this database name is used.
                if (isStandAlone(taskId)) {
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(taskId, getFinalDB("ecology", taskId));
                } else {
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(taskId, dbName);
                }
                // An add-standalone task overrides the choice above with the binding from the last
                // successful task, whose connections it reuses.
                if (isAddStandAlone(taskId)) {
                    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(successTaskId, dbName);
                }
                // 根据数据初始化所有导入的脚本
                List<String> sqlfiles = new ArrayList<>();
                // 由getAllFile2填充，以状态5记录的脚本
                List<String> ignoreList = new ArrayList<>();
                // getAllFile2 returns every .sql file under the original database's folder. It
                // also appends that folder's ignore-list entries to ignoreList, and those entries
                // are recorded later with status 5.
                for (String s : dbList) {
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    List<String> allFile = getAllFile2(dbType, s, ignoreList, taskId);
                    sqlfiles.addAll(allFile);

                    // 安全中心脚本还需要从版本文件夹中获取
                    if (s.equals("ec_securityframework")) {
                        // The security-framework database also takes every file in the sqlupgrade
                        // folder for this type. CopyVersionSql first fills that folder from the
                        // related type when configured to.
                        CopyVersionSql(dbType);
                        String path = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + dbType + File.separator;
                        File file = new File(path);
                        if (file.exists()) {
                            String[] list = file.list();
                            if (ObjectUtils.isNotEmpty(list)) {
                                for (String fileName : list) {
                                    sqlfiles.add(path + fileName);
                                }
                            }
                        }
                    }
                }

                // A database with no scripts gets no rows. The rest of the loop body, including
                // the ignore rows, is skipped for it.
                if (sqlfiles == null || sqlfiles.size() == 0) {
                    continue;
                }
                // Every script row is written once per connection id. For eteams that is every
                // connection the task binds, because several machines can share one eteams
                // library.
                List<String> dbIds = new ArrayList<>();
                if (oldDB.equals("eteams")) {
                    // 多台共用一个库的情况
                    if (isAdd(taskId)) {
                        String successTaskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
                        dbIds = ServerMachineManager.getInstance().getBindDB(successTaskId);
                    } else {
                        dbIds = ServerMachineManager.getInstance().getBindDB(taskId);
                    }
                } else {
                    dbIds.add(dbIdByDBName);
                }
                // 查出已经记录过的脚本，避免重复执行
                List<String> exsitsFiles = SqlFileLogInfoManager.getInstance().queryExsitsFile(taskId, dbName);
                // Files the log already holds for this task and database are removed, so a rerun
                // does not record them twice.
                if (ObjectUtils.isNotEmpty(exsitsFiles)) {
                    sqlfiles.removeAll(exsitsFiles);
                }
                // Add tasks also drop files that finished tasks (status 4) have logged for this
                // database. They then drop files whose name is already logged under the same
                // database name, as checkExsits reports it.
                if (isAdd(taskId)) {
                    // 新增时遍历状态为4的任务，已记录的脚本则过滤
                    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
                    // Entries logged by earlier tasks are also removed from ignoreList, so they
                    // are not written again as status-5 rows.
                    for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                        List<String> exsitsFileList = SqlFileLogInfoManager.getInstance().queryExsitsFile(serverInstallTask.getTaskId(), dbName);
                        if (ObjectUtils.isNotEmpty(exsitsFileList)) {
                            sqlfiles.removeAll(exsitsFileList);
                            ignoreList.removeAll(exsitsFileList);
                        }
                    }
                    // 同名库中已存在的脚本文件也在此过滤
                    List<String> executedSqlFiles = new ArrayList<>();
                    // The check is by file name only, so a file with the same name in a different
                    // folder also counts as already done.
                    for (String sqlfile : sqlfiles) {
                        File file = new File(sqlfile);
                        boolean b = SqlFileLogInfoManager.getInstance().checkExsits(dbName, file.getName());
                        if (b) {
                            executedSqlFiles.add(sqlfile);
                        }
                    }
                    sqlfiles.removeAll(executedSqlFiles);
                }

                // Each remaining file becomes one row per connection id. For example, 3 files and
                // 2 connection ids give 6 rows. A file that no longer exists keeps an empty file
                // name.
                for (String sqlfile : sqlfiles) {
                    File file = new File(sqlfile);
                    String fileName = "";
                    if (file.exists()) fileName = file.getName();
                    for (String dbId : dbIds) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        // Row layout: generated id, empty second column, full path, file name,
                        // task id, connection id, database name, status 0.
                        batchArgs.add(new Object[]{id, "", sqlfile, fileName, taskId, dbId, dbName, 0});
                    }
                }

                // 忽略的脚本以状态5记录，排除已存在的
                if (ObjectUtils.isNotEmpty(exsitsFiles)) {
                    // Ignore entries already logged are removed before the status-5 rows are
                    // built, so each entry is recorded at most once per run.
                    ignoreList.removeAll(exsitsFiles);
                }
                // Ignore entries come from the type's config list file. One status-5 row per
                // connection id marks them as not to be run.
                for (String s : ignoreList) {
                    File file = new File(s);
                    String fileName = "";
                    if (file.exists()) fileName = file.getName();
                    for (String dbId : dbIds) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        batchArgs.add(new Object[]{id, "", s, fileName, taskId, dbId, dbName, 5});
                    }
                }
                // When the batch fails with "No operations allowed after statement closed", the
                // method retries up to five times and stops at the first true result. Any other
                // failure is rethrown as a RuntimeException, which ends the whole method.
                if (batchArgs.size() != 0) {
                    try {
                        SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
                    } catch (Exception e) {
                        writeErrorLog("saveFileBatch发生异常，原因：", e);
                        if (e.getMessage().contains("No operations allowed after statement closed")) {
                            // i runs from 1 to 5, which gives five retries after the first
                            // attempt. If all of them fail, the loop ends silently and the next
                            // database is processed.
                            for (int i = 1; i < 6; i++) {
                                try {
                                    writeLog("saveFileBatch执行异常," + "dbName=" + dbName + "，开始第" + i + "次重试");
                                    boolean b = SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
                                    if (b) {
                                        writeLog("dbName=" + dbName + ",第" + i + "次重试成功");
                                        break;
                                    }
                                } catch (Exception e1) {
                                    writeErrorLog("重试第" + i + "次执行saveFileBatch发生异常,dbName=" + dbName + "，原因：", e);
                                }
                            }
                        } else {
                            throw new RuntimeException("saveFileBatch发生异常");
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies upgrade scripts into this type's sqlupgrade folder from the folder of the type it
     * maps to. Files already present in the target are not overwritten. Callers then read the
     * target folder.
     */
    private void CopyVersionSql(String dbType) {
        writeLog("initDB", "", "开始复制版本文件");
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        // The copy is off unless NeedCopySqlFile is exactly 1, ignoring case. Note that the start
        // message has already been logged at this point.
        if (NeedCopySqlFile == null || !NeedCopySqlFile.equalsIgnoreCase("1")) {
            return;
        }
        // Only these five type codes can borrow scripts from another type. Every other code keeps
        // its own folder as it is.
        String[] arr = {"OB","OBORACLE", "OG", "OGORACLE", "YAS"};
        if (!Arrays.asList(arr).contains(dbType)) {
            return;
        }
        DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
        // When the original type equals its mapped dbtype there is no other folder to copy from,
        // so the method stops.
        if (dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())) {
            return;
        }
        // The source folder is named after the mapped dbtype, and the target folder after the type
        // code passed in.
        DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
        String source = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + mockenum.dbtype();
        String target = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + dbType;
        File sourcefile = new File(source);
        File targetfile = new File(target);
        try {
            // getFileList2 lists the files already under the target, with each path rewritten to
            // the path its twin would have under the source. For example, target/a.sql appears as
            // source/a.sql, so the filter below skips the source's a.sql.
            ArrayList<String> list = getFileList2(targetfile, source, target);
            //跳过list中已有的文件
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The filter accepts any source path not in that list. Folders are never in
                    // the list, so the walk descends into them.
                    try {
                        if (!list.contains(pathname.getCanonicalPath())) {
                            return true;
                        }
                    } catch (Exception e) {
                        // If the canonical path cannot be read, the file is accepted and copied
                        // anyway.
                        e.printStackTrace();
                        return true;
                    }
                    return false;
                }
            };
            // A missing source folder means nothing is copied and no error is raised.
            if (sourcefile.exists()) {
                FileUtils.copyDirectory(sourcefile, targetfile, fileFilter);
                writeLog("initDB", "", " 复制版本文件" + source + " 到" + target);
            }
        } catch (Exception e) {
            writeLog("initDB", "", "数据库" + dbType + " 复制失败" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 根据任务号生成本次任务各微服务所挂载的数据库对应的sql脚本表数据
     *
     * @param taskId
     */
    public JsonResponse saveInitSqlFile(String taskId, String isContinue) {
        // The blank line separates this run from earlier runs in the initDB log.
        writeLog("initDB", "", "");
        writeLog("initDB", "", "开始记录本次任务需要执行的sql脚本，taskId=" + taskId + "isContinue=" + isContinue);
        // A blank or "0" isContinue clears rows in the same way as saveInitSqlFileByDB. Any other
        // value recovers the task's rows.
        if (StringUtils.isBlank(isContinue) || "0".equals(isContinue)) {
            if (isAdd(taskId)) {
                SqlFileLogInfoManager.getInstance().deletedByTaskId(taskId);
            } else {
                SqlFileLogInfoManager.getInstance().deleted();
            }
        } else {
            SqlFileLogInfoManager.getInstance().recovery(taskId);
        }

        setSqlFile(taskId);
        // An add-standalone task that installs more than WeaverIM reads its E10_MICRO machines
        // from the last successful task. Every other task reads them from itself.
        List<Map<String, Object>> mapList = new ArrayList<>();
        // 新增单机且不只是WeaverIM时，使用已成功任务的服务器信息
        if (isAddStandAlone(taskId) && !new InstallAloneService().onlyWeaverIM(taskId)) {
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(successTaskId, "E10_MICRO");
        } else {
            mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_MICRO");
        }
        // A null return means there was no error. failed(...) is returned only when a service is
        // missing from micro_server or has no original database. Note that the early return here
        // also skips the dedupe and grant steps at the end.
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        String dbType = getDBType(taskId);
        // Each machine row supplies server_name, db_id, which is the connection the service is
        // bound to, and the row id used by the EB-alone lookup.
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            String dbId = (String) map.get("db_id");
            LogUtil.writeLog("initDB", "", "服务名：" + serverName + ", dbId= " + dbId);
            Map<String, Object> micro = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            // A service deployed without a micro_server record aborts the whole recording. Rows
            // saved for earlier services are kept.
            if (ObjectUtils.isEmpty(micro)) {
                writeLog("micro_server中没有查到服务" + serverName);
                return failed("micro_server中没有查到服务" + serverName);
            }
            String mainDb = (String) micro.get("main_db");
            // Services without a main database have no scripts, so they are skipped.
            if (StringUtils.isBlank(mainDb)) {
                writeLog("initDB", "", serverName + "的mainDb为空，跳过");
                continue;
            }
            // 单独部署EB的地址，取eb的库名
            Integer includeEb = (Integer) micro.get("is_eb_alone");
            // When is_eb_alone is 1, the main database comes from the service's detail record if
            // there is one, instead of from the shared micro_server row.
            if (includeEb == 1) {
                String serverId = (String) map.get("id");
                MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
                MicroServerDetail detail = detailService.selectByServerId(serverId);
                if (ObjectUtils.isNotEmpty(detail)) {
                    mainDb = detail.getMainDb();
                }
            }
            LogUtil.writeLog("initDB", "", "数据库名: " + mainDb);
            Integer isMerge = (Integer) micro.get("is_merge");
            // A service that is not merged has a single original database, taken from
            // serverinstall.json through DBUtil.getDBInfo. Its scripts are stored under the
            // service's current main database name.
            if (isMerge == 0) {
                LogUtil.writeLog("initDB", "", serverName + "服务为非组合服务");
                DBInfo dbInfo = DBUtil.getDBInfo(serverName);
                String dbName = dbInfo.getOldName();
                if (StringUtils.isBlank(dbName)) {
                    writeLog("initDB", "", serverName + "的原始数据库没有获取到，检查一下serverinstall.json文件");
                    return failed(serverName + "的原始数据库没有获取到，检查一下serverinstall.json文件");
                }
                writeLog("initDB", "", serverName + "的原始库名是" + dbName + ",现在的库名是" + mainDb);
                // The eteams scripts are stored under the mapped eteams name rather than under the
                // service's main database.
                if ("eteams".equals(dbName)) {
                    // ETEAMS服务此处dbName传值进行替换
                    String finalEteams = getMappingDB("eteams", taskId);
                    saveSqlFileNew(taskId, dbType, dbName, finalEteams, dbId);
                } else {
                    saveSqlFileNew(taskId, dbType, dbName, mainDb, dbId);
                }
            }

            // 以下需要检查原始数据库
            String oldMappingDB = DBUtil.getOldMappingDB(mainDb,taskId);
            // 1.判断是否组合服务
            if (isMerge == 1) {
                // A merged service stores the scripts of each original database it contains under
                // one main database.
                LogUtil.writeLog("initDB", "", serverName + "服务为组合服务");
                // The lookup uses the pre-mapping name, so a renamed main database still finds its
                // original parts.
                List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId,oldMappingDB);
                // E10服务额外包含ecology10库
                if ("E10".equals(serverName)) {
                    // E10 also carries the ecology10 scripts.
                    dbList.add("ecology10");
                }
                writeLog("initDB", "", serverName + "现在的库名是" + mainDb +"映射前的库名为" +oldMappingDB +",包含的原始数据库有" + String.join(",", dbList));
                // Each original database is handled separately, so eteams can go under its mapped
                // name while the others go under mainDb.
                for (String dbName : dbList) {
                    long start = System.currentTimeMillis();
                    writeLog("initDB", "", "开始处理dbName=" + dbName + "的脚本");
                    // ETEAMS服务此处dbName传值进行替换
                    if ("eteams".equals(dbName)) {
                        String finalEteams = getMappingDB("eteams", taskId);
                        saveSqlFileNew(taskId, dbType, dbName, finalEteams, dbId);
                    } else {
                        saveSqlFileNew(taskId, dbType, dbName, mainDb, dbId);
                    }
                    writeLog("initDB", "", "dbName=" + dbName + "的脚本处理完成,耗时：" + (System.currentTimeMillis() - start) + " 毫秒");
                }
            }
            // E10服务或新增任务需要单独加上eteams的脚本
            if ("E10".equals(serverName) || isAdd(taskId)) {
                // E10, and every service of an add task, also record the eteams scripts under the
                // final eteams name. saveSqlFileNew removes files the log already holds for that
                // database, so repeating this for many services adds no duplicate rows.
                long start = System.currentTimeMillis();
                writeLog("initDB", "", "开始处理dbName=eteams的脚本");
                String finalDB = getFinalDB("eteams",taskId);
                saveSqlFileNew(taskId, dbType, "eteams", finalDB, dbId);
                writeLog("initDB", "", "dbName=eteams的脚本处理完成,耗时：" + (System.currentTimeMillis() - start) + " 毫秒");
            }
        }

        // Duplicates can only be resolved, and grant files rewritten, once every database's rows
        // exist. That is why these two steps run after the loop.
        updateNeedRunSql(taskId);
        updateRightSql(taskId);
        return null;
    }



    /**
     * Records the scripts of one original database under its target database name. Rows with
     * status 0 are to run and rows with status 5 are ignored. One row is written per file and
     * connection, in a single batch.
     */
    private void saveSqlFileNew(String taskId, String dbType, String dbName, String mainDb, String bindDbId) {
        // Sets keep duplicates out and make the repeated removeAll calls cheaper than with lists.
        Set<String> sqlfiles = new HashSet<>();
        List<String> ignoreList = new ArrayList<>();
        writeLog("initDB","","dbName="+dbName+",开始获取脚本文件");
        long dataStart = System.currentTimeMillis();
        // getAllFile2 returns all .sql files, including those named in the ignore file, and
        // appends the ignore-file lines to ignoreList.
        List<String> allFile = getAllFile2(dbType, dbName, ignoreList, taskId);
        writeLog("initDB","","dbName="+dbName+",脚本文件获取完毕，耗时："+(System.currentTimeMillis()-dataStart)+" 毫秒");

        Set<String> ignoreSet = new HashSet<>(ignoreList);
        sqlfiles.addAll(allFile);
        //ec_securityframework 用户额外加入升级脚本
        if (dbName.equals("ec_securityframework")) {
            // As in saveInitSqlFileByDB, the security-framework database also takes the sqlupgrade
            // files of this type after the optional copy.
            CopyVersionSql(dbType);
            String path = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + dbType + File.separator;
            File file = new File(path);
            if (file.exists()) {
                String[] list = file.list();
                if (ObjectUtils.isNotEmpty(list)) {
                    for (String fileName : list) {
                        sqlfiles.add(path + fileName);
                    }
                }
            }
        }

        // Paths the log already holds for this task and target database, as queryExsitsFile
        // reports them.
        List<String> exsitsFiles = SqlFileLogInfoManager.getInstance().queryExsitsFile(taskId, mainDb);
        Set<String> exsitsFileSet = new HashSet<>(exsitsFiles);

        //排除已经执行过的脚本
        writeLog("initDB","","开始处理已存在的脚本");
        long start = System.currentTimeMillis();
        // Files already recorded are removed from both sets. Without this, a rerun would add a
        // second run row or a second ignore row for the same file.
        if (ObjectUtils.isNotEmpty(exsitsFileSet)) {
            sqlfiles.removeAll(exsitsFileSet);
            //排除的文件也要从忽略名单中排除
            ignoreSet.removeAll(exsitsFileSet);
        }
        writeLog("initDB","","已存在的脚本处理完成，耗时："+(System.currentTimeMillis()-start)+" 毫秒");

        //如果是增量补充安装，需要排除其他状态为4的任务中已经执行的脚本
        if (isAdd(taskId)) {
            // Every finished task (status 4) is checked, so an add install does not rerun scripts
            // an earlier install already logged for this database.
            List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
            for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                List<String> exsitsFileList = SqlFileLogInfoManager.getInstance().queryExsitsFile(serverInstallTask.getTaskId(), mainDb);
                Set<String> exsitsFileSets = new HashSet<>(exsitsFileList);
                if (ObjectUtils.isNotEmpty(exsitsFileSets)) {
                    //已执行过的脚本
                    sqlfiles.removeAll(exsitsFileSets);
                    //排除的文件也要从忽略名单中排除
                    ignoreSet.removeAll(exsitsFileSets);
                }
            }

            //排除其他连主版本中已存在的脚本
            List<String> executedSqlFiles = new ArrayList<>();
            // A file name already logged under the target database name counts as done, whatever
            // its folder.
            for (String sqlfile : sqlfiles) {
                File file = new File(sqlfile);
                boolean b = SqlFileLogInfoManager.getInstance().checkExsits(mainDb, file.getName());
                if (b) {
                    executedSqlFiles.add(sqlfile);
                }
            }
            sqlfiles.removeAll(executedSqlFiles);
        }


        //批量插入
        List<Object[]> batchArgs = new ArrayList<>();
        List<String> dbIds = new ArrayList<>();

        // eteams rows are written once per connection bound to eteams. Add tasks take the bindings
        // of the current task id from ServerInstallTaskManager. Every other database uses only the
        // binding passed in.
        if (dbName.equals("eteams")) {
            //绑定的数据库可能多个
            if (isAdd(taskId)) {
                //补充安装复用首装成功的
                String successTaskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
                dbIds = ServerMachineManager.getInstance().getBindDB(successTaskId);
            } else {
                dbIds = ServerMachineManager.getInstance().getBindDB(taskId);
            }
        } else {
            dbIds.add(bindDbId);
        }

        // Collects ignore-list names that matched a real file, so they can be removed from
        // ignoreSet after the loop.
        Set<String> saved = new HashSet<>();

        writeLog("initDB","","开始组装需要执行的脚本文件的数据");
        long saveStart = System.currentTimeMillis();
        //需要执行的脚本文件
        for (String sqlfile : sqlfiles) {
            File file = new File(sqlfile);
            String fileName = "";
            if (file.exists()) {
                fileName = file.getName();
            }

            int status = 0;
            // A file whose name appears in the ignore file gets status 5 in its single row. For
            // example, a.sql found on disk and listed in the ignore file produces one status-5
            // row, not a 0 row plus a 5 row.
            if (ignoreSet.contains(fileName)) {
                //需执行的文件中，如果在忽略名单里面，则也要在忽略名单中也排除，避免重复插入
                saved.add(fileName);
                status = 5;
            }

            for (String dbId : dbIds) {
                String id = UUID.randomUUID().toString().replace("-", "");
                batchArgs.add(new Object[]{id, "", sqlfile, fileName, taskId, dbId, mainDb, status});
            }
        }
        writeLog("initDB","","需要执行的脚本文件数据组装完成，耗时："+(System.currentTimeMillis()-saveStart)+" 毫秒");

        // Only ignore entries that matched no scanned file name are left.
        ignoreSet.removeAll(saved);
        //忽略名单中的
        writeLog("initDB","","开始组装白名单的脚本文件数据");
        long saveIgnoreStart = System.currentTimeMillis();
        // These leftover entries still get status-5 rows, so a name listed for ignoring is logged
        // even when no file of that name was found.
        for (String s : ignoreSet) {
            File file = new File(s);
            // The file name defaults to the raw entry. It is replaced by File.getName() only when
            // the entry resolves to an existing file.
            String fileName = s;
            if (file.exists()) {
                fileName = file.getName();
            }
            for (String dbId : dbIds) {
                String id = UUID.randomUUID().toString().replace("-", "");
                batchArgs.add(new Object[]{id, "", s, fileName, taskId, dbId, mainDb, 5});
            }
        }
        writeLog("initDB","","白名单的脚本文件保存完成，耗时："+(System.currentTimeMillis()-saveIgnoreStart)+" 毫秒");


        // One batch holds the rows of every file and connection. An exception here is not caught
        // and goes up to saveInitSqlFile.
        if (batchArgs.size() != 0) {
            SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
        }


        // Names that the log marks as ignored for this database elsewhere are also set to status 5
        // for the current task.
        updateOtherIgnoreSql(mainDb,taskId);



    }

    /**
     * Reads the file names recorded as ignored for this database and sets the current task's rows
     * with those names to status 5. Without this, a script ignored in another record could still
     * run here.
     */
    public  void updateOtherIgnoreSql(String dbName,String taskId){
        List<String> ignoreSql = SqlFileLogInfoManager.getInstance().getIgnoreSql(dbName);
        if(ObjectUtils.isEmpty(ignoreSql)){
            return;
        }

        //对其他在白名单中的sql也要设置为忽略状态
        List<Object[]> updatebatchArgs = new ArrayList<>();
        for (String sqlFileName : ignoreSql) {
            // Each array passes status 5, the task id, the database name and the file name, in
            // that order, to updateFileBatch.
            updatebatchArgs.add(new Object[]{5, taskId, dbName, sqlFileName});
        }


        if (updatebatchArgs.size() != 0) {
            SqlFileLogInfoManager.getInstance().updateFileBatch(updatebatchArgs);
        }

    }

    /**
     * Builds the data for the binding page: "serviceList" holds the task's services, and
     * "dbBindList" holds one entry per saved connection. Each entry has the connection id, an
     * "ip:port" label and the services of this task bound to that address.
     */
    public JsonResponse queryDBBindInfo(String taskId) {
        Map<String, Object> result = new HashMap<>();
        //查询服务列表
        List<Map<String, Object>> dbList = ServerMachineManager.getInstance().getServiceList(taskId);
        result.put("serviceList", dbList);

        //查询已保存的连接信息
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();

        List<Map<String, Object>> dbBindList = new ArrayList<>();
        // Each saved connection gets its own query of the services bound to its ip and port.
        for (ConnectionDb connectionDb : allConnectionInfo) {
            Map<String, Object> dbMap = new HashMap<>();
            dbMap.put("id", connectionDb.getId());
            dbMap.put("ip", connectionDb.getIp()+":"+connectionDb.getPort());
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryBindDBByIp(taskId,connectionDb.getIp(),connectionDb.getPort());
            dbMap.put("serviceList", mapList);
            dbBindList.add(dbMap);
        }
        result.put("dbBindList", dbBindList);


        return successed(result);

    }

    /**
     * Each map carries a connection id and the names of the services to bind to it. Every name is
     * updated one by one, and success is reported without checking the updates.
     */
    public JsonResponse saveDBBind(String taskId, List<Map<String, Object>> mapList) {
        for (Map<String, Object> map : mapList) {
            String dbId = (String) map.get("id");
            // The cast is unchecked. The list is expected to hold service names as strings.
            List<String> serviceList = (List<String>) map.get("serviceList");
            for (String service : serviceList) {
                ServerMachineManager.getInstance().updateDBIdByService(dbId, taskId, service);
            }
        }
        return successed(true);
    }

    /**
     * Returns null when both the IP and the port are valid, otherwise a failed response naming the
     * bad field. The IP is checked first.
     */
    private JsonResponse checkIpAndPort(String ip, int port) {
        String ipRegx = "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}";
        Pattern ipPatten = Pattern.compile(ipRegx);
        Matcher ipMatcher = ipPatten.matcher(ip);
        if (!ipMatcher.matches()) {
            return failed("ip格式不正确");
        }

        // Accepts 0 to 65535. 65536 fails because the last branch, 6553[0-5], stops at 65535.
        String portRegx = "([0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])";
        Pattern portPatten = Pattern.compile(portRegx);
        Matcher portMatcher = portPatten.matcher(String.valueOf(port));
        if (!portMatcher.matches()) {
            return failed("端口号格式不正确");
        }
        return null;
    }

    /**
     * Clears the binding of each named service by setting its connection id to null for this task.
     */
    public JsonResponse cancelDBBind(String taskId, List<String> serviceList) {
        for (String s : serviceList) {
            ServerMachineManager.getInstance().updateDBIdByService(null, taskId, s);
        }
        return successed(true);
    }

    /**
     * Deletes a saved connection.
     */
    public JsonResponse deletedDBBind(String taskId, String id) {
        // updateDBId runs for the connection id before its row is deleted, so the task's bindings
        // are updated first.
        ServerMachineManager.getInstance().updateDBId(id, taskId);
        ConnectionDbManager.getInstance().deleteById(id);
        return successed(true);
    }

    /**
     * Returns the names of other installed services that share a database group with serviceName.
     * A cross-database service gets the cross-database service list instead.
     */
    public JsonResponse selectDBBind(String taskId, String serviceName) {
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
        String mainDb = (String)map.get("main_db");
        Integer crossDb = (Integer)map.get("cross_db");
        //如果是跨库查询库，则需要特殊处理
        if(crossDb==1){
            // A cross-database service gets the cross-database services plus every service bound
            // to the final ebuilder form database.
            List<String> dBlistForCross = getDBlistForCross(taskId);
            if(ObjectUtils.isEmpty(dBlistForCross)){
                writeLog("跨库查询服务获取失败,serviceName="+serviceName);
                return failed("跨库查询服务获取失败");
            }

            return successed(dBlistForCross);
        }

        //首先得到同一个数据库使用的所有模块
        List<String> dBlist = getDBlist(mainDb,taskId);
        // Collects the micro_server rows of every database in the group. Rows of merged services
        // from other tasks are filtered out.
        List<Map<String,Object>> mapList = new ArrayList<>();
        for (String db : dBlist) {
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryMicroByDbName(db);
            if (list != null) {
                List<Map<String, Object>> collect = list.stream()
                    .filter(s -> {
                        // Only merged rows are tied to a task. Unmerged rows pass whatever their
                        // task_id.
                        Integer isMerge = (Integer)s.get("is_merge");
                        if (isMerge != null && isMerge == 1) {
                            String task_id = (String)s.get("task_id");
                            if (!taskId.equals(task_id)) {
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());

                mapList.addAll(collect);
            }
        }
        //然后在该任务中查询服务是否存在
        List<String> collect = mapList.stream().filter(s -> {
            //排除未安装的服务
            String serverName = (String)s.get("server_name");
            // Services not installed in this task are dropped, and so is the requested service
            // itself.
            boolean exists = ServerMachineManager.getInstance().isExists(taskId, serverName);
            if (!exists) {
                return false;
            }
            //去除自己
            if (serviceName.equals(serverName)) {
                // The service itself is excluded, so the list shows only the other services that
                // share its database.
                return false;
            }
            return true;
        }).map(s -> {
            return (String)s.get("server_name");
        }).collect(Collectors.toList());

        return successed(collect);

    }

    /**
     * Groups databases that are used together. The final flow and wfp databases form one group,
     * and the final eteams, my and i18n databases form another. Any other name stands alone.
     */
    private List<String> getDBlist(String dbName,String taskId){
        List<String> dbList = new ArrayList<>();

        String ecFlow = DBUtil.getFinalDB(taskId,"ec_flow");
        String ecWeaverWfp = DBUtil.getFinalDB(taskId,"ec_weaver_wfp");

        // For example, the final ec_weaver_wfp name returns [final flow, final wfp].
        if(dbName.equals(ecFlow) ||  dbName.equals(ecWeaverWfp)  ){
            dbList.add(ecFlow);
            dbList.add(ecWeaverWfp);
        }

        String eteams = DBUtil.getFinalDB(taskId,"eteams");
        String ecWeaverMy = DBUtil.getFinalDB(taskId,"ec_weaver_my");
        String ecI18n = DBUtil.getFinalDB(taskId,"ec_i18n");

        // A name matching any one of the three returns all three, in the order eteams, my, i18n.
        if(dbName.equals(eteams) || dbName.equals(ecWeaverMy) || dbName.equals(ecI18n)){
            dbList.add(eteams);
            dbList.add(ecWeaverMy);
            dbList.add(ecI18n);
        }

        // When the name is in neither group, the list holds just that name.
        if(dbList.size()==0){
            dbList.add(dbName);
        }
        return dbList;

    }

    /**
     * Returns the task's cross-database services plus every service bound to the final ebuilder
     * form database.
     */
    private List<String> getDBlistForCross(String taskId){
        List<String> crossDBService = ServerMachineManager.getInstance().queryCrossDBService(taskId);
        // An empty result is returned as it is, which may be null.
        if(ObjectUtils.isEmpty(crossDBService)){
            return crossDBService;
        }

        //查询ebuilder集成服务
        String ecEbuilderForm = DBUtil.getFinalDB(taskId,"ec_ebuilder_form");
        // With no service on the ebuilder form database the result is null, even when
        // cross-database services exist.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByDB(taskId, ecEbuilderForm);
        if(ObjectUtils.isEmpty(mapList)){
            return null;
        }
        Set<String> ebuildService = new HashSet<>();
        for (Map<String, Object> map : mapList) {
            ebuildService.add((String)map.get("server_name"));
        }
        // The names go through a HashSet first, so ebuilder service names are distinct, but they
        // come in no particular order.
        crossDBService.addAll(ebuildService);
        return crossDBService;

    }

    /**
     * Builds the zip of create-database and create-user scripts for the download page and returns
     * its URL. A failed response is returned when there is nothing to run, when the built-in
     * database is in use, or when the zip is missing after zipping.
     */
    public JsonResponse createDownloadFile(Integer onlyDB,String taskId) {

        String fileName = "E10数据库建库建用户说明文档";
        // The zip goes into the web app's download folder, so it can be fetched from the URL built
        // below.
        String path = RuntimeUtil.getWebAppRootPath()+File.separator+"download"+File.separator+fileName+".zip";
        String ip_use = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        // The default URL uses this node's intranet IP on port 9081. The configured emonitorUrl
        // replaces it when there is one.
        String downLoadUrl = "http://" + ip_use + ":9081/cd/downloadFile?fileName="+fileName+".zip";
        // An add task with no emonitorUrl of its own uses the one of the last successful task.
        String emonitorUrl = InstallConfigUtil.getConfig(taskId,"emonitorUrl");
       if(StringUtils.isBlank(emonitorUrl)&&isAdd(taskId)){
           String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
           emonitorUrl = InstallConfigUtil.getConfig(successTaskId,"emonitorUrl");
       }

        if(StringUtils.isNotBlank(emonitorUrl)){
            downLoadUrl = emonitorUrl+"/cd/downloadFile?fileName="+fileName+".zip";
        }


        InstallMergeService installMergeService = new InstallMergeService();
        // The merged databases are updated before the scripts are built, so the scripts use the
        // current names.
        installMergeService.updateDB(taskId);

        File sourceDir = new File(InstallConstant.SCRIPT_FILE_PATH+taskId);
        try {
            // The task's script folder is emptied first, so the zip never holds files from an
            // earlier call. A delete failure is only logged.
            FileUtils.deleteDirectory(sourceDir);
        } catch (IOException e) {
            writeErrorLog("清除script目录失败，原因：",e);
        }

        // Scripts are regenerated only when onlyDB is given and is not 0. Otherwise the zip is
        // built from whatever the folder already holds.
        if(onlyDB!=null&&onlyDB!=0) {
            new File(InstallConstant.ECOLOGY_DATA);
            new File(InstallConstant.ECOLOGY_DATA_ADD);

            //判断是否绑定了数据库
            JsonResponse jsonResponse = incrementBindDB(taskId);
            // A non-null result from incrementBindDB means every database of the add task already
            // exists, and that message is returned as it is.
            if (jsonResponse != null) {
                return jsonResponse;
            }



            String dbType = "";
            // The type stored in InstallConfigConstant is read first, and the task's dbType config
            // overrides it when set.
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbType = value;
            }
            String config = InstallConfigUtil.getConfig(taskId, "dbType");
            if (StringUtils.isNotBlank(config)) {
                dbType = config;
            }

            //补充安装的连数据库配置复用首装的
            if (isAdd(taskId)) {
                // Add tasks always take the type of the last successful task, because they reuse
                // its connections.
                String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                dbType = DBUtil.getDBType(successTaskId);
            }

            // A blank type makes getSqlFile write scripts for all ten listed types.
            getSqlFile(dbType, taskId);
        }


        sourceDir = new File(InstallConstant.SCRIPT_FILE_PATH+taskId);

        // No folder means no database needed scripts, so the user is told to skip this step.
        if(!sourceDir.exists()){
            return failed("没有需要执行的数据库脚本，直接点下一步");
        }


        // The built-in database check is made after the scripts are written, so init.sql still
        // exists for excuteAutoSqlFile to run.
        String autoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");

        //补充安装复用首装的dbMode
        if(isAdd(taskId)){
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            dbMode = InstallConfigUtil.getConfig(successTaskId, "dbMode");
        }

        // useAutoMysql set to 1, or an "inner" dbMode (taken from the successful task for add
        // tasks), means the bundled database is used and no download is offered.
        if ((StringUtils.isNotEmpty(autoMysql) && "1".equals(autoMysql)) || "inner".equals(dbMode)) {
            return failed("已使用安装包自带的数据库，直接点击下一步");
        }

        File file = new File(path);
        // The whole task folder is zipped. The result is judged only by whether the zip file
        // exists afterwards.
        ZipUtil.zip(InstallConstant.SCRIPT_FILE_PATH+taskId,path);
        if(file.exists()){
            return successed(downLoadUrl);
        }else{
            return failed("数据库建库脚本生成失败");
        }

    }


    /**
     * For an add task that is not an ebuilder add, rebinds each service to an existing connection
     * for its main database. It returns a failed response only when no service is left unbound, to
     * tell the caller to skip the script step.
     */
    private JsonResponse incrementBindDB(String taskId) {
        //补充安装的微服务容器可能绑定了主版本不存在的数据库，需要根据相同的模块重新绑定数据库
        if (isAdd(taskId)&&!isAddEbuilder(taskId)) {
            // Covers this task's E10_MICRO services with flag 0.
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskId(taskId, "E10_MICRO", 0);
            if (ObjectUtils.isEmpty(maps)) {
                return null;
            }
            for (Map<String, Object> map : maps) {
                String serverName = (String)map.get("server_name");
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
                String mainDb = (String)micro.get("main_db");

                // A service with no main database is given no binding.
                if (StringUtils.isBlank(mainDb)) {
                    MicroServerManager.getInstance().updateDB(taskId, serverName, null, null);
                    continue;
                }
                // The connection comes from the main database name alone. A name with no saved
                // connection leaves the service unbound, so the count below includes it.
                String dbIdByDBName = DBUtil.getDBIdByDBName(mainDb);
                if (StringUtils.isNotBlank(dbIdByDBName)) {
                    MicroServerManager.getInstance().updateDB(taskId, serverName, dbIdByDBName, null);
                }
            }
            // Fusion and split tasks go on even when every database is bound.
            int count = MicroServerManager.getInstance().countDbNoBind(taskId);
            if (count == 0&&!isFusion(taskId)&&!isSplit(taskId)) {
                return failed("补充安装的服务使用的数据库均已存在，无需执行脚本，直接点击下一步");
            }
            return null;
        }
        return null;

    }

    /**
     * Decides whether the database form is needed. For add tasks it returns a failed message when
     * the form can be skipped. For other tasks it returns the bound connections with the master
     * flag set.
     */
    public JsonResponse queryDBInfo(String taskId) {
        // An add task only needs the form for databases that do not exist yet.
        if (isAdd(taskId)) {
            //如果是补充安装的话，如果服务使用的数据库之前已经存在了，这些数据库无需填写信息,如果有新增的数据库，则需要填写数据库信息
            String dbMode = DBUtil.getDbMode();
            // 如果是使用内置数据库，无需填写数据库信息
            if ("inner".equals(dbMode)) {
                return failed("使用内置数据库，无需填写数据库信息，直接点击下一步");
            }

            // A count of 0 means every service's database is already bound, so there is nothing to
            // fill in.
            int count = MicroServerManager.getInstance().countDbNoBind(taskId);
            if (count == 0) {
                return failed("补充安装的服务使用的数据库均已存在，无需填写数据库信息，直接点击下一步");
            }
            return successed("");
        }
        // The master flag is set only when more than one connection is bound. A single connection
        // is returned as it is.
        List<ConnectionDbResp> dbInfoList = ServerMachineManager.getInstance().queryBindDB(taskId);
        if (dbInfoList == null || dbInfoList.size() == 1) {
            return successed(dbInfoList);
        }
        // The connection whose id equals master.dbId gets isMaster 1 and every other gets 0. With
        // no such property, every connection gets 0.
        String dbId = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "master.dbId");
        for (ConnectionDbResp connectionDb : dbInfoList) {
            int isMaster = 0;
            if (connectionDb.getId().equals(dbId)) {
                isMaster = 1;
            }
            connectionDb.setIsMaster(isMaster);
        }
        return successed(dbInfoList);
    }

    /**
     * Writes the init scripts for one type, or for ten types when dbType is blank. Each type gets
     * a new instance, which calls getInitSql.
     */
    void getSqlFile(String dbType, String taskId) {
        List<String> dbTypes = new ArrayList<>();
        // The blank case lists ten types by their original codes. Other types can only be
        // generated when named.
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

        // Each type writes into its own subfolder of the task's script folder.
        for (String type : dbTypes) {
            InitNewDBService initNewDBService = new InitNewDBService();
            initNewDBService.getInitSql(taskId, type);
        }

    }

    /**
     * Writes the create-database and create-user script for one type. With zero or one bound
     * connection there is a single init.sql. With more, there is one file per connection holding
     * only the databases bound to it.
     */
    public void getInitSql(String taskId, String dbType) {
        List<String> allDBId = ServerMachineManager.getInstance().getAllDBId(taskId, 0);
        String targetPath = "";
        // allDBId comes with flag 0. An empty or single list takes the single-file path.
        if (allDBId == null || allDBId.size() == 0 || allDBId.size() == 1) {
            String context = dbType;
            // Four codes are given display folder names. The others use the code itself, so a
            // Mysql task writes to .../Mysql/init.sql.
            if (context.equalsIgnoreCase("OB")) {
                context = "Oceanbase(mysql租户)";
            } else if (context.equalsIgnoreCase("OBORACLE")) {
                context = "Oceanbase(oracle租户)";
            } else if (context.equalsIgnoreCase("OG")) {
                context = "opengauss(pg模式)";
            } else if (context.equalsIgnoreCase("OGORACLE")) {
                context = "opengauss(oracle模式)";
            }
            // The single file goes to SCRIPT_FILE_PATH + taskId + / + folder + /init.sql.
            targetPath =
                    InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + context + File.separator + "init.sql";
            List<String> dbNames = DBUtil.getAllDB(taskId);
            // When the task has rows in ServerInstallDbInfo, their distinct new names replace the
            // list from DBUtil.getAllDB.
            List<ServerInstallDbInfo> byTid = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
            if (ObjectUtils.isNotEmpty(byTid)) {
                dbNames = byTid.stream()
                        .map(ServerInstallDbInfo::getNewDbName).distinct().collect(Collectors.toList());
            }
            getSqlFile(dbType, targetPath, dbNames, taskId);
            return;
        }

        // Each connection is looked up again, because its ip and port name the output file.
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
            // Only the databases bound to this connection go into its file.
            List<String> dbNames = MicroServerManager.getInstance().queryDBNamesByDBId(taskId, dbId);
            getSqlFile(dbType, targetPath, dbNames, taskId);
        }
    }

    /**
     * Runs the status-0 scripts one database at a time through JdbcUtil's shared data source. It
     * returns false on a missing connection or, when ignoreError is 0, on the first failed script,
     * and true otherwise.
     */
    public boolean runSqlByDBName(String taskId, String targetPage) {
        String needCurrentDb = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        // 如果使用已有数据库（且不是补充安装），则跳过初始化，将脚本状态改为已执行
        boolean useExistDb = StringUtils.isNotEmpty(needCurrentDb) && needCurrentDb.equals("1");
        // When needCurrentDb is 1 and this is not an add task, nothing is run: every script row of
        // the task is marked as executed through updateAll.
        if (useExistDb && !isAdd(taskId)) {
            writeLog("使用已有数据库，无需初始化，将保存的需要初始化的脚本的状态改为已执行");
            SqlFileLogInfoManager.getInstance().updateAll(taskId);
            writeLog("初始化的脚本的状态修改成功");
            return true;
        }
        // One map per database and connection pair that still has status-0 rows.
        List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryAllDB(taskId, 0);

        if (mapList == null || mapList.size() == 0) {
            writeLog("没有查到需要执行的sql文件");
            return true;
        }
        // A missing ignoreError is written back as 0, so later runs read the same default and stop
        // on the first failure.
        String ignoreError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError");
        if (StringUtils.isEmpty(ignoreError)) {
            ignoreError = "0";
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError", ignoreError);
        }
        // The shared counters are reset here, so concurrent runs would overwrite each other's
        // progress.
        total = SqlFileLogInfoManager.getInstance().count(0, taskId);
        current = new AtomicInteger(0);
        ConnectionDb connectionDb;
        for (Map<String, Object> map : mapList) {

            String dbId = (String) map.get("db_id");
            connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            // 数据库名称
            String dbName = (String) map.get("db_name");
            // The stored connection gets this database's name, user and password before the shared
            // data source is rebuilt from it.
            connectionDb.setDbName(dbName);
            // The user name comes from getUserName with flag true, and the password from
            // getPassWordByDB for the same database.
            connectionDb.setAccount(getUserName(dbName, taskId, connectionDb.getDbType(), true));
            connectionDb.setPassword(getPassWordByDB(dbName, taskId));
            // initDatasource is called again for every database, and the next getConnection uses
            // it.
            JdbcUtil.initDatasource(connectionDb);
            MyScriptRunner scriptRunner = null;
            try (Connection conn = JdbcUtil.getConnection()) {
                if (conn == null) {
                    writeLog("initDB", "", "获取连接失败：" + connectionDb.toString());
                    return false;
                }
                scriptRunner = new MyScriptRunner(conn);

                // Rows for this database and connection, run in the order queryByDB returns them.
                List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDB(taskId, dbName, dbId);
                boolean result = runSqlFile(scriptRunner, sqlFilelogs, ignoreError, targetPage, taskId,
                        connectionDb.getDbType());
                // Stopping is governed only by ignoreError. With any value other than 0, a failed
                // database lets the loop go on to the next one.
                if (result != true && "0".equals(ignoreError)) {
                    return result;
                }
            } catch (Exception e) {
                // An exception is logged and the loop moves on, so an exception does not make the
                // method return false.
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
     * Parallel run used by initDBMicro. Each database with status-0 rows gets its own thread and
     * Druid pool. The final eteams database is run in ordered phases through runEteamsFiles. It
     * returns false when any database failed or threw.
     */
    public boolean runSqlByDBNameNew(String taskId, String targetPage) throws InterruptedException {
        LogUtil.writeLog("开始执行数据库初始化脚本");
        long start = System.currentTimeMillis();
        String needCurrentDb = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        // 如果使用已有数据库（且不是补充安装），则跳过初始化，将脚本状态改为已执行
        boolean useExistDb = StringUtils.isNotEmpty(needCurrentDb) && needCurrentDb.equals("1");
        // Same shortcut as runSqlByDBName: with needCurrentDb set to 1 and no add task, the rows
        // are only marked as executed.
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
        // ignoreError is read once and passed into every thread.
        String ignoreError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError");
        if (StringUtils.isEmpty(ignoreError)) {
            ignoreError = "0";
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreError", ignoreError);
        }
        // total counts the task's status-0 rows, and the progress bar is sized to it before any
        // thread starts.
        total = SqlFileLogInfoManager.getInstance().count(0, taskId);
        ProgressUtils.setProgressStep(total);
        current = new AtomicInteger(0);

        // The database type is read once and shared by all threads.
        String dbType = DBUtil.getDBType(taskId);
        // Any thread may set this to false. It starts true, so a run where every database succeeds
        // returns true.
        AtomicBoolean finalResult = new AtomicBoolean(true);
        // 每个数据库一个线程
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        // The pool has as many threads as databases, so all databases start at once.
        for (Map<String, Object> map : mapList) {
            // A local copy of ignoreError lets the lambda capture it.
            String finalIgnoreError = ignoreError;
            executorService.submit(() -> {
                String dbId = (String) map.get("db_id");
                // 数据库名称
                String dbName = (String) map.get("db_name");

                writeLog("initDB", "", "开始初始化数据库" + dbName + "的脚本");

                long time = System.currentTimeMillis();

                boolean result = true;
                // Each database gets its own pool. The finally block below closes it after this
                // database's scripts have run.
                DruidDataSource dataSource = getDataSource(dbName, dbId, taskId, dbType);

                try {
                    // The final eteams database is run in phases, and every other database runs
                    // its rows in query order.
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
                } finally {
                    // The pool is closed even after an exception. startRunByFiles makes and closes
                    // its own replacement if this pool is disabled.
                    dataSource.close();
                }
                // A false result from the runner also marks the whole run as failed.
                if (result != true) {
                    writeLog("数据库" + dbName + "执行脚本失败");
                    finalResult.set(false);
                }
                writeLog("initDB", "",
                        "数据库" + dbName + "的脚本执行完毕，耗时：" + (System.currentTimeMillis() - time) / 1000 + "秒");
            });
        }
        // shutdown stops new submissions but lets the queued database tasks finish.
        executorService.shutdown();
        // 每次最多等待10小时
        while (!executorService.awaitTermination(600, TimeUnit.MINUTES)) {
            // On a 600-minute timeout the loop only logs and calls shutdown again, so it keeps
            // waiting until every thread ends.
            logger.error("线程池中的线程600分钟还未执行完毕，强制关闭线程池");
            executorService.shutdown();
        }
        LogUtil.writeLog("数据库初始化脚本执行完毕，耗时：" + (System.currentTimeMillis() - start) / 1000 + "秒");
        // The progress step is closed only after all threads have ended.
        ProgressUtils.progressStepClose("installLoadingProgress");
        return finalResult.get();

    }

    /**
     * Runs the eteams scripts in three phases. First the non-i18n scripts run in order, and a
     * failure there returns false at once. Then each language-pack folder runs on its own thread.
     * Last, the increment scripts run. Failures in the last two phases make the result false
     * without skipping later phases.
     */
    public boolean runEteamsFiles(DruidDataSource dataSource, String dbId, String dbName, String ignoreError,
                                  String taskId, String targetPage, String dbType) throws InterruptedException {
        // 获取i18n下的所有路径
        List<String> i18nListDir = getI18nListDir();

        // 先执行非i18n的脚本
        List<SqlFilelog> noI18n = SqlFileLogInfoManager.getInstance().queryNoI18n(taskId, dbName, dbId);
        // The i18n scripts may rely on tables created in this first phase, so it must finish
        // before they start.
        boolean result = startRunByFiles(dataSource, dbId, dbName, noI18n, ignoreError, taskId, targetPage, dbType);
        if (!result) {
            writeLog("数据库" + dbName + "执行脚本失败");
            return result;
        }

        // Shared by the i18n threads and the final phase. Any failure sets it to false.
        AtomicBoolean finalResult = new AtomicBoolean(true);
        // 按i18n目录多线程执行脚本
        if (ObjectUtils.isNotEmpty(i18nListDir)) {
            // With no language-pack folders, the i18n phase is skipped and the increment scripts
            // run next.
            long i18nStart = System.currentTimeMillis();
            writeLog("initDB", "", "开始执行i18n相关的脚本");
            // 查询多线程数量
            String sqlThreads = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "sqlThreads");
            // sqlThreads, when set, fixes the thread count. Otherwise there is one thread per
            // language folder.
            int threadCount = 1;
            if (StringUtils.isNotBlank(sqlThreads)) {
                threadCount = Integer.parseInt(sqlThreads);
            } else {
                threadCount = i18nListDir.size();
            }
            // All i18n threads share the same Druid pool passed in.
            ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
            for (String i18nDir : i18nListDir) {
                executorService.submit(() -> {
                    long start = System.currentTimeMillis();
                    writeLog("initDB", "", "开始执行" + i18nDir + "下i18n的脚本");
                    // Each backslash is doubled before the folder is passed to queryByPath. For
                    // example, C:\pack\en becomes C:\\pack\\en, while a path using / is unchanged.
                    List<SqlFilelog> i18nFilelogs =
                            SqlFileLogInfoManager.getInstance().queryByPath(taskId, dbName, dbId,
                                    i18nDir.replace("\\", "\\\\"));
                    boolean i18nResult =
                            startRunByFiles(dataSource, dbId, dbName, i18nFilelogs, ignoreError, taskId,
                                    targetPage, dbType);
                    // A failure in one language folder does not stop the other folders.
                    if (!i18nResult) {
                        writeLog("数据库" + dbName + "执行脚本失败");
                        // 设置一下 不然返回成功了 实际上失败了
                        finalResult.set(i18nResult);
                    }
                    writeLog("initDB", "",
                            i18nDir + "下i18n的脚本执行完毕，耗时：" + (System.currentTimeMillis() - start) / 1000 + "秒");
                });
            }
            // The loop waits in 60-minute rounds, only logging on each timeout, until every
            // language folder has finished.
            executorService.shutdown();
            // Unlike the caller, this loop waits 60 minutes per round.
            while (!executorService.awaitTermination(60, TimeUnit.MINUTES)) {
                logger.error("线程池中的线程600分钟还未执行完毕，强制关闭线程池");
                executorService.shutdown();
            }
            writeLog("initDB", "",
                    "i18n相关的脚本全部执行完毕，耗时：" + (System.currentTimeMillis() - i18nStart) / 1000 + "秒");
        }

        // 执行以sql开头的增量脚本
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryIncrementSql(taskId, dbName, dbId);
        // The increment scripts run only after every i18n thread has ended. queryIncrementSql
        // supplies them.
        boolean sqlResult = startRunByFiles(dataSource, dbId, dbName, sqlFilelogs, ignoreError, taskId,
                targetPage, dbType);
        if (!sqlResult) {
            writeLog("数据库" + dbName + "执行sql开头的脚本失败");
            finalResult.set(false);
        }
        // True only when no phase after the first reported a failure.
        return finalResult.get();
    }


    /**
     * Runs a list of script rows against one pool and returns false when the TEST_TABLE step fails
     * or, with ignoreError 0, when a script fails. The shared progress counter advances once per
     * row.
     */
    public boolean startRunByFiles(DruidDataSource dataSource, String dbId, String dbName,
                                   List<SqlFilelog> sqlFilelogs, String ignoreError, String taskId,
                                   String targetPage, String dbType) {
        // A pool that is disabled or closed is replaced by a new one built for the same database.
        // Only that replacement is closed here; the caller's pool is left alone.
        boolean enable = dataSource.isEnable();
        boolean closed = dataSource.isClosed();
        DruidDataSource createdDataSource = null;
        // The replacement is closed in the finally block, so it lives only for this list of rows.
        if (!enable || closed) {
            writeLog("initDB", "", "dbName=" + dbName + "datasource不可用,enable=" + enable + ",closed=" + closed);
            writeLog("initDB", "", "dbName=" + dbName + "重新创建datasource");
            dataSource = getDataSource(dbName, dbId, taskId, dbType);
            createdDataSource = dataSource;
        }
        try {
            // Before any script runs, test.sql is executed and row 1 of TEST_TABLE is set to
            // 'init'. This is the marker checkDbIsEmpty later reads as earlier install data.
            boolean updateTestTable = updateTestTable(dataSource, dbId, dbName, dbType);
            if (!updateTestTable) {
                writeLog("initDB", "", "执行updateTestTable失败");
                return false;
            }
            for (SqlFilelog sqlFilelog : sqlFilelogs) {
                // The counter goes up before the script runs, so the progress message counts the
                // file being processed.
                current.getAndIncrement();
                boolean result = runSqlByRunnerNew(sqlFilelog.getSqlFilePath(), sqlFilelog.getId(), dataSource,
                        dbType, 0, ignoreError);
                sendStatus(targetPage, sqlFilelog.getSqlFileName());
                // With ignoreError 0, the first failed script ends the list. Any other value keeps
                // going and the method still returns true.
                if (result != true && "0".equals(ignoreError)) {
                    return result;
                }
            }
            return true;
        } finally {
            // Only a pool created in this method is closed here.
            if (createdDataSource != null) {
                createdDataSource.close();
            }
        }
    }

    /**
     * Builds an uninitialised Druid pool for one database on a stored connection, using the name,
     * user and password found for that database. The caller owns the pool and must close it.
     */
    public DruidDataSource getDataSource(String dbName, String dbId, String taskId, String dbType){
        ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
        // The stored record is changed in memory so the URL and credentials point at this
        // database.
        connectionDb.setDbName(dbName);
        connectionDb.setAccount( getUserName(dbName, taskId, connectionDb.getDbType(), true));
        connectionDb.setPassword(getPassWordByDB(dbName, taskId));
        // getUrlAndDriver returns a map with "url" and "driver" built from the type, host, port,
        // database name and instance.
        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(connectionDb.getDbType(),connectionDb.getIp(), String.valueOf(connectionDb.getPort()), connectionDb.getDbName(), connectionDb.getDbInstance());
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setDriverClassName(urlAndDriver.get("driver"));
        dataSource.setUrl(urlAndDriver.get("url"));
        dataSource.setUsername(connectionDb.getAccount());
        dataSource.setPassword(connectionDb.getPassword());
        dataSource.setValidationQuery(DBTypeEnum.getValidationQuery(dbType));
        // 10s
        dataSource.setMaxWait(10000L);
        // When SSL is turned on in JdbcUtil, the key-store connect properties are added before the
        // pool first connects.
        if (JdbcUtil.isOpenDbSSL()) {
            setDataSourceSsl(dataSource);
        }
        return dataSource;
    }

    /**
     * Sets four SSL connect properties from JdbcUtil's SSL settings.
     */
    public void setDataSourceSsl(DruidDataSource dataSource) {
        Properties properties = new Properties();
        DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
        properties.setProperty("sslMode", dbSslProp.getSslMode());
        properties.setProperty("trustCertificateKeyStoreType", dbSslProp.getKeyStoreType());
        properties.setProperty("trustCertificateKeyStoreUrl", dbSslProp.getKeyStorPath());
        properties.setProperty("trustCertificateKeyStorePassword", dbSslProp.getKeyStorePassword());
        // The new Properties replace any connect properties set earlier on this pool.
        dataSource.setConnectProperties(properties);
    }

    /**
     * Sequential runner used by runSqlByDBName. All rows share one MyScriptRunner and connection,
     * and the first failure stops when ignoreError is 0.
     */
    private boolean runSqlFile(MyScriptRunner myRunner, List<SqlFilelog> sqlFilelogs, String ignoreError, String targetPage, String taskId, String dbType){
        for(SqlFilelog sqlFilelog : sqlFilelogs) {
            // Same shared counter as startRunByFiles, so sendStatus reports the same figures.
            current.getAndIncrement();
            SqlFilelog needRun = sqlFilelog;
            boolean b = runSqlByRunner(needRun.getSqlFilePath(), needRun.getId(), myRunner, dbType, ignoreError);
            sendStatus(targetPage, needRun.getSqlFileName());
            if (!b && "0".equals(ignoreError)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Decides which row of a set of same-named scripts should run. It returns null when this row
     * must not run, or the row to run, which may be a different copy.
     */
    private SqlFilelog getNeedRunSqlFile(SqlFilelog sqlFilelog, String taskId, String dbType){
        // The row is read again, because another copy may have changed its status since the list
        // was loaded.
        List<SqlFilelog> newsqlfile = SqlFileLogInfoManager.getInstance().queryById(sqlFilelog.getId());
        if (newsqlfile != null && newsqlfile.size() != 0) {
            SqlFilelog sqlFilelogInfo = newsqlfile.get(0);
            // Status 1, 4 or 5 means the row has run, was superseded, or is ignored, so it is
            // skipped.
            if(sqlFilelogInfo.getStatus() == 1 || sqlFilelogInfo.getStatus() == 4 || sqlFilelogInfo.getStatus() == 5){
                return null;
            }
        }
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDBAndFileName(sqlFilelog.getSqlFileName(), taskId, sqlFilelog.getDbName(), sqlFilelog.getDbId());
        // With one copy or none, the row runs as it is.
        if(sqlFilelogs ==null || sqlFilelogs.size() <= 1){
            return sqlFilelog;
        }
        // If any copy has succeeded, this row is set to 4 so the script is not applied twice.
        for(SqlFilelog filelog : sqlFilelogs){
            if(filelog.getStatus() == 1){
                SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelog.getId(), 4, 0l);
                return null;
            }
        }
        // For table scripts, the copy with the most column lines wins. For example, copies with
        // 12, 15 and 9 column lines keep the 15-line copy and set the other two to 4.
        if(sqlFilelog.getSqlFileName().startsWith(SqlScriptTypeEnum.TABLE.getType())){
            // The comparator reads both files on every comparison, so large sets read each file
            // several times.
            Collections.sort(sqlFilelogs, (s1, s2) -> {
                int tableColums = getTableColums(s1.getSqlFilePath(), dbType);
                int tableColums2 = getTableColums(s2.getSqlFilePath(), dbType);
                if(tableColums > tableColums2){
                    return -1;
                }else if(tableColums == tableColums2){
                    return 0;
                }
                return 1;
            });
            // After the descending sort, index 0 is the widest copy.
            SqlFilelog needRunSqlFile = sqlFilelogs.get(0);
            String msg = "\u6570\u636e\u5e93:"+sqlFilelog.getDbName()+",\u6587\u4ef6:"+sqlFilelog.getSqlFileName()+",\u5171\u6709"+sqlFilelogs.size()+"\u4e2a,\u6267\u884c\u7684\u662f"+ needRunSqlFile.getSqlFilePath();
            writeLog("createTable", "", msg);
            // Every copy is logged with its column count, and every copy except the first is set
            // to 4.
            for(int i = 0; i < sqlFilelogs.size(); i++){
                String s = "\u6587\u4ef6:"+(sqlFilelogs.get(i).getSqlFilePath()) + ",\u5b57\u6bb5\u6570:" +(getTableColums(sqlFilelogs.get(i).getSqlFilePath(), dbType));
                writeLog("createTable", "", s);
                if(i==0){
                    continue;
                }
                SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelogs.get(i).getId(), 4, 0l);
            }
            return needRunSqlFile;
        }
        return sqlFilelog;
    }

    /**
     * Lists the .sql files under a database's datainit folder for the type, minus the names listed
     * in the type's initSqlList file. The counts are logged so a mismatch is visible.
     */
    private List<String> getAllFile(String dbType, String dbInstance, String dbName, String taskId) {
        String dataBasePath = getDataBasePath(dbName, dbType, taskId);
        String initSqlListPath = getConfigPath(dbName, dbType, taskId);
        // Each line of the config file is compared as a whole file name.
        List<String> excepts = FileUtil.getLineContend(new File(initSqlListPath), "utf-8");
        List<String> sqlFileList = new ArrayList<>();
        getSqlFiles(sqlFileList, dataBasePath);
        if(sqlFileList.size() == 0){
            writeLog(dbName + "\u5e93\u6ca1\u6709\u62ff\u5230\u6587\u4ef6,\u76ee\u5f55\uff1a" + dataBasePath);
        }
        AtomicInteger count = new AtomicInteger();
        // The count only feeds the log line.
        List<String> needList = sqlFileList.stream().filter(s -> {
            File file = new File(s);
            String name = file.getName();
            // Names starting with sql are counted whether or not they are excluded.
            if(name.startsWith("sql")){
                count.set(count.get() + 1);
            }
            if(excepts.contains(name)){
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        writeLog("initDB", "", "\u6570\u636e\u5e93\uff1a" + dbName + ",\u603b\u6570\uff1a" + sqlFileList.size() + ",sql\u5f00\u5934\u7684\u811a\u672c\uff1a" +  count + ",\u9700\u6392\u9664\uff1a" + excepts.size() + "\u9884\u8ba1\uff1a" + (sqlFileList.size() - excepts.size()) + ",\u6700\u7ec8\uff1a" + needList.size());
        // A mismatch means some listed names matched no file. For example, 100 files with 10
        // listed names of which 8 exist leave 92 files, not the expected 90.
        if(sqlFileList.size()-excepts.size() != needList.size()){
            writeLog("\u6570\u636e\u5e93\uff1a" + dbName + "\uff0c\u811a\u672c\u6570\u91cf\u6709\u8bef");
        }
        return needList;
    }

    /**
     * Before a scan, copies the datainit folder and the initSqlList file of the type this type
     * maps to into this type's paths, so the mapped type's scripts are scanned as this type's own.
     */
    private void initNewSqlFile(String dbType, String dbName, String taskId) {
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        // Runs only when NeedCopySqlFile is 1 and the type is one of the five codes that map to a
        // different type.
        if (NeedCopySqlFile != null && NeedCopySqlFile.equalsIgnoreCase("1")) {
            String[] arr = {"OB", "OBORACLE", "OG", "OGORACLE", "YAS"};
            if(!Arrays.asList(arr).contains(dbType)){
                return;
            }

            DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
            // A type that maps to itself has nothing to copy from.
            if(dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())){
                return;
            }
            String dataBasePath = getDataBasePath(dbName, dbType, taskId);
            String initSqlListPath = getConfigPath(dbName, dbType, taskId);
            // The source paths use the mapped enum's original code, so they point at that type's
            // own folder names.
            DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
            String mockdataBasePath = getDataBasePath(dbName, mockenum.orgindbType(), taskId);
            String mockinitSqlListPath = getConfigPath(dbName, mockenum.orgindbType(), taskId);

            File mockFile = new File(mockdataBasePath);
            File dataBasePathFile = new File(dataBasePath);
            File mockinitSql = new File(mockinitSqlListPath);
            try {

                // Files already in the target are listed under their source-side paths so the
                // filter can skip them.
                ArrayList<String> list =  getFileList2(dataBasePathFile, mockdataBasePath, dataBasePath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try {
                            if(!list.contains(pathname.getCanonicalPath())) {
                                return true;
                            }
                            return false;
                        }catch (Exception e){
                            e.printStackTrace();
                            return true;
                        }
                    }
                };
                // The initSqlList file is copied over the target's copy every time, so the ignore
                // list always follows the mapped type's list.
                if(mockinitSql.exists()){
                    FileUtils.copyFile(mockinitSql, new File(initSqlListPath));
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockinitSqlListPath + " \u5230" + initSqlListPath);
                }
                // Script files already present in the target are not copied, so local versions of
                // those files are kept.
                if( mockFile.exists()){
                    FileUtils.copyDirectory(mockFile, dataBasePathFile, fileFilter);
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockdataBasePath + " \u5230" + dataBasePath);
                }
                // Each skipped file is logged.
                for(String a : list){
                    writeLog("initDB", "",  "\u6587\u4ef6" + a + "\u4e0d\u9700\u8981\u590d\u5236");
                }
            } catch (Exception e) {
                writeLog("initDB", "", "\u6570\u636e\u5e93" + dbType + " \u590d\u5236\u5931\u8d25" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    //初始化国际化数据的
    private void initlanguagesqlFile(String dbType, String path) {
        // Same copying as initNewSqlFile for one language-pack folder, from the mapped type's
        // subfolder into this type's subfolder. No list file is copied.
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        if (NeedCopySqlFile != null && NeedCopySqlFile.equalsIgnoreCase("1")) {
            String[] arr = {"OB", "OBORACLE", "OG", "OGORACLE", "YAS"};
            if(!Arrays.asList(arr).contains(dbType)){
                return;
            }

            DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
            if(dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())){
                return;
            }
            // The language folder is path/<type>, the layout getI18nFiles scans.
            String dataBasePath = path + File.separator + dbType;
            DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
            String mockdataBasePath = path + File.separator + mockenum.orgindbType();

            File mockFile = new File(mockdataBasePath);
            File dataBasePathFile = new File(dataBasePath);
            try {

                // Existing target files are listed under their source paths so the copy skips
                // them.
                ArrayList<String> list =  getFileList2(dataBasePathFile, mockdataBasePath, dataBasePath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try {
                            if(!list.contains(pathname.getCanonicalPath())) {
                                return true;
                            }
                            return false;
                        }catch (Exception e){
                            e.printStackTrace();
                            return true;
                        }
                    }
                };
                // The copy only runs when the mapped type's language folder exists.
                if( mockFile.exists()){
                    FileUtils.copyDirectory(mockFile, dataBasePathFile, fileFilter);
                    writeLog("initDB", "",  "\u6570\u636e\u5e93" + dbType + " \u590d\u5236" + mockdataBasePath + " \u5230" + dataBasePath);
                }
                for(String a : list){
                    writeLog("initDB", "",  "\u6587\u4ef6" + a + "\u4e0d\u9700\u8981\u590d\u5236");
                }
            } catch (Exception e) {
                writeLog("initDB", "", "\u6570\u636e\u5e93" + dbType + " \u590d\u5236\u5931\u8d25" + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Recursively lists the regular files under file, rewriting each canonical path by replacing
     * target with source. The result can then be compared with paths under the source. A missing
     * file gives an empty list, so nothing is skipped.
     */
    private static ArrayList<String> getFileList2(File file, String source, String target) throws Exception {
        ArrayList<String> listfiles = new ArrayList<>();
        // A plain file is returned as a single rewritten path.
        if (file.isFile()) {
            // For example, with target /d/OB and source /d/X, the file /d/OB/a.sql is listed as
            // /d/X/a.sql.
            listfiles.add(file.getCanonicalPath().replace(target, source));
        } else if (file.isDirectory()) {
            for(File f : file.listFiles()){
                if(f.isDirectory()) {
                    listfiles.addAll(getFileList2(f, source, target));
                }else if(f.isFile()){
                    listfiles.add(f.getCanonicalPath().replace(target, source));
                }
            }
        }
        return listfiles;
    }

    /**
     * Returns every .sql file for one original database and type, including the eteams
     * language-pack files, and appends the ignore-file lines to ignoreList. Excluding ignored
     * files is left to the caller.
     */
    public List<String> getAllFile2(String dbType, String dbName, List<String> ignoreList,String taskId) {
        // The copy from the mapped type must run before the scan so the copied files are listed.
        initNewSqlFile(dbType, dbName, taskId);
        String dataBasePath = getDataBasePath(dbName, dbType, taskId);
        String initSqlListPath = getConfigPath(dbName, dbType, taskId);
         // A missing config file yields whatever getLineContend returns for it. Those lines become
         // ignore entries, not filters.
         List<String> excepts = FileUtil.getLineContend(new File(initSqlListPath), "utf-8");
        List<String> sqlFileList = new ArrayList<>();
        getSqlFiles(sqlFileList, dataBasePath);

        //增加国际化的数据
        List<String> i18nFiles = getI18nFiles(dbType, dbName);
        // Language-pack files are added only for eteams, because getI18nFiles returns an empty
        // list for any other name.
        if(ObjectUtils.isNotEmpty(i18nFiles)){
            sqlFileList.addAll(i18nFiles);
        }

        if(sqlFileList.size() == 0){
             writeLog("initDB", "", dbName + "\u5e93\u6ca1\u6709\u62ff\u5230\u6587\u4ef6,\u76ee\u5f55\uff1a" + dataBasePath);
        }

        // Ignore entries are appended even when no files were found, so the caller can still log
        // them with status 5.
        ignoreList.addAll(excepts);
        return sqlFileList;
    }


    /**
     * Lists the .sql files under each eteams language-pack folder, in this type's subfolder. It
     * returns an empty list for any database name other than "eteams".
     */
    public List<String> getI18nFiles(String dbType, String dbName) {
        List<String> i18nFiles = new ArrayList<>();
        // The check uses the literal name "eteams", not the mapped one.
        if(!"eteams".equals(dbName)){
            return i18nFiles;
        }
        //遍历国际化语言包地址
        List<String>  i18nListDir = getI18nListDir();
        if(ObjectUtils.isEmpty(i18nListDir)){
            return i18nFiles;
        }
        // Each language folder is first filled from the mapped type when configured, then scanned.
        for (String s : i18nListDir) {
            initlanguagesqlFile(dbType,s);
            getSqlFiles(i18nFiles,  s + File.separator + dbType);
        }
        return i18nFiles;
    }

    /**
     * 获取eteams国际化数据文件夹
     */
    private List<String> getI18nListDir(){
        // The language packs are always read from ECOLOGY_DATA, even for add tasks.
        String basePath = InstallConstant.ECOLOGY_DATA +"/eteams/datainit/languagepack";
        basePath = basePath.replace("/", File.separator);
        File file = new File(basePath);
        List<String> i18nListDir =  new ArrayList<>();
        if (!file.exists()){
            return i18nListDir;
        }
        //获取其下所有的文件夹
        File[] files = file.listFiles();
        if(ObjectUtils.isEmpty(files)){
            return i18nListDir;
        }
        // Only the immediate subfolders are returned, as absolute paths. Plain files in the
        // languagepack folder are ignored.
        for (File i18nDir : files) {
            if(i18nDir.isDirectory()){
                i18nListDir.add(i18nDir.getAbsolutePath());
            }
        }
        return i18nListDir;
    }


    /**
     * For example, eteams with type Mysql gives ECOLOGY_DATA + eteams/datainit/Mysql/, with a
     * trailing separator.
     */
    private String getDataBasePath(String dbName, String dbType, String taskId){
        String path = "";
        // Add tasks read the scripts from ECOLOGY_DATA_ADD instead, which holds the added
        // package's data.
        if(isAdd(taskId)){
            path = InstallConstant.ECOLOGY_DATA_ADD + dbName + File.separator + "datainit" + File.separator + dbType + File.separator;
        }else {
            path = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator + dbType + File.separator;
        }
        return path;
    }

    /**
     * For example, eteams with type Oracle gives
     * .../eteams/datainit/config/initSqlList_Oracle.txt.
     */
    private String getConfigPath(String dbName, String dbType, String taskId) {
        String path = "";
        if(isAdd(taskId)){
            path = InstallConstant.ECOLOGY_DATA_ADD + dbName + File.separator + "datainit" + File.separator + "config" + File.separator + "initSqlList_" + dbType + ".txt";
        }else {
            path = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator + "config" + File.separator + "initSqlList_" + dbType + ".txt";
        }
        return path;
    }

    /**
     * Reads the list file as GBK and returns each non-empty line, trimmed, lower-cased and
     * prefixed with dataBasePath. A null, empty or missing file name yields an empty list.
     */
    private List<String> readInitSqlFiles(String fileName,String dataBasePath) {
        List<String> list = new ArrayList<String>();
        if (fileName == null || fileName.equals("")) {
            return list;
        }

        File file = new File(fileName);
        if (!file.exists()) {
            return list;
        } else {
            BufferedReader reader = null;
            StringBuffer sf = new StringBuffer();
            try {
                // The charset is fixed at GBK, unlike the UTF-8 reads elsewhere in this class.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "gbk"));
                String tempString = "";
                String tempString_lower = "";
                while ((tempString = reader.readLine()) != null) {
                    // Lower-casing means the returned paths only match files whose names are lower
                    // case.
                    tempString_lower = tempString.trim().toLowerCase();
                    if (!"".equals(tempString_lower)) {
                        list.add(dataBasePath + tempString_lower);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
            return list;
        }

    }

    /**
     * Returns the .sql names in dataPath, excluding the user, database and grant prefixes of
     * SqlScriptTypeEnum, sorted by name and prefixed with dataPath. It returns null when the
     * folder cannot be listed.
     */
    private String[] getSqlFileListMicro(List<String> excepts,String dataPath) {
        File dir_init = new File(dataPath);
        // The excepts list is not consulted. Only the suffix and the three prefixes filter the
        // names.
        String[] fileList_init = dir_init.list((dir, name) -> {

            if (!name.trim().endsWith(".sql")) {
                return false;
            }
            // Names are trimmed before the prefix test, so leading spaces do not hide a prefix.
            if (name.trim().startsWith(SqlScriptTypeEnum.USER.getType()) || name.trim().startsWith(SqlScriptTypeEnum.DB.getType()) || name.trim().startsWith
                    (SqlScriptTypeEnum.RIGHT.getType())) {
                return false;
            }
            return true;
        });

        if (fileList_init != null) {
            // A selection sort: pass i swaps the smallest remaining name into slot i.
            for (int i = 0; i < fileList_init.length; i++) {
                for (int j = i + 1; j < fileList_init.length; j++) {
                    if (fileList_init[i].compareTo(fileList_init[j]) > 0) {
                        String tmpfileList = fileList_init[i];
                        fileList_init[i] = fileList_init[j];
                        fileList_init[j] = tmpfileList;
                    }
                }
                // Slot i is prefixed only after its pass, because the later passes compare only
                // slots after i.
                fileList_init[i] = dataPath + fileList_init[i];
            }
        }
        return fileList_init;
    }

    /**
     * Appends the absolute path of every .sql file under path, descending into subfolders. Order
     * follows listFiles, which has no fixed order. A missing folder adds nothing.
     */
    private  void getSqlFiles(List<String> sqlFiles, String path){
        File[] allFiles = new File(path).listFiles();
        if(allFiles == null){
            return;
        }
        // The suffix is tested on the trimmed name. Anything that is not a plain file is treated
        // as a folder and scanned.
        for(int i = 0; i< allFiles.length; i++){
            File file = allFiles[i];
            if(file.isFile()){
                String name = file.getName();
                if (!name.trim().endsWith(".sql")) {
                    continue;
                }
                sqlFiles.add(file.getAbsolutePath());
            }else {
                // Subfolders are scanned depth first.
                getSqlFiles(sqlFiles, file.getAbsolutePath());
            }
        }
    }

    /**
     * Runs one script file through a shared runner and records status 1 on success and 2 on
     * failure, with the time taken. It returns false on an exception, or on an error when
     * ignoreError is 0.
     */
    private boolean runSqlByRunner(String sqlfile, String fileId,
                                   MyScriptRunner runner, String dbType,
                                   String ignoreError) {

        writeLog("sqlRunner", "", "开始执行脚本文件: " + sqlfile);

        try {
            long start = System.currentTimeMillis();
            // Config is read again for each file, so a change takes effect from the next file.
            String fullScript = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // 只有mysql开启此配置项
            if (("Mysql").equalsIgnoreCase(
                DBTypeEnum.nameOf(dbType).dbtype())) {
                // Sending the whole file as one statement is possible only for types that map to
                // Mysql and only when fullScript is 1.
                runner.setSendFullScript(("1").equals(fullScript));
            } else {
                runner.setSendFullScript(false);
            }
            // 设置出现异常时，是否停止执行
            String stopOnError = PropUtil.getProperties(
                InstallConstant.INSTALL_CONFIG_PATH, "stopOnError");
            // stopOnError 1 makes the runner stop at the first failing statement in a file.
            runner.setStopOnError(("1").equals(stopOnError));
            File file = new File(sqlfile);
            // Error logs are named after the database folder and the file, through setLogPath.
            setLogPath(file.getName(), sqlfile, runner);
            // For example, 1table.sql on Oracle splits on inline ";". A file named sqlupdate.sql,
            // or any file on the SQLSERVER type, splits on the type's script break as a line of
            // its own.
            if (!file.getName().startsWith("sql") &&  !DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
                runner.setDelimiter(";");
                runner.setFullLineDelimiter(false);
            } else {
                runner.setDelimiter(DBTypeEnum.getScriptbreak(dbType));
                runner.setFullLineDelimiter(true);
            }
            // Runner flags are reset for every file, because the runner is reused across files.
            runner.setRemoveCRs(true);
            runner.setHasError(false);
            runner.setAutoCommit(true);
            runner.setCurrentFileId(fileId);
            // getIgnoreError supplies the errors this type may ignore without marking the file
            // failed.
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            try (InputStreamReader inputStreamReader = new InputStreamReader(
                new FileInputStream(sqlfile), "utf-8")) {
                runner.runScript(inputStreamReader);
            }
            long end = System.currentTimeMillis();
            int status = 1;
            // hasError is set by the runner. A failed file is copied to the sqlErrfile mirror for
            // checking.
            if (runner.isHasError()) {
                writeLog("sqlRunner", "",
                    "当前脚本文件:" + sqlfile + ",执行失败，耗时：" + (end - start));
                // The copy path swaps root/ecology for root/package/logs/sqlErrfile. A path
                // outside root/ecology keeps its own location.
                String targetfile = sqlfile.replace(AnsibleConfig.E_MONITOR_ROOT_PATH + "/ecology", AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/logs/sqlErrfile");
                File target = new File(targetfile);
                FileUtils.copyFile(file, target);
                status = 2;
                // With ignoreError 0 the method returns here, so the status update below is not
                // reached.
                if("0".equals(ignoreError)){
                    return false;
                }
            }
            // Status 1 for success, or 2 for a failure that is ignored, plus the elapsed
            // milliseconds.
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, status,
                end - start);
            writeLog("sqlRunner", "",
                "当前脚本文件:" + sqlfile + ",执行结束，耗时：" + (end - start));
            return true;
        } catch (Exception e) {
            // An exception always records status 2 with time 0.
            SqlFileLogInfoManager.getInstance().updateFileStatus(fileId, 2, 0L);
            List<String> strings = new ArrayList<>();
            strings.add(e.getMessage());
            writeErrorLog("sqlRunner", "当前脚本文件:" + sqlfile + "执行异常：",
                e);
            return false;
        }
    }

    /**
     * Pool-based form of runSqlByRunner. It borrows a connection for each file, uses a fresh
     * runner, and retries files that failed with "connection disabled". count is the number of
     * retries so far and starts at 0.
     */
    private boolean runSqlByRunnerNew(String sqlfile, String fileId,
                                   DruidDataSource dataSource, String dbType, int count, String ignoreError) {
        writeLog("sqlRunner", "", "开始执行脚本文件: " + sqlfile +",count="+count);
        MyScriptRunner runner = null;
        // getConn retries up to ten times. try-with-resources gives the connection back once the
        // file is done.
        try(Connection conn = getConn(dataSource, 0, sqlfile);) {
            if (conn == null) {
                return false;
            }
            // A new runner per file keeps the settings of concurrent threads apart.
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
            try (InputStreamReader inputStreamReader = new InputStreamReader(
                new FileInputStream(sqlfile), "utf-8")) {
                runner.runScript(inputStreamReader);
            }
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
            // Only a "connection disabled" message is retried. Any other exception returns false
            // after status 2 is recorded.
            if (e.getMessage().contains("connection disabled")) {
                // Called with count 0, retries run with counts 1 to 4. When the call with count 4
                // fails, count becomes 5 and the method gives up, for five attempts in all.
                if (++count == 5) {
                    LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + ","  + "第" + count + "次重试,直接返回结果：false");
                    return false;
                }
                LogUtil.writeLog("sqlRunner", "", "sqlfile=" + sqlfile + "," + "第" + count + "次重试...");
                try {
                    // A 500 ms pause gives the pool time to recover before the next attempt.
                    Thread.sleep(500);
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
            // The runner's connection is closed after the resource block has already closed it.
            if (runner != null) {
                runner.closeConnection();
            }
        }
    }


    /**
     * Borrows a connection, retrying by recursion when the pool returns null or throws. count is
     * the retry number. A null from the pool stops the retries once count reaches 10, so up to 11
     * attempts are made.
     */
    private Connection getConn(DruidDataSource dataSource, int count, String sqlFile) {
        try {
            writeLog("sqlRunner", "", "url:" + dataSource.getRawJdbcUrl() + " username:" +
                    dataSource.getUsername() + "  password:******" +
                    "  sqlFile="+ sqlFile +",开始获取连接,当前第" + count + "次");
            Connection connection = dataSource.getConnection();
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",获取连接结果：" + (connection != null) + ",当前第" + count + "次");
            // count ≥ 10 returns whatever was obtained, null included. This is how the null case
            // ends.
            if (connection != null || count >= 10) {
                return connection;
            }
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",获取连接失败，开始重试,当前第" + count + "次");
            // count is increased before the recursive call, so the next log line reports the next
            // attempt number.
            count++;
            Connection conn = getConn(dataSource, count, sqlFile);
            writeLog("sqlRunner", "", "sqlFile="+ sqlFile +",当前第" + count + "次获取连接结果：" + (conn != null));
            if (conn != null) {
                return conn;
            }
        } catch (SQLException e) {
            writeLog("sqlRunner", "", "获取连接异常，原因：" + e);
            // A thrown SQLException also leads to another attempt with count increased.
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
        // The lazy group takes the part between the last "/data/" and "/datainit". For example,
        // /opt/x/data/eteams/datainit/Mysql/1a.sql gives eteams. A path with backslashes does not
        // match, so db stays "".
        Matcher matcher = pattern.matcher(sqlfile);
        String db = "";
        if (matcher.find()) {
            db = matcher.group(1);
        }
        // For example, eteams and 1a.sql give logs/sqlErrorlog/eteams_1a.sql.log under
        // PACKAGE_PATH.
        String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlErrorlog" + File.separator + db + "_" + fileName + ".log";
        File logFile = new File(logPath);
        if(!logFile.getParentFile().exists()){
            logFile.getParentFile().mkdirs();
        }
        runner.setErrorLogPath(logPath);

        // Ignored errors go to a separate sqlIgnoreErrorlog folder with the same naming. Both
        // parent folders are created if missing.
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
        // Up to two decimals. For example, 37 of 150 scripts gives 24.67%.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        int currentInt = current.get();
        // Both counters are shared across threads, so under parallel runs the figures are a
        // snapshot.
        String percent = numberFormat.format(
            (float)currentInt / (float)total.intValue()
                * 100) + "%";
        String msg = String.format(
            "正在进行数据库初始化，共%s个脚本，已执行完成%s个脚本,已完成%s,当前执行脚本%s", total,
            currentInt, percent, sqlFileName);
        // The same message goes to the install progress bar and the initDB log.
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
        // Add tasks compare with the last successful task, since that task created the databases
        // they reuse.
        if (isAdd(taskId)) {
            exsitsTaskId = ServerInstallTaskManager.getInstance()
                .getSuccessTaskId();
        } else {
            exsitsTaskId = taskId;
        }
        // 已初始化过的数据库不再生成脚本
        List<String> strings = SqlFileLogInfoManager.getInstance()
            .queryExsitsDB(exsitsTaskId);
        // Databases that already have script rows are removed from the caller's list, so their
        // create statements are not generated again.
        if (strings != null && strings.size() != 0) {
            dbNames.removeAll(strings);
        }
        List<String> sqlList = new ArrayList<>();
        List<String> dbList = new ArrayList<>();
        // For non-add tasks the mapped eteams database is listed first, so it is created before
        // the databases that are granted access to it.
        String eteams = getMappingDB("eteams", taskId);
        // Add tasks leave eteams out, because it already exists.
        if (!isAdd(taskId)) {
            dbList.add(eteams);
            dbNames.remove(eteams);
        }
        dbList.addAll(dbNames);
        // With nothing to create, no file is written.
        if (ObjectUtils.isEmpty(dbList)) {
            return;
        }
        // Normal tasks that include nacos also get the nacos database.
        if (isNormal(taskId)) {
            if (ServiceUtil.haveNacos(taskId)) {
                dbList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        // The first three tests use exact names or codes, and later tests compare original codes.
        // A type that matches none, such as YAS, leaves sqlList empty.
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
        // A write failure is only logged. createDownloadFile then reports that no scripts were
        // found, because the folder is missing.
        try {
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
        // Non-add tasks create every user. Add tasks create only the IM user, and only when IM is
        // installed.
        if (!isAdd(taskId)) {
            List<String> userList = ServerInstallDbInfoManager.getInstance()
                .getUserList(taskId);
            // With no stored users, the defaults are the mapped eteams and ecology users, plus the
            // imapp user with IM and the nacos user with nacos.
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
            // Duplicates are removed, so a user shared by several databases is created once.
            List<String> collect = userList.stream().distinct()
                .collect(Collectors.toList());
            // 创建用户
            for (String s : collect) {
                // mysql_native_password is named for each user, with the password
                // getPassWordByUser returns for that user.
                sqlList.add(
                    "CREATE USER '" + s
                        + "'@'%' IDENTIFIED WITH mysql_native_password BY '"
                        + getPassWordByUser(s, taskId) + "';");
            }
            // 1073741824 bytes is 1 GiB.
            sqlList.add("set global max_allowed_packet=1073741824;");
            sqlList.add("set global max_connections = 2000;");
            // On MySQL, 0 removes the per-user connection limit.
            sqlList.add("set global max_user_connections = 0;");
            sqlList.add("");
            sqlList.add("");
        }
        // Add tasks grant the new IM user DML rights on a name taken from the eteams user of the
        // successful task.
        if (isAdd(taskId)) {
            if (ServiceUtil.haveIm(taskId)) {
                // 创建用户
                String imUser = DBUtil
                    .getDbMappingUser("imapp", taskId);
                // The IM user is created with the same auth plugin as in the non-add branch.
                sqlList.add("CREATE USER '" + imUser
                    + "'@'%' IDENTIFIED WITH mysql_native_password BY '"
                    + getPassWordByUser(imUser, taskId) + "';");
                // The eteams name comes from the successful task, because an add install reuses
                // that task's eteams.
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
        // Each database is created and granted to its own user. For example, database d with user
        // u gives "GRANT ... ON `d`.*TO 'u'@'%';".
        for (String dbName : dbList) {
            // 创建数据库
            sqlList.add(dbsql.replace("${dbName}", dbName));
            // 赋权
            sqlList.add(getMysqlRightSql(dbName, dbType, taskId));
            // The eteams database also gets DML grants for the ecology user and, with IM, for the
            // IM user.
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
        // Every user below defaults to the tablespace named ecology created here.
        sqlList.add("create tablespace ecology;");
        sqlList.add("");
        // One user per database, named after the database, with a blank line between blocks.
        for (String dbName : dbNames) {
            oboracleUserAndRightSql(taskId, dbName, sqlList);
            sqlList.add("");
        }
        return sqlList;
    }

    /**
     * OceanBase(oracle模式)创建用户与授权sql
     */
    private List<String> oboracleUserAndRightSql(String taskId, String dbName, List<String> sqlList) {
        // The user name is the database name, and the password is the one stored for that
        // database.
        String passWordByDB = getPassWordByDB(dbName, taskId);
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWordByDB + "\" DEFAULT TABLESPACE ecology ;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("grant create view to " + dbName + ";");
        // Every user except the mapped eteams user gets SELECT ANY TABLE, so it can read across
        // schemas.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("GRANT SELECT ANY TABLE TO " + dbName + ";");
        }
        return sqlList;
    }

    /**
     * OceanBase(mysql模式)创建用户、数据库与授权sql
     */
    private void getOB(String dbType, String taskId, List<String> sqlList, List<String> dbList, String eteams) {
        // Unlike getMysql, users are created for add tasks as well, and no auth plugin is named.
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        if (ObjectUtils.isEmpty(userList)) {
            userList.add(DBUtil.getDbMappingUser("eteams", taskId));
            userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                userList.add(DBUtil.getNacosUserName(taskId));
            }
        }
        // Duplicate user names are removed before the CREATE USER statements are written.
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        for (String s : collect) {
            sqlList.add("CREATE USER '" + s + "'@'%' IDENTIFIED  BY '" + getPassWordByUser(s, taskId) + "';");
        }
        sqlList.add("set global max_allowed_packet=1073741824;");
        sqlList.add("set global max_connections = 2000;");
        sqlList.add("set global max_user_connections = 0;");
        sqlList.add("");
        sqlList.add("");
        // An add task with IM also creates the IM user and grants it DML on the eteams name taken
        // from the successful task.
        if (isAdd(taskId) && ServiceUtil.haveIm(taskId)) {
            String imUser = DBUtil.getDbMappingUser("imapp", taskId);
            sqlList.add("CREATE USER '" + imUser + "'@'%' IDENTIFIED  BY '" + getPassWordByUser(imUser, taskId) + "';");
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + DBUtil.getDbMappingUser("eteams", successTaskId)
                    + "`.* TO '" + DBUtil.getDbMappingUser("imapp", taskId) + "'@'%';");
        }
        // Databases and grants follow the getMysql pattern, using getMysqlRightSql for each
        // database's own user.
        String dbsql = "CREATE DATABASE `${dbName}` /*!40100 DEFAULT CHARACTER SET utf8 */;";
        for (String dbName : dbList) {
            sqlList.add(dbsql.replace("${dbName}", dbName));
            sqlList.add(getMysqlRightSql(dbName, dbType, taskId));
            if (dbName.equals(eteams)) {
                sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName + "`.* TO '"
                        + DBUtil.getDbMappingUser("ecology", taskId) + "'@'%';");
                if (ServiceUtil.haveIm(taskId)) {
                    sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName + "`.* TO '"
                            + DBUtil.getDbMappingUser("imapp", taskId) + "'@'%';");
                }
            }
            sqlList.add("");
        }
    }

    /**
     * Builds a grant for fixed user names: eteams for the mapped eteams database, imapp for the
     * mapped db_im database, and ecology for any other.
     */
    private String getOBRightSql(String dbName, String dbType, String taskId) {
        String eteams = getMappingDB("eteams", taskId);
        String dbIm = getMappingDB("db_im", taskId);
        String user = "";
        String rightSql = "";
        // The eteams statement has no space before TO, as in the Mysql form.
        if (eteams.equals(dbName)) {
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX, DROP,ALTER,CREATE VIEW ON `" + eteams
                    + "`.*TO 'eteams'@'%';";
        } else if (dbIm.equals(dbName)) {
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW ON `" + dbName
                    + "`.* TO 'imapp'@'%';";
        } else {
            user = "ecology";
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW ON `" + dbName
                    + "`.* TO 'ecology'@'%';";
        }
        return rightSql;
    }

    /**
     * Grants one database's user full DDL and DML rights, including triggers and temporary tables.
     */
    private String getMysqlRightSql(String dbName, String dbType, String taskId) {
        getMappingDB("eteams", taskId);
        getMappingDB("db_im", taskId);
        // The user comes from DBUtil.getUserName for this database, task and type.
        String user = DBUtil.getUserName(dbName, taskId, dbType);
        String rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX, DROP,ALTER,CREATE VIEW,TRIGGER,CREATE TEMPORARY TABLES ON `"
                + dbName + "`.*TO '" + user + "'@'%';";
        return rightSql;
    }

    /**
     * Creates three users with fixed names and sets the global limits used by getMysql.
     */
    private List<String> getMysqlUserSql(String dbType, String taskId) {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE USER 'eteams'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("eteams", taskId) + "';");
        sql.add("CREATE USER 'ecology'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("ecology", taskId) + "';");
        sql.add("CREATE USER 'imapp'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("imapp", taskId) + "';");
        sql.add("set global max_allowed_packet=1073741824;");
        sql.add("set global max_connections = 2000;");
        sql.add("set global max_user_connections = 0;");
        return sql;
    }

    /**
     * oracle表空间、用户与授权sql，带说明
     */
    private List<String> getOracle(String taskId, List<String> dbNames, List<String> sqlList) {
        // The Oracle file begins with instructions for the reader before the statements.
        sqlList.add("说明：");
        sqlList.add("1. create tablespace 的文件目录/oradata/data 是个例子,实际客户环境默认的数据目录可以通过下面的sql 查出来");
        sqlList.add(" sqlplus \"/as sysdba\" ");
        sqlList.add(" select FILE_NAME from dba_data_files ; ");
        sqlList.add("");
        sqlList.add("2. 建议和客户确认未来规划的数据文件存放目录，是否和查询出来的一致，需用实际目录替换/oradata/data");
        sqlList.add("-- 范例：sysdba身份登录oa数据库，执行如下操作，创建ecology表空间和用户,ecology 这里创建8个文件，实际可以增加或减少");
        sqlList.add("  sqlplus \"/as sysdba\" ");
        sqlList.add("");
        // Creates the ecology tablespace with eight 512M data files that grow by 16M without
        // limit. The paths follow the sample folder named in the instructions.
        sqlList.add("create tablespace ecology datafile '/oradata/data/ecology01.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology02.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology03.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology04.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology05.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology06.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology07.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology08.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("");
        // One entry with embedded line breaks explains how to lift password expiry and
        // login-failure limits.
        sqlList.add("--取消密码过期限制\nOracle出于安全考虑，新建的用户默认180天密码会过期,需要过期前重新设置数据库及OA配置的账号密码，否则无法使用;\n无特殊安全要求情况下，可以去掉此设置，参考\nsqlplus \"/as sysdba\"\nalter profile default limit PASSWORD_LIFE_TIME unlimited;\nalter profile default limit  FAILED_LOGIN_ATTEMPTS unlimited;\n\n注：如果客户有安全要求：如强制定期修改密码、错误登录锁定等，不要进行上面的修改，按客户安全规范要求来");
        sqlList.add("");
        // Each database gets its own user block, written by oracleUserAndRightSql.
        for (String dbName : dbNames) {
            oracleUserAndRightSql(taskId, dbName, sqlList);
            sqlList.add("");
        }
        return sqlList;
    }

    /**
     * Creates the database's user in the ecology tablespace with unlimited quota. It grants
     * connect, resource, views, read access to V_$DATABASE and the catalog role.
     */
    private List<String> oracleUserAndRightSql(String taskId, String dbName, List<String> sqlList) {
        String passWordByDB = getPassWordByDB(dbName, taskId);
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWordByDB
                + "\" DEFAULT TABLESPACE ecology TEMPORARY TABLESPACE Temp;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("alter user " + dbName + " quota unlimited on ecology;");
        sqlList.add("grant create view to " + dbName + ";");
        // The V_$DATABASE grant is qualified with SYS here. The nacos Oracle branch writes the
        // same grant without SYS.
        sqlList.add("GRANT SELECT ON SYS.V_$DATABASE TO " + dbName + ";");
        sqlList.add("grant select_catalog_role to " + dbName + ";");
        // The mapped eteams user is the only one not given SELECT ANY TABLE.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("GRANT SELECT ANY TABLE TO " + dbName + ";");
        }
        return sqlList;
    }

    /**
     * startIm.json: hands the IM package in imFilePath (for the os, changes kept under changePath)
     * on to FileTask.start.
     */
    public void start(String imFilePath, String os, String taskId, String changePath) {
        // Delegates to FileTask.start with the same arguments.
        FileTask.start(imFilePath, os, taskId, changePath);
    }

    /**
     * 执行其它用户的权限脚本:独立部署时还需给ecology、im库授权，以及特殊权限
     */
    public boolean runOtherRightSql(String taskId) {

        // Once the step is recorded as done, a rerun returns true at once. updateSuccessStep at
        // the end records it.
        if (checkSkip("runOtherRightSql", taskId)) {
            return true;
        }
        // A task with no type needs no grants and counts as done.
        String orgindbType = getDBType(taskId);
        if (StringUtils.isEmpty(orgindbType)) {
            return true;
        }
        // Only types that map to the Oracle or PG family need these grants.
        String dbType = DBTypeEnum.typeOf(orgindbType).dbtype();

        // Every other family returns true without recording the step.
        if (!DBTypeEnum.ORACLE.dbtype().equals(dbType) && !DBTypeEnum.PG.dbtype().equals(dbType)) {
            return true;
        }
        // For the ST code, the type passed on is the ST code itself rather than its family name,
        // so ST-specific grant files are chosen.
        if (DBTypeEnum.ST.orgindbType().equals(orgindbType)) {
            dbType = DBTypeEnum.ST.orgindbType();
        }
        // The final eteams name finds which connections hold eteams in the script log.
        String finalDB = getFinalDB("eteams",taskId);
        // One map per connection that has eteams script rows.
        List<Map<String, Object>> maps = SqlFileLogInfoManager.getInstance().queryDBIdByName(taskId, finalDB);

        if (maps == null || maps.size() == 0) {
            writeLog("未查到eteams库："+finalDB+",对应的脚本信息");
            return true;
        }
        //给定一个初始化的sql, 把sql 中的需要进行映射的地方进行改造下。
        String source = InstallConstant.SQL_PATH + "grant.sql";
        // grant.sql is rewritten into right/other.sql with the final names before it is run.
        String target = InstallConstant.SQL_PATH + "right" + File.separator + "other.sql";
        //生成一个新的权限sql
        getGrantSqlFile(taskId,source, target);
        // Each connection holding eteams runs the grants on its own.
        for (Map<String, Object> map : maps) {
            String dbId = (String) map.get("db_id");
            ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            // The mapped eteams name is used both as the database and as the account, because the
            // grants are issued by the eteams owner.
            String mappingDB = getMappingDB("eteams",taskId);
            connectionDb.setDbName(mappingDB);
            connectionDb.setAccount(mappingDB);
            connectionDb.setPassword(getPassWordByDB(mappingDB,taskId));
            // The shared data source is rebuilt for each connection before the next getConnection.
            JdbcUtil.initDatasource(connectionDb);
            MyScriptRunner runner = null;
            try (Connection connection = JdbcUtil.getConnection();) {
                runner = new MyScriptRunner(connection);
                runner.setSendFullScript(false);
                runner.setErrorLogPath(target + ".log");
                // other.sql runs with the runner's default splitting, since full-script mode was
                // just turned off.
                try (Reader read = new FileReader(target)) {
                    runner.runScript(read);
                }
                writeLog("right","","执行权限sql："+target);

                // Databases that need the extra grants from eteams: ecology and db_im for
                // standalone installs, plus the final eteams when its name differs from the mapped
                // one.
                List<String> needRightDbs = new ArrayList<>();
                if(isStandAlone(taskId)){
                    needRightDbs.add(DBUtil.getFinalDB(taskId,"ecology"));
                    if (ServiceUtil.haveIm(taskId)){
                        needRightDbs.add(DBUtil.getFinalDB(taskId,"db_im"));
                    }
                }

                // A non-blank result means eteams was renamed after mapping, and the final name
                // also needs grants.
                String eteamsRightDb = needGrantOtherEteamsRight(taskId);
                if (StringUtils.isNotBlank(eteamsRightDb)){
                    needRightDbs.add(eteamsRightDb);
                }
                // Each database runs an upper-case and a lower-case grant file, then has the
                // grants checked.
                for (String dbName : needRightDbs) {
                    // These grant files are sent whole rather than split into statements.
                    runner.setSendFullScript(true);

                    //大写的eteams
                    String eteams = getMappingDB("eteams",taskId).toUpperCase();
                    // The name passed is resolved again through getFinalDB before the grant file
                    // paths are built.
                    String ecology = getFinalDB(dbName,taskId);
                    // The eteams name is upper-cased here. The boolean picks the upper-case
                    // variant of the file; the lower-case one follows.
                    String upperRightSqlPath = DBUtil.getStandAloneRightSql(eteams, dbType, ecology, true);
                    try (Reader aloneRight = new FileReader(upperRightSqlPath)) {
                        runner.runScript(aloneRight);
                    }

                    String lowerRightSqlPath = DBUtil.getStandAloneRightSql(eteams, dbType, ecology, false);
                    try (Reader aloneRight2 = new FileReader(lowerRightSqlPath)) {
                        runner.runScript(aloneRight2);
                    }

                    // The grants count as applied only when every eteams table is reported as
                    // granted. Otherwise the method returns false at once.
                    boolean b = DBUtil.checkStandAloneRight(connection, dbName, dbType);
                    if (!b) {
                        writeLog("right","","dbName="+dbName+"执行权限sql结果失败");
                        return false;
                    }
                }
            } catch (Exception e) {
                writeErrorLog("执行权限脚本失败，原因：",e);
                return false;
            } finally {
                if (runner != null) {
                    runner.closeConnection();
                }
            }

        }
        // The step is recorded only after every connection has succeeded.
        updateSuccessStep("runOtherRightSql", taskId);
        return true;
    }


    /**
     * eteams的库因为映射修改等等原因，导致权限需要执行的地方
     */
    public String needGrantOtherEteamsRight(String taskId) {
        // The final name is where eteams ends up, and the mapped name is what the grants were
        // first written for.
        String finalDB = DBUtil.getFinalDB(taskId, "eteams");
        String mappingDB = DBUtil.getMappingDB("eteams", taskId);
        writeLog("right","","eteams库修改后的名称为："+ mappingDB + "," +
                "eteams库最终的名称为："+finalDB);
        // For example, mapped "eteams" and final "eteams_2" return "eteams_2". Equal names return
        // "".
        if (mappingDB.equals(finalDB)) {
            return "";
        }
        return finalDB;
    }


    /**
     * 生成迁移用的删权授权sql
     */
    public boolean getGrantSqlFile(String taskId,String source, String target) {
        // Lines are read as UTF-8 from the source grant file.
        List<String> lineContend = FileUtil.getLineContend(new File(source), "utf-8");

        String eteams = getFinalDB("eteams",taskId);
        String my = getFinalDB("ec_weaver_my",taskId);
        String i18n = getFinalDB("ec_i18n",taskId);
        //替换用的
        List<String> sqlList = new ArrayList<>();

        for (String s : lineContend) {
            // Tokens are replaced with final names. For example, with final eteams e2 and final my
            // m2, "grant select on eteams.t to weaver_my;" becomes "grant select on e2.t to m2;".
            String replace = s.replace("eteams.", (eteams + ".")).replace("weaver_my;", (my + ";")).replace("i18n;", (i18n + ";"));
            sqlList.add(replace);
        }

        // A blank target writes next to the source as source.new.
        target = StringUtils.isBlank(target) ? (source + ".new") : target;
        try {
            FileUtil.writeToFile(target, sqlList);

        } catch (IOException e) {
            writeErrorLog("生成特殊权限文件失败,原因：",e);
            return false;
        }
        File file = new File(target);
        // Success means the file exists after writing. A write exception has already returned
        // false.
        return file.exists();
    }



    /**
     * 创建用户与授权相关sql。
     */
    private List<String> getDM(String dbtype, String taskId , List<String> dbNames, List<String> sqlList) {
        // The header lines begin with --, so the file can still be run as SQL.
        sqlList.add("--说明：");
        sqlList.add("--#1.如下根据OA涉及的用户，分别单独创建了一个同名表空间文件，仅供参考使用，如若客户或达梦厂商有其它规范要求，按他们的规范来（我们只要求用户权限不能少）。");
        sqlList.add("--#2.E10初始化完成后，务必联系达梦数据库厂商部署统计信息自动收集计划");
        sqlList.add("");
        for (String dbName : dbNames) {
            dmUserAndRightSql(dbtype, taskId, dbName, sqlList);
            sqlList.add("");
        }

        //额外的授权
        String filePath = InstallConstant.SQL_PATH + "DM" + ".sql";
        // Extra grants come from DM.sql under SQL_PATH, with the same token replacement as
        // getGrantSqlFile.
        List<String> lineContend = FileUtil.getLineContend(new File(filePath), "utf-8");
        String eteams = getFinalDB("eteams",taskId);
        String my = getFinalDB("weaver_my",taskId);
        String i18n = getFinalDB("i18n",taskId);
        for (String s : lineContend) {
            // Here the final names are looked up under "weaver_my" and "i18n", not the "ec_" names
            // used by getGrantSqlFile.
            String replace = s.replace("eteams.", (eteams + ".")).replace("weaver_my;", (my + ";")).replace("i18n;", (i18n + ";"));
            sqlList.add(replace);
        }

        return sqlList;
    }


    /**
     * 对于达梦新增用户和基本授权
     */
    private List<String> dmUserAndRightSql(String dbtype, String taskId, String dbName, List<String> sqlList) {

        // Each database gets its own tablespace, named after it and stored in the upper-cased name
        // with .DBF. The user is created on it for both data and indexes.
        String passWordByDB = getPassWordByDB(dbName, taskId);
        // The tablespace starts at 512 and grows by 32 as needed.
        sqlList.add("create tablespace " + dbName + " datafile '" + dbName.toUpperCase() + ".DBF' size 512 autoextend on next 32;");
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY  \"" + passWordByDB + "\" default tablespace " + dbName + " default index tablespace " + dbName + ";");
        sqlList.add("grant resource,public,soi to " + dbName + ";");
        sqlList.add("grant select on sys.v$dm_ini to " + dbName + ";");
        sqlList.add("grant select any table to " + dbName + ";");
        return sqlList;
    }

    /**
     * nacos生成用户及权限脚本
     */
    private List<String> NacosUserAndRightSql(String dbtype, String taskId) {
        // Builds the nacos database, user and grants for one type. The branch order matters,
        // because the first test that matches decides the statements.
        String dbName = DBUtil.getNacosDbName(taskId);
        String userName = DBUtil.getNacosUserName(taskId);
        String passWord = getPassWordByDB(dbName, taskId);
        List<String> sqlList = new ArrayList<>();
        // The PG and OG branches use the database name as role and schema. The nacos user name is
        // used only in the OB, MySQL-family and SQL Server branches.
        if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {
            sqlList.add("CREATE ROLE " + dbName + " PASSWORD '" + passWord + "' login VALID UNTIL 'infinity'; ");
            sqlList.add("CREATE SCHEMA " + dbName + "  AUTHORIZATION " + dbName + "; ");
            sqlList.add("ALTER USER " + dbName + " SET SEARCH_PATH TO " + dbName + ",public;");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.OG.dbtype())) {
            sqlList.add("CREATE ROLE " + dbName + " PASSWORD '" + passWord + "' login VALID UNTIL 'infinity'; ");
            sqlList.add("CREATE SCHEMA " + dbName + "  AUTHORIZATION " + dbName + "; ");
            sqlList.add("ALTER USER " + dbName + " SET SEARCH_PATH TO " + dbName + ",public;");
            // The OG branch also sets password_encryption_type to 2 system-wide.
            sqlList.add("alter system set password_encryption_type to 2;");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {
            sqlList.add("create user " + dbName + " with password '" + passWord + "';");
            sqlList.add("grant select any table to " + dbName + "; ");
            sqlList.add("grant execute any procedure to " + dbName + ";");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {
            sqlList.add("create tablespace " + dbName + " datafile '" + dbName.toUpperCase() + ".DBF' size 512 autoextend on next 32;");
            sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY  \"" + passWord + "\" default tablespace " + dbName + " default index tablespace " + dbName + ";");
            sqlList.add("grant resource,public to " + dbName + ";");
            sqlList.add("grant select on sys.v$dm_ini to " + dbName + ";");
            sqlList.add("grant select any table to " + dbName + ";");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.ORACLE.dbtype())) {
            sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWord + "\" DEFAULT TABLESPACE ecology TEMPORARY TABLESPACE Temp;");
            sqlList.add("grant connect,resource to " + dbName + ";");
            sqlList.add("alter user " + dbName + " quota unlimited on ecology;");
            sqlList.add("grant create view to " + dbName + ";");
            sqlList.add("GRANT SELECT ON V_$DATABASE TO " + dbName + ";");
            sqlList.add("grant select_catalog_role to " + dbName + ";");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.OB.orgindbType())) {
            sqlList.add("CREATE USER '" + userName + "'@'%' IDENTIFIED  BY '" + passWord + "';");
            sqlList.add("CREATE DATABASE `" + dbName + "` /*!40100 DEFAULT CHARACTER SET utf8 */;");
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW  ON `" + dbName + "`.* TO '" + userName + "'@'%';");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {
            sqlList.add("CREATE USER '" + userName + "'@'%' IDENTIFIED WITH mysql_native_password BY '" + passWord + "';");
            sqlList.add("CREATE DATABASE `" + dbName + "` /*!40100 DEFAULT CHARACTER SET utf8 */;");
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW,CREATE TEMPORARY TABLES ON `" + dbName + "`.* TO '" + userName + "'@'%';");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.SQLSERVER.dbtype())) {
            // SQL Server statements are separated by GO lines, as the batch separator needs.
            sqlList.add("CREATE DATABASE [" + dbName + "]");
            sqlList.add("GO");
            sqlList.add("USE [" + dbName + "]");
            sqlList.add("GO");
            sqlList.add("CREATE LOGIN [" + userName + "] WITH PASSWORD='" + passWord + "', DEFAULT_DATABASE=[" + dbName + "], DEFAULT_LANGUAGE=[\u7b80\u4f53\u4e2d\u6587], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF");
            sqlList.add("GO");
            sqlList.add("ALTER LOGIN [" + userName + "] ENABLE");
            sqlList.add("GO");
            sqlList.add("CREATE USER  [" + userName + "] FOR LOGIN " + dbName);
            sqlList.add("GO");
            sqlList.add("EXEC sp_addsrvrolemember @loginame = N'" + dbName + "', @rolename = N'processadmin'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_datareader', N'" + dbName + "'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_ddladmin', N'" + dbName + "'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_datawriter', N'" + dbName + "'");
            sqlList.add("GO");
        }
        return sqlList;
    }


    /**
     * Older form of the Oracle user statements: users tablespace, unquoted password, and a
     * DATAPUMP_EXP_FULL_DATABASE grant for every user except eteams.
     */
    private List<String> oracleUserAndRightSql(String dbtype, String taskId, String dbName, List<String> sqlList) {

        String passWordByDB = getPassWordByDB(dbName, taskId);
        // The password is not quoted here, unlike the ecology-tablespace form.
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY " + passWordByDB + " DEFAULT TABLESPACE users TEMPORARY TABLESPACE Temp;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("alter user " + dbName + " quota unlimited on users;");
        sqlList.add("grant create view to " + dbName + ";");

        // The mapped eteams user is left out of the export-role grant.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("grant DATAPUMP_EXP_FULL_DATABASE  to " + dbName + ";");
        }
        return sqlList;
    }


    //=======================SQLServer独有====================================


    /**
     * sqlserver生成sql
     */
    private void getSqlserverSql(List<String> sqlList, List<String> dbList, String taskId) {
        // Logins must exist before the databases map users to them, so the login statements come
        // first.
        sqlserverUserAndRightSql(sqlList, taskId);
        sqlserverDBSqlNew(sqlList, dbList, taskId);
    }

    /**
     * sqlserver专用
     */
    private void sqlserverUserAndRightSql(List<String> sqlList, String taskId) {
        // The literal tokens username and password are replaced in every place they occur. For
        // example, user u and password p give "CREATE LOGIN [u] WITH PASSWORD='p'".
        String userSql = "USE [master]\n" +
                "GO\n" +
                "CREATE LOGIN [username] WITH PASSWORD='password', DEFAULT_DATABASE=[master], DEFAULT_LANGUAGE=[\u7b80\u4f53\u4e2d\u6587], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF\n" +
                "GO\n" +
                "ALTER LOGIN [username] ENABLE\n" +
                "GO\n" +
                "EXEC sp_addsrvrolemember @loginame = N'username', @rolename = N'processadmin'\n" +
                "GO";
        //获取用户
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        // Default logins: eteams and ecology only for normal tasks, imapp with IM, and the nacos
        // database name with nacos.
        if (ObjectUtils.isEmpty(userList)) {
            if (isNormal(taskId)) {
                userList.add(DBUtil.getDbMappingUser("eteams", taskId));
                userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            }
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                userList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        //去重作用
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        for (String s : collect) {
            // Each login is followed by a blank line in the file.
            sqlList.add(userSql.replace("username", s).replace("password", getPassWordByUser(s, taskId)));
            sqlList.add("");
        }
    }

    /**
     * sqlserver专用
     */
    private void sqlserverDBSql(List<String> sqlList, List<String> dbList, String taskId) {
        // Older form with three fixed users on the eteams database. ecology and imapp get read and
        // write roles, and eteams also gets ddladmin.
        String eteamsSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("eteams", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("eteams", taskId) + "]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("ecology", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("ecology", taskId) + "]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("imapp", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("imapp", taskId) + "]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("ecology", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("ecology", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("imapp", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("imapp", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO";


        //创建库的sql
        String dbSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [username] FOR LOGIN [username]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'[username]'\n" +
                "GO";

        //使用回滚提交关闭快照隔离级别的语句

        String rollbackSql = "USE [master]\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET SINGLE_USER WITH ROLLBACK IMMEDIATE \n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET READ_COMMITTED_SNAPSHOT ON\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET MULTI_USER\n" +
                "GO";

        // Every "dbName" token in the templates is replaced with the database name.
        String eteams = getMappingDB("eteams", taskId);
        for (String dbName : dbList) {
            //生成sql拼接
            if (eteams.equals(dbName)) {
                // Each database is followed by the snapshot switch. It goes to single-user mode to
                // apply READ_COMMITTED_SNAPSHOT, which needs no other open sessions, then returns
                // to multi-user.
                sqlList.add(eteamsSql.replace("dbName", dbName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            } else {
                String userName = getUserName(dbName, taskId);
                sqlList.add(dbSql.replace("dbName", dbName).replace("[username]", userName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            }
            sqlList.add("");
        }
    }

    /**
     * sqlserver专用
     */
    private void sqlserverDBSqlNew(List<String> sqlList, List<String> dbList, String taskId) {
        // The same user list as sqlserverUserAndRightSql, so every login has a matching database
        // user.
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        if (ObjectUtils.isEmpty(userList)) {
            userList.add(DBUtil.getDbMappingUser("eteams", taskId));
            userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                userList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        //去重作用
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        //创建角色
        String roleSql = "";
        // For example, users eteams and ecology give two "CREATE USER [x] FOR LOGIN [x]" blocks on
        // the eteams database.
        for (String s : collect) {
            roleSql += "GO\n" +
                    "CREATE USER [" + s + "] FOR LOGIN [" + s + "]\n";
        }

        //给角色权限
        String rightSql = "";
        // The eteams user also gets db_ddladmin, and every user gets read and write roles on
        // eteams.
        String eteamsUser = DBUtil.getDbMappingUser("eteams", taskId);
        for (String s : collect) {
            if (s.equals(eteamsUser)) {
                rightSql += "GO\n" +
                        "EXEC sp_addrolemember N'db_ddladmin', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n";
            }
            rightSql += "GO\n" +
                    "EXEC sp_addrolemember N'db_datareader', N'" + s + "'\n" +
                    "GO\n" +
                    "EXEC sp_addrolemember N'db_datawriter', N'" + s + "'\n";
        }

        // The eteams database gets every user and role built above.
        String eteamsSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                roleSql +
                rightSql +
                "GO";


        //创建库的sql
        String dbSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [username] FOR LOGIN [username]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'[username]'\n" +
                "GO";

        //使用回滚提交关闭快照隔离级别的语句

        String rollbackSql = "USE [master]\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET SINGLE_USER WITH ROLLBACK IMMEDIATE \n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET READ_COMMITTED_SNAPSHOT ON\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET MULTI_USER\n" +
                "GO";

        String eteams = getMappingDB("eteams", taskId);
        for (String dbName : dbList) {
            //生成sql拼接
            if (eteams.equals(dbName)) {
                sqlList.add(eteamsSql.replace("dbName", dbName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            } else {
                String userName = getUserName(dbName, taskId);
                // Replacing "[username]" with the name drops the brackets, so the result reads
                // "CREATE USER u FOR LOGIN u" and N'u'.
                sqlList.add(dbSql.replace("dbName", dbName).replace("[username]", userName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            }
            sqlList.add("");
        }
    }


    //=======================postgre独有===========================================================================================

    /**
     * pgsql 生成sql
     */
    private void getPostgreSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with ENCODING='utf8';";
        // Every database lives as a schema inside one ecology10 database.
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        // \c is a psql meta-command, so the file is meant for psql.
        sqlList.add(changeDB);
        sqlList.add("");

        // Implicit casts from character and text types to numbers let comparisons of mixed types
        // run without explicit casts.
        String castSql = "CREATE CAST (character AS double precision) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character AS numeric) WITH INOUT AS IMPLICIT; \n" +
                "CREATE CAST (text AS double precision) WITH INOUT AS IMPLICIT; \n" +
                "CREATE CAST (text AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (text AS numeric) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS double precision) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS numeric) WITH INOUT AS IMPLICIT;";
        sqlList.add(castSql);
        sqlList.add("");


        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * opengauss专用
     */
    private void getOpengaussSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with dbcompatibility ='pg' ENCODING='utf8';";
        // 'pg' compatibility and no added casts, unlike the PG form.
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        sqlList.add(changeDB);
        sqlList.add("");
        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * opengauss oracle兼容专用
     */
    private void getOpengaussOracleSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with dbcompatibility ='A' ENCODING='utf8';";
        // The same layout as the OG form, with compatibility 'A'.
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        sqlList.add(changeDB);
        sqlList.add("");
        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * pg和gauss的用户权限脚本
     */
    private void getPgUserAndRightSql(List<String> sqlList, List<String> dbList, String taskId) {
        // Each database gets a login role and a same-named schema owned by it, with that schema
        // first on its search path.
        String userSql = "CREATE ROLE ${username} PASSWORD '${password}' login VALID UNTIL 'infinity'; \n" +
                "CREATE SCHEMA ${username} AUTHORIZATION ${username}; \n" +
                "ALTER USER ${username} SET SEARCH_PATH TO ${username},public;";
        // The word eteams is replaced with the mapped name everywhere, including "for user
        // eteams", so future tables created by eteams are granted too.
        String rightSql = "grant usage on schema eteams to ${username}; \n" +
                "grant select on all tables in schema eteams to ${username}; \n" +
                "alter default privileges for user eteams in schema eteams grant select on tables to ${username};";

        // Standalone ecology and db_im get full DML on eteams instead of read-only access.
        String aloneRight = "grant usage on schema [eteams] to [ecology];\n" +
                "grant select,insert,update,delete on all tables in schema [eteams] to [ecology];\n" +
                "alter default privileges for user [eteams]  in schema [eteams] grant select,insert,update,delete on tables to [ecology];";

        // The mapped eteams database itself receives no grant on eteams.
        for (String dbName : dbList) {
            //用户密码获取
            String passWordByDB = getPassWordByDB(dbName, taskId);

            sqlList.add(userSql.replace("${username}", dbName).replace("${password}", passWordByDB));

            // The three names are resolved for every database in the loop, although they do not
            // change.
            String eteams = getMappingDB("eteams", taskId);
            String dbIm = getFinalDB("db_im", taskId);
            String ecology = getFinalDB("ecology", taskId);
            //pg授权
            if (!eteams.equals(dbName)) {
                // For example, with mapped eteams e2 and database flow, non-standalone writes
                // "grant usage on schema e2 to flow;" and the select grants.
                if (!isStandAlone(taskId)) {
                    sqlList.add(rightSql.replace("eteams", eteams).replace("${username}", (dbName)));
                    sqlList.add("");
                } else {
                    // Standalone: ecology and db_im get write access and the others get read
                    // access.
                    if (dbIm.equals(dbName) || ecology.equals(dbName)) {
                        String replace = aloneRight.replace("[eteams]", eteams).replace("[ecology]", dbName);
                        sqlList.add(replace);
                        sqlList.add("");
                    } else {
                        sqlList.add(rightSql.replace("eteams", eteams).replace("${username}", (dbName)));
                        sqlList.add("");
                    }
                }
            }
        }
        // Non-standalone installs also let flow and wfp read each other's tables, now and in the
        // future.
        if (!isStandAlone(taskId)) {
            //flow和wfp互查
            String flowToWfp = "grant usage on schema [flow] to [weaver_wfp];\n" +
                    "grant select on all tables in schema [flow] to [weaver_wfp];\n" +
                    "alter default privileges for user [flow] in schema [flow] grant select on tables to [weaver_wfp];\n" +
                    "grant usage on schema [weaver_wfp] to [flow];\n" +
                    "grant select on all tables in schema [weaver_wfp] to [flow];\n" +
                    "alter default privileges for user [weaver_wfp] in schema [weaver_wfp] grant select on tables to [flow];";
            String flow = getFinalDB("ec_flow", taskId);
            String weaverWfp = getFinalDB("ec_weaver_wfp", taskId);
            // The bracket tokens are replaced with the final names.
            flowToWfp = flowToWfp.replace("[flow]", flow).replace("[weaver_wfp]", weaverWfp);
            sqlList.add(flowToWfp);
        }
    }

    //===========================================================================

    /**
     * 神通独有
     */
    private void getST(List<String> sqlList, List<String> dbList, String taskId) {
        //用户授权脚本
        String sql = "create user ${username} with password '${password}'; \n" +
                "grant select any table to ${username}; \n" +
                "grant execute any procedure to ${username};";

        // Each database gets a user of the same name with read-any-table and execute-any-procedure
        // rights.
        for (String dbName : dbList) {
            sqlList.add(sql.replace("${username}", dbName).replace("${password}", getPassWordByDB(dbName, taskId)));
            sqlList.add("");
        }
    }

    /**
     * 同步脚本
     * onlyData 是否只同步数据
     **/
    public void syncUpSqlFileByTid(String taskId, String isContinue, boolean onlyData) {


        //查询脚本还没上传的库
        List<Map<String, Object>> maps = SqlFileLogInfoManager.getInstance().queryAllDB(taskId, 1);

        // Databases are listed with flag 1. No rows means nothing to sync.
        if (maps == null || maps.size() == 0) {
            return;
        }
        //判断当前是否是断点继续
        if (StringUtils.isNotBlank(isContinue) && "0".equals(isContinue)) {
            // Only an explicit "0" clears the earlier sync log. A blank value keeps it.
            SqlFileLogInfoManager.getInstance().deleteUpSqlFileLog();
        }
        //按照顺序执行的
        for (Map<String, Object> map : maps) {
            //获取数据库名字
            String dbName = (String) map.get("db_name");
            syncUpSqlFileByName(taskId, dbName, onlyData);
        }

    }

    public void syncUpSqlFileByName(String taskId, String dbName, boolean onlyData) {
        // The executed-script log is saved first. onlyData stops after this step.
        saveUpSqlFileLog(taskId, dbName);
        if (onlyData) {
            return;
        }
        // The pre-mapping name finds the original databases whose folders are copied.
        String oldDB = getOldDB(dbName, taskId);
        List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId, oldDB);
        if (dbList == null || dbList.size() == 0) {
            return;
        }
        // A single original database may still expand into parts through getDBInclude.
        if (dbList.size() == 1) {
            List<String> dbInclude = DBUtil.getDBInclude(taskId, dbName);
            if (ObjectUtils.isNotEmpty(dbInclude)) {
                dbList = dbInclude;
            }
        }
        try {
            for (String s : dbList) {
                if (StringUtils.isBlank(s)) {
                    continue;
                }
                // For example, target t built from parts a and b copies into UP/t/a and UP/t/b. A
                // single part copies straight into UP/t.
                String targetPath = InstallConstant.UP_SQLFILE_PATH + dbName;
                File dbFile = null;
                // Add tasks copy from ECOLOGY_DATA_ADD, the others from ECOLOGY_DATA.
                if (isAdd(taskId)) {
                    dbFile = new File(InstallConstant.ECOLOGY_DATA_ADD + s);
                } else {
                    dbFile = new File(InstallConstant.ECOLOGY_DATA + s);
                }
                if (!dbFile.exists()) {
                    writeLog("syncUpSqlFile", "", "数据库" + s + "文件不存在，无需复制");
                    continue;
                }
                // Subfolders are used only when several parts share one target.
                if (dbList.size() > 1) {
                    targetPath = targetPath + File.separator + s;
                }
                writeLog("syncUpSqlFile", "", "开始复制数据库" + s + "的文件，source=" + dbFile.getAbsolutePath() + ",target=" + targetPath);
                // copyDirectory merges into an existing target. An IOException stops the remaining
                // parts.
                FileUtils.copyDirectory(dbFile, new File(targetPath));
                writeLog("syncUpSqlFile", "", s + "的文件复制完成");

            }
        } catch (IOException e) {
            writeErrorLog("syncUpSqlFile", dbName + ",复制数据库文件失败，原因：", e);
        }
    }

    public void saveUpSqlFileLog(String taskId, String dbName) {
        // The step key is taskId.dbName, so each database is synced once per task.
        String stepStatus = getStepStatus(taskId + "." + dbName, taskId);
        if ("1".equals(stepStatus)) {
            writeLog("syncUpSqlFile", "", "taskId=" + taskId + ",dbName=" + dbName + ",已同步过sql执行数据，跳过");
            return;
        }
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryFileByDBName(taskId, dbName);
        // File names already in the up log for this database are dropped, so each name is recorded
        // once.
        sqlFilelogs = sqlFilelogs.stream().filter(s -> {
            List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryUpSqlFileLog(dbName, s.getSqlFileName());
            if (mapList == null || mapList.size() == 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        // The filtered rows are saved in one batch.
        SqlFileLogInfoManager.getInstance().saveUpSqlFileLogBatch(dbName, sqlFilelogs);
        // Marking the step makes a later call return at once.
        updateSuccessStep(taskId + "." + dbName, taskId);
        writeLog("syncUpSqlFile", "", "taskId=" + taskId + ",dbName=" + dbName + ",同步sql执行数据成功");


    }

    private int getTableColums(String path, String dbType) {
        // Counts lines whose trimmed text starts with this type's column prefix from
        // DBTypeEnum.columStart, as a measure of a table script's width.
        List<String> lineContend = FileUtil.getLineContend(new File(path), "utf-8");
        List<String> collect = lineContend.stream().filter(s -> {
            String trim = s.trim();
            // Lines with leading spaces still count, because of the trim.
            if (trim.startsWith(DBTypeEnum.columStart(dbType))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        return collect.size();
    }

    private boolean isEteams(String taskId, String dbName) {
        // Compares with the mapped eteams name, not the final one.
        String eteams = getMappingDB("eteams", taskId);
        if (eteams.equals(dbName)) {
            return true;
        }
        return false;

    }

    private int getMaxConn(String taskId) {
        // Sizes connections at 50 per microservice. For example, 12 services give 600. With no
        // services it returns 3000.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO");
        // Add tasks also count the services of every finished task (status 4), since they share
        // the servers.
        if (isAdd(taskId)) {
            List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
            for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                List<Map<String, Object>> installedMap = MicroServerManager.getInstance().queryAllByTaskIdAndType(serverInstallTask.getTaskId(), "E10_MICRO");
                if (ObjectUtils.isNotEmpty(installedMap)) {
                    maps.addAll(installedMap);
                }
            }


        }
        // A missing or empty list falls back to 3000.
        if (maps == null || maps.size() == 0) {
            return 3000;
        }
        // 50 connections per micro service
        return maps.size() * 50;
    }

    public void setSqlFile(String taskId) {

        // Add tasks keep the scripts already in place.
        if (isAdd(taskId)) {
            return;
        }
        List<Map<String, Object>> dbInfo = MicroServerManager.getInstance().getDBInfo(taskId);
        if (dbInfo == null || dbInfo.size() == 0) {
            return;
        }
        // The type comes from the first row, on the assumption that every service uses one type.
        Map<String, Object> stringObjectMap = dbInfo.get(0);
        String dbType = (String) stringObjectMap.get("db_type");
        // Both files are written into the data folders before scanning, so they are picked up as
        // ordinary scripts.
        setPassportSql(taskId, dbType);
        setEteamsOtherRightSql(taskId, dbType);

    }

    public boolean setIMSql(String taskId, String dbType) {
        // im-server
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        // Without a weaver-im service nothing is written and false is returned.
        if (maps == null || maps.size() == 0) {
            return false;
        }
        String ip = (String) maps.get(0).get("ip");

        Map<String, Object> map;
        // nginx
        List<Map<String, Object>> nginxMaps = MicroServerManager.getInstance().queryHostByServerName("nginx", taskId);
        String imServerHost = "";
        // The IM API address is only filled on non-Windows installs with an nginx host. Otherwise
        // [imapi] becomes empty.
        if (nginxMaps != null && nginxMaps.size() != 0 && !isWindows()) {
            map = nginxMaps.get(0);
            String nginxIp = (String) map.get("ips");
            String path = InstallConstant.PACKAGE_PATH + "ansible-" + "nginx" + File.separator + "nginx" + ".yml";
            File file = new File(path);
            String port = "";
            // The port comes from IM_SERVER_PORT in the nginx yml. When the yml is absent, 10484
            // is used.
            if (file.exists()) {
                port = PropUtil.getProperties(path, "IM_SERVER_PORT");
            } else {
                port = "10484";
            }
            imServerHost = nginxIp + ":" + port;
        }

        // The template is SQL_PATH/<type>/weaver-im.sql.
        List<String> defaultSql = getDefaultSql("weaver-im", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        for (String s : defaultSql) {
            // [imhost] becomes the IM server's ip and [imapi] becomes nginx-ip:port.
            String replace = s.replace("[imhost]", ip)
                    .replace("[imapi]", imServerHost);
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-im", taskId);
        return true;
    }

    public void setPassportSql(String taskId, String dbType) {
        // Without an nginx record nothing is written.
        List<Map<String, Object>> nginx = AroundServerManager.getInstance().queryByType("nginx");
        if (nginx == null || nginx.size() == 0) {
            return;
        }
        // The template is SQL_PATH/<type>/weaver-passport-service.sql.
        List<String> defaultSql = getDefaultSql("weaver-passport-service", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        Map<String, Object> map = nginx.get(0);
        String ip = (String) map.get("ip");
        for (String s : defaultSql) {
            // [host] becomes the nginx ip, [time] the current time in this type's form, and [DKEY]
            // the tenant key.
            String replace = s.replace("[host]", ip)
                    .replace("[time]", getTime(dbType))
                    .replace("[DKEY]", tenantKey);
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-passport-service", taskId);

    }

    private void setEmployeeSqlAndRole(String taskId, String dbType) {
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        // The authority template gets the tenant key and the current time.
        List<String> defaultSql = getDefaultSql("weaver-authority", taskId, dbType);
        for (String s : defaultSql) {
            String replace = s.replace("[DKEY]", tenantKey).replace("[time]", getTime(dbType));
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-authority", taskId);

    }


    private void setTenantSql(String taskId, String dbType) {
        // The tenant template gets the same two tokens.
        List<String> defaultSql = getDefaultSql("weaver-tenant-service", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        for (String s : defaultSql) {
            String replace = s.replace("[DKEY]", tenantKey).replace("[time]", getTime(dbType));
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-tenant-service", taskId);
    }

    private void setEschedulerUserSql(String taskId, String dbType) {
        // The template is read before the nginx check. Without nginx nothing is written.
        List<String> defaultSql = getDefaultSql("weaver-escheduler-user-service", taskId, dbType);
        List<Map<String, Object>> nginxMaps = MicroServerManager.getInstance().queryHostByServerName("nginx", taskId);
        if (nginxMaps == null || nginxMaps.size() == 0) {
            return;
        }
        Map<String, Object> map = nginxMaps.get(0);
        String host = "";
        if (isWindows()) {
            host = "http://" + map.get("ips") + ":" + map.get("server_port");
        } else {
            host = getE10Host();
        }
        List<String> sqlFileStr = new ArrayList<>();
        for (String s : defaultSql) {
            String sqlReplace = s.replace("[host]", host);
            sqlFileStr.add(sqlReplace);
        }
        setDefaultSql(sqlFileStr, "weaver-escheduler-user-service", taskId);

    }

    private void setEteamsOtherRightSql(String taskId, String dbType) {
        // The Mysql, SQLSERVER and OB codes get no eteams grant file.
        if (DBTypeEnum.MYSQL.orgindbType().equals(dbType) || DBTypeEnum.SQLSERVER.orgindbType().equals(dbType) || DBTypeEnum.OB.orgindbType().equals(dbType)) {
            return;
        }
        String source = InstallConstant.SQL_PATH + "grant.sql";
        // Written as 8grant.sql in the eteams datainit folder for this type, so it is scanned and
        // logged like any eteams script.
        String target = InstallConstant.ECOLOGY_DATA + "eteams" + File.separator + "datainit" + File.separator + dbType +
                File.separator + "8grant.sql";
        getGrantSqlFile(taskId, source, target);
    }

    private void setDefaultSql(List<String> sqlFileStr, String serviceName, String taskId) {
        // The file goes into the database the service used before merging.
        String dbName = getBeforeMergeDB(serviceName, taskId);
        String sqlPath = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator;
        // For example, database d gets 7d_default.sql.
        String dbFileName = "7" + dbName + "_default.sql";
        File file = new File(sqlPath);
        String[] list = file.list();
        if (list == null || list.length == 0) {
            return;
        }
        // The file is written into every type folder except config, so whichever type runs finds
        // it.
        for (String s : list) {
            if (s.equals("config")) {
                continue;
            }
            String sqlFilePath = sqlPath + s + File.separator + dbFileName;
            FileUtil.write(sqlFilePath, String.join(System.lineSeparator(), sqlFileStr));
        }
    }

    private List<String> getDefaultSql(String serviceName, String taskId, String dbType) {
        // One template per type and service.
        String filePath = InstallConstant.SQL_PATH + dbType + File.separator + serviceName + ".sql";
        List<String> lineContend = FileUtil.getLineContend(new File(filePath), "utf-8");
        return lineContend;
    }

    private String getTime(String dbType) {
        // The current local time, formatted as yyyy-MM-dd HH:mm:ss.
        String time = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        // For Oracle the text t becomes to_date('t','yyyy-mm-dd hh24:mi:ss'), so it is inserted as
        // a date.
        if ("Oracle".equals(dbType)) {
            time = "to_date('" + time + "','yyyy-mm-dd hh24:mi:ss')";
        }
        return time;

    }

    public JsonResponse saveDB(Map<String, Object> map) {
        String ip = (String) map.get("ip");
        // checkIp and checkPort are inherited and return null when the value is valid.
        JsonResponse ipResponse = checkIp(ip);
        if (ipResponse != null) {
            return ipResponse;
        }
        String port = (String) map.get("port");
        // The port is parsed only after the check, so parseInt gets a valid number.
        JsonResponse portResponse = checkPort(port);
        if (portResponse != null) {
            return portResponse;
        }
        // Only one connection per ip and port is allowed.
        String dbId = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        if (StringUtils.isNotBlank(dbId)) {
            return failed("该ip和端口号已存在，请重新输入");
        }
        String dbType = (String) map.get("dbType");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setIp(ip);
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDbType(dbType);
        // A type with no driver is rejected before anything is saved.
        String driver = DBTypeEnum.getDriver(dbType);
        if (StringUtils.isBlank(driver)) {
            return failed("不支持的数据库类型：" + dbType);
        }
        connectionDb.setDriver(driver);
        // The full connection list is returned so the page can refresh.
        ConnectionDbManager.getInstance().saveSimpleDB(connectionDb);
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();
        return successed(allConnectionInfo);

    }

    public JsonResponse getAllDBConn() {
        // Returns every saved connection.
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();
        return successed(allConnectionInfo);
    }

    public JsonResponse deleteDB(String id) {
        // The delete result is returned inside a success response.
        boolean b = ConnectionDbManager.getInstance().deleteById(id);
        return successed(b);
    }


    public boolean checkStandAloneRight(Connection connection, String dbName, String dbType) {
        String eteamsCountSql = "";
        String otherCountSql = "";
        String[] otherCountParams;
        // PG-family types compare tables owned by the current user with tables it granted to the
        // target. Other types read user_tables and user_tab_privs.
        if (DBTypeEnum.PG.orgindbType().equals(dbType) || DBTypeEnum.PG.dbtype().equals(DBTypeEnum.typeOf(dbType).dbtype())) {
            eteamsCountSql = "select count(*) eteamsCount from pg_tables where schemaname = current_user";
            otherCountSql = "select count(distinct table_name) as otherCount FROM information_schema.role_table_grants where grantor=current_user and (grantee = ? or grantee = ?)";
            otherCountParams = new String[]{dbName.toUpperCase(), dbName.toLowerCase()};
        } else {
            eteamsCountSql = "select count(table_name) eteamsCount from user_tables";
            // BIN$ names are excluded, so dropped tables in the recycle bin do not count.
            otherCountSql = "select count(distinct table_name ) otherCount from user_tab_privs where  (grantee=? " +
                    "or grantee=?) and table_name not like 'BIN$%'";
            otherCountParams = new String[]{dbName.toUpperCase(), dbName.toUpperCase()};
        }

        String eteamsCount = "";
        String otherCount = "";
        try {

            // The first query runs through JdbcUtil, and a null result fails the check.
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, eteamsCountSql);
            if (resultSet == null) {
                writeLog("right", "", "sql=" + eteamsCountSql + ",执行结果为null,url=" + connection.getMetaData().getURL() + ",username=" + connection.getMetaData().getUserName());
                return false;
            }
            while (resultSet.next()) {
                // The labels are written in upper case. JDBC label lookup ignores case, so the
                // aliases match.
                eteamsCount = resultSet.getString("ETEAMSCOUNT");
            }

            try (PreparedStatement rightStatement = connection.prepareStatement(otherCountSql)) {
                for (int i = 0; i < otherCountParams.length; i++) {
                    rightStatement.setString(i + 1, otherCountParams[i]);
                }
                try (ResultSet rightResult = rightStatement.executeQuery()) {
                    while (rightResult.next()) {
                        otherCount = rightResult.getString("OTHERCOUNT");
                    }
                }
            }

            writeLog("right", "", "checkRightSql=" + otherCountSql);
            writeLog("right", "", "eteamsCount=" + eteamsCount + ",otherCount=" + otherCount);
            // The grants pass only when the counts are equal. For example, 340 owned and 339
            // granted fails.
            if (!eteamsCount.equals(otherCount)) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            writeErrorLog("读取eteams表权限异常，原因：", e);
            return false;
        }
    }

    public boolean excuteAutoSqlFile(String taskId) {
        // Runs SCRIPT_FILE_PATH/<task>/Mysql/init.sql as root on the built-in MySQL. A missing
        // file counts as success.
        String sqlFile = InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + "Mysql" + File.separator + "init.sql";
        File file = new File(sqlFile);
        if (!file.exists()) {
            writeLog("脚本文件" + sqlFile + "不存在，无需执行");
            return true;
        }
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbName("mysql");
        connectionDb.setAccount("root");
        connectionDb.setIp(getMysqlIp(taskId));
        connectionDb.setPort(PortConstant.MYSQL_PORT);
        connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
        // Windows uses the standard MySQL port, while other systems use 3308, each with its own
        // root password.
        if (isWindows()) {
            connectionDb.setPassword("<MYSQL_WINDOWS_PASSWORD>");
        } else {
            connectionDb.setPort(3308);
            connectionDb.setPassword("<MYSQL_LINUX_PASSWORD>");
        }

        JdbcUtil.initDatasource(connectionDb);
        MyScriptRunner runner = null;
        try (Connection connection = JdbcUtil.getConnection(0)) {
            if (connection != null) {
                runner = new MyScriptRunner(connection);
                // init.sql is sent whole rather than split into statements.
                runner.setSendFullScript(true);
                runner.setErrorLogPath(sqlFile + ".log");
                try (Reader read = new FileReader(sqlFile)) {
                    runner.runScript(read);
                }
                writeLog("执行建库sql：" + sqlFile);

            } else {
                writeLog("获取连接失败");
                return false;
            }
            return true;
        } catch (Exception e) {
            writeErrorLog("执行建库sql失败，原因：", e);
            return false;
        } finally {
            if (runner != null) {
                runner.closeConnection();
            }
        }
    }

	/**
	 * 检测内置mysql能否以root连接
	 * @param taskId
	 */
	public boolean checkInnerDb(String taskId) {
		// Same connection settings as excuteAutoSqlFile. It only checks that a root connection
		// opens.
		ConnectionDb connectionDb = new ConnectionDb();
		connectionDb.setDbName("mysql");
		connectionDb.setAccount("root");
		connectionDb.setIp(getMysqlIp(taskId));
		connectionDb.setPort(PortConstant.MYSQL_PORT);
		connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
		// Windows keeps PortConstant.MYSQL_PORT, other systems switch to 3308.
		if(isWindows()){
			connectionDb.setPassword("<WINDOWS_MYSQL_ROOT_PASSWORD>");
		}else{
			connectionDb.setPort(3308);
			connectionDb.setPassword("<LINUX_MYSQL_ROOT_PASSWORD>");
		}
		JdbcUtil.initDatasource(connectionDb);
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
		// && binds tighter than ||, so the test is (useAutoMysql is 1) or (dbMode is inner).
		if(StringUtils.isNotEmpty(useAutoMysql) && "1".equals(useAutoMysql) || "inner".equals(dbMode)){
			try {
				return excuteInitSql(taskId);
			}catch (Exception e){
				writeErrorLog("执行init脚本发生异常，原因：",e);
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行建库和建用户脚本，执行过的不再执行
	 * @param taskId
	 */
	public boolean excuteInitSql(String taskId) {
		String excute = InstallConfigUtil.getConfig(taskId, "excuteAutoMysql");
		// excuteAutoMysql set to 1 means the scripts have already run, so the call only logs and
		// returns true.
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
				// The flag is set only after success, so a failed run is tried again next time.
				InstallConfigUtil.updateConfig(taskId,"excuteAutoMysql","1");
			}
			LogUtil.writeLog("执行建库和建用户脚本完成");
		}
		return true;
	}


	public boolean checkDBProp(String taskId) {
		// Add tasks skip the parameter check.
		if(isAdd(taskId)){
			writeLog("checkDbProp","","补充安装跳过数据库参数检测");
			return true;
		}
		// Rows of services bound to a connection. Each row gives the connection, server name, dbId
		// and db_type.
		List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryDbByTid(taskId, "E10_MICRO");
		if(ObjectUtils.isEmpty(mapList)){
			writeLog("没有查到绑定过数据库的服务");
			return false;
		}
		List<Map<String, Object>> e10Connection = new ArrayList<>();
		List<Map<String, Object>> eteamsConnection = new ArrayList<>();
		// Connections to the final eteams database go to eteamsConnection, all others to
		// e10Connection.
		String eteamsDB = DBUtil.getFinalDB(taskId, "eteams");
		ConnectionDb connectionDB = null;
		Map<String, Object> connMap = null;
		String serverName = null;
		Integer dbId = null;
		Map<String, Object> microMap = null;
		String mainDb = null;
		Integer db_id = null;
		String dbType = (String) mapList.get(0).get("db_type");
		Map<String, Object> dbMap = new HashMap<>();
		// Opens one connection per main database and connection pair and keeps it open for the
		// detector.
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
			// dbMap keeps the last connection id seen for each main database, so a repeated pair
			// is opened only once.
			if(db_id != null && db_id.equals(dbId)){
				continue;
			}
			connectionDB.setDbName(mainDb);
			connectionDB.setDbType(dbType);
			// Each connection logs in as that database's user with its stored password.
			connectionDB.setAccount(getUserName(mainDb,taskId,connectionDB.getDbType(),true));
			String passWordByDB = getPassWordByDB(mainDb,taskId);
			connectionDB.setPassword(passWordByDB);
			JdbcUtil.initDatasource(connectionDB);
			// A connection that fails to open closes every connection opened so far and fails the
			// check.
			Connection connection = JdbcUtil.getConnection();
			if(connection == null){
				writeLog("checkDbProp","",serverName+"获取的conn为空");
				closeConn(e10Connection);
				closeConn(eteamsConnection);
				return false;
			}
			connMap = new HashMap<>();
			connMap.put("connection",connection);
			connMap.put("address",JdbcUtil.getUrl());
			connMap.put("dbName",mainDb);
			connMap.put("taskId",taskId);
			// Each entry carries the open connection, the URL, the database name and the task id
			// for the detector.
			if(eteamsDB.equals(mainDb)){
				eteamsConnection.add(connMap);
			}else{
				e10Connection.add(connMap);
			}
			// The pair is remembered after the connection is opened.
			dbMap.put(mainDb,dbId);
		}
		// Add, split and fusion tasks also check the eteams of the last successful task.
		if(isAdd(taskId) || isSplit(taskId) || isFusion(taskId)){
			String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
			setEteamsConn(eteamsConnection, eteamsDB, dbType, successTaskId);
		}

		//单体取eteams自己的配置信息
		if(isStandAlone(taskId)){
			// Standalone installs check eteams using this task's own bindings.
			setEteamsConn(eteamsConnection,eteamsDB,dbType,taskId);
		}

		// checkTimezone is inherited and returns non-null when the eteams time zone check fails.
		JsonResponse jsonResponse = checkTimezone(eteamsConnection, dbType);
		if(jsonResponse != null){
			writeLog("checkDbProp","","时区检测不通过，结果："+jsonResponse.getData());
			closeConn(e10Connection);
			closeConn(eteamsConnection);
			return false;
		}
		// The detector is chosen by type and checks the parameters of both lists of connections.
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
			// On failure, the warning and error lists are logged separately.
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
			// Every opened connection is closed whatever the result.
			closeConn(e10Connection);
			closeConn(eteamsConnection);
		}
		// The result is the detector's verdict. A null result has already returned false.
		return listMethodResultDTO.isSuccess();
	}

	private void setEteamsConn(List<Map<String, Object>> eteamsConnection, String eteamsDB, String dbType, String successTaskId) {
		// Opens one connection per connection id of the given task to its eteams database, using
		// that task's user and password.
		List<String> allDBId = ServerMachineManager.getInstance().getAllDBId(successTaskId);
		Map<String, Object> connInfoById = null;
		ConnectionDb connectionDb = null;
		Connection connection = null;
		Map<String, Object> connMap = null;
		String dbInstance = null;
		// The instance name is set only when stored, for types that need it.
		for (String dbId : allDBId) {
			connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
			connectionDb = new ConnectionDb();
			connectionDb.setIp((String) connInfoById.get("ip"));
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
			// A failed connection is still added as null, and closeConn skips it.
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
	 * Closes each connection that is open. A close failure is logged and the rest are still
	 * closed.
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
		// Rows are written under the last successful task. Without one nothing is done.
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
		// Each entry under UP_SQLFILE_PATH is treated as a database name.
		for (File dbFile : files) {
			String dbName = dbFile.getName();
			// Names already recorded for the database are skipped.
			sqlFileByDb = SqlFileLogInfoManager.getInstance().getSqlFileByDb(dbName);
			// The connection id comes from the database name alone.
			dbId = DBUtil.getDBIdByDBName(dbName);
			sqlFileList = new ArrayList<>();
			getSqlFiles(sqlFileList,dbFile.getAbsolutePath());
			batchArgs = new ArrayList<>();
			for (String sqlfilePath : sqlFileList) {
				sqlFile = new File(sqlfilePath);
				// A file whose name is already recorded is not inserted again.
				if(ObjectUtils.isNotEmpty(sqlFileByDb) && sqlFileByDb.contains(sqlFile.getName())){
					continue;
				}
				id = UUID.randomUUID().toString().replace("-","");
				// Rows are inserted with status 1, since these scripts already ran on that
				// database.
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
		// Finds script names with several rows and keeps one runnable copy of each.
		writeLog("开始处理重复的脚本");
		long start = System.currentTimeMillis();
		// Rows whose names occur more than once for this task, as getDuplicateFile reports them.
		List<SqlFilelog> duplicateFile = SqlFileLogInfoManager.getInstance().getDuplicateFile(taskId);
		if(ObjectUtils.isEmpty(duplicateFile)){
			return true;
		}
		String dbType = DBUtil.getDBType(taskId);
		for (SqlFilelog sqlFilelog : duplicateFile) {
			// Each duplicate is resolved on its own against its database and connection.
			getNeedRunSqlFileNew(sqlFilelog,taskId,dbType);
		}
		writeLog("重复的脚步处理完成，总耗时："+(System.currentTimeMillis() - start)/1000+"秒");
		return true;
	}

	/*
	* 查询同名脚本，连接失败时最多重试5次
	* */
	private void getNeedRunSqlFileNew(SqlFilelog sqlFilelog, String taskId,String dbType) {
		// Keeps one copy of a script that is logged several times for the same database and
		// connection.
		List<SqlFilelog> sqlFilelogs = null;
		try {
			writeLog("select","",String.format("开始执行queryByDBAndFileName,sqlFileName=%s,taskId=%s,dbName=%s,dbId=%s",sqlFilelog.getSqlFileName(),taskId,sqlFilelog.getDbName(),sqlFilelog.getDbId()));
			long start2 = System.currentTimeMillis();
			sqlFilelogs = SqlFileLogInfoManager.getInstance().queryByDBAndFileName(sqlFilelog.getSqlFileName(),taskId,sqlFilelog.getDbName(),sqlFilelog.getDbId());
			writeLog("select","","执行完毕，耗时："+(System.currentTimeMillis()-start2)+"毫秒");
		}catch (Exception e){
			// Only "Communications link failure" is retried, up to five times. When the fifth
			// retry fails, the first exception is rethrown.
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
						// On the last retry the original exception is thrown, not the retry's.
						if(j == 5){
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
			// If any copy has succeeded, this row is set to 4 and the others are left as they are.
			if(filelog.getStatus() == 1){
				SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelog.getId(),4,0L);
				return ;
			}
		}
		//没有成功的：保留第一个，其他的更新为不需要执行
		for (int i = 0; i < sqlFilelogs.size(); i++) {
			// Otherwise the first copy in query order stays runnable and every later copy is set
			// to 4, which may include this row.
			if(i == 0){
				String s = "文件名："+sqlFilelog.getSqlFileName()+",取第一个文件，路径为："+sqlFilelogs.get(0).getSqlFilePath();
				writeLog("createTable","",s);
			}else{
				SqlFileLogInfoManager.getInstance().updateFileStatus(sqlFilelogs.get(i).getId(),4,0L);
			}
		}
	}

	public boolean updateRightSql(String taskId) {
		// Rows of grant scripts for the task, as getRightFile returns them.
		List<SqlFilelog> rightFile = SqlFileLogInfoManager.getInstance().getRightFile(taskId);
		if(ObjectUtils.isEmpty(rightFile)){
			return true;
		}
		try {
			for (SqlFilelog sqlFilelog : rightFile) {
				// Each file is rewritten in place with the final names, because source and target
				// are the same path.
				DBUtil.getGrantSqlFile(sqlFilelog.getSqlFilePath(),sqlFilelog.getSqlFilePath(),taskId);
			}
			return true;
		}catch (Exception e){
			writeErrorLog("right","12结尾的权限脚本转换异常,原因:",e);
		}
		return false;
	}

	public JsonResponse addInitSql(String taskId) {
		// Only add tasks on the built-in database run init.sql here. Any other case returns null
		// at once.
		if(!ServiceUtil.isAdd(taskId)){
			return null;
		}
		// dbMode is read from DBUtil, not from the task config.
		String dbMode = DBUtil.getDbMode();
		if(!"inner".equals(dbMode)){
			return null;
		}
		InitNewDBService initNewDBService = new InitNewDBService();
		writeLog("开始执行内置数据库的init.sql");
		// A new instance runs it, with the excuteAutoMysql flag preventing a second run.
		boolean b = initNewDBService.excuteInitSql(taskId);
		writeLog("内置数据库的init.sql执行完毕，结果："+b);
		if(!b){
			return failed("init.sql执行失败，详情查看"+ InstallConstant.PACKAGE_PATH+ File.separator+"logs"+File.separator+"install.log");
		}
		return null;
	}

    public JsonResponse addInnerDBinfo(String taskId) {
        // Only "inner" mode returns details. Otherwise the result is null.
        String dbMode = DBUtil.getDbMode();
        if (!"inner".equals(dbMode)) {
            return null;
        }

        // The IP comes from the last successful task, since the built-in MySQL was set up there.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

        Map<String, Object> map = new HashMap<>();
        String mysqlIp = getMysqlIp(successTaskId);
        writeLog("获取到的内置数据库的ip为" + mysqlIp);
        map.put("ip", mysqlIp);
        Integer port = null;
        // The port follows the rule in excuteAutoSqlFile: the standard port on Windows, 3308
        // elsewhere.
        if (isWindows()) {
            port = PortConstant.MYSQL_PORT;
        } else {
            port = 3308;
        }
        map.put("port", port);
        map.put("dbType", DBTypeEnum.MYSQL.orgindbType());
        String dbId = ConnectionDbManager.getInstance().getDBIdByIpAndPort(mysqlIp, port);
        if (ObjectUtils.isEmpty(dbId)) {
            return failed("没有查到内置数据库的详细信息，ip=" + mysqlIp + ",port=" + port);
        }
        map.put("id", dbId);
        return successed(map);

    }

    /**
     * 检测数据库权限
     * 1、检测是否为空库
     * 2、检测建表、增删改权限
     * 3、检测查询权限（是否具备对eteams的select权限）
     */
    public JsonResponse checkTableRight(Connection connection, String dbName, String dbType, String taskId) {
        // Checks eteams read access by default.
        return checkTableRight(connection, dbName, dbType, taskId, true);
    }

    /**
     * 检测数据库权限
     * 1、检测是否为空库
     * 2、检测建表、增删改权限
     * 3、检测查询权限（needEteamsQuery为true时，是否具备对eteams的select权限）
     */
    public JsonResponse checkTableRight(Connection connection, String dbName, String dbType, String taskId, boolean needEteamsQuery) {

        // The history check comes first, so a database with earlier install data is rejected
        // before test.sql writes to it.
        JsonResponse checkDbIsEmpty = checkDbIsEmpty(connection, dbName);
        if (checkDbIsEmpty != null) {
            return checkDbIsEmpty;
        }
        //建表，增删改在创建test表里面验证
        boolean testTable = createTestTable(connection, dbName, dbType);
        // test.sql tests create, insert, update and delete on the connection.
        if (!testTable) {
            writeLog("checkDbProp", "", "执行test.sql失败,检测不通过");
            return failed("执行test.sql失败,检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType));
        }

        //检测connection能否访问eteams下的test表
        if (needEteamsQuery) {
            // Runs only when asked for. eteamsQuery itself passes for tasks that are not normal.
            boolean eteamsPassed = eteamsQuery(dbName, connection, taskId, dbType);
            if (!eteamsPassed) {
                writeLog("checkDbProp", "", dbName + "对eteams查询权限校验不通过");
                return failed(dbName + "对eteams查询权限校验不通过详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType));
            }
        }
        return null;
    }

    /**
     * 执行test.sql，检查建表及增删改权限
     *
     * @param connection
     * @param dbName
     * @param dbType
     * @return
     */
    public boolean createTestTable(Connection connection, String dbName, String dbType) {
        writeLog("checkDbProp", "", "");
        writeLog("checkDbProp", "", "开始检测数据库" + dbName + "建表、增删查改等权限");
        // GOLDENDB uses the Mysql scripts and flags.
        if (dbType.equalsIgnoreCase(DBTypeEnum.GOLDENDB.orgindbType())) {
            dbType = DBTypeEnum.MYSQL.orgindbType();
        }
        String sqlFile = InstallConstant.SQL_PATH + dbType + File.separator + "test.sql";

        // A type with no test.sql passes without a check.
        if (!new File(sqlFile).exists()) {
            writeLog(sqlFile + "文件不存在，无需执行");
            return true;
        }
        writeLog("checkDbProp", "", dbName + "开始执行test.sql：" + sqlFile);
        MyScriptRunner runner = null;
        try {
            runner = new MyScriptRunner(connection);
            String fullScript = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // Full-script mode follows fullScript only for types that map to Mysql.
            if ("Mysql".equalsIgnoreCase(DBTypeEnum.nameOf(dbType).dbtype())) {
                runner.setSendFullScript("1".equals(fullScript) ? true : false);
            } else {
                runner.setSendFullScript(false);
            }
            // Error logs are written next to test.sql, and the error log is copied into
            // checkDbProp.log on failure.
            runner.setErrorLogPath(sqlFile + "_err.log");
            runner.setIgnoreErrorLogPath(sqlFile + "_ignore.log");
            runner.setRemoveCRs(true);
            runner.setHasError(false);
            runner.setAutoCommit(true);
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            //去执行脚本
            try (Reader read = new FileReader(sqlFile)) {
                runner.runScript(read);//执行sql
            }
            // Any error the type does not allow to be ignored fails the check.
            if (runner.isHasError()) {
                writeLog("checkDbProp", "", dbName + "执行脚本" + sqlFile + "失败，原因：");
                writeLog("checkDbProp", "", FileUtil.getContend(new File(sqlFile + "_err.log"), "utf-8"));
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("执行test脚本发生异常，原因：", e);
            return false;
        }
        writeLog("checkDbProp", "", "检测数据库" + dbName + "建表、增删查改等权限通过");
        return true;
    }

    /**
     * 检测表TEST_TABLE的ID为1的记录，字段为NAME的值是否为init，如果为init则说明为历史数据库
     *
     * @param connection
     * @param dbName
     * @return
     */
    public JsonResponse checkDbIsEmpty(Connection connection, String dbName) {
        LogUtil.writeLog("checkDbProp", "", "开始检测checkDbIsEmpty，dbName=" + dbName);
        // With needCurrentDb set to 1, an existing database is accepted as it is.
        String properties = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        if (StringUtils.isNotEmpty(properties) && properties.equals("1")) {
            LogUtil.writeLog("checkDbProp", "", "选择了使用现有数据库，跳过对历史数据的检测");
            return null;
        }
        // Row 1 of TEST_TABLE is the marker updateTestTable writes before scripts run.
        String sql = "SELECT * FROM TEST_TABLE WHERE ID = 1";
        boolean finalResult = true;
        try (Statement statement = connection.createStatement();
             ResultSet paramResult = statement.executeQuery(sql)) {
            // The catch below is empty, so a missing TEST_TABLE or a failed query leaves the
            // database counted as empty.
            while (paramResult.next()) {
                String paramValue = paramResult.getString("NAME");
                LogUtil.writeLog("checkDbProp", "", "checkDbIsEmpty执行结果，paramValue=" + paramValue);
                // NAME 'init' means this installer has already run scripts against the database.
                if ("init".equals(paramValue)) {
                    finalResult = false;
                }
            }
        } catch (Exception e) {
        }
        // null means the check passed.
        if (finalResult) {
            return null;
        } else {
            return failed("检测到数据库" + dbName + "有历史数据，需要进行清理");
        }
    }


    public boolean checkEteamsQuery(List<Map<String, Object>> connList, String dbType, String taskId) {
        // checkEteamsQuery set to 0 in the check file turns the check off.
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkEteamsQuery");
        if ("0".equals(checkUserRight)) {
            return true;
        }
        boolean finalResult = true;
        // Every connection is checked, so each failure gets its own log line.
        for (Map<String, Object> map : connList) {
            Connection connection = (Connection) map.get("connection");
            String dbName = (String) map.get("dbName");
            String address = (String) map.get("address");
            boolean b = eteamsQuery(dbName, connection, taskId, dbType);
            if (!b) {
                finalResult = false;
            }
        }
        return finalResult;
    }

    /**
     * 对实施的库进行检测，是否能查询eteams下表的字段,判断是否具备eteams权限
     *
     * @param dbName
     * @return
     */
    public boolean eteamsQuery(String dbName, Connection connection, String taskId, String dbType) {
        // Only normal tasks need read access to eteams. Every other mode passes.
        if (!isNormal(taskId)) {
            return true;
        }
        // test.sql is used only as a gate: a type without it skips the query.
        String sqlFile = InstallConstant.SQL_PATH + dbType + File.separator + "test.sql";

        if (!new File(sqlFile).exists()) {
            writeLog(sqlFile + "文件不存在，无需执行查询语句");
            return true;
        }
        // A blank taskId falls back to the last successful task for the eteams name.
        if (StringUtils.isBlank(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        // A blank final name falls back to "eteams".
        String finalEteams = DBUtil.getFinalDB(taskId, "eteams");
        if (StringUtils.isBlank(finalEteams)) {
            finalEteams = "eteams";
        }
        String sql = "select * from [eteams].TEST_TABLE";
        // SQL Server qualifies the table with a schema, dbo unless configured. For example,
        // eteams.dbo.TEST_TABLE.
        if (DBTypeEnum.SQLSERVER.orgindbType().equalsIgnoreCase(dbType)) {
            String sqlServerSchema = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "sqlServerSchema");
            if (StringUtils.isBlank(sqlServerSchema)) {
                sqlServerSchema = "dbo";
            }
            finalEteams = finalEteams + "." + sqlServerSchema;
        }
        // The bracket token is replaced with the qualified eteams name.
        sql = sql.replace("[eteams]", finalEteams);
        LogUtil.writeLog("checkDbProp", "", "开始验证" + dbName + "能否查询eteams下的表，sql=" + sql);
        ResultSet paramResult = null;
        boolean finalResult = false;
        try (Statement statement = connection.createStatement()) {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("ID");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                // The check passes only when a row with ID 1 is returned, which proves read access
                // to eteams.
                if ("1".equals(paramValue)) {
                    finalResult = true;
                }
            }
        } catch (SQLException e) {
            LogUtil.writeErrorLog("checkDbProp", "eteamsQuery执行sql发生异常，原因：", e);
            return false;
        }
        LogUtil.writeLog("checkDbProp", "", "eteamsQuery检测结果：" + finalResult);
        return finalResult;
    }

    /**
     * 页面提供了自助校验账号权限的功能
     *
     * @param request
     * @return
     */
    @SuppressWarnings({"unchecked"})
    public JsonResponse checkRight(Map<String, Object> request) {
        // Checks a form of database credentials before they are saved. The first failure is
        // returned, and null means every entry passed.
        String taskId = (String) request.get("taskId");
        String dbIP = (String) request.get("dbIp");
        if (StringUtils.isBlank(dbIP)) {
            return failed("dbIp不能为空");
        }
        String dbPort = (String) request.get("dbPort");
        if (StringUtils.isBlank(dbPort)) {
            return failed("dbPort不能为空");
        }
        String dbType = (String) request.get("dbType");
        if (StringUtils.isBlank(dbType)) {
            return failed("dbType不能为空");
        }
        String dbInstance = (String) request.get("dbService");
        //校验oracle是否填写了实例名
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            // Oracle needs a service or instance name to connect.
            return failed("dbService不能为空");
        }

        // One entry per database, holding its new name, user and password.
        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setDbType(dbType);
            connectionDb.setDbName((String) dbInfoMap.get("newDbName"));
            connectionDb.setIp(dbIP);
            connectionDb.setPort(Integer.parseInt(dbPort));
            connectionDb.setAccount((String) dbInfoMap.get("dbUser"));
            connectionDb.setPassword((String) dbInfoMap.get("dbPassword"));
            if (StringUtils.isNotBlank(dbInstance)) {
                connectionDb.setDbInstance(dbInstance);
            }

            JdbcUtil.initDatasource(connectionDb);
            String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "conn.log";
            // An entry without a database name is checked under its user name.
            String useDbName = connectionDb.getDbName();
            // Each entry is checked with its own connection, which try-with-resources closes.
            if (StringUtils.isBlank(useDbName)) {
                useDbName = connectionDb.getAccount();
            }
            try (Connection connection = JdbcUtil.getConnection()) {
                if (connection == null) {
                    return failed(connectionDb.getDbName() + "连接失败，详情看" + logPath);
                }
                //执行建表，增删改
                InitNewDBService initNewDBService = new InitNewDBService();
                // Runs the full check, including eteams read access, using a fresh instance.
                JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, useDbName, dbType, taskId);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
            } catch (Exception e) {
                return failed(useDbName + "连接异常，详情看" + logPath);
            }
        }
        return null;
    }

    public boolean updateTestTable(DruidDataSource dataSource, String dbId, String dbName, String dbType) {
        // Borrows a connection with the same retries used for scripts.
        try (Connection conn = getConn(dataSource, 0, "updateTestTable.sql")) {
            if (conn == null) {
                return false;
            }
            boolean testTable = createTestTable(conn, dbName, dbType);
            if (!testTable) {
                return false;
            }
            // Setting NAME to 'init' marks the database as initialised, which later makes
            // checkDbIsEmpty report earlier install data.
            String sql = "UPDATE TEST_TABLE SET NAME = 'init' WHERE ID = 1";
            boolean excuteUpdate = JdbcUtil.excuteUpdate(conn, sql);
            return excuteUpdate;
        } catch (Exception e) {
            writeErrorLog("initDB", "dbName=" + dbName + ",dbId=" + dbId + ",执行updateTestTable发生异常，原因：", e);
            return false;
        }
    }
}
