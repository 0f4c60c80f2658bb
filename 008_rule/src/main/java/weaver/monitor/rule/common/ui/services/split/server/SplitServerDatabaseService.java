/*
 * Copies a merged service's database back out into the databases of the services it is split into,
 * and produces shell dump scripts for the same split. generateScriptFile reads a JSON map from
 * table name to module database from the rule file, can store that map as module-table rows,
 * writes one script for each source/target database pair from a template, then zips the task's
 * script directory. splitDatabase runs a precheck and then, for each merged service, copies tables
 * in three passes: common tables (table type 2), module tables (type 1) and remaining tables (type
 * 3). A shared finishTables set carries names between the passes, so the last pass only handles
 * tables not yet copied. Each copy goes through executeSplitTable, which turns a
 * SplitServerDatabase rule into a SyncDataConfig and runs it inline or on a thread pool.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.lingala.zip4j.exception.ZipException;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitServerDatabase;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.SplitServerDatabaseMapper;
import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataConfig;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.service.SyncDataService;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.common.ui.services.split.common.SplitServerHelper;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.vo.split.SplitPerCheckResultVO;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

public class SplitServerDatabaseService {


    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * Resolved once, in the constructor, from the Spring context; every rule query and upsert in
     * this class goes through this mapper.
     */
    private SplitServerDatabaseMapper splitServerDatabaseMapper;

    private SplitServerHelper splitServerHelper = SplitServerHelper.getInstance();

    /**
     * Holder idiom: the JVM initialises this nested class, and so builds the single instance,
     * lazily and thread-safely on the first getInstance call.
     */
    private static class SplitServerDatabaseServiceHolder {
        // 单例的类
        private static final SplitServerDatabaseService SPLITSERVERDATABASESERVICE = new SplitServerDatabaseService();
    }

    private SplitServerDatabaseService() {

        this.splitServerDatabaseMapper= SpringContextUtil.getBean(SplitServerDatabaseMapper.class);

    }

    /**
     * 获取拆分服务单例对象
     */
    public static SplitServerDatabaseService getInstance() {
        return SplitServerDatabaseService.SplitServerDatabaseServiceHolder.SPLITSERVERDATABASESERVICE;
    }




    /**
     * Writes one mysqldump-style script for each pair of a merged service's source database and a
     * different target database of one of its child services, listing the module tables that
     * belong to the target, then zips every script of the task for download. No data is copied
     * here.
     */
    public void generateScriptFile(SplitServerTaskStep splitServerTaskStep) throws Exception {
        // 拆分前合服前的服务
        List<MergeServerVO> beforeMergeServers = splitServerHelper.getBeforeSplitServerAndInclude(splitServerTaskStep, null);

        // Database of each service before the split, keyed by server name; getSourceDB picks the
        // shared source database of a merged service from it.
        Map<String, DataSourceInfo> beforeServerDB = splitServerHelper.getBeforeServerDB(splitServerTaskStep);


        // 合服后拆分结束要到的服务
        List<MergeServerVO> afterMergeServers = splitServerHelper.getAfterSplitServerAndInclude(splitServerTaskStep);
        // 拆分后合服后的服务
        Map<String, DataSourceInfo> afterServerDB = splitServerHelper.getAfterServerDB(afterMergeServers, beforeServerDB);

        String jsonPath = SplitServerConstant.ECOLOGY_SPLIT_RULE_PATH;
        String spTable = FileUtil.read(jsonPath);
        JSONObject jsonObject = JSON.parseObject(spTable);
        // The rule file is a JSON object from table name (key) to module database name (value); it
        // is round-tripped through fastjson into a plain Map<String, String>.
        Map<String, String> dbUniqueTable = JsonUtil.toMap(jsonObject.toJSONString());

        // 获取模块表
        Set<String> moduleDb = new HashSet<>(dbUniqueTable.values());
        logger.info("  模块表数量:{}", moduleDb.size());
        List<String> keys = new ArrayList<>(dbUniqueTable.keySet());
        // Number of module-table rule rows (table type 1) already stored for this task.
        Long mdCount = splitServerDatabaseMapper.selectCount(new LambdaQueryWrapper<SplitServerDatabase>()
                .eq(SplitServerDatabase::getTableType, 1)
                .eq(SplitServerDatabase::getTaskId, splitServerTaskStep.getTaskId()));
        // Rows are written only when storage is switched on ("1") and fewer rows exist than map
        // entries. For example, 500 map entries and 480 stored rows makes moduleTableStorage
        // upsert all 500.
        if (SplitConfigManager.getProp("split.storage.module.table", "0").equals("1") && mdCount < keys.size()) {
            // 如果没有拆分信息，先入库
            moduleTableStorage(splitServerTaskStep, dbUniqueTable, keys);

        }

        for (MergeServerVO beforeMergeServer : beforeMergeServers) {
            // 合服前服务中被合的服务
            List<MergeServerVO> beforeIncludeServers = beforeMergeServer.getChildServer();
            List<String> beforeIncludeServerName = beforeIncludeServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList());


            DataSourceInfo sourceDB = splitServerHelper.getSourceDB(beforeIncludeServers, beforeServerDB);

            // Child services of this merged service that still appear in the after-split list;
            // their databases are the possible script targets.
            List<MergeServerVO> needSplitServers = afterMergeServers.stream().filter(afterMergeServer ->


                            beforeIncludeServerName.contains(afterMergeServer.getServerName())

            ).collect(Collectors.toList());


            // When no child survives into the after-split list, this merged service gets no
            // scripts.
            if (needSplitServers.size() == 0) {
                continue;
            }

            List<String> needSplitServerName = needSplitServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList());


            // One entry per matching server name, so two children sharing a target database yield
            // the same script name twice and the second write replaces the first.
            List<DataSourceInfo> afterSource = afterServerDB.entrySet().stream().filter(entry ->
                    needSplitServerName.contains(entry.getKey())
            ).map(Map.Entry::getValue).collect(Collectors.toList());

            for (DataSourceInfo dataSourceInfo : afterSource) {

                // A child staying on the source database needs no data moved, so no script is
                // written for it.
                if (dataSourceInfo.getDatasourceName().equals(sourceDB.getDatasourceName())) {
                    continue;
                }

                // Picks the tables whose module database matches the target's datasource name,
                // ignoring case, either directly or with an "ec_" prefix. For example, a value
                // "hrm" matches a datasource named "hrm" or "EC_HRM".
                Set<String> modeTables = dbUniqueTable.entrySet().stream().filter(stringStringEntry -> (stringStringEntry.getValue().equalsIgnoreCase(dataSourceInfo.getDatasourceName())) || ("ec_" + stringStringEntry.getValue()).equalsIgnoreCase(dataSourceInfo.getDatasourceName())).map(Map.Entry::getKey).collect(Collectors.toSet());


                // The template is read again for each target, so each script starts from a fresh
                // copy of its lines.
                List<String> src = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(SplitServerConstant.SPLIT_SERVER_BASE_PATH, "mysqldump_tables.sh"), "utf-8");

                List<String> rs = new ArrayList<>();
                for (String line : src) {
                   // The placeholder becomes the comma-joined table names in set order, which is
                   // unspecified; an empty set leaves an empty list in the script.
                   if (line.trim().contains("##tables##")){
                       line = line.replace("##tables##", String.join(",", modeTables));
                   }

                    rs.add(line);
                }

                try {
                    // Script name is split_<source>_to_<target>.sh inside the task's own script
                    // directory.
                    weaver.monitor.util.FileUtil.writeToFile(new File(SplitServerConstant.getScriptPathForTask(splitServerTaskStep.getTaskId()), "split_" + sourceDB.getDatasourceName() + "_to_" + dataSourceInfo.getDatasourceName() + ".sh").getAbsolutePath(), rs);
                } catch (IOException e) {
                    // The IOException is rethrown unchecked, so one failed write stops the whole
                    // method before the zip step.
                    throw new RuntimeException(e);
                }


            }

        }

        try {
            // Packs the task's whole script directory into a zip named with the task id in the
            // application download path.
            ZipUtils.packDirs(new File[]{new File(SplitServerConstant.getScriptPathForTask(splitServerTaskStep.getTaskId()))}, new File(RuntimeUtil.getAppDownLoadPath(), "拆分数据库脚本_" + splitServerTaskStep.getTaskId() + ".zip"));
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }



    }



    /**
     * 拆分数据库
     *
     * @return 拆分结果
     */
    public boolean splitDatabase(SplitServerTaskStep splitServerTask) {

        try {
            // The rule file is needed for the module-table pass; the BaseException thrown here is
            // caught below and rewrapped with code "22222".
            if (!new File(SplitServerConstant.ECOLOGY_SPLIT_RULE_PATH).exists()) {
                throw new BaseException("19021","模块表对应关系文件为找到！");
            }
            // 拆分前合服前的服务
            List<MergeServerVO> beforeMergeServers = splitServerHelper.getBeforeSplitServerAndInclude(splitServerTask, null);

            Map<String, DataSourceInfo> beforeServerDB = splitServerHelper.getBeforeServerDB(splitServerTask);


            // 合服后拆分结束要到的服务
            List<MergeServerVO> afterMergeServers = splitServerHelper.getAfterSplitServerAndInclude(splitServerTask);
            // 拆分后合服后的服务
            Map<String, DataSourceInfo> afterServerDB = splitServerHelper.getNowServerDB(afterMergeServers);

            logger.info("开始拆分预检");
            SplitServerService.getInstance();
            SplitPerCheckResultVO splitPerCheckResultVO = SplitServerService.splitPreCheckDB(beforeServerDB);

            // Tables whose count check failed in the precheck; each of the three passes skips
            // them. The lookup is an exact, case-sensitive contains.
            Set<String> jumpTable = new HashSet<>();
            if (splitPerCheckResultVO.getTableCountFailedResult().size()>0) {
                jumpTable = splitPerCheckResultVO.getTableCountFailedResult().keySet();
            }
            logger.info("预检结果:{},详情:{}", splitPerCheckResultVO.isSuccess(), splitPerCheckResultVO.getTableCountFailedResult());

            // The short type codes "pg" and "st" are mapped to the names DbType.of is given
            // ("postgresql", "oscar"); other codes are passed on lowercased.
            String dbTypeAl = DBUtil.getDBType().toLowerCase();

            if (dbTypeAl.equals("pg")) {
                dbTypeAl = "postgresql";
            } else if (dbTypeAl.equals("st")) {
                dbTypeAl = "oscar";
            }

            DbType dbType = DbType.of(dbTypeAl.toLowerCase());

            // 要进行拆分的数据库源 前后服务数据库不一样 sourceDB 拆分前的数据库
            for (MergeServerVO beforeMergeServer : beforeMergeServers) {
                // 合服前服务中被合的服务
                List<MergeServerVO> beforeIncludeServers = beforeMergeServer.getChildServer();

                // 拆分前 此合服服务使用数据库信息
                DataSourceInfo sourceDB = splitServerHelper.getSourceDB(beforeIncludeServers, beforeServerDB);

                // 需要拆分的情况，被合服会添加到这里
                Map<String, DataSourceInfo> needSplit = new HashMap<>();

                // Queues a child when its current database differs by name from its pre-split one.
                // containsValue skips a target already queued under another child, so the same
                // database is only copied into once per queued target. Each child is expected to
                // have an entry in beforeServerDB.
                for (MergeServerVO mergeServerVO : beforeIncludeServers) {
                    // 当前数据库信息
                    DataSourceInfo afterDb = afterServerDB.get(mergeServerVO.getServerName());

                    if (
                            afterDb != null && !afterDb.getDatasourceName().equals(beforeServerDB.get(mergeServerVO.getServerName()).getDatasourceName())
                                    && !needSplit.containsValue(afterServerDB.get(mergeServerVO.getServerName()))
                    ) {
                        needSplit.put(mergeServerVO.getServerName(), afterServerDB.get(mergeServerVO.getServerName()));
                    }
                }


                // Every table in the source database, listed through a data source built from the
                // source credentials; pass 3 works from this list.
                List<String> allTables = DataBaseParseUtil.getAllTableNames(sourceDB.getDatasourceName(), weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(), sourceDB.getDatasourceName()), dbType);

                // Names of tables handed to a copy in any pass, in the case they were passed in;
                // pass 3 compares against it ignoring case.
                Set<String> finishTables = new HashSet<>();

                // 拆分前准备



                List<String> allCommonTables = getAllCommonTables();
                logger.info("1、开始执行公共表拆分");
                logger.info("   公共表数量:{}", allCommonTables.size());
                // 拆分
                for (String commonTable : allCommonTables) {
                    // 处理成大写
                    if (dbType.equals(JdbcConstants.ORACLE)){
                        commonTable = commonTable.toUpperCase();
                    }



                    if (jumpTable.size()>0&&jumpTable.contains(commonTable)) {
                        logger.info("表{},未通过预检({})，跳过", commonTable, splitPerCheckResultVO.getTableCountFailedResult().get(commonTable));
                        continue;
                    }

                    // Each queued target gets its own copy of the common table, using the rule
                    // stored for that target's database.
                    for (String serverName : needSplit.keySet()) {




                        // Tables absent from the source database are neither copied nor marked
                        // finished, so pass 3 will not find them either.
                        if (DataBaseParseUtil.isIncludeTable(commonTable, sourceDB, dbType)) {

                            SplitServerDatabase splitServerDatabase = getCommonTableSplitRule(commonTable, needSplit.get(serverName).getDatasourceName(), splitServerTask.getTaskId());

                            // Without an enabled rule for this table and target database, a
                            // default full copy (split type 1) is built in memory. It is not
                            // stored and has no id or task id.
                            if (splitServerDatabase == null) {
                                splitServerDatabase = new SplitServerDatabase();
                                splitServerDatabase.setTableType(2);
                                splitServerDatabase.setSplitType(1);
                                splitServerDatabase.setSplitTable(commonTable);
                                splitServerDatabase.setDbName(needSplit.get(serverName).getDatasourceName());
                                executeSplitTable(splitServerDatabase, false, sourceDB, afterServerDB.get(serverName), dbType);
                            } else {
                                executeSplitTable(splitServerDatabase, false, sourceDB, afterServerDB.get(serverName), dbType);
                            }
                            // Added once per target but held in a set, so a table copied to
                            // several targets counts once.
                            finishTables.add(commonTable);
                        }

                    }
                }
                // Snapshot after pass 1 so the module pass can be counted by difference. For
                // example, 40 names after pass 1 and 95 after pass 2 report 55; a module table
                // already added as a common table adds nothing.
                int finishCommonTable = finishTables.size();

                logger.info("  公共表拆分完成，共{}，已完成{}", allCommonTables.size(), finishTables.size());

                logger.info("2、开始执行模块表拆分");
                // 拆分前准备


                String jsonPath = SplitServerConstant.ECOLOGY_SPLIT_RULE_PATH;
                String spTable = FileUtil.read(jsonPath);
                JSONObject jsonObject = JSON.parseObject(spTable);
                Map<String, String> dbUniqueTable = JsonUtil.toMap(jsonObject.toJSONString());

                // 获取模块表
                Set<String> moduleDb = new HashSet<>(dbUniqueTable.values());
                logger.info("  模块表数量:{}", moduleDb.size());
                List<String> keys = new ArrayList<>(dbUniqueTable.keySet());
                Long mdCount = splitServerDatabaseMapper.selectCount(new LambdaQueryWrapper<SplitServerDatabase>()
                        .eq(SplitServerDatabase::getTableType, 1)
                        .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()));

                // With storage on, module rules are read back from the database, so stored rows
                // drive the copy. Otherwise each map entry becomes an unsaved full-copy rule.
                if (SplitConfigManager.getProp("split.storage.module.table", "0").equals("1")) {
                    if (mdCount < keys.size()) {
                        // 如果没有拆分信息，先入库
                        moduleTableStorage(splitServerTask, dbUniqueTable, keys);
                    }


                    // Loads every stored module rule for this task at once; each is copied only to
                    // targets whose datasource name matches its dbName.
                    for (SplitServerDatabase splitServerDatabase : splitServerDatabaseMapper.selectList(new LambdaQueryWrapper<SplitServerDatabase>().eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()).eq(SplitServerDatabase::getTableType, 1))) {

                        if (jumpTable.size()>0&&jumpTable.contains(splitServerDatabase.getSplitTable())) {
                            logger.info("表{},未通过预检({})，跳过", splitServerDatabase.getSplitTable(), splitPerCheckResultVO.getTableCountFailedResult().get(splitServerDatabase.getSplitTable()));
                            continue;
                        }
                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                } else {

                    // Each entry becomes a full-copy rule (split type 1) whose dbName is the
                    // module database from the rule file.
                    for (String spTableName : dbUniqueTable.keySet()) {
                        if (jumpTable.size()>0&&jumpTable.contains(spTableName)) {
                            logger.info("表{},未通过预检({})，跳过", spTableName, splitPerCheckResultVO.getTableCountFailedResult().get(spTableName));
                            continue;
                        }
                        SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
                        splitServerDatabase.setId(UUID.randomUUID().toString());
                        splitServerDatabase.setSplitTable(spTableName);
                        splitServerDatabase.setSplitType(1);
                        splitServerDatabase.setTableType(1);
                        splitServerDatabase.setTaskId(splitServerTask.getTaskId());
                        splitServerDatabase.setDbName(dbUniqueTable.get(spTableName));

                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                }

                int finishMdCommonTable = finishTables.size() - finishCommonTable;
                logger.info("  模块表拆分完成，共{}，已完成{}", moduleDb.size(), finishMdCommonTable);

                logger.info("3、开始拆分剩余表");
                // Remaining tables are the source tables not yet handed to a copy, compared
                // ignoring case, so an Oracle upper-cased name still removes a lower-case listing.
                List<String> cpTables = new ArrayList<>(allTables);
                cpTables.removeIf(cpTable -> {
                    for (String finishTable : finishTables) {
                        if (finishTable.equalsIgnoreCase(cpTable)) {
                            return true;
                        }
                    }
                    return false;
                });
                logger.info("  剩余表数量:{}", cpTables.size());

                for (String cpTableName : cpTables) {
                    if (jumpTable.size()>0&&jumpTable.contains(cpTableName)) {
                        logger.info("表{},未通过预检({})，跳过", cpTableName, splitPerCheckResultVO.getTableCountFailedResult().get(cpTableName));
                        continue;
                    }
                    // Unlike the module pass, each remaining table is copied in full to every
                    // queued target.
                    for (String serverName : needSplit.keySet()) {
                        SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
                        splitServerDatabase.setId(UUID.randomUUID().toString());
                        splitServerDatabase.setSplitTable(cpTableName);
                        splitServerDatabase.setSplitType(1);
                        splitServerDatabase.setTableType(3);
                        splitServerDatabase.setTaskId(splitServerTask.getTaskId());
                        splitServerDatabase.setDbName(needSplit.get(serverName).getDatasourceName());

                        // With this flag on, the generated type-3 rule is upserted for this table,
                        // task and target database before copying.
                        if (SplitConfigManager.getProp("split.storage.remaining.table", "0").equals("1")) {
                            remainingTableStorage(splitServerTask, cpTableName, splitServerDatabase);
                        }
                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                }

                // Anything left here was skipped by the precheck or not found in the source.
                // finishTables records submissions, so with split.db.parallel=1 copies may still
                // be running when this is logged.
                List<String> syTables = new ArrayList<>(allTables);
                syTables.removeIf(syTable -> finishTables.stream().anyMatch(syTable::equalsIgnoreCase));
                if (syTables.isEmpty()) {
                    logger.info("组合服务:{}拆分数据库完成!", beforeMergeServer);
                } else {
                    logger.error("组合服务:{}拆分数据库未完成,剩余表:{}", beforeMergeServer, syTables);
                }
            }


            return true;
        } catch (Exception e) {
            logger.error("拆分异常退出！！", e);
            throw new BaseException("22222","拆分异常退出"+e.getMessage());
        }

    }

    /**
     * Upsert of one remaining-table rule, keyed by table, task, table type 3 and database name; an
     * existing row is updated from the new object, otherwise the object is inserted.
     */
    private void remainingTableStorage(SplitServerTaskStep splitServerTask, String cpTableName, SplitServerDatabase splitServerDatabase) {
        SplitServerDatabase selectSplitServerDatabase = splitServerDatabaseMapper.selectOne(new LambdaQueryWrapper<SplitServerDatabase>().eq(SplitServerDatabase::getSplitTable, cpTableName).eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()).eq(SplitServerDatabase::getTableType, 3).eq(SplitServerDatabase::getDbName, splitServerDatabase.getDbName()));
        if (selectSplitServerDatabase != null) {
            splitServerDatabaseMapper.update(splitServerDatabase, new LambdaUpdateWrapper<SplitServerDatabase>().eq(SplitServerDatabase::getSplitTable, cpTableName).eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()).eq(SplitServerDatabase::getTableType, 3).eq(SplitServerDatabase::getDbName, splitServerDatabase.getDbName()));
        } else {
            splitServerDatabaseMapper.insert(splitServerDatabase);
        }
    }

    /**
     * Upserts one module-table rule (type 1, full copy) per map key, keyed by table, type and task
     * but not database. Progress is logged at most once a minute and never within the first
     * minute; for example, at i = 250 of 1000 keys it prints "25.00%".
     */
    private void moduleTableStorage(SplitServerTaskStep splitServerTask, Map<String, String> dbUniqueTable, List<String> keys) {
        logger.info("  模块表拆分逻辑入库中...");
        Long tempTime = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("##.00%");
        for (int i = 0; i < keys.size(); i++) {
            String spTableName = keys.get(i);
            double percent = (i * 1.0) / keys.size();


            Long now = System.currentTimeMillis();
            if (now - tempTime > 60000) {
                // 每 1分钟 输出一次日志
                logger.info("  模块表拆分逻辑入库中...({})", df.format(percent));
                tempTime = now;
            }
            SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
            splitServerDatabase.setId(UUID.randomUUID().toString());
            splitServerDatabase.setSplitTable(spTableName);
            splitServerDatabase.setSplitType(1);
            splitServerDatabase.setTableType(1);
            splitServerDatabase.setTaskId(splitServerTask.getTaskId());
            splitServerDatabase.setDbName(dbUniqueTable.get(spTableName));
            SplitServerDatabase selectSplitServerDatabase = splitServerDatabaseMapper.selectOne(new LambdaQueryWrapper<SplitServerDatabase>().eq(SplitServerDatabase::getSplitTable, spTableName).eq(SplitServerDatabase::getTableType, 1).eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()));
            if (selectSplitServerDatabase != null) {
                splitServerDatabaseMapper.update(splitServerDatabase, new LambdaUpdateWrapper<SplitServerDatabase>().eq(SplitServerDatabase::getSplitTable, spTableName).eq(SplitServerDatabase::getTableType, 1).eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()));
            } else {
                splitServerDatabaseMapper.insert(splitServerDatabase);
            }
        }
    }

    /**
     * Copies the rule's table only into queued targets whose datasource name equals the rule's
     * dbName, ignoring case. A rule for a database that is not a target is not marked finished, so
     * pass 3 later copies that table in full to every target.
     */
    private void executeSplit(DbType dbType, DataSourceInfo sourceDB, Map<String, DataSourceInfo> needSplit, Set<String> finishTables, SplitServerDatabase splitServerDatabase) throws Exception {

        for (String serverName : needSplit.keySet()) {

            if (!needSplit.get(serverName).getDatasourceName().equalsIgnoreCase(splitServerDatabase.getDbName())) {
                continue;
            }

            // The source must actually contain the table; otherwise nothing is copied and the name
            // is not marked finished.
            if (DataBaseParseUtil.isIncludeTable(splitServerDatabase.getSplitTable(), sourceDB, dbType)) {

                executeSplitTable(splitServerDatabase, false, sourceDB, needSplit.get(serverName), dbType);
                finishTables.add(splitServerDatabase.getSplitTable());
            }
        }
    }

    /**
     * 获取公共表执行的拆分逻辑
     *
     * @param commonTable 公共表名称
     * @param dbName      数据库名称
     * @return 拆分逻辑 无匹配时返回空
     */
    public SplitServerDatabase getCommonTableSplitRule(String commonTable, String dbName, String taskId) {

        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();

        lqw.eq(SplitServerDatabase::getSplitTable,commonTable)
                .eq(SplitServerDatabase::getDbName,dbName)
                .eq(SplitServerDatabase::getTableType,2)
                .isNotNull(SplitServerDatabase::getSplitType)
               .and(wapper->{
                   wapper.eq(SplitServerDatabase::getEnable,1)
                           .or(wapper1->{
                               wapper1.isNull(SplitServerDatabase::getEnable);
                           });
               });

        return  splitServerDatabaseMapper.selectOne(lqw);

    }

    /**
     * 非本数据库 其他数据库的数据拆分策略
     */
    public SplitServerDatabase getCommonTableOtherDataSplitRule(String commonTable, String taskId) {

        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();

        lqw.eq(SplitServerDatabase::getSplitTable,commonTable)
                .eq(SplitServerDatabase::getTableType,2)
                .and(wapper -> {
                    wapper.eq(SplitServerDatabase::getSplitType,3)
                            .or(wapper1->{
                                wapper1.eq(SplitServerDatabase::getSplitType,2);
                            })
                            ;
                })
                .isNotNull(SplitServerDatabase::getSplitType)
                .and(wapper->{
                    wapper.eq(SplitServerDatabase::getEnable,1)
                            .or(wapper1->{
                                wapper1.isNull(SplitServerDatabase::getEnable);
                            });
                });

        List<SplitServerDatabase> splitServerDatabaseList = splitServerDatabaseMapper.selectList(lqw);
        // 进行合并

        SplitServerDatabase rs = null;
        for (SplitServerDatabase splitServerDatabaseOther : splitServerDatabaseList) {
            if (rs ==null){
                rs = splitServerDatabaseOther;
                continue;
            }
            if(rs.getSplitFieldValue()==null || splitServerDatabaseOther.getSplitFieldValue()==null){
                continue;
            }
            List<String> values = new ArrayList<>(Arrays.asList(rs.getSplitFieldValue().split(",")));

            values.addAll(new ArrayList<>(Arrays.asList(splitServerDatabaseOther.getSplitFieldValue().split(","))));

            // The merge writes into the first entity returned by the mapper, so that object now
            // carries the combined values.
            rs.setSplitFieldValue(String.join(",", values));
        }


        return rs;
    }

    /**
     * 执行拆分表
     *
     * @param splitServerDatabase 拆分表信息
     */
    private boolean executeSplitTable(SplitServerDatabase splitServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) {


        if (Integer.parseInt(SplitConfigManager.getProp("split.db.parallel", "0")) == 1) {

            ExecutorFactory.getFixedThreadPool("sync-data-task", Integer.parseInt(SplitConfigManager.getProp("split.db.parallel.threads.num", "1")))
                    .execute(() -> executeSplitTask(splitServerDatabase, reverse, sourceDB, targetDB, dbType));
        } else {
            executeSplitTask(splitServerDatabase, reverse, sourceDB, targetDB, dbType);
        }

        return true;
    }


    /**
     * Maps the rule's split type to a SyncDataConfig term, then creates, initialises and starts
     * one sync task for the single table. Type 1: full copy in batches of 1000. Type 2: field IN
     * literal values. Type 3: field IN a join subquery. Type 4: custom SQL. Invalid rules are
     * logged and return false with nothing copied.
     */
    private boolean executeSplitTask(SplitServerDatabase splitServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) {
        SyncDataConfig syncDataConfig = new SyncDataConfig();
        syncDataConfig.setAll(false);

        if (splitServerDatabase.getSplitType() == 1) {
            syncDataConfig.setTerm(2);
            syncDataConfig.setLimitSelectSize(1000L);

        } else if (splitServerDatabase.getSplitType() == 2) {
            syncDataConfig.setTerm(3);
            syncDataConfig.setCustomFieldName(splitServerDatabase.getSplitField());
            // Turns the comma list into quoted literals; for example, a,b becomes 'a','b' for the
            // custom field filter.
            syncDataConfig.setCustomFieldValuesString("'" + splitServerDatabase.getSplitFieldValue().replace(",", "','") + "'");
        } else if (splitServerDatabase.getSplitType() == 3) {

            // The join table and relation field are not checked here; only the join field, split
            // field and value must be present.
            if (splitServerDatabase.getSplitJoinField() == null || splitServerDatabase.getSplitField() == null || splitServerDatabase.getSplitFieldValue() == null) {
                logger.error("拆分规则错误:{}", splitServerDatabase);
                return false;
            }

            syncDataConfig.setTerm(3);
            syncDataConfig.setCustomFieldName(splitServerDatabase.getSplitField());

            List<String> splitValues = new ArrayList<>(Arrays.asList(splitServerDatabase.getSplitFieldValue().split(",")));
            if (splitValues.size() == 1) {
                // A single value builds, for example, (select rel from jt where jf='v'), and
                // several values build the same query with in ('v1','v2').
                syncDataConfig.setCustomFieldValuesString("(" + "select " + splitServerDatabase.getSplitJoinRelationField() + " from " + splitServerDatabase.getSplitJoinTable() + " where " + splitServerDatabase.getSplitJoinField() + "='" + splitServerDatabase.getSplitFieldValue() + "')");
            } else if (splitValues.size() > 1) {
                syncDataConfig.setCustomFieldValuesString("(" + "select " + splitServerDatabase.getSplitJoinRelationField() + " from " + splitServerDatabase.getSplitJoinTable() + " where " + splitServerDatabase.getSplitJoinField() + " in ('" + String.join("','", splitValues) + "'))");
            } else {
                logger.error("拆分规则错误:{}", splitServerDatabase);
                return false;
            }


        } else if (splitServerDatabase.getSplitType() == 4) {//执行自定义SQL的

           if (splitServerDatabase.getCustomSql() == null) {
               logger.error("拆分规则错误:{}", splitServerDatabase);
               return false;
           }
            syncDataConfig.setTerm(4);
           syncDataConfig.setCustomSql(splitServerDatabase.getCustomSql());

           // For custom SQL the split value string is passed through unquoted alongside the SQL.
           syncDataConfig.setCustomFieldValuesString(splitServerDatabase.getSplitFieldValue());
        }

        // 开始执行拆分
        SyncDataService syncDataService = new SyncDataService();
        List<String> tables = new ArrayList<>();
        tables.add(splitServerDatabase.getSplitTable());

        // Every call in this class passes reverse = false.
        syncDataConfig.setNon(reverse);

        // The task is created, initialised and started in that order for the one table in the
        // list.
        SyncDataTask syncDataTask = syncDataService.createTask(syncDataConfig, sourceDB, targetDB, dbType, tables);

        syncDataService.initTask(syncDataTask);


        syncDataService.startTask(syncDataTask);
        return true;
    }


    /**
     * Distinct table names of all common-table rules (type 2), grouped so each name appears once,
     * for every task and database.
     */
    private List<String> getAllCommonTables() {
        List<String> rs = new ArrayList<>();
        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();
        lqw.select(SplitServerDatabase::getSplitTable);
        lqw.eq(SplitServerDatabase::getTableType, 2);
        lqw.groupBy(SplitServerDatabase::getSplitTable);
        splitServerDatabaseMapper.selectList(lqw).forEach(splitServerDatabase -> rs.add(splitServerDatabase.getSplitTable()));
        return rs;
    }
}
