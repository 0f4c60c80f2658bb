/*
 * Keeps one shared instance that answers whether an upgrade SQL script has already run against a
 * given database and IP. On creation and on each reloadData it groups every server info by its
 * main database, and it always adds an entry for the eteams database. getExecuteHistory then calls
 * loadOneDbnameRecord, which builds one ExecutedSqlInfo per database-and-IP pair the first time
 * that pair is asked for. Each entry merges install records, init data files, per-service or
 * common SQL log names and data files found under the upgrade directories. Built entries stay
 * cached in static maps until the next reloadData, and the final check is left to
 * ExecutedSqlInfo.judgeExecuted.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.upgrade.domain.DbInfoRelation;
import weaver.monitor.upgrade.domain.repository.SqlFileLogInfoRepository;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.DbInfoRelationMapper;
import weaver.monitor.util.Util;

/**
 * 执行脚本工具类-加载已执行脚本记录
 * 
 */
public class ExecuteSqlUtil {
    //标记数据库最大版本
    private String maxLable="";
    /**
     * Cache of loaded execution records, keyed as dbname + "__" + dbIp; reloadData swaps in an
     * empty map so every pair is rebuilt on its next lookup.
     */
    private static Map<String, ExecutedSqlInfo> historyMap = new ConcurrentHashMap<>();
    //数据库 - 服务信息 记录
    private static Map<String, List<UpServerInfo>> dbmap = new ConcurrentHashMap<>();
    private static UpMicroServerManager umsm = new UpMicroServerManager();
    private static UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * Volatile so a thread that skips the lock in getInstance sees the instance only after
     * reloadData has filled it.
     */
    private static volatile ExecuteSqlUtil executeSqlUtil = null;

    SqlFileLogInfoRepository sqlfileloginfoRepo = new SqlFileLogInfoRepositoryImpl();
    private Logger logger = LogManager.getLogger(State.class);
    public UpgradeLogger uplogger = new UpgradeLogger();

    public static String eteams = DBUtil.getFinalDB("eteams");

    public static ExecuteSqlUtil getInstance() throws Exception {
        if (executeSqlUtil == null) {
            synchronized (ExecuteSqlUtil.class) {
                if (executeSqlUtil == null) {
                    // The instance is loaded before it is published, so callers never get one with
                    // empty server-to-database groups.
                    ExecuteSqlUtil instance = new ExecuteSqlUtil();
                    instance.reloadData();
                    executeSqlUtil = instance;
                }
            }
        }
        return executeSqlUtil;
    };

    private ExecuteSqlUtil() {
    };

    public void reloadData() throws Exception {
        // Fresh maps replace the old ones, dropping every cached record; eteams is refreshed
        // before loadParams because loadParams uses it to seed an empty entry.
        dbmap = new HashMap<>();
        eteams = DBUtil.getFinalDB("eteams");
        historyMap = new HashMap<>();
        loadParams();
    }

