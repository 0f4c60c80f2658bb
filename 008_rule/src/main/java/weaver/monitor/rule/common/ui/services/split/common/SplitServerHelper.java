/*
 * Builds, for each split task, a before and an after view of which servers group which micro
 * services, and the database each one uses. It then derives from these views the property-file
 * rewrites and the per-server split plan. Server trees come from the server_machine, merge_module
 * and micro_server tables, and connection details come from Nacos. Each result is stored as JSON
 * in SplitConfigManager under a property key that ends in the task id, and later calls parse that
 * stored copy instead of querying again. setBeforeServerDB must run before the before-database map
 * can be read, because getBeforeServerDB reads the rows it inserts, and realoadMicroServerData
 * fills micro_server_raw, which getRawMainDB and queryMicroByServerName read.
 */
package weaver.monitor.rule.common.ui.services.split.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitBeforeServerDbTemp;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.SplitBeforeServerDbTempMapper;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 拆分服务辅助类
 */
public class SplitServerHelper {

    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    private SplitServerHelper() {
    }

    /**
     * Initialization-on-demand holder: the JVM creates the single instance when getInstance first
     * touches this class, and class initialization makes that creation thread-safe.
     */
    private static class SplitServerHelperHolder {
        private static final SplitServerHelper HOLDER = new SplitServerHelper();
    }

    public static SplitServerHelper getInstance() {
        return SplitServerHelperHolder.HOLDER;
    }

    /**
     * Both beans are fetched when the singleton is constructed, so the Spring context must already
     * be up at the first getInstance call.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper =
        SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);

    /**
     * Returns the merged servers as they stood before the split, each with its included services
     * as children. On the first call it reads the property named by the bare task id, a comma list
     * of server_machine ids that may be quoted. For example, 'a1','b2' becomes a1,b2 and then the
     * ids [a1, b2]. It expands those ids through getServerAndInclude and stores the result under
     * before.servers.<taskId>. Every later call parses that stored JSON, so changes to the tables
     * after the first call are not seen.
     */
    public List<MergeServerVO> getBeforeSplitServerAndInclude(SplitServerTaskStep splitServerTask, String input) {
        String beforeServersString = SplitConfigManager.getProp("before.servers." + splitServerTask.getTaskId(), null);
        List<MergeServerVO> beforeServers;
        if (beforeServersString == null) {
            String idss = SplitConfigManager.getProp(splitServerTask.getTaskId(), null);
            String temp = idss.replace("\"", "").replace("\'", "");
            logger.info("查拆分前 组合服务id:{}", temp);
            List<String> idList = new ArrayList<>(Arrays.asList(temp.split(",")));
            beforeServers = getServerAndInclude(idList, input);
            SplitConfigManager.setProp("before.servers." + splitServerTask.getTaskId(),
                JSON.toJSONString(beforeServers));
        } else {
            beforeServers = JSONObject.parseArray(beforeServersString, MergeServerVO.class);
        }
        return beforeServers;
    }

    /**
     * Returns the servers as they stand after the split, cached under after.servers.<taskId> in
     * the same way as the before list. Each live server_machine row of the task is classed as
     * merged when its server_name matches a merge_module row of the task, and as a standalone
     * micro service otherwise. Merged ids are expanded into parent and child trees. Standalone ids
     * become entries with no child list, and getAfterServerDB relies on that to tell them apart.
     */
    public List<MergeServerVO> getAfterSplitServerAndInclude(SplitServerTaskStep splitServerTask) {
        String afterServersString = SplitConfigManager.getProp("after.servers." + splitServerTask.getTaskId(), null);
        List<MergeServerVO> afterServers = new ArrayList<>();
        if (afterServersString == null) {
            // GROUP_CONCAT returns all ids as one comma string, for example 7,9, which is split
            // below into 7 and 9.
            String ids = jdbcTemplate.queryForObject(
                "select GROUP_CONCAT(id) from server_machine where task_id=? and deleted=0",
                new Object[] {splitServerTask.getTaskId()}, String.class);
            List<String> mergeIds = new ArrayList<>();
            List<String> microIds = new ArrayList<>();
            for (String id : ids.split(",")) {
                // One count query runs per id, so a task with n machines costs n extra queries
                // here.
                int count = jdbcTemplate.queryForObject(
                    "SELECT count(*) FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name  WHERE mm.task_id =? AND sm.id=?",
                    new Object[] {splitServerTask.getTaskId(), id}, Integer.class);
                if (count > 0) {
                    mergeIds.add(id);
                } else {
                    microIds.add(id);
                }
            }
            if (mergeIds.size() > 0) {
                afterServers.addAll(getServerAndInclude(mergeIds, null));
            }
            if (microIds.size() > 0) {
                for (String microId : microIds) {
                    // Spring's queryForMap throws unless exactly one row matches, so each
                    // standalone machine needs one live micro_server row with its name.
                    Map<String, Object> microServer = jdbcTemplate.queryForMap(
                        "select sm.id,sm.server_name,ms.chinese_name from server_machine sm,micro_server ms where sm.server_name=ms.server_name and ms.deleted=0 and sm.id=?",
                        new Object[] {microId});
                    // The entry keeps the server_machine id and has a null child list, unlike the
                    // random ids and child lists that getServerAndInclude builds.
                    MergeServerVO mergeServerVO = new MergeServerVO((String)microServer.get("id"),
                        (String)microServer.get("server_name"), (String)microServer.get("chinese_name"),
                        splitServerTask.getTaskId(), true, null);
                    afterServers.add(mergeServerVO);
                }
            }
            SplitConfigManager.setProp("after.servers." + splitServerTask.getTaskId(), JSON.toJSONString(afterServers));
        } else {
            afterServers = JSONObject.parseArray(afterServersString, MergeServerVO.class);
        }
        return afterServers;
    }

