/*
 * Runs one server remerge task from its first steps to its final rewrite. It lists servers by
 * module, records which ones take part, and turns the UI's server and database trees into
 * MergeServerVO lists and datasource maps. Before export it can check table row counts, keys and
 * structure, and export writes the before and after servers into a zip. The remerge step then
 * starts services, marks the old platform rows deleted, moves script directories and writes
 * package versions. All steps share the RemergeServerTaskStep from RemergeServerTaskManager, and
 * updateTask() persists it. The order matters: remerge splits the beforeIds that
 * getServersAndIncludes stored, and exportVersion writes the afterServers that
 * saveServerAndIncludes saved.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.ColumnInfoSyncSql;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.entity.TableStructureSqlGenerationResult;
import com.sd.wyx.entity.TableStructureSyncSql;
import com.sd.wyx.service.compare.TableStructureCompareService;
import com.sd.wyx.service.generation.TableStructureSqlGenerationService;
import com.sd.wyx.utils.JdbcUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.remerge.MergeServerVO;
import weaver.monitor.rule.common.entity.remerge.RemergePackageVersion;
import weaver.monitor.rule.common.entity.remerge.RemergeServerMap;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.entity.remerge.RemergeUILine;
import weaver.monitor.rule.common.entity.remerge.UIVO;
import weaver.monitor.rule.common.mapper.RemergePackageVersionMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.syncData.entity.CompareTableStruInfo;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.entity.TableStruInfo;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.ui.conf.remerge.RemergeConfigManager;
import weaver.monitor.rule.common.ui.constant.remerge.RemergeServerConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.remerge.helper.OtherHelper;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeFileUtil;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeServerHelper;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeService;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerUpgradeService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.vo.fusion.FusionPerCheckResultVO;
import weaver.monitor.rule.common.ui.vo.remerge.RemergeVerifyPackageRSVO;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;

/**
 * Single shared subclass of RemergeService. The instance fields below are set when that one
 * instance is built on the first getInstance call, so the Spring context must already be up at
 * that point.
 */
