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

public class InitNewDBService extends InstallBaseService {

    private static Integer total = 0;
    private static AtomicInteger current = new AtomicInteger(0);

    public boolean initDBMicro(String taskId) {
        String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(masterIp);

        writeLog("开始初始化数据库...");
        InstallMicroService.progressStop = true;
        boolean b;
        try {
            // This entry passes the machine id as the target page and "1" as isContinue, so
            // records of this task are recovered, never deleted.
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
        // A missing value or "1" regenerates the records. Any other value runs the records already
        // stored.
        String savesql = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "savesql");
        if (savesql == null || savesql.equalsIgnoreCase("1")) {
            // 生成本次任务需要执行的sql脚本记录
            saveInitSqlFile(taskId, isContinue);
        }
        // 执行脚本
        try {
            // A false result stops before the rights scripts and the sync.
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
        if (!b) {
            writeLog("对eteams的权限脚本执行失败");
            return false;
        }
        // The sync runs on its own thread after this method returns true, so the caller does not
        // wait for it. shutdown lets the submitted task finish but accepts no new ones.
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
        // Null or 0 means restart. An added task deletes only its own records; otherwise every
        // record is deleted. Any other value recovers the records of this task.
        if (isContinue == null || isContinue == 0) {
            if (isAdd(taskId)) {
                SqlFileLogInfoManager.getInstance().deletedByTaskId(taskId);
            } else {
                SqlFileLogInfoManager.getInstance().deleted();
            }
        } else {
            SqlFileLogInfoManager.getInstance().recovery(taskId);
        }

        setSqlFile(taskId);
        List<String> dbNames = MicroServerManager.getInstance().queryDBNames(taskId);
        // With no database names, only an added standalone task carries on, with ecology as its
        // database.
        if (ObjectUtils.isEmpty(dbNames)) {
            if (!isAddStandAlone(taskId)) {
                return;
            } else {
                dbNames.add("ecology");
            }
        }
        String finalEteams = "";
        // An added task resolves eteams against the last successful task, so both tasks point at
        // the same eteams database.
        if (isAdd(taskId)) {
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            finalEteams = getFinalDB("eteams", successTaskId);
        } else {
            finalEteams = getFinalDB("eteams", taskId);
        }
        if (!dbNames.contains(finalEteams)) {
            dbNames.add(finalEteams);
        }
        // Joining and splitting again flattens entries that themselves hold comma-separated names,
        // e.g. ["a,b", "c"] becomes ["a", "b", "c"].
        String join = String.join(",", dbNames);
        String[] dbs = join.split(",");

        String dbType = getDBType(taskId);
        for (String dbName : dbs) {
            List<Object[]> batchArgs = new ArrayList<>();
            if (!StringUtils.isEmpty(dbName)) {
                dbName = getFinalDB(dbName, taskId);
                String oldDB = getOldDB(dbName, taskId);
                if (StringUtils.isEmpty(oldDB)) {
                    oldDB = dbName;
                }
                // 以下需要检查原始数据库
                List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId,oldDB);
                // A configured include list replaces the module list only when the old database
                // maps to exactly one entry.
                if (dbList.size() == 1) {
                    List<String> dbInclude = DBUtil.getDBInclude(taskId,dbName);
                    if (ObjectUtils.isNotEmpty(dbInclude)) {
                        dbList = dbInclude;
                    }
                }
                String dbIdByDBName = "";
                // A standalone task takes the id of its final ecology database for every name. An
                // added standalone task then overrides it with the lookup under the successful
                // task.
                if (isStandAlone(taskId)) {
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(taskId, getFinalDB("ecology", taskId));
                } else {
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(taskId, dbName);
                }
                if (isAddStandAlone(taskId)) {
                    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                    dbIdByDBName = ServerMachineManager.getInstance().getDBIdByDBName(successTaskId, dbName);
                }
                // 根据数据初始化所有导入的脚本
                List<String> sqlfiles = new ArrayList<>();
                // 由getAllFile2填充，以状态5记录的脚本
                List<String> ignoreList = new ArrayList<>();
                for (String s : dbList) {
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    List<String> allFile = getAllFile2(dbType, s, ignoreList, taskId);
                    sqlfiles.addAll(allFile);

                    // 安全中心脚本还需要从版本文件夹中获取
                    if (s.equals("ec_securityframework")) {
                        // The copy has to finish before the folder is listed, so scripts copied
                        // for this dbType are picked up in the same pass.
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

                // A database with no scripts is skipped before its ignore list is written, so its
                // status 5 records are never saved either.
                if (sqlfiles == null || sqlfiles.size() == 0) {
                    continue;
                }
                List<String> dbIds = new ArrayList<>();
                // eteams can be shared by several machines, so one record is written per bound
                // database id.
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
                if (ObjectUtils.isNotEmpty(exsitsFiles)) {
                    sqlfiles.removeAll(exsitsFiles);
                }
                if (isAdd(taskId)) {
                    // 新增时遍历状态为4的任务，已记录的脚本则过滤
                    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
                    for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                        List<String> exsitsFileList = SqlFileLogInfoManager.getInstance().queryExsitsFile(serverInstallTask.getTaskId(), dbName);
                        if (ObjectUtils.isNotEmpty(exsitsFileList)) {
                            sqlfiles.removeAll(exsitsFileList);
                            ignoreList.removeAll(exsitsFileList);
                        }
                    }
                    // 同名库中已存在的脚本文件也在此过滤
                    List<String> executedSqlFiles = new ArrayList<>();
                    // The match is on file name only, against any record for this database name. A
                    // same-named script in another folder also counts as already executed.
                    for (String sqlfile : sqlfiles) {
                        File file = new File(sqlfile);
                        boolean b = SqlFileLogInfoManager.getInstance().checkExsits(dbName, file.getName());
                        if (b) {
                            executedSqlFiles.add(sqlfile);
                        }
                    }
                    sqlfiles.removeAll(executedSqlFiles);
                }

                // One status 0 record per script and database id. The file name is left empty if
                // the file is absent at this point.
                for (String sqlfile : sqlfiles) {
                    File file = new File(sqlfile);
                    String fileName = "";
                    if (file.exists()) fileName = file.getName();
                    for (String dbId : dbIds) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        batchArgs.add(new Object[]{id, "", sqlfile, fileName, taskId, dbId, dbName, 0});
                    }
                }

                // 忽略的脚本以状态5记录，排除已存在的
                if (ObjectUtils.isNotEmpty(exsitsFiles)) {
                    ignoreList.removeAll(exsitsFiles);
                }
                for (String s : ignoreList) {
                    File file = new File(s);
                    String fileName = "";
                    if (file.exists()) fileName = file.getName();
                    for (String dbId : dbIds) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        batchArgs.add(new Object[]{id, "", s, fileName, taskId, dbId, dbName, 5});
                    }
                }
                // Only a "statement closed" failure is retried, up to five more times, stopping at
                // the first true result. If every retry fails, no exception is raised and the loop
                // goes on to the next database. Any other failure throws and leaves out all later
                // databases, while records saved for earlier ones stay.
                if (batchArgs.size() != 0) {
                    try {
                        SqlFileLogInfoManager.getInstance().saveFileBatch(batchArgs);
                    } catch (Exception e) {
                        writeErrorLog("saveFileBatch发生异常，原因：", e);
                        if (e.getMessage().contains("No operations allowed after statement closed")) {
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
     * Copies scripts from the sqlupgrade folder of the mapped type into the one for dbType. This
     * runs only when NeedCopySqlFile is "1", dbType is in the list below and the enum's two type
     * names differ. Failures are logged and never thrown.
     */
    private void CopyVersionSql(String dbType) {
        writeLog("initDB", "", "开始复制版本文件");
        String NeedCopySqlFile = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "NeedCopySqlFile");
        if (NeedCopySqlFile == null || !NeedCopySqlFile.equalsIgnoreCase("1")) {
            return;
        }
        String[] arr = {"OB","OBORACLE", "OG", "OGORACLE", "YAS"};
        if (!Arrays.asList(arr).contains(dbType)) {
            return;
        }
        DBTypeEnum dbTypeEnum = DBTypeEnum.typeOf(dbType);
        if (dbTypeEnum.orgindbType().equalsIgnoreCase(dbTypeEnum.dbtype())) {
            return;
        }
        DBTypeEnum mockenum = DBTypeEnum.typeOf(dbTypeEnum.dbtype());
        String source = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + mockenum.dbtype();
        String target = InstallConstant.ECOLOGY_INSTALL + "sql" + File.separator + "sqlupgrade" + File.separator + dbType;
        File sourcefile = new File(source);
        File targetfile = new File(target);
        try {
            ArrayList<String> list = getFileList2(targetfile, source, target);
            //跳过list中已有的文件
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    try {
                        // Paths are compared in canonical form, so the list must hold canonical
                        // paths. If the path cannot be resolved, the file is copied anyway.
                        if (!list.contains(pathname.getCanonicalPath())) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                    return false;
                }
            };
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
        writeLog("initDB", "", "");
        writeLog("initDB", "", "开始记录本次任务需要执行的sql脚本，taskId=" + taskId + "isContinue=" + isContinue);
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
        List<Map<String, Object>> mapList = new ArrayList<>();
        // 新增单机且不只是WeaverIM时，使用已成功任务的服务器信息
        if (isAddStandAlone(taskId) && !new InstallAloneService().onlyWeaverIM(taskId)) {
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(successTaskId, "E10_MICRO");
        } else {
            mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_MICRO");
        }
        // Null is returned both when there are no servers and on success. Only failed(...) marks
        // an error, and initDBMicro does not read the result.
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        String dbType = getDBType(taskId);
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            String dbId = (String) map.get("db_id");
            LogUtil.writeLog("initDB", "", "服务名：" + serverName + ", dbId= " + dbId);
            Map<String, Object> micro = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            if (ObjectUtils.isEmpty(micro)) {
                writeLog("micro_server中没有查到服务" + serverName);
                // One service missing from micro_server aborts the whole run. Records saved for
                // earlier services stay, and updateNeedRunSql and updateRightSql are not called.
                return failed("micro_server中没有查到服务" + serverName);
            }
            String mainDb = (String) micro.get("main_db");
            if (StringUtils.isBlank(mainDb)) {
                writeLog("initDB", "", serverName + "的mainDb为空，跳过");
                continue;
            }
            // 单独部署EB的地址，取eb的库名
            Integer includeEb = (Integer) micro.get("is_eb_alone");
            // A separately deployed EB service takes its database name from the detail record when
            // one exists.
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
            // A non-merged service reads its original database from serverinstall.json. The eteams
            // database is replaced through getMappingDB.
            if (isMerge == 0) {
                LogUtil.writeLog("initDB", "", serverName + "服务为非组合服务");
                DBInfo dbInfo = DBUtil.getDBInfo(serverName);
                String dbName = dbInfo.getOldName();
                if (StringUtils.isBlank(dbName)) {
                    writeLog("initDB", "", serverName + "的原始数据库没有获取到，检查一下serverinstall.json文件");
                    return failed(serverName + "的原始数据库没有获取到，检查一下serverinstall.json文件");
                }
                writeLog("initDB", "", serverName + "的原始库名是" + dbName + ",现在的库名是" + mainDb);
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
                LogUtil.writeLog("initDB", "", serverName + "服务为组合服务");
                List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId,oldMappingDB);
                // E10服务额外包含ecology10库
                if ("E10".equals(serverName)) {
                    // The E10 service adds ecology10 to the list returned for the merged modules.
                    dbList.add("ecology10");
                }
                writeLog("initDB", "", serverName + "现在的库名是" + mainDb +"映射前的库名为" +oldMappingDB +",包含的原始数据库有" + String.join(",", dbList));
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
                long start = System.currentTimeMillis();
                writeLog("initDB", "", "开始处理dbName=eteams的脚本");
                String finalDB = getFinalDB("eteams",taskId);
                saveSqlFileNew(taskId, dbType, "eteams", finalDB, dbId);
                writeLog("initDB", "", "dbName=eteams的脚本处理完成,耗时：" + (System.currentTimeMillis() - start) + " 毫秒");
            }
        }

        // Both updates run only after the records for every server have been saved.
        updateNeedRunSql(taskId);
        updateRightSql(taskId);
        return null;
    }
}