    /**
     * Expands server_machine ids into merged parents with their included services as children. The
     * IN clause gets one placeholder per id, so 3 ids give ?,?,? and the ids are bound in order.
     * Each result row pairs a server with one included service and its Chinese name, taken from
     * non-merged micro_server rows. Rows are then folded by server_name: rows (A,x), (A,y) and
     * (B,z) become [A{x,y}, B{z}]. Parent and child ids are fresh random UUIDs, so they differ on
     * every rebuild.
     */
    private List<MergeServerVO> getServerAndInclude(List<String> ids, String input) {
        List<Map<String, Object>> serverAndIncludes =
            jdbcTemplate.queryForList(String.format("SELECT smmm.*,ms.chinese_name FROM("
                + "SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name and sm.task_id = mm.task_id WHERE sm.id in (%s) and sm.deleted=0 and mm.deleted=0) AS smmm LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms ON smmm.service_include = ms.server_name  GROUP BY service_include,chinese_name",
                String.join(",", Collections.nCopies(ids.size(), "?"))), ids.toArray());
        List<MergeServerVO> mergeServerMachines = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            // A parent is built for every row but is kept only when no earlier parent has the same
            // server_name. Its display name is the module_name, not a Chinese name.
            MergeServerVO parentMergeServerMachine =
                new MergeServerVO(UUID.randomUUID().toString(), (String)serverAndInclude.get("server_name"),
                    (String)serverAndInclude.get("module_name"), (String)serverAndInclude.get("task_id"), false,
                    new ArrayList<>());
            MergeServerVO childMergeServerMachine =
                new MergeServerVO(UUID.randomUUID().toString(), (String)serverAndInclude.get("service_include"),
                    (String)serverAndInclude.get("chinese_name"), (String)serverAndInclude.get("task_id"), true, null);
            boolean hasParent = false;
            // This is a linear scan over the parents collected so far, which keeps them in
            // first-seen row order.
            for (MergeServerVO existingServer : mergeServerMachines) {
                if (serverAndInclude.get("server_name").equals(existingServer.getServerName())) {
                    existingServer.addChildServer(childMergeServerMachine);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                parentMergeServerMachine.addChildServer(childMergeServerMachine);
                mergeServerMachines.add(parentMergeServerMachine);
            }
        }
        return mergeServerMachines;
    }