public class RemergeServerService extends RemergeService {

    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);

    /**
     * Bound to ActionType.UPGRADE. remerge uses it to turn each stored before id back into a
     * server name.
     */
    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    /**
     * Private so that only the nested holder can build the instance.
     */
    private RemergeServerService() {

    }

    /**
     * Holder idiom. The JVM initializes this nested class on the first getInstance call, and class
     * initialization runs once and is synchronized, so exactly one RemergeServerService is built.
     */
    private static class RemergeServerServiceHolder {
        private final static RemergeServerService HOLDER = new RemergeServerService();
    }

    public static RemergeServerService getInstance() {
        return RemergeServerServiceHolder.HOLDER;
    }

    /**
     * Taken from the Spring context when the instance is built. It supplies the rows that
     * getAllServers groups by module.
     */
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

    private RemergeServerHelper remergeServerHelper = RemergeServerHelper.getInstance();

    private RemergeServerInstallService remergeServerInstallService = RemergeServerInstallService.getInstance();

    private RemergeServerDatabaseService remergeServerDatabaseService = RemergeServerDatabaseService.getInstance();

    /**
     * Runs the raw SQL in this class: the logical deletes in remerge and the child main_db lookup
     * in remergeInitDBScript.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 重组包版本记录
     */
    private RemergePackageVersionMapper remergePackageVersionMapper = SpringContextUtil.getBean(RemergePackageVersionMapper.class);

    /**
     * 获取重组服务初始化数据
     *
     * @return
     */
    public Map<String, List<ServerMachineModuleDTO>> getAllServers(String input) {
        // 先把的融合的服务黑名单排除
        List<String> fusionServerBlacklist = new ArrayList<>(Arrays.asList(RemergeConfigManager.getProp("remerge.server.black.list", "weaver-im-windows,weaver-im-arm,weaver-im,weaver-cm,weaver-intunifyauth-backserver-service,weaver-im-proxy,weaver-im-api,weaver-im-connect,weaver-im-async,weaver-im-msgmiddle,weaver-open-gateway,weaver-gateway,weaver-im-leveldb").split(","))).stream().map(proj -> {
            // Each entry of the configured blacklist, a comma-separated list with a built-in
            // default, is resolved as a product name to its micro server row, and that row's
            // server_name is kept. Entries with no micro server become null and are filtered out,
            // so the list compared below holds server names, not the configured names.
            Map<String, Object> microServer = MicroServerManager.getInstance().queryMicroByProductName(proj);
            if (microServer != null) {
                return (String) microServer.get("server_name");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // Grouped by module. Servers with a null module are dropped, and within a module the first
        // server with a given name wins. An exception is printed and then raised as an error, so
        // no partial map is returned.
        Map<String, List<ServerMachineModuleDTO>> rs = new HashMap<>();
        try {
            // Labelled so that the duplicate-name check inside the inner loop can skip straight to
            // the next database row.
            serverLoop:
            for (ServerMachineModuleDTO serverMachineModuleDTO : serverMachineMapper.selectAllServerMachineModule(input)) {
                // The match is by exact server name, so a blacklisted product whose server name
                // differs in case still gets through.
                if (fusionServerBlacklist.contains(serverMachineModuleDTO.getServerName())) {
                    continue;
                }
                String module = serverMachineModuleDTO.getModule();
                if (module == null) {
                    continue;
                }
                // A new list is created when the module has none yet. It is put back into the map
                // on every accepted row, so a freshly created list is stored too.
                List<ServerMachineModuleDTO> servers = rs.get(module);
                if (servers == null) {
                    servers = new ArrayList<>();
                }
                // 同一模块下已存在同名服务则跳过
                for (ServerMachineModuleDTO smmd : servers) {
                    // Compares only against servers already accepted for this same module. The
                    // same server name under two different modules is kept in both.
                    if (smmd.getServerName().equals(serverMachineModuleDTO.getServerName())) {
                        continue serverLoop;
                    }
                }
                // Every returned entry leaves with an empty version string, whatever the mapper
                // loaded.
                serverMachineModuleDTO.setVersion("");
                servers.add(serverMachineModuleDTO);
                rs.put(module, servers);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("500", "查询服务列表出错");
        }
        return rs;
    }

    /**
     * Records a split-database flag for the current task through DBUtil.splitDB, but only when a
     * value is given. A null argument leaves whatever was stored before. exportVersion and
     * startRemerge read the flag back through DBUtil.isSplitDB.
     */
    public void isSplitDB(Integer splitDb) {
        RemergeServerTaskStep remergeServerTask = RemergeServerTaskManager.getRemergeServerTaskStep();
        if (splitDb != null) {
            DBUtil.splitDB(remergeServerTask.getTaskId(), splitDb);
        }
    }

    /**
     * 查询重组前的原始数据
     *
     * @return
     */
    public List<MergeServerVO> getServersAndIncludes(List<String> idList) {
        // Works on the current task step. The micro-server cache is reloaded first, so the before
        // view returned at the end reflects current data.
        RemergeServerTaskStep remergeServerTask = RemergeServerTaskManager.getRemergeServerTaskStep();
        RemergeServerHelper.getInstance().realoadMicroServerData();
        // A null list means take every server. That is each id from getAllServers(null), across
        // all modules, after the blacklist and the per-module duplicate filter. An empty list
        // stays empty and stores an empty string.
        if (idList == null) {
            idList = new ArrayList<>();
            Map<String, List<ServerMachineModuleDTO>> allServers = getAllServers(null);
            for (String key : allServers.keySet()) {
                idList.addAll(allServers.get(key).stream().map(ServerMachineModuleDTO::getId).collect(Collectors.toList()));
            }
        }
        // Stored as one comma-joined string; for example ["3", "7"] becomes "3,7". remerge later
        // splits this same field on commas to find the old servers whose rows it marks deleted.
        String beforeIds = String.join(",", idList);
        remergeServerTask.setBeforeIds(beforeIds);
        // Persists beforeIds before the helper builds the before view.
        RemergeServerTaskManager.getInstance().updateTask();
        return remergeServerHelper.getBeforeRemergeServerAndInclude();
    }

    /**
     * Resolves the UI data in three passes. Database instance nodes give the datasource for each
     * child database id; the lines map a server node id to a database node id; then each server
     * node is turned into a MergeServerVO. The new and after datasources are saved on the task,
     * and the install-side overload does the rest.
     */
    public Object saveServerAndIncludes(List<UIVO> serversUI, List<UIVO> dbsUI, List<RemergeUILine> mapsUI, HttpServletRequest request, HttpServletResponse response) {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        // Called before getBeforeServerDB is read a few lines below, so the lookup uses the
        // before-remerge databases of the current task.
        remergeServerHelper.setBeforeServerDB();
        List<MergeServerVO> serverVOS = new ArrayList<>();

        // Maps a UI line's id to its nextId, which links a server node to a database node.
        Map<String, String> maps = new HashMap<>();
        // Maps a database node id to its resolved DataSourceInfo. afterIdDBHosts keeps the raw
        // "host:port" for the same ids.
        Map<String, DataSourceInfo> afterIdDbs = new HashMap<>();
        // Maps a server name to its after-remerge datasource. The value is null for servers linked
        // to no database.
        Map<String, DataSourceInfo> afterDBs = new HashMap<>();
        Map<String, String> afterIdDBHosts = new HashMap<>();
        Map<String, DataSourceInfo> beforeDBs = RemergeServerHelper.getInstance().getBeforeServerDB();
        // Collects the datasources that matched no before-remerge database; they are saved as
        // newDbs on the task.
        List<DataSourceInfo> newDbs = new ArrayList<>();
        for (UIVO dbUI : dbsUI) {
            // An instance node with children holds one child per database on that host.
            if (dbUI.getChilds() != null && dbUI.getChilds().size() != 0) {
                for (UIVO childDBUI : dbUI.getChilds()) {
                    String id = childDBUI.getId();
                    String dbIp = dbUI.getDbHost().split(":")[0];
                    String dbPort = dbUI.getDbHost().split(":")[1];
                    DataSourceInfo dataSourceInfo = new DataSourceInfo();
                    // The URL and driver are always built for MySQL, whatever the database type of
                    // the matched before entry.
                    Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(DBTypeEnum.MYSQL, dbIp, dbPort, childDBUI.getDbName(), null);
                    String driver = urlAndDriver.get("driver");
                    dataSourceInfo.setDriver(driver);
                    String url = urlAndDriver.get("url");
                    if (StringUtils.isNotEmpty(url)) {
                        dataSourceInfo.setUrl(url);
                    }
                    dataSourceInfo.setDatasourceName(childDBUI.getDbName());
                    // Reuses the matching before-remerge DataSourceInfo, with its credentials,
                    // when the URL holds exactly this ip and port and the datasource name matches
                    // exactly. The first match wins. Otherwise the new record is also collected in
                    // newDbs.
                    Pattern dbAddress = Pattern.compile("[/@,]" + Pattern.quote(dbIp + ":" + dbPort) + "(?!\\d)");
                    List<DataSourceInfo> beforeDBsByURL = beforeDBs.values().stream().filter(dsi -> {
                        return dbAddress.matcher(dsi.getUrl()).find() && dsi.getDatasourceName().equals(childDBUI.getDbName());
                    }).collect(Collectors.toList());
                    if (beforeDBsByURL.size() > 0) {
                        dataSourceInfo = beforeDBsByURL.get(0);
                    } else {
                        newDbs.add(dataSourceInfo);
                    }
                    // Both maps are keyed by the child database id, so a repeated id across
                    // instances keeps the last one seen.
                    afterIdDBHosts.put(id, dbUI.getDbHost());
                    afterIdDbs.put(id, dataSourceInfo);
                }
            } else {
                // An instance with no children is skipped only when it has no dbName. A named
                // database that sits on no instance stops the whole save with an error.
                if (dbUI.getDbName() == null) {
                    logger.info("{}实例为空，跳过");
                    continue;
                } else {
                    throw new BaseException("500", dbUI.getDbName() + "库没在实例内,请检查");
                }
            }
        }
        // A later line with the same id replaces the earlier target, so each server node follows
        // at most one link.
        mapsUI.forEach(map -> {
            String s = maps.put(map.getId(), map.getNextId());
        });
        for (UIVO serverUI : serversUI) {
            // A server node with children is a merged server. The parent gets isChild false, and
            // each child becomes an isChild true entry with its own database.
            if (serverUI.getChilds() != null && serverUI.getChilds().size() != 0) {
                MergeServerVO mergeServerVO = MergeServerVO.builder().id(serverUI.getId()).isChild(false).childServer(serverUI.getChilds().stream().map(uivo -> {
                    // The database is found in two hops: the child's node id gives the linked
                    // database id through maps, and that id gives the datasource.
                    DataSourceInfo childServerDb = afterIdDbs.get(maps.get(uivo.getId()));
                    // A missing link is allowed only for servers with no raw main database. A
                    // server that had a non-empty main database must be linked, or the save fails.
                    if (childServerDb == null) {
                        String childMainDb = remergeServerHelper.getRawMainDB(uivo.getServerName());
                        if (childMainDb != null && !childMainDb.equals("")) {
                            throw new BaseException("500", uivo.getServerName() + "没有连接数据库");
                        }
                    }
                    String childDbHost = afterIdDBHosts.get(maps.get(uivo.getId()));
                    // Stored under the child's server name, even when the value is null.
                    afterDBs.put(uivo.getServerName(), childServerDb);
                    return MergeServerVO.builder().id(uivo.getId()).isChild(true).childServer(new ArrayList<>()).serverName(uivo.getServerName()).dbName(childServerDb == null ? null : childServerDb.getDatasourceName()).dbHost(childDbHost).taskId(remergeServerTaskStep.getTaskId()).build();
                }).collect(Collectors.toList())).serverName(serverUI.getServerName()).taskId(remergeServerTaskStep.getTaskId()).build();
                // The parent takes the database of its children that have one, and the last such
                // child wins. For children A(db1), B(none), C(db2), the parent ends with db2 and
                // C's host.
                for (MergeServerVO childServer : mergeServerVO.getChildServer()) {
                    if (childServer.getDbName() != null) {
                        mergeServerVO.setDbName(childServer.getDbName());
                        mergeServerVO.setDbHost(childServer.getDbHost());
                    }
                }
                serverVOS.add(mergeServerVO);
            } else {
                // A server without children is a standalone entry. It is marked isChild true with
                // an empty child list and goes through the same link lookup and main-database
                // check.
                DataSourceInfo serverDb = afterIdDbs.get(maps.get(serverUI.getId()));
                if (serverDb == null) {
                    String mainDB = remergeServerHelper.getRawMainDB(serverUI.getServerName());
                    if (mainDB != null && !mainDB.equals("")) {
                        throw new BaseException("500", serverUI.getServerName() + "没有连接数据库");
                    }
                }
                String dbHost = afterIdDBHosts.get(maps.get(serverUI.getId()));
                serverVOS.add(MergeServerVO.builder().id(serverUI.getId()).isChild(true).childServer(new ArrayList<>()).serverName(serverUI.getServerName()).dbName(serverDb == null ? null : serverDb.getDatasourceName()).dbHost(dbHost).taskId(remergeServerTaskStep.getTaskId()).build());
                afterDBs.put(serverUI.getServerName(), serverDb);
            }
        }
        // Both maps are saved as JSON and persisted before delegating, so they stay on the task
        // even if the install calls below fail.
        remergeServerTaskStep.setNewDbs(JSON.toJSONString(newDbs));
        remergeServerTaskStep.setAfterDbs(JSON.toJSONString(afterDBs));
        RemergeServerTaskManager.getInstance().updateTask();
        return saveServerAndIncludes(serverVOS, request, response);
    }

    /**
     * Reloads micro-server data and trims the given list against the before view. It then calls
     * two install endpoints in a fixed order: server_select.json gets the full list,
     * save_merge_info.json gets only the filtered merge servers. afterServers is saved only after
     * both calls succeed.
     */
    public Object saveServerAndIncludes(List<MergeServerVO> serverVOS, HttpServletRequest request, HttpServletResponse response) {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        RemergeServerHelper.getInstance().realoadMicroServerData();
        List<MergeServerVO> beforeMss = remergeServerHelper.getBeforeRemergeServerAndInclude();
        // The trimmed list replaces the argument, so both install calls and the saved afterServers
        // use the trimmed version.
        serverVOS = remergeServerHelper.removeExtraItems(serverVOS, beforeMss);
        List<MergeServerVO> mergeServerVOS = remergeServerHelper.filterMergeServers(serverVOS);
        List<JSONObject> rs;
        try {
            remergeServerInstallService.installServerSelect(serverVOS, request, response);
        } catch (Exception e) {
            // Any failure in the first call stops the flow before save_merge_info.json runs, and
            // before afterServers is written.
            throw new BaseException("500", "执行安装接口:server_select.json错误!");
        }
        try {
            rs = remergeServerInstallService.installSaveMergeInfo(request, response, mergeServerVOS);
        } catch (Exception e) {
            throw new BaseException("500", "执行安装接口:save_merge_info.json错误!");
        }
        remergeServerTaskStep.setAfterServers(JSON.toJSONString(serverVOS));
        RemergeServerTaskManager.getInstance().updateTask();
        remergeServerHelper.getRemergeServerMap();
        return rs;
    }

    /**
     * For a split-database task with remerge.percheck.db at its default "1", the pre-check runs
     * first, and a failed result is returned instead of the download path. A BaseException passes
     * through unchanged, and any other exception becomes a 500 carrying its message.
     */
    public Object exportVersion() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        if (DBUtil.isSplitDB(remergeServerTaskStep.getTaskId()) && RemergeConfigManager.getProp("remerge.percheck.db", "1").equals("1")) {
            FusionPerCheckResultVO rs = new FusionPerCheckResultVO();
            try {
                rs = getFusionPerCheckResultVO(rs);
            } catch (BaseException e) {
                throw e;
            } catch (Exception e) {
                throw new BaseException("500", "重组预检出错:" + e.getMessage());
            }
            if (!rs.isSuccess()) {
                return rs;
            }
        }
        String remergePath = RemergeServerConstant.getRemergeFilePath(remergeServerTaskStep.getTaskId());
        // Creates the parent directories of the task's properties file. In hutool's mkdirsSafely,
        // the arguments 1 and 2000L are the try count and the wait in milliseconds between tries.
        FileUtil.mkdirsSafely(FileUtil.newFile(remergePath).getParentFile(), 1, 2000L);
        try {
            // createNewFile returns false, with no error, when the file already exists. A file
            // from an earlier export is then reused and its two keys are rewritten below.
            FileUtil.newFile(remergePath).createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The file holds the task's before and after server JSON under the keys
        // remerge.before.servers and remerge.after.servers.
        PropUtil.writeProperties(remergePath, "remerge.before.servers", remergeServerTaskStep.getBeforeServers());
        PropUtil.writeProperties(remergePath, "remerge.after.servers", remergeServerTaskStep.getAfterServers());
        File zip = new File(RemergeServerConstant.getExZipPath(remergeServerTaskStep.getTaskId()));
        // withSrcDir is false, so the zip holds just the properties file, with no directory entry.
        ZipUtil.zip(zip, false, new File(remergePath));
        // The download link names the zip by file name alone, so the endpoint must resolve it
        // under the same export directory.
        return "/cd/downloadFile?fileName=" + zip.getName();
    }

    /**
     * Fills rs in place and returns it. Each check is turned on by its own config key, default
     * "1". A check that finds a problem sets success to false and adds failure entries, so the
     * caller only needs rs.isSuccess().
     */
    private FusionPerCheckResultVO getFusionPerCheckResultVO(FusionPerCheckResultVO rs) throws Exception {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        /**
         * 重组前预检
         */
        Map<String, DataSourceInfo> beforeServerDBsForDs = remergeServerHelper.getBeforeServerDB();
        // Both maps are keyed by server name. The structure check looks up the same server name in
        // each.
        Map<String, DataSourceInfo> afterServerDbsForDs = remergeServerHelper.getAfterServerDB();
        for (String serverName : beforeServerDBsForDs.keySet()) {
            logger.info("【重组】【重组前预检】重组前服务:{}   数据库:{}", serverName, beforeServerDBsForDs.get(serverName).getUrl());
        }
        // An empty before map is an error (code 19010) and not a pass, so neither check runs
        // against nothing.
        if (beforeServerDBsForDs.size() == 0) {
            throw new BaseException("19010", "没找到要重组数据库");
        }
        if (RemergeConfigManager.getProp("remerge.db.precheck.tableCount", "1").equals("1")) {
            fusionPreCheckSingleTable(rs, beforeServerDBsForDs);
        }
        if (RemergeConfigManager.getProp("remerge.db.precheck.tableStructure", "1").equals("1")) {
            // Either branch returns rs. The boolean only tells whether any structure difference
            // was found, and the outcome is already recorded in rs.
            if (fusionPreCheckCompareTable(rs, remergeServerTaskStep, beforeServerDBsForDs, afterServerDbsForDs)) {
                return rs;
            }
        }
        return rs;
    }

    /**
     * Compares the before and after database of each relevant server in both directions, through
     * the external compare and SQL-generation services. It appends the needed SQL to per-database
     * files under the task's pre-check directory. It returns true when no forward comparison
     * changed. Otherwise it writes the lacking or modified columns into rs as failures and returns
     * false.
     */
    private boolean fusionPreCheckCompareTable(FusionPerCheckResultVO rs, RemergeServerTaskStep remergeServerTaskStep, Map<String, DataSourceInfo> beforeServerDBsForDs, Map<String, DataSourceInfo> afterServerDbsForDs) throws Exception {
        List<RemergeServerMap> remergeServerMaps = remergeServerHelper.getRemergeServerMap();
        Map<String, TableStructureCompareResult> tableStructureCompareResults = new HashMap<>();
        Set<String> set = new HashSet<>();
        // The script files are opened with appendLines, so the task's pre-check directory is
        // deleted first. Without this, scripts from an earlier run would pile up in the same
        // files.
        FileUtil.del(RemergeServerConstant.getPreCheckPathForTask(remergeServerTaskStep.getTaskId()));
        for (RemergeServerMap remergeServerMap : remergeServerMaps) {
            // A map entry is checked only if it is a fusion, or a remerge that also remerges its
            // database. Every other entry is skipped.
            if (!remergeServerMap.isFusion() && (!remergeServerMap.isRemerge() || !remergeServerMap.isRemergeDB())) {
                continue;
            }
            // Each before database is compared once. The name is added to the set only after its
            // scripts are written, so an exception leaves it unmarked.
            if (set.contains(remergeServerMap.getBeforeDbName())) {
                continue;
            }
            // Both maps must hold this server name; conversion reads fields of the object it is
            // given.
            DataSourceInfo srcDataSourceInfoTmp = beforeServerDBsForDs.get(remergeServerMap.getServerName());
            DataSourceInfo targetDataSourceInfoTmp = afterServerDbsForDs.get(remergeServerMap.getServerName());
            com.sd.wyx.entity.DataSourceInfo srcDataSourceInfo = conversion(srcDataSourceInfoTmp);
            com.sd.wyx.entity.DataSourceInfo targetDataSourceInfo = conversion(targetDataSourceInfoTmp);
            TableStructureCompareResult tableStructureCompareResult = TableStructureCompareService.getInstance().compareTableStructure(srcDataSourceInfo, targetDataSourceInfo);
            // The reverse comparison, after to before, is used only for the modify-column SQL. The
            // forward result alone decides pass or fail.
            TableStructureCompareResult tableStructureReverseCompareResult = TableStructureCompareService.getInstance().compareTableStructure(targetDataSourceInfo, srcDataSourceInfo);
            // The key reads "源库：<src>，目标库：<target>". A second server mapped to the same pair
            // overwrites the first result.
            tableStructureCompareResults.put("源库：" + srcDataSourceInfo.getDatasourceName() + "，目标库：" + targetDataSourceInfo.getDatasourceName(), tableStructureCompareResult);
            Map<String, List<String>> scriptLines = new HashMap<>();
            TableStructureSqlGenerationResult tableStructureSqlGenerationResult = TableStructureSqlGenerationService.getInstance().generationTableStructureSyncSql(tableStructureCompareResult, srcDataSourceInfo, targetDataSourceInfo);
            TableStructureSqlGenerationResult tableStructureReverseSqlGenerationResult = TableStructureSqlGenerationService.getInstance().generationTableStructureSyncSql(tableStructureReverseCompareResult, targetDataSourceInfo, srcDataSourceInfo);
            // New-table SQL comes from the forward direction. It is grouped by the database named
            // on each table entry.
            for (TableStructureSyncSql addTable : tableStructureSqlGenerationResult.getAddTables()) {
                addScriptLines(scriptLines, addTable.getDatabase(), addTable.getSql());
            }
            for (TableStructureSyncSql addColumnTable : tableStructureSqlGenerationResult.getAddColumns()) {
                for (ColumnInfoSyncSql columnInfoSyncSql : addColumnTable.getColumnInfoSyncSqls()) {
                    for (String sql : columnInfoSyncSql.getSqls()) {
                        addScriptLines(scriptLines, addColumnTable.getDatabase(), sql);
                    }
                }
            }
            // Modify-column SQL comes from the reverse generation. It is grouped by the database
            // on each column entry, not on the table entry.
            for (TableStructureSyncSql modifyColumnTable : tableStructureReverseSqlGenerationResult.getModifyColumns()) {
                for (ColumnInfoSyncSql columnInfoSyncSql : modifyColumnTable.getColumnInfoSyncSqls()) {
                    for (String sql : columnInfoSyncSql.getSqls()) {
                        addScriptLines(scriptLines, columnInfoSyncSql.getDatabase(), sql);
                    }
                }
            }
            // Each statement gets a trailing ';' and is appended in UTF-8 to "<db>库需执行脚本.sql". For
            // example, two statements for db1 add two lines to "db1库需执行脚本.sql".
            for (String dbName : scriptLines.keySet()) {
                FileUtil.appendLines(scriptLines.get(dbName).stream()
                                .map(scriptSql -> scriptSql + ";")
                                .collect(Collectors.toList()),
                        RemergeServerConstant.getPreCheckScriptPathForTask(remergeServerTaskStep.getTaskId(), dbName + "库需执行脚本.sql"), "utf-8");
            }
            set.add(remergeServerMap.getBeforeDbName());
        }
        List<String> changed = tableStructureCompareResults.keySet().stream().filter(srcTargetDbName -> tableStructureCompareResults.get(srcTargetDbName).changed()).collect(Collectors.toList());
        if (changed.size() == 0) {
            return true;
        }
        rs.setSuccess(false);
        Map<String, String> failedRs = new HashMap<>();
        // Failures are keyed by table name alone, so only the last message for a table remains. If
        // table t lacks column a and also has a modified column b, only the modified-column
        // message for b is kept.
        for (String srcTargetDbName : changed) {
            TableStructureCompareResult tableStructureCompareResult = tableStructureCompareResults.get(srcTargetDbName);
            if (tableStructureCompareResult.getLackOfColumns().size() > 0) {
                for (ColumnInfo lackOfColumn : tableStructureCompareResult.getLackOfColumns()) {
                    failedRs.put(lackOfColumn.getTable(), srcTargetDbName + "缺少字段（" + lackOfColumn.getField() + "）");
                }
            }
            if (tableStructureCompareResult.getModifiedColumns().size() > 0) {
                for (ColumnInfo modifyColumn : tableStructureCompareResult.getModifiedColumns()) {
                    failedRs.put(modifyColumn.getTable(), srcTargetDbName + "字段结构不同（" + modifyColumn.getField() + "）");
                }
            }
        }
        // The structure failures are stored through the same table-count failure slot that
        // fusionPreCheckSingleTable uses.
        for (String key : failedRs.keySet()) {
            rs.putTableCountFailedResult(key, failedRs.get(key));
        }
        return false;
    }

    /**
     * Groups SQL by database name and creates each list on first use. Statements keep the order
     * they were added in.
     */
    private static void addScriptLines(Map<String, List<String>> scriptLines, String dbName, String sql) {
        List<String> scripts = scriptLines.get(dbName);
        if (scripts == null) {
            scripts = new ArrayList<>();
        }
        scripts.add(sql);
        scriptLines.put(dbName, scripts);
    }

    /**
     * Copies the five connection fields into the compare library's DataSourceInfo. The database
     * type is derived from the JDBC URL by JdbcUtils.getDbType, so the URL must be set.
     */
    private static com.sd.wyx.entity.DataSourceInfo conversion(DataSourceInfo srcDataSourceInfoTmp) {
        com.sd.wyx.entity.DataSourceInfo srcDataSourceInfo = new com.sd.wyx.entity.DataSourceInfo();
        srcDataSourceInfo.setUrl(srcDataSourceInfoTmp.getUrl());
        srcDataSourceInfo.setDriver(srcDataSourceInfoTmp.getDriver());
        srcDataSourceInfo.setDatasourceName(srcDataSourceInfoTmp.getDatasourceName());
        srcDataSourceInfo.setUsername(srcDataSourceInfoTmp.getUsername());
        srcDataSourceInfo.setPassword(srcDataSourceInfoTmp.getPassword());
        srcDataSourceInfo.setDbType(JdbcUtils.getDbType(srcDataSourceInfoTmp.getUrl()));
        return srcDataSourceInfo;
    }

    /**
     * Checks every distinct datasource name once, whichever server it was reached through. Each
     * table's row count is recorded under "db/table". A null count is a failure, as is a non-empty
     * table with neither a primary key nor a unique index. Empty tables are not checked for keys.
     */
    private static FusionPerCheckResultVO fusionPreCheckSingleTable(FusionPerCheckResultVO fusionPerCheckResultVO, Map<String, DataSourceInfo> beforeServerDBsForDs) throws Exception {
        List<String> dbChecked = new ArrayList<>();
        for (String serverName : beforeServerDBsForDs.keySet()) {
            DataSourceInfo dataSourceInfo = beforeServerDBsForDs.get(serverName);
            if (dbChecked.contains(dataSourceInfo.getDatasourceName())) {
                continue;
            }
            // The database type is fixed to mysql here, whatever the URL says.
            String dbTypeAl = "mysql";
            final DbType dbType = DbType.of(dbTypeAl.toLowerCase());
            DataSourceInfo checkDb = new DataSourceInfo(dataSourceInfo.getDriver(), dataSourceInfo.getUrl(), dataSourceInfo.getUsername(), dataSourceInfo.getPassword(), dataSourceInfo.getDatasourceName());
            DataSource srcDataSource = weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource (checkDb.getDriver(), checkDb.getUrl(), checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
            List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);
            for (String tableName : allTables) {
                Long tableCount = DataBaseParseUtil.getTableCount(tableName, srcDataSource, dbType);
                // The count is stored before the null check, so a table whose count failed still
                // shows up in the counts with a null value.
                fusionPerCheckResultVO.putTableCount(checkDb.getDatasourceName() + "/" + tableName, tableCount);
                if (tableCount == null) {
                    logger.error("【重组】【重组前预检】表:{},存在关键字异常，请确认", checkDb.getDatasourceName() + "/" + tableName);
                    fusionPerCheckResultVO.putTableCountFailedResult(tableName, "库：" + checkDb.getDatasourceName() + "，表：" + tableName + "存在关键字异常，请确认");
                    fusionPerCheckResultVO.setSuccess(false);
                    continue;
                }
                // A table with zero rows passes, even without a key.
                if (tableCount > 0) {
                    if (DataBaseParseUtil.getTableUniqueKey(tableName, checkDb, dbType) == null) {
                        logger.error("【重组】【重组前预检】库：" + checkDb.getDatasourceName() + "，表：" + tableName + "(" + tableCount + ")没有主键或唯一索引。请创建索引");
                        fusionPerCheckResultVO.putTableCountFailedResult(tableName, "库：" + checkDb.getDatasourceName() + "，表：" + tableName + "(" + tableCount + ")没有主键或唯一索引。请创建索引");
                        fusionPerCheckResultVO.setSuccess(false);
                    }
                }
            }
            dbChecked.add(dataSourceInfo.getDatasourceName());
        }
        return fusionPerCheckResultVO;
    }

    /**
     * Reads the table structures of each distinct datasource, grouped by the first server name
     * that reached it. It then compares same-named tables between every two servers. Servers
     * sharing a datasource with an earlier server get no entry. The result maps "a/b/table" to the
     * pair of differing structures.
     */
    private Map<String, Map<CompareTableStruInfo, CompareTableStruInfo>> fusionPreCheckSameNameTable(Map<String, DataSourceInfo> beforeServerDBsForDs) throws Exception {
        Map<String, List<CompareTableStruInfo>> sameNameTableAndStructure = new HashMap<>();
        List<String> dbChecked = new ArrayList<>();
        for (String serverName : beforeServerDBsForDs.keySet()) {
            DataSourceInfo dataSourceInfo = beforeServerDBsForDs.get(serverName);
            if (dbChecked.contains(dataSourceInfo.getDatasourceName())) {
                continue;
            }
            String dbTypeAl = "mysql";
            final DbType dbType = DbType.of(dbTypeAl.toLowerCase());
            DataSourceInfo checkDb = new DataSourceInfo(dataSourceInfo.getDriver(), dataSourceInfo.getUrl(), dataSourceInfo.getUsername(), dataSourceInfo.getPassword(), dataSourceInfo.getDatasourceName());
            DataSource srcDataSource = weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource (checkDb.getDriver(), checkDb.getUrl(), checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
            List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);
            for (String tableName : allTables) {
                // A fresh SyncDataTask is built for each table, carrying the fixed mysql type, the
                // check datasource and the full table list.
                SyncDataTask syncDataTask = new SyncDataTask(null, dbType, checkDb, null, allTables);
                List<TableStruInfo> TableStruInfoList = DataBaseParseUtil.getTableStruValue(tableName, srcDataSource, syncDataTask);
                List<CompareTableStruInfo> compareTableStruInfos = sameNameTableAndStructure.get(serverName);
                if (compareTableStruInfos == null) {
                    compareTableStruInfos = new ArrayList<>();
                }
                CompareTableStruInfo compareTableStruInfo = new CompareTableStruInfo();
                compareTableStruInfo.setTableStruInfoList(TableStruInfoList);
                compareTableStruInfo.setTableName(tableName);
                compareTableStruInfos.add(compareTableStruInfo);
                sameNameTableAndStructure.put(serverName, compareTableStruInfos);
            }
            dbChecked.add(dataSourceInfo.getDatasourceName());
        }
        Map<String, Map<CompareTableStruInfo, CompareTableStruInfo>> structureDiffs = new HashMap<>();
        for (String serverName : sameNameTableAndStructure.keySet()) {
            List<CompareTableStruInfo> compareTableStruInfos = sameNameTableAndStructure.get(serverName);
            for (CompareTableStruInfo table : compareTableStruInfos) {
                String tableName = table.getTableName();
                for (String otherServerName : sameNameTableAndStructure.keySet()) {
                    List<CompareTableStruInfo> otherCompareTableStruInfos = sameNameTableAndStructure.get(otherServerName);
                    // Takes the first table with that name in the other server's list. Servers
                    // without that table are skipped.
                    CompareTableStruInfo otherTable = getCompareTableStruInfo(otherCompareTableStruInfos, tableName);
                    if (otherTable == null) {
                        continue;
                    }
                    String comKey = serverName + "/" + otherServerName + "/" + tableName;
                    String comKeyTemp = otherServerName + "/" + serverName + "/" + tableName;
                    // A self-comparison is skipped, and so is a pair recorded in either order. For
                    // servers A and B that differ on table t, A/B/t is stored and B/A/t is skipped
                    // later. Pairs found equal are not recorded, so they are compared again from
                    // the other side.
                    if (serverName.equals(otherServerName) || structureDiffs.containsKey(comKey) || structureDiffs.containsKey(comKeyTemp)) {
                        continue;
                    }
                    // What counts as a difference is decided by CompareTableStruInfo.equals.
                    if (!table.equals(otherTable)) {
                        Map<CompareTableStruInfo, CompareTableStruInfo> comResult = new HashMap<>();
                        comResult.put(table, otherTable);
                        structureDiffs.put(comKey, comResult);
                        logger.info("【重组前预检】--------------------------------------------");
                        logger.error("【重组前预检】表结构存在异常:{}", comKey);
                        logger.error("【重组前预检】表结构存在异常:{}表结构:{}", serverName, table);
                        logger.error("【重组前预检】表结构存在异常:{}表结构:{}", otherServerName, otherTable);
                        logger.info("【重组前预检】--------------------------------------------");
                    }
                }
            }
        }
        return structureDiffs;
    }

    /**
     * Returns the first structure with the given table name, or null when there is none.
     */
    private CompareTableStruInfo getCompareTableStruInfo(List<CompareTableStruInfo> compareTableStruInfos, String tableName) {
        List<CompareTableStruInfo> temp = compareTableStruInfos.stream().filter(compareTableStruInfo -> {
            return compareTableStruInfo.getTableName().equals(tableName);
        }).collect(Collectors.toList());
        return temp.size() > 0 ? temp.get(0) : null;
    }

    public Object uploadPackage() {
        return 1;
    }

    /**
     * success is true whenever splitRuleStorage returns. An exception from it propagates to the
     * caller.
     */
    public RemergeVerifyPackageRSVO verifyPackage() {
        remergeServerDatabaseService.splitRuleStorage();
        return RemergeVerifyPackageRSVO.builder().success(true).build();
    }

    /**
     * Saves a remerge install task for the current task id first, then posts
     * verify_server_name.json. The one serverName fills module_name, server_name and server_desc,
     * with isEteams set to 1. A null response fails the call with the server name in the message.
     */
    public Object verifyServerName(HttpServletRequest request, HttpServletResponse response, String serverName) throws Exception {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        new InstallMicroService().saveRemergeInstallTask(remergeServerTaskStep.getTaskId());
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("taskId", remergeServerTaskStep.getTaskId());
        requestBody.put("module_name", serverName);
        requestBody.put("server_name", serverName);
        requestBody.put("server_desc", serverName);
        requestBody.put("isEteams", 1);
        JSONObject verifyObj = OtherHelper.getInstance().invokeOtherPost("verify_server_name.json", request, response, requestBody);
        if (verifyObj == null) {
            throw new BaseException("500", "验证服务名错误:" + serverName);
        }
        return verifyObj;
    }

    /**
     * 重组开始
     * 1.停止服务（非新容器部署时）
     * 2.备份
     *
     * @param targetPage
     * @return
     */
    public Object startRemerge(String targetPage) {
        // Services are stopped only when the deployment is not a new container deploy; the backup
        // always runs. For a split-database task the response also carries a download link to the
        // script zip. For task 12 that is fileName=重组数据库脚本_12.zip. Otherwise data is null.
        RemergeStartService remergeStartService = new RemergeStartService(targetPage);
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        Map<String, Object> rs = new HashMap<>();
        if (!ContainerUtil.isNewContainerDeploy()) {
            remergeStartService.stopRemergeServer();
            remergeStartService.stopOtherServer();
        }
        remergeStartService.backupSrcServer();
        if (DBUtil.isSplitDB(remergeServerTaskStep.getTaskId())) {
            String msg = "数据库重组完成，请点击下一步继续";
            logAndSendWs(targetPage, msg);
            rs.put("msg", msg);
            rs.put("data", "/cd/downloadFile?fileName=重组数据库脚本_" + remergeServerTaskStep.getTaskId() + ".zip");
            return successed(rs);
        }
        String msg = "停止服务、备份已完成，请点击下一步继续";
        logAndSendWs(targetPage, msg);
        rs.put("msg", msg);
        rs.put("data", null);
        return successed(rs);
    }

    /**
     * 重组、启动服务、写库等
     *
     * @param targetPage
     * @return
     */
    public Object remerge(String targetPage) {
        // Each stage is reported through logAndSendWs. The order is: push config, start services,
        // mark old rows deleted, set the task status, move init scripts, copy upgrade data, write
        // the MD5 json, record versions.
        String msg = "【重组】【执行重组】开始推送nacos配置";
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        logAndSendWs(targetPage, msg);
        RemergeServerHelper.getInstance().pushRemergeNacos();
        logAndSendWs(targetPage, msg);
        // Services are started only outside container deploys. The check uses the ContainerUtil in
        // weaver.monitor.rule.common.util, not the one startRemerge uses. Any Throwable is logged
        // and swallowed, so the remerge goes on even if the start fails.
        if(!weaver.monitor.rule.common.util.ContainerUtil.isContainerDeploy()) {
            try {
                msg = "【重组】【执行重组】开始执行启动服务命令";
                logAndSendWs(targetPage, msg);
                new InstallMicroService().startServer(remergeServerTaskStep.getTaskId());
                msg = "【重组】【执行重组】启动服务命令执行完成";
                logAndSendWs(targetPage, msg);
            } catch (Throwable e) {
                logger.error("【重组】【执行重组】重组服务启动失败", e);
            }
        }
        msg = "【重组】【执行重组】开始逻辑删除旧服务运维平台数据";
        logAndSendWs(targetPage, msg);
        // Reads the beforeIds stored by getServersAndIncludes. For each id, the server name comes
        // from the first matching ServerInfo. Ids with no ServerInfo are skipped, and an empty
        // beforeIds string splits into one empty id.
        for (String id : remergeServerTaskStep.getBeforeIds().split(",")) {
            List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByID(id);
            if (serverInfos != null && serverInfos.size() > 0) {
                ServerInfo serverInfo = serverInfos.get(0);
                // Rows with this server name that belong to other tasks are marked deleted; the
                // current task's rows stay. micro_server is limited to is_merge = 0, so earlier
                // merged entries with this name are kept.
                int serverMachineChanges = jdbcTemplate.update("update server_machine set deleted = 1 where server_name=? and task_id<>?", serverInfo.getServerName(), remergeServerTaskStep.getTaskId());
                int microServerChanges = jdbcTemplate.update("update micro_server set deleted = 1 where is_merge = 0 and server_name = ? and task_id<>?", serverInfo.getServerName(), remergeServerTaskStep.getTaskId());
                int mergeModuleChanges = jdbcTemplate.update("update merge_module set deleted = 1 where service_name = ? and task_id<>?", serverInfo.getServerName(), remergeServerTaskStep.getTaskId());
                logger.info("逻辑删除旧服务({})数据:server_machine:{},micro_server:{},merge_module:{}", serverInfo.getServerName(), serverMachineChanges, microServerChanges, mergeModuleChanges);
            }
        }
        ServerInstallTaskManager.getInstance().updateTask(remergeServerTaskStep.getTaskId(), 4);
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", remergeServerTaskStep.getTaskId());
        // Marks deleted every merge_module row whose task is not a live install task with status
        // 4. The current task gets status 4 just above, so its rows survive; run before that
        // update, this would delete them too.
        jdbcTemplate.update("update merge_module set deleted=1 where task_id not in (select task_id from server_install_task where status=4 and deleted=0) and deleted=0");
        msg = "【重组】【执行重组】服务重组完成，正在重新整理运维平台初始化脚本目录...";
        logAndSendWs(targetPage, msg);
        // Runs after the deletes, because remergeInitDBScript reads only the merge_module rows
        // that are not deleted.
        arrangeInitDbScript();
        lastModifyUpgradeFileAndData(targetPage);
        new InstallAloneService().createMergeMD5Json(remergeServerTaskStep.getTaskId());
        writeVersionToDb();
        msg = "【重组】【执行重组】已完成!";
        logAndSendWs(targetPage, msg);
        return msg;
    }

    /**
     * 完成脚本文件的转移，转移到重组后数据库目录下
     */
    public void arrangeInitDbScript() {
        // For each after-remerge server, the init-script directories of the databases it now
        // contains are moved into a directory named after its new database. Each after server must
        // have a db name: new File(dir, null) throws a NullPointerException.
        List<MergeServerVO> mergeServerVOS = remergeServerHelper.getAfterRemergeServerAndInclude();
        File initSqlDir = new File(InstallConstant.UP_SQLFILE_PATH);
        logger.info("initSql路径:{}", initSqlDir.getAbsolutePath());
        for (MergeServerVO mergeServerVO : mergeServerVOS) {
            String serverName = mergeServerVO.getServerName();
            String afterDbName = mergeServerVO.getDbName();
            remergeInitDBScript(initSqlDir, serverName, afterDbName);
        }
    }

    /**
     * Finds the distinct main databases of the raw micro servers listed as includes of this
     * service in live merge_module rows. Their script directories are then moved under
     * initSqlDir/<afterDbName>.
     */
    public void remergeInitDBScript(File initSqlDir, String serverName, String afterDbName) {
        String searchChildDbSql = "select distinct main_db from  micro_server_raw where " + "server_name in ( select service_include from merge_module where deleted=0 and service_name=?) and deleted=0;";
        List<String> childDbs = jdbcTemplate.queryForList(searchChildDbSql, String.class, serverName);
        logger.info("重组后服务:{},数据库{},包含库{}", serverName, afterDbName, StringUtils.join(childDbs, ","));
        File newSqlDir = new File(initSqlDir, afterDbName);
        // mkdir creates only one level, so initSqlDir itself must already exist.
        if (!newSqlDir.exists()) {
            newSqlDir.mkdir();
        }
        // Matches directories, other than the target, named after a child main database. The check below skips a match
        // lying directly under the init directory when a same-named directory exists deeper. The
        // deeper one is moved instead, so two directories with the same name are never both moved
        // into the target.
        List<File> childDirs = RemergeFileUtil.loopDirs(initSqlDir, pathname -> pathname.isDirectory() && childDbs.contains(pathname.getName()) && !pathname.getAbsolutePath().equals(newSqlDir.getAbsolutePath()));
        List<File> childDirsTmp = new ArrayList<>();
        for (File childDir : childDirs) {
            // 如果初始化脚本正好在初始化大脚本下一级,那么就要检查是否在孙级别是否有重复目录,防止重复
            if (childDir.getParentFile().getAbsolutePath().equals(initSqlDir.getAbsolutePath())) {
                List<File> repeatNameFile = childDirs.stream().filter(file -> {
                    return !file.getParentFile().getAbsolutePath().equals(initSqlDir.getAbsolutePath()) && file.getName().equals(childDir.getName());
                }).collect(Collectors.toList());
                if (repeatNameFile.size() > 0) {
                    logger.info("找到{}存在重复名目录{}", childDir.getAbsolutePath(), repeatNameFile.stream().map(File::getAbsolutePath).collect(Collectors.joining()));
                    continue;
                }
            }
            childDirsTmp.add(childDir);
        }
        for (File childDir : childDirsTmp) {
            logger.info("移动{}到{}路径下", childDir.getAbsolutePath(), newSqlDir.getAbsolutePath());
            // Moves with overwrite turned on, so existing entries at the destination can be
            // replaced.
            FileUtil.move(childDir, newSqlDir, true);
        }
    }

    /**
     * 最后调整文件目录，复制相关数据
     * 1.sqlexecute目录下对应关系
     * 2.数据的对应关系
     */
    public void lastModifyUpgradeFileAndData(String targetPage) {
        // Each server map is handled by the first case it meets. A remerge whose database name
        // changed, ignoring case, copies from the before parent to the after parent. A split
        // copies from the before parent to the map's server name. A fusion copies from the map's
        // server name to the after parent. A remerge from "db_a" to "DB_A" does not count as a
        // change and falls through to the split and fusion checks.
        String msg = "【重组】【执行重组】开始调整运维平台升级脚本文件及升级相关数据";
        logAndSendWs(targetPage, msg);
        File sqlexecuteEcologyDir = new File(RuntimeUtil.getWebAppRootPath(), "/upgradeCenter/sqlexecute/ecology");
        List<RemergeServerMap> remergeServerMaps = RemergeServerHelper.getInstance().getRemergeServerMap();
        for (RemergeServerMap remergeServerMap : remergeServerMaps) {
            if (remergeServerMap.isRemerge() && !StringUtils.equalsIgnoreCase(remergeServerMap.getBeforeDbName(), remergeServerMap.getAfterDbName())) {
                String beforeParentName = remergeServerMap.getBeforeParentName();
                String afterParentName = remergeServerMap.getAfterParentName();
                String beforeDbName = remergeServerMap.getBeforeDbName();
                String newDbName = remergeServerMap.getAfterDbName();
                updateUpgradeData(sqlexecuteEcologyDir, beforeParentName, afterParentName, beforeDbName, newDbName);
                logger.info("处理升级表数据:remergeServerMap:{}", remergeServerMap);
            } else if (remergeServerMap.isSplit()) {
                String beforeParentName = remergeServerMap.getBeforeParentName();
                String newServerName = remergeServerMap.getServerName();
                String beforeDbName = remergeServerMap.getBeforeDbName();
                String newDbName = remergeServerMap.getAfterDbName();
                updateUpgradeData(sqlexecuteEcologyDir, beforeParentName, newServerName, beforeDbName, newDbName);
                logger.info("处理升级表数据:remergeServerMap:{}", remergeServerMap);
            } else if (remergeServerMap.isFusion()) {
                String beforeServerName = remergeServerMap.getServerName();
                String afterParentName = remergeServerMap.getAfterParentName();
                String beforeDbName = remergeServerMap.getBeforeDbName();
                String newDbName = remergeServerMap.getAfterDbName();
                updateUpgradeData(sqlexecuteEcologyDir, beforeServerName, afterParentName, beforeDbName, newDbName);
                logger.info("处理升级表数据:remergeServerMap:{}", remergeServerMap);
            }
        }
    }

    /**
     * Copies the old service's upgrade scripts into the new service's directory, then moves the
     * upgrade metadata from the old database and service to the new ones. The metadata step runs
     * even when the old directory is missing.
     */
    public static void updateUpgradeData(File sqlexecuteEcologyDir, String beforeParentName, String newServerName, String beforeDbName, String newDbName) {
        File newDir = new File(sqlexecuteEcologyDir, newServerName);
        File oldDir = new File(sqlexecuteEcologyDir, beforeParentName);
        if (!newDir.exists()) {
            // Creates only one level, so sqlexecuteEcologyDir must already exist.
            newDir.mkdir();
        }
        if (oldDir.exists()) {
            // Copies the contents of the old directory into the new one, not the directory itself,
            // replacing files with the same names.
            FileUtil.copyContent(oldDir, newDir, true);
            logger.info("处理升级脚本文件:拷贝{},目标目录:{}", oldDir.getAbsolutePath(), newDir.getAbsolutePath());
        }
        //再处理升级元数据
        SplitServerUpgradeService.getInstance().afterUpgradeData(beforeDbName, newDbName, beforeParentName, newServerName);
    }

    /**
     * Gets the package label through reflection: it loads the repository class, builds it with its
     * no-arg constructor and calls getMaxLableInEm. Any failure here stops the method with code
     * 80001 before any row is inserted. Then it inserts one version row per after server without
     * children (isMicro 1), and one per child of a merged server (isMicro 0, with
     * afterIncludeServer set).
     */
    public void writeVersionToDb() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String packageclass = "weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl";
        String maxLabel = null;
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(packageclass);
            Method method = classInstance.getMethod("getMaxLableInEm");
            Object instance = classInstance.newInstance();
            Object result = method.invoke(instance);
            maxLabel = (String) result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001", "获取包版本失败");
        }
        List<MergeServerVO> afterServers = RemergeServerHelper.getInstance().getAfterRemergeServerAndInclude();
        for (MergeServerVO afterServer : afterServers) {
            if (afterServer.getChildServer() == null || afterServer.getChildServer().size() == 0) {
                // Each row gets the same task id and package label. The service version is looked
                // up separately for every server, so a failed lookup stops the loop after the rows
                // already inserted.
                remergePackageVersionMapper.insert(RemergePackageVersion.builder().afterServer(afterServer.getServerName()).enable(1).taskId(remergeServerTaskStep.getTaskId()).packageNumber(maxLabel).serverVersion(getServersion(afterServer.getServerName())).isMicro(1).build());
            } else {
                for (MergeServerVO mergeServerVO : afterServer.getChildServer()) {
                    remergePackageVersionMapper.insert(RemergePackageVersion.builder()
                            .afterServer(afterServer.getServerName())
                            .afterIncludeServer(mergeServerVO.getServerName())
                            .enable(1)
                            .taskId(remergeServerTaskStep.getTaskId())
                            .packageNumber(maxLabel)
                            .serverVersion(getServersion(mergeServerVO.getServerName())).isMicro(0).build());
                }
            }
        }
    }

    /**
     * Builds a new repository instance by reflection on each call and returns what
     * getSingleMaxVersionByServerName returns, which may be null. Any reflection or cast failure
     * becomes code 80001 with the message "获取服务版本失败".
     */
    private String getServersion(String serverName) {
        String serversionClass = "weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl";
        String maxLabel = null;
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(serversionClass);
            Method method = classInstance.getMethod("getSingleMaxVersionByServerName", String.class);
            Object instance = classInstance.newInstance();
            Object result = method.invoke(instance, serverName);
            maxLabel = (String) result;
            return maxLabel;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001", "获取服务版本失败");
        }
    }

}