    private void loadParams() throws Exception {

        /**
         * 库名-服务信息记录
         */
        List<UpServerInfo> list = usim.getAllServerInfos();
        // Servers with a blank main database are logged and left out, so their scripts are only
        // seen through the eteams or init paths.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            UpServerInfo usi = (UpServerInfo) iterator.next();
            try {
                String mainDb = usi.getMainDb();

                if (Util.isBlank(mainDb)) {
                    logger.info("ExecuteSqlUtil loadParams ：获取" + usi.getServerName() + "对应安装信息为空");
                } else {
                    // Each add builds a new list: two servers on main database "hr" give [s1] and
                    // then a copy [s1, s2] that replaces it.
                    if (Util.isEmpty(dbmap.get(mainDb))) {
                        List<UpServerInfo> serverList = new ArrayList<UpServerInfo>();
                        serverList.add(usi);
                        dbmap.put(mainDb, serverList);
                    } else {
                        List<UpServerInfo> serverList = new ArrayList<UpServerInfo>(dbmap.get(mainDb));
                        serverList.add(usi);
                        dbmap.put(mainDb, serverList);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The eteams database always gets a key, even with no servers, so loadOneDbnameRecord can
        // take its eteams-only branch.
        if (!dbmap.containsKey(eteams)) {
            dbmap.put(eteams, new ArrayList<>());
        }
    }

    /**
     * 判断脚本是否已经执行
     * 
     * @param sqlfilename 需要判断的脚本名
     * @param dbname 需要判断的库
     */
    public synchronized JSONObject getExecuteHistory(String sqlfilename, String dbname, String dbIp,
        ExecutedSqlInfo.RecordTypeEnum recordTypeEnum) {
        // Delegates with no dbType, so the five-argument form's blank-type check decides the
        // result.
        return getExecuteHistory(sqlfilename, dbname, dbIp, null, recordTypeEnum);
    }

    public synchronized JSONObject getExecuteHistory(String sqlfilename, String dbname, String dbIp) {
        return getExecuteHistory(sqlfilename, dbname, dbIp, null, null);
    }

    public synchronized JSONObject getExecuteHistory(String sqlfilename, String dbname, String dbIp, String dbType,
        ExecutedSqlInfo.RecordTypeEnum recordTypeEnum) {
        DBTypeEnum dbTypeEnum = null;
        dbIp = Util.null2String(dbIp, "0.0.0.0");
        try {
            // Without a type the data-file filter cannot be built, and without a name there is no
            // cache key, so a failure JSON is returned instead.
            if (Util.isBlank(dbType) || Util.isBlank(dbname)) {
                return UpHelper.failed("数据库类型或数据库名获取失败，dbType:" + dbType + "，dbname:" + dbname + "，无法加载历史脚本执行记录！");
            }
            dbTypeEnum = DBTypeEnum.typeOf(dbType.toLowerCase());
            // Synchronized callers reach this one at a time, so a pair is loaded once even when
            // many scripts are checked together.
            loadOneDbnameRecord(dbname, dbIp, dbTypeEnum);
            ExecutedSqlInfo executedSqlInfo = historyMap.get(dbname + "__" + dbIp);
            if (executedSqlInfo != null) {
                // The JSON from judgeExecuted is returned as is; the failure results from this
                // method use UpHelper.failed instead.
                JSONObject checkResJson = executedSqlInfo.judgeExecuted(sqlfilename, dbIp, recordTypeEnum);
                return checkResJson;
            }
            return UpHelper.failed("获取" + dbname + "历史脚本执行记录失败，未找到依据（dbIp:" + dbIp + "）");
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("历史脚本执行记录失败出现异常" + e.getMessage());

        }

    }

    /**
     * 加载单个库的历史执行记录
     * @param dbname
     */

    public void loadOneDbnameRecord(String dbname, String dbIp, DBTypeEnum dbTypeEnum) {
        // Results are cached per dbname + "__" + dbIp and built only once per key. If the install
        // record query fails nothing is cached; otherwise the entry is stored even when some of the
        // later loads failed, and it stays that way until reloadData replaces the cache.
        if (!historyMap.containsKey(dbname + "__" + dbIp)) {
            //查询dbname的历史记录
            uplogger.info("start---" + dbname + "---开始加载历史升级脚本记录", true);
            ExecutedSqlInfo executedSqlInfo = new ExecutedSqlInfo();
            try {
                uplogger.info("--" + dbname + "加载运维平台数据库安装脚本记录", true);
                executedSqlInfo
                    .addSqlRecord(sqlfileloginfoRepo.getInstallSqlfilenameList4Em(dbname, "EC"),
                        dbname, dbIp, "运维平台数据库安装执行脚本记录");
            } catch (Exception e1) {
                logger.info("获取运维平台数据库安装执行脚本记录失败");
                e1.printStackTrace();
                // Returning here leaves no cache entry, so the next lookup for this pair tries the
                // whole load again.
                return;
            }
            // Init data files are read from initsqlRootPath plus the database name, keeping only
            // paths containing "/<original db type>/".
            String rundList_init = UpFileUtil
                .formatLinuxPath(GCONSTUClient.initsqlRootPath + dbname);
            executedSqlInfo.addInitSqlFileRecord(rundList_init, dbname, dbIp,
                "/" + dbTypeEnum.orgindbType() + "/", "安装执行脚本文件记录data");
            HashSet<String> e10Sqls = new HashSet<>();
            HashSet<String> e10Files = new HashSet<>();
            List<UpServerInfo> upServerInfoList = dbmap.get(dbname);
            // A database that is eteams and has no servers loads the common eteams data files and
            // the common SQL log names directly under the requested dbIp.
            if (Util.isEmpty(upServerInfoList) && eteams.equals(dbname)) {
                e10Files.addAll(getEteamsSqlfileNames(dbTypeEnum));
                executedSqlInfo.addFileRecord(new ArrayList<>(e10Files), dbname, dbIp, "升级执行脚本文件记录data");
                e10Sqls.addAll(sqlfileloginfoRepo.getSqlfilenameListInCommondb());
                executedSqlInfo.addSqlRecord(e10Sqls, dbname, dbIp, "e10数据库执行脚本记录");
            } else {
                Map<String, List<UpServerInfo>> resultMap = new HashMap<>();
                if (!Util.isEmpty(upServerInfoList)) {
                    DbInfoRelationMapper mapper = new DbInfoRelationMapper();
                    List<DbInfoRelation> dbInfoRelations = mapper.queryAllInEm();
                    // Mapped IPs are used only when relation rows exist and the IS_ECIM setting is
                    // "1" (default "0").
                    if (Util.isEmpty(dbInfoRelations) || !"1"
                        .equals(UpSettingEnum.IS_ECIM.getPropVal("0"))) {
                        //没有业务数据库映射记录或未启用时，以默认IP为标识执行脚本
                        resultMap.put("0.0.0.0", upServerInfoList);
                    } else {
                        // The merge function keeps the first relation for a repeated serverId
                        // instead of throwing on the duplicate key.
                        Map<String, DbInfoRelation> dbInfoRelationMap = dbInfoRelations.stream()
                                .collect(Collectors.toMap(DbInfoRelation::getServerId, Function.identity(),
                                        (o1,o2)->o1));
                        for(UpServerInfo upServerInfo : upServerInfoList) {
                            String serverId_tmp = upServerInfo.getServerId();
                            String dbIp_tmp = "0.0.0.0";
                            if(!dbInfoRelationMap.containsKey(serverId_tmp) || eteams.equals(dbname)) {
                                //如果映射表中没找到对应serviceId，则以默认IP为标识执行脚本 eteams库也为默认不使用映射表IP替代
                                dbIp_tmp = "0.0.0.0";
                            }else {
                                DbInfoRelation dbInfoRelation = dbInfoRelationMap.get(serverId_tmp);
                                dbIp_tmp = Util.null2String(dbInfoRelation.getDbIp(), "0.0.0.0");
                            }
                            if(!dbIp_tmp.equals(dbIp)){
                                //当且仅当当前dbIp和循环中的dbIp相匹配才加入日志收集
                                continue;
                            }
                            //添加判断记录缓存起来 (默认IP情况下多个服务对应一个库 map需要将这些服务的key加入一个集合 否则这些服务的脚本会认为没执行)
                            List<UpServerInfo> list = resultMap.containsKey(dbIp_tmp) ? resultMap.get(dbIp_tmp) : new ArrayList<UpServerInfo>();
                            list.add(upServerInfo);
                            resultMap.put(dbIp_tmp, list);
                        }
                    }
                }
    
                for(String key : resultMap.keySet()){
                    List<UpServerInfo> upServerInfos = resultMap.get(key);
                    boolean hasQueryDB = false;
                    for (UpServerInfo usi : upServerInfos) {
                        try {
                            //e10库中的记录 只加载一次
                            if(!hasQueryDB){
                                uplogger.info("--" + dbname + "加载E10库中的升级脚本记录",true);
                                if (eteams.equals(dbname)){
                                    e10Sqls.addAll(sqlfileloginfoRepo.getSqlfilenameListInCommondb());
                                    e10Files.addAll(getEteamsSqlfileNames(dbTypeEnum));
                                } else {
                                    e10Sqls.addAll(sqlfileloginfoRepo.getSqlfilenameList4Ec(usi.getServerId()));
                                }
                                hasQueryDB = true;
                            }
        
                            uplogger.info(
                                "--" + dbname + "加载服务" + usi.getServerName() + "中，升级脚本文件记录",
                                true);
                            
                            // The service's upgrade directory is turned into its data directory,
                            // e.g. ".../ecology/hrm/sqlupgrade/" becomes ".../ecology/hrm/data/";
                            // the appended "/" lets the replace match when the path has no
                            // trailing slash.
                            String sqlexecuteDir_em = GCONSTUClient.sqlExecuteRootPath + "ecology"
                                + File.separator + usi.getProjectName() + File.separator
                                + "sqlupgrade" + File.separator;
                            String rundList_curr = (UpFileUtil.formatLinuxPath(sqlexecuteDir_em)
                                + "/").replace("/sqlupgrade/", "/data/");
                            List files = UpFileUtil.getAllFilePath(rundList_curr,
                                "/" + dbTypeEnum.orgindbType() + "/", true, true);
                            if(!Util.isEmpty(files)){
                                e10Files.addAll(files);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    executedSqlInfo.addSqlRecord(e10Sqls, dbname, key, "e10数据库执行脚本记录");
                    executedSqlInfo.addFileRecord(new ArrayList<>(e10Files), dbname, key,
                            "升级执行脚本文件记录data");
                }

            }
            uplogger.info("end---" + dbname + "-----加载历史升级脚本记录完成", true);
            // Stored under the requested dbIp, which is the key getExecuteHistory reads back.
            historyMap.put(dbname + "__" + dbIp, executedSqlInfo);
        }
    }
    
    public HashSet<String> getEteamsSqlfileNames(DBTypeEnum dbTypeEnum) {
        // Resolves to ".../allecologysql/<eteams>/data/<db type>/" once "/sqlupgrade/" is replaced
        // by "/data/".
        String commondbDir_em = GCONSTUClient.sqlExecuteRootPath + "allecologysql" + File.separator + eteams
                + File.separator + "sqlupgrade" + File.separator + dbTypeEnum.orgindbType() + File.separator;
        String commondbRundDir = (UpFileUtil.formatLinuxPath(commondbDir_em) + "/")
                .replace("/sqlupgrade/", "/data/");
        HashSet<String> allFilePaths = new HashSet<>();
        File[] files = new File(commondbRundDir).listFiles();
        // listFiles gives null when the path is missing or not a directory, giving an empty set.
        if(files == null) return allFilePaths;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                // The "languagepack" subfolder is skipped; other subfolders are searched with the
                // same db-type path filter.
                if(file.getName().equals("languagepack")) continue;
                List<String> list = UpFileUtil.getAllFilePath(file.getAbsolutePath(),
                        "/" + dbTypeEnum.orgindbType() + "/", true, true);
                allFilePaths.addAll(list);
            } else {
                // Plain files at the top level are added by bare name, while files in subfolders
                // come from getAllFilePath; the set drops duplicates.
                allFilePaths.add(file.getName());
            }
        }
        return allFilePaths;
    }
}