    /**
     * 设置拆分前数据库
     *
     * @throws BaseException 插入拆分前数据库信息失败
     */
    public void setBeforeServerDB(SplitServerTaskStep splitServerTask) throws Exception {
        // Records, for the task, the database that each service used before the split. It resolves
        // connections through getNowServerDB and inserts one temp row per service under a
        // 32-character lowercase hex id. It throws BaseException 91002 as soon as an insert
        // reports no row.
        List<MergeServerVO> beforeMergeServers = getBeforeSplitServerAndInclude(splitServerTask, null);
        Map<String, DataSourceInfo> serverDb = getNowServerDB(beforeMergeServers);
        SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper =
            SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);
        for (String serverName : serverDb.keySet()) {
            DataSourceInfo dataSourceInfo = serverDb.get(serverName);
            int count = splitBeforeServerDbTempMapper.insert(new SplitBeforeServerDbTemp(
                UUID.randomUUID().toString().toLowerCase().replace("-", ""), serverName, dataSourceInfo.getDriver(),
                dataSourceInfo.getUrl(), dataSourceInfo.getUsername(), dataSourceInfo.getPassword(),
                dataSourceInfo.getDatasourceName(), splitServerTask.getTaskId()));
            if (count < 1) {
                throw new BaseException("91002", "insert split before db error");
            }
        }
    }

    /**
     * 获取拆分前服务数据库信息
     */
    public Map<String, DataSourceInfo> getBeforeServerDB(SplitServerTaskStep splitServerTask) {
        // Rebuilds the before-split map of service name to connection from the temp rows of the
        // task. The map is empty if setBeforeServerDB has not run, and when two rows share a name
        // the later one in the list wins.
        Map<String, DataSourceInfo> rs = new HashMap<>();
        List<SplitBeforeServerDbTemp> splitBeforeServerDbTemps =
            splitBeforeServerDbTempMapper.selectList(new LambdaQueryWrapper<SplitBeforeServerDbTemp>()
                .eq(SplitBeforeServerDbTemp::getTaskId, splitServerTask.getTaskId()));
        for (SplitBeforeServerDbTemp splitBeforeServerDbTemp : splitBeforeServerDbTemps) {
            rs.put(splitBeforeServerDbTemp.getServerName(),
                new DataSourceInfo(splitBeforeServerDbTemp.getDriver(), splitBeforeServerDbTemp.getUrl(),
                    splitBeforeServerDbTemp.getUsername(), splitBeforeServerDbTemp.getPassword(),
                    splitBeforeServerDbTemp.getDatasourceName()));
        }
        return rs;
    }

    /**
     * The database stored for the first of a merged server's children that has one, or null. A
     * child left out when the databases were read (a search service, one without a URL) is
     * passed over.
     */
    public DataSourceInfo getSourceDB(List<MergeServerVO> includeServers, Map<String, DataSourceInfo> beforeServerDB) {
        // An empty child list also yields null, and children are checked in list order.
        return includeServers.stream().map(s -> beforeServerDB.get(s.getServerName()))
            .filter(db -> db != null).findFirst().orElse(null);
    }

    /**
     * 获取拆分后服务数据库信息
     */
    public Map<String, DataSourceInfo> getAfterServerDB(SplitServerTaskStep splitServerTask) throws Exception {
        // Composes the cached after-split tree with the stored before databases; see the
        // two-argument overload.
        return getAfterServerDB(getAfterSplitServerAndInclude(splitServerTask), getBeforeServerDB(splitServerTask));
    }

    /**
     * 获取拆分后服务数据库信息
     */
    public Map<String, DataSourceInfo> getAfterServerDB(List<MergeServerVO> afterMergeServers,
        Map<String, DataSourceInfo> beforeServerDB) {
        // Standalone services are the after entries with no children, which are the ones
        // getAfterSplitServerAndInclude builds from plain micro_server rows.
        List<MergeServerVO> microServers =
            afterMergeServers.stream().filter(afterMergeServer -> afterMergeServer.getChildServer() == null
                || afterMergeServer.getChildServer().size() == 0).collect(Collectors.toList());
        // The map starts as a copy of the before map, so a service that was not split keeps its
        // recorded connection. For each standalone service, its entry is replaced by one that
        // carries only the main_db name from micro_server_raw, with no URL, driver or credentials.
        // For example, with before {x: db_main} and standalone x whose main_db is db_x, the result
        // maps x to a bare entry named db_x. The main_db name is null when there is no raw row.
        Map<String, DataSourceInfo> afterServerDbs = new HashMap<>(beforeServerDB);
        for (MergeServerVO microServer : microServers) {
            String rawMainDB = getRawMainDB(microServer);
            DataSourceInfo afterDb = new DataSourceInfo();
            afterDb.setDatasourceName(rawMainDB);
            afterServerDbs.put(microServer.getServerName(), afterDb);
        }
        return afterServerDbs;
    }

    /**
     * 获取当前所有服务数据库信息<br>
     * key是服务名，value是数据库信息
     */
    public Map<String, DataSourceInfo> getNowServerDB(List<MergeServerVO> mergeServers) {
        // Maps each service to its current connection. A merged parent contributes one entry per
        // child, keyed by the child's name, and a standalone entry is keyed by its own name.
        // Services for which getDetailConnectionDb returns null are absent, and a repeated name
        // keeps the last value.
        Map<String, DataSourceInfo> rs = new HashMap<>();
        for (MergeServerVO mergeServerVO : mergeServers) {
            String parentServerName = mergeServerVO.getServerName();
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergeServerVO : mergeServerVO.getChildServer()) {
                    String taskId = childMergeServerVO.getTaskId();
                    // The base connection is looked up by the parent's name, while the Nacos
                    // datasource settings come from the child's name.
                    ConnectionDb connByName = getDetailConnectionDb(parentServerName, childMergeServerVO, taskId);
                    if (connByName == null)
                        continue;
                    rs.put(childMergeServerVO.getServerName(), connectionDbToDataSourceInfo(connByName));
                }
            } else {
                String taskId = mergeServerVO.getTaskId();
                ConnectionDb connByName = getDetailConnectionDb(parentServerName, mergeServerVO, taskId);
                if (connByName == null)
                    continue;
                rs.put(parentServerName, connectionDbToDataSourceInfo(connByName));
            }
        }
        return rs;
    }

    /**
     * Resolves one service's connection. It returns null for five fixed service names, when Nacos
     * has no spring.datasource.url for the service, and when the base connection has no database
     * type. The base connection from DBUtil.getConnByName gets its URL, account, password and
     * driver overwritten with the service's own Nacos values. The database name is then derived
     * from the database type.
     */
    private ConnectionDb getDetailConnectionDb(String parentServerName, MergeServerVO childMergeServerVO,
        String taskId) {
        if (childMergeServerVO.getServerName().equals("weaver-esearch-data-service")
            || childMergeServerVO.getServerName().equals("weaver-esearch-search-service")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-framework-configcenter-proxy-service")
            || (childMergeServerVO.getServerName().equals("weaver-framework-registrycenter-proxy-service"))) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-data-sync-app")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        ConnectionDb connByName = DBUtil.getConnByName(parentServerName, taskId);
        String dbPass = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.password");
        String dbUser = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.username");
        String dbUrl = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.url");
        String dbDriver = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.driver-class-name");
        // These values are written before the URL check, so the object is already changed even
        // when null is returned.
        connByName.setUrl(dbUrl);
        connByName.setAccount(dbUser);
        connByName.setPassword(dbPass);
        connByName.setDriver(dbDriver);
        if (dbUrl == null) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (connByName.getDbType() == null) {
            return null;
        } else if (connByName.getDbType().equalsIgnoreCase("mysql")) {
            String temp = dbUrl.split("\\?")[0];
            connByName.setDbName(temp.substring(temp.lastIndexOf("/") + 1));
        } else {
            DBInfo dbInfo = DBUtil.getDBInfo(childMergeServerVO.getServerName());
            connByName.setDbName(dbInfo.getFinalName());
            // For these four types the name from getDBInfo is replaced by the datasource user
            // name.
            if (connByName.getDbType().equalsIgnoreCase("pg") || connByName.getDbType().equalsIgnoreCase("oracle")
                || connByName.getDbType().equalsIgnoreCase("dm") || connByName.getDbType().equalsIgnoreCase("st")) {
                connByName.setDbName(dbUser);
            }
        }
        return connByName;
    }

    /**
     * Copies one connection into a DataSourceInfo, mapping account to username and dbName to
     * datasourceName.
     */
    private DataSourceInfo connectionDbToDataSourceInfo(ConnectionDb connectionDb) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo();
        dataSourceInfo.setDriver(connectionDb.getDriver());
        dataSourceInfo.setDatasourceName(connectionDb.getDbName());
        dataSourceInfo.setUsername(connectionDb.getAccount());
        dataSourceInfo.setPassword(connectionDb.getPassword());
        dataSourceInfo.setUrl(connectionDb.getUrl());
        return dataSourceInfo;
    }

    /**
     * 获取微服务在包里的数据库
     */
    public String getRawMainDB(MergeServerVO microServer) {
        // Returns main_db from the first live micro_server_raw row for the service, or null if
        // there is none. saveMicroServerBatch writes that column as a comma-joined list, so it can
        // hold several names.
        String sql = "select * from micro_server_raw where server_name=? and deleted=0;";
        List<Map<String, Object>> microServerRaw =
            jdbcTemplate.queryForList(sql, new Object[] {microServer.getServerName()});
        if (microServerRaw.size() == 0) {
            return null;
        }
        return (String)microServerRaw.get(0).get("main_db");
    }

    /**
     * 去除servers中与serverAndInclude相同的服务
     */
    public List<MergeServerVO> removeExtraItems(List<MergeServerVO> servers, List<MergeServerVO> serverAndInclude) {
        // Changes the passed list in place and returns that same list. An entry is dropped when
        // equalMergeServerVO matches it against any entry of serverAndInclude.
        for (Iterator<MergeServerVO> iterator = servers.iterator(); iterator.hasNext();) {
            MergeServerVO now = iterator.next();
            for (MergeServerVO before : serverAndInclude) {
                if (equalMergeServerVO(before, now)) {
                    iterator.remove();
                }
            }
        }

        return servers;
    }

    /**
     * Two entries match when they have the same name, both child lists are non-null and of equal
     * size, and each child name of m1 occurs among m2's children. Order is ignored, so {x,y}
     * matches {y,x}. Entries without child lists never match, not even themselves.
     */
    private boolean equalMergeServerVO(MergeServerVO m1, MergeServerVO m2) {
        if (m1.getServerName().equals(m2.getServerName())) {
            if (m1.getChildServer() != null && m2.getChildServer() != null
                && m1.getChildServer().size() == m2.getChildServer().size()) {
                int eqCount = 0;
                for (MergeServerVO child1 : m1.getChildServer()) {
                    for (MergeServerVO child2 : m2.getChildServer()) {
                        if (child1.getServerName().equals(child2.getServerName())) {
                            eqCount++;
                            break;
                        }
                    }
                }
                return eqCount == m1.getChildServer().size();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 开始刷微服务
     */
    public boolean realoadMicroServerData() {
        // Rebuilds micro_server_raw from the install description at SERVER_INSTALL. It throws if
        // the parsed map is null or empty. The table is dropped and recreated with micro_server's
        // structure, and then each relation is inserted with is_merge 0. The first failed insert
        // throws, and rows inserted before it remain.
        Map<String, ServerRelation> map = InstallUtil.parseServer(InstallConstant.SERVER_INSTALL);
        if (map == null || map.size() == 0) {
            throw new RuntimeException(InstallConstant.SERVER_INSTALL + "内容为空");
        }
        // The drop must come before the create; CREATE TABLE ... LIKE copies the column layout of
        // micro_server.
        List<String> sqls = new ArrayList<String>() {
            {
                add("drop table micro_server_raw;");
                add("create table micro_server_raw like micro_server;");
            }
        };
        for (String sql : sqls) {
            try {
                jdbcTemplate.execute(sql);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            ServerRelation sr = map.get(key);
            // Each relation is sent as its own one-element batch, so a failure points at a single
            // server.
            boolean b = saveMicroServerBatch(new ArrayList<ServerRelation>() {
                {
                    add(sr);
                }
            }, 0);
            if (!b) {
                throw new RuntimeException(InstallConstant.SERVER_INSTALL + "micro_server_raw更新失败");
            }
        }
        return true;
    }

    /**
     * Inserts one micro_server_raw row per relation and returns true when batchUpdate reports one
     * count per row. List fields such as data ids, main databases and front modules are stored
     * comma-joined. init_xmx must parse as a long, and the two flags must parse as ints, or a
     * NumberFormatException is thrown. Values are bound by position, so the 20 array items must
     * stay in the same order as the 20 columns in the insert.
     */
    private boolean saveMicroServerBatch(List<ServerRelation> serverRelationList, Integer isMerge) {
        List<Object[]> batchArgs = new ArrayList<>();
        for (ServerRelation serverRelation : serverRelationList) {
            // 处理依赖公用服务
            List<String> depentService = new ArrayList<>();
            List<String> publicServices = serverRelation.getRelianceOnPublicServices();
            // A dependency list counts only when it is non-empty and its first item is not blank,
            // so a list of [""] adds nothing. Public dependencies come before optional ones.
            if (ObjectUtils.isNotEmpty(publicServices)
                && StringUtils.isNotBlank(publicServices.get(0))) {
                depentService.addAll(publicServices);
            }
            // 处理依赖可选依赖
            List<String> optionalServices = serverRelation.getRelianceOnOptionalServices();
            if (ObjectUtils.isNotEmpty(optionalServices)
                && StringUtils.isNotBlank(optionalServices.get(0))) {
                depentService.addAll(optionalServices);
            }

            // Missing flags default to 0, and the default is written back onto the caller's
            // relation object.
            if (serverRelation.getIsEBAlone() == null) {
                serverRelation.setIsEBAlone("0");
            }

            if (serverRelation.getNeedCrossDb() == null) {
                serverRelation.setNeedCrossDb("0");
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            batchArgs.add(new Object[] {
                id, serverRelation.getServerName(), serverRelation.getProjectName(),
                String.join(",", serverRelation.getDataId()), serverRelation.getChineseName(),
                serverRelation.getDesc(), Long.valueOf(serverRelation.getInitXmx()), serverRelation.getModuleName(),
                serverRelation.getPackageName(), serverRelation.isNeed(),
                String.join(",", serverRelation.getMainDBName()), String.join(",", depentService),
                String.join(",", serverRelation.getFrontModule()), isMerge, serverRelation.getIfAllinone(),
                serverRelation.getAllinoneInstallationMode(), serverRelation.getTaskId(),
                serverRelation.getProjectType(), Integer.parseInt(serverRelation.getIsEBAlone()),
                Integer.parseInt(serverRelation.getNeedCrossDb())});

        }
        String sql =
            "insert into micro_server_raw (id, server_name, product_name, data_id, chinese_name, `desc`, init_xmx, module, package_name,is_need,main_db,dependent_service,front_module,is_merge,if_allinone,if_merge,task_id,project_type,is_eb_alone,cross_db) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Spring returns one update count per argument row, so this compares the number of rows,
        // not the counts in them.
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first live micro_server_raw row for the name as a column map, for example with
     * data_id, or null if none exists.
     */
    public Map<String, Object> queryMicroByServerName(String name) {
        String sql = "select * from micro_server_raw where deleted = 0 and  server_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[] {name});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * Returns distinct non-null data_id values, each possibly a comma-joined list.
     */
    public List<String> queryAllDataId() {
        String sql = "select distinct data_id from micro_server_raw where deleted = 0 and  data_id is not null";
        return jdbcTemplate.queryForList(sql, String.class);
    }

    /**
     * Works out which Nacos property files need database names rewritten, and caches the result
     * under split.server.prop.mapping.<taskId>. For a split-database task, each before parent's
     * source database is that of its first child with a stored database. Each child that now
     * stands alone with a different main database adds an entry under its data_id mapping the old
     * name to the new one. For example, P{x,y} with source db_main and a standalone x using db_x
     * gives {dataIdOfX: {db_main: db_x}}. The three fixed file names are added whether or not the
     * database is split.
     */
    public PropModifyMappingRs getPropModifyMappingRs(String taskId) {
        String propMappingsString = SplitConfigManager.getProp("split.server.prop.mapping." + taskId, null);
        PropModifyMappingRs rs;
        if (propMappingsString == null) {
            List<String> propFileNames = new ArrayList<>();
            Map<String, Map<String, String>> needModifyServerConfig = new HashMap<>();
            if (DBUtil.isSplitDB(taskId)) {
                SplitServerTaskStep splitServerTaskStep = new SplitServerTaskStep(taskId);
                List<MergeServerVO> beforeMergeServers = getBeforeSplitServerAndInclude(splitServerTaskStep, null);
                Map<String, DataSourceInfo> beforeServerDB = getBeforeServerDB(splitServerTaskStep);
                List<MergeServerVO> afterMergeServers = getAfterSplitServerAndInclude(splitServerTaskStep);
                Map<String, DataSourceInfo> afterServerDB =
                    SplitServerHelper.getInstance().getAfterServerDB(afterMergeServers, beforeServerDB);
                // Each before entry comes from getServerAndInclude, so its child list is never
                // null.
                for (MergeServerVO beforeMergeServer : beforeMergeServers) {
                    List<MergeServerVO> beforeIncludeServers = beforeMergeServer.getChildServer();
                    List<String> beforeIncludeServerName =
                        beforeIncludeServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
                    // Each before entry comes from getServerAndInclude and so has at least one
                    // child. The source database is that of its first child that has one stored.
                    DataSourceInfo sourceDB = getSourceDB(beforeIncludeServers, beforeServerDB);
                    List<MergeServerVO> needSplitServers =
                        afterMergeServers.stream()
                            .filter(
                                afterMergeServer -> beforeIncludeServerName.contains(afterMergeServer.getServerName()))
                            .collect(Collectors.toList());
                    // A before parent with no child that now stands alone needs no rewrite.
                    if (needSplitServers.size() == 0) {
                        continue;
                    }
                    List<String> needSplitServerNames = needSplitServers.stream().map(MergeServerVO::getServerName)
                        .collect(Collectors.toList());
                    for (String needSplitServerName : needSplitServerNames) {
                        // Map keys are unique, so this list holds at most one connection.
                        List<DataSourceInfo> afterSources = afterServerDB.entrySet().stream()
                            .filter(entry -> needSplitServerName.equals(entry.getKey())).map(Map.Entry::getValue)
                            .collect(Collectors.toList());
                        if (afterSources.size() != 0 && sourceDB != null && afterSources.get(0).getDatasourceName() != null
                            && !afterSources.get(0).getDatasourceName().equals(sourceDB.getDatasourceName())) {
                            Map<String, Object> microMap =
                                SplitServerHelper.getInstance().queryMicroByServerName(needSplitServerName);
                            String dataId = (String)microMap.get("data_id");
                            Map<String, String> dbMapping = new HashMap<>();
                            dbMapping.put(sourceDB.getDatasourceName(), afterSources.get(0).getDatasourceName());
                            // A later service with the same data_id replaces the earlier mapping.
                            // propFileNames is a list, so a data_id can be added more than once;
                            // getAllPropName removes the repeats.
                            needModifyServerConfig.put(dataId, dbMapping);
                            propFileNames.add(dataId);
                        }
                    }
                }
            }
            propFileNames.add("weaver.properties");
            propFileNames.add("weaver-metadata-dubbo-provider-simple.properties");
            propFileNames.add("weaver-metadata-dubbo-provider-full.properties");
            rs = new PropModifyMappingRs(propFileNames, needModifyServerConfig);
            SplitConfigManager.setProp("split.server.prop.mapping." + taskId, JSON.toJSONString(rs));
        } else {
            rs = JSON.parseObject(propMappingsString, PropModifyMappingRs.class);
        }
        return rs;
    }

    /**
     * Builds the per-server split plan and caches it under split.server.mapping.<taskId>. For each
     * before parent, every child that now stands alone yields a record with its own name as
     * afterParentName, the parent as beforeParentName, the source database, and its after
     * database. An after entry with the parent's name yields one record with null parent names.
     * isSplit is true in every record, and isSplitDB comes from DBUtil.isSplitDB, which is queried
     * once per before parent.
     */
    public List<SplitServerInfo> getSplitServerMappingRs(String taskId) {
        String splitServerInfoString = SplitConfigManager.getProp("split.server.mapping." + taskId, null);
        List<SplitServerInfo> rs = new ArrayList<>();
        if (splitServerInfoString == null) {
            SplitServerTaskStep splitServerTaskStep = new SplitServerTaskStep(taskId);
            List<MergeServerVO> beforeMergeServers =
                SplitServerHelper.getInstance().getBeforeSplitServerAndInclude(splitServerTaskStep, null);
            Map<String, DataSourceInfo> beforeServerDB =
                SplitServerHelper.getInstance().getBeforeServerDB(splitServerTaskStep);
            List<MergeServerVO> afterMergeServers =
                SplitServerHelper.getInstance().getAfterSplitServerAndInclude(splitServerTaskStep);
            Map<String, DataSourceInfo> afterServerDB =
                SplitServerHelper.getInstance().getAfterServerDB(afterMergeServers, beforeServerDB);
            for (MergeServerVO beforeMergeServer : beforeMergeServers) {
                List<MergeServerVO> beforeIncludeServers = beforeMergeServer.getChildServer();
                List<String> beforeIncludeServerName =
                    beforeIncludeServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
                DataSourceInfo sourceDB = getSourceDB(beforeIncludeServers, beforeServerDB);
                List<MergeServerVO> needSplitServers =
                    afterMergeServers.stream()
                        .filter(afterMergeServer -> beforeIncludeServerName.contains(afterMergeServer.getServerName()))
                        .collect(Collectors.toList());
                // These are after entries that keep the before parent's name, meaning the parent
                // still exists after the split.
                List<MergeServerVO> splitMergeServers =
                    afterMergeServers.stream()
                        .filter(
                            afterMergeServer -> beforeMergeServer.getServerName().equals(afterMergeServer.getServerName()))
                        .collect(Collectors.toList());
                boolean splitDB = DBUtil.isSplitDB(splitServerTaskStep.getTaskId());
                if (needSplitServers.size() > 0) {
                    rs.addAll(needSplitServers.stream()
                        .map(mergeServerVO -> new SplitServerInfo(mergeServerVO.getServerName(),
                            beforeMergeServer.getServerName(), mergeServerVO.getServerName(), true, splitDB,
                            sourceDB == null ? null : sourceDB.getDatasourceName(), afterServerDB.get(mergeServerVO.getServerName()).getDatasourceName()))
                        .collect(Collectors.toList()));
                }
                if (splitMergeServers.size() > 0) {
                    rs.addAll(splitMergeServers.stream().map(mergeServerVO -> {
                        List<String> childs =
                            mergeServerVO.getChildServer().stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
                        List<DataSourceInfo> dbs =
                            afterServerDB.entrySet().stream().filter(entry -> childs.contains(entry.getKey()))
                                .map(Map.Entry::getValue).filter(dataSourceInfo -> dataSourceInfo.getUrl() != null)
                                .collect(Collectors.toList());
                        return new SplitServerInfo(mergeServerVO.getServerName(), null, null, true, splitDB,
                            sourceDB == null ? null : sourceDB.getDatasourceName(), dbs.size() > 0 ? dbs.get(0).getDatasourceName() : null);
                    }).collect(Collectors.toList()));
                }

            }
            SplitConfigManager.setProp("split.server.mapping." + taskId, JSON.toJSONString(rs));
        } else {
            rs = JSON.parseArray(splitServerInfoString, SplitServerInfo.class);
        }
        return rs;
    }

    /**
     * Returns the union of the mapping's file names and the file names found in the
     * ECOLOGY_SERVICE directory, with repeats removed and in no set order. File.list returns null
     * when the path is not a readable directory, which is logged and then thrown as BaseException
     * 500.
     */
    public List<String> getAllPropName(String taskId) {
        PropModifyMappingRs propModifyMappingRs =
            SplitServerHelper.getInstance().getPropModifyMappingRs(taskId);
        Set<String> tmp = new HashSet<>(propModifyMappingRs.propFileNames);
        File file = new File(InstallConstant.ECOLOGY_SERVICE);
        String[] list = file.list();
        if (list == null) {
            LogUtil.writeLog("nacos_push", "", InstallConstant.ECOLOGY_SERVICE + "下没有配置文件，请确认");
            throw new BaseException("500", InstallConstant.ECOLOGY_SERVICE + "下没有配置文件，请确认");
        }
        List<String> fileList = Arrays.asList(list);
        tmp.addAll(fileList);
        return new ArrayList<>(tmp);
    }

    /**
     * Result of getPropModifyMappingRs. propFileNames lists the data_ids whose database names
     * change plus three fixed property files. needModifyServerConfig maps each data_id to a single
     * pair of source database name and after database name.
     */
    public static class PropModifyMappingRs {
        public final List<String> propFileNames;
        public final Map<String, Map<String, String>> needModifyServerConfig;

        public PropModifyMappingRs(List<String> propFileNames,
            Map<String, Map<String, String>> needModifyServerConfig) {
            this.propFileNames = propFileNames;
            this.needModifyServerConfig = needModifyServerConfig;
        }
    }

    public static class SplitServerInfo {

        /**
         * The positional arguments follow the field order below. getSplitServerMappingRs fills a
         * split child's afterParentName with the child's own name.
         */
        public SplitServerInfo(String serverName, String beforeParentName, String afterParentName, boolean isSplit,
            boolean isSplitDB, String beforeDbName, String afterDbName) {
            this.serverName = serverName;
            this.beforeParentName = beforeParentName;
            this.afterParentName = afterParentName;
            this.isSplit = isSplit;
            this.isSplitDB = isSplitDB;
            this.beforeDbName = beforeDbName;
            this.afterDbName = afterDbName;
        }

        public String serverName; // 微服务名称
        public String beforeParentName; // 父服务名称，如果本身就是父服务，则无
        public String afterParentName; // 拆分后父服务名称，如果本身就是父服务，则无
        public boolean isSplit; // 是否拆分
        public boolean isSplitDB; // 是否拆库
        public String beforeDbName; // 拆分前数据库名称
        public String afterDbName; // 拆分后数据库名称
    }
}
