/*
 * Works out how services are regrouped during a remerge task, which databases they use before and
 * after, which config files must change, and then pushes those files to Nacos. It is a lazily
 * created singleton, and its results are cached as JSON on the current RemergeServerTaskStep,
 * which RemergeServerTaskManager persists through updateTask. Most getters compute their value
 * only when that cached field is null and parse it on later calls, so results stay fixed for the
 * task. Call order matters: the before groupings and setBeforeServerDB must run before
 * getRemergeServerMap, because that method also reads the stored after servers and after DBs.
 * getPropModifyMappingRs builds on getRemergeServerMap, and pushRemergeNacos builds on
 * getPropModifyMappingRs. It can also rebuild the micro_server_raw table from the install
 * definition file.
 */
package weaver.monitor.rule.common.ui.services.remerge.helper;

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

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.remerge.MergeServerVO;
import weaver.monitor.rule.common.entity.remerge.RemergeServerMap;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.entity.remerge.RemergeSplitDbRule;
import weaver.monitor.rule.common.mapper.RemergeSplitDbRuleMapper;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Singleton helper built through the holder idiom. The Spring beans and the ServerInfoManager
 * instance are read once, from field initializers, when the single instance is created.
 */
public class RemergeServerHelper {

    /**
     * Writes to the dedicated remerge-server log, so remerge steps can be followed apart from
     * other monitor logs.
     */
    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);
    /**
     * Resolved from the Spring context when the singleton is created, so the context must be ready
     * before the first getInstance call.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Used only to turn a parent server name into a server id for the Nacos database lookup.
     */
    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    private RemergeServerHelper() {
    }

    /**
     * The JVM creates HOLDER when this nested class is first loaded, so the instance is built
     * lazily and only once, with no explicit locking.
     */
    private static class RemergeServerHelperHolder {
        private static final RemergeServerHelper HOLDER = new RemergeServerHelper();
    }

    public static RemergeServerHelper getInstance() {
        return RemergeServerHelperHolder.HOLDER;
    }

    /**
     * Declared after the constructor but initialized with the other fields during construction. It
     * backs getRemergeSplitRules.
     */
    private RemergeSplitDbRuleMapper remergeSplitDbRuleMapper = SpringContextUtil.getBean(RemergeSplitDbRuleMapper.class);

    /**
     * Returns the server groupings as they stood before the remerge. On the first call it queries
     * them from the comma-separated beforeIds, caches them as JSON on the task step and persists
     * the task. Later calls only parse that cache, so changes made afterwards in server_machine or
     * merge_module are not seen.
     */
    public List<MergeServerVO> getBeforeRemergeServerAndInclude() {
        RemergeServerTaskStep remergeServerTask = RemergeServerTaskManager.getRemergeServerTaskStep();
        if (remergeServerTask.getBeforeServers() == null) {
            String idss = remergeServerTask.getBeforeIds();
            // Wrapped in an ArrayList so the list can change size; for example "id1,id2" gives two
            // ids, one per SQL placeholder.
            List<String> idList = new ArrayList<>(Arrays.asList(idss.split(",")));
            logger.info("查重组前 组合服务id:{}", idList);
            List<MergeServerVO> beforeServers = getServerAndInclude(idList);
            remergeServerTask.setBeforeServers(JSON.toJSONString(beforeServers));
            RemergeServerTaskManager.getInstance().updateTask();
            return beforeServers;
        } else {
            String beforeServers = remergeServerTask.getBeforeServers();
            return JSONObject.parseArray(beforeServers, MergeServerVO.class);
        }

    }

    /**
     * Reads the given server_machine rows together with the services each merged server includes
     * (from merge_module) and the display names (from micro_server), then folds the flat rows into
     * a parent-to-children tree. The IN clause gets one "?" per id through nCopies, so 3 ids give
     * "?,?,?", with the values bound from ids.toArray().
     */
    private List<MergeServerVO> getServerAndInclude(List<String> ids) {
        List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList(String.format("" +
                "SELECT smmm.*,ms.chinese_name " +
                "FROM" +
                "(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
                "FROM server_machine sm " +
                "LEFT JOIN merge_module mm ON sm.server_name = mm.service_name " +
                "WHERE sm.id in (%s) and sm.deleted=0 and (mm.deleted is null or  mm.deleted=0 )) AS smmm " +
                "LEFT JOIN (" +
                "SELECT server_name, chinese_name FROM micro_server where is_merge=0 " +
                "GROUP BY server_name, chinese_name " +
                ") ms  ON (smmm.service_include = ms.server_name or smmm.server_name = ms.server_name) " +
                "" +
                " GROUP BY service_include,chinese_name,mmId", String.join(",", Collections.nCopies(ids.size(), "?"))),
                ids.toArray());


        // Each result row names one parent server and at most one included service, so a merged
        // server comes back as several rows that are folded into one entry here.
        List<MergeServerVO> mergeServerMachines = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            // A child entry is built for every row, but it is kept only when service_include is
            // non-null; the LEFT JOIN leaves it null for a server with no merge_module match.
            MergeServerVO childMergeServerMachine = MergeServerVO.builder()
                    .id(UUID.randomUUID().toString())
                    .serverName(((String) serverAndInclude.get("service_include")))
                    .chineseName(((String) serverAndInclude.get("chinese_name")))
                    .taskId(((String) serverAndInclude.get("task_id")))
                    .isChild(true)
                    .childServer(null)
                    .build();

            // Display name for the parent: the module name if the row has one, otherwise the
            // micro_server Chinese name, otherwise the raw server name.
            String chineseName;
            if (serverAndInclude.get("module_name") == null) {
                if (serverAndInclude.get("chinese_name") == null) {
                    chineseName = ((String) serverAndInclude.get("server_name"));
                } else {
                    chineseName = ((String) serverAndInclude.get("chinese_name"));
                }
            } else {
                chineseName = ((String) serverAndInclude.get("module_name"));
            }

            // A row with no included service makes a standalone server, which is flagged
            // isChild=true and gets an empty child list.
            MergeServerVO parentMergeServerMachine = MergeServerVO.builder()
                    .id(UUID.randomUUID().toString())
                    .serverName(((String) serverAndInclude.get("server_name")))
                    .chineseName(chineseName)
                    .taskId(((String) serverAndInclude.get("task_id")))
                    .isChild(childMergeServerMachine.getServerName() == null)
                    .childServer(new ArrayList<>())
                    .build();

            // Linear search for a parent already created from an earlier row. If one exists, the
            // child is attached to it and this row's parent object is discarded, so rows of the
            // same server_name end up under a single entry.
            boolean hasParent = false;
            for (MergeServerVO mergeServerVO : mergeServerMachines) {
                if (serverAndInclude.get("server_name").equals(mergeServerVO.getServerName())) {
                    if (childMergeServerMachine.getServerName() != null) {
                        mergeServerVO.addChildServer(childMergeServerMachine);
                    }

                    hasParent = true;
                    break;
                }
            }

            // The first row seen for a server_name creates its entry, so the output order follows
            // the query's row order.
            if (!hasParent) {
                if (childMergeServerMachine.getServerName() != null) {
                    parentMergeServerMachine.addChildServer(childMergeServerMachine);
                }

                mergeServerMachines.add(parentMergeServerMachine);
            }
        }
        // Fills dbName and dbHost on each top-level entry and on its children before the list is
        // returned and cached.
        for (MergeServerVO mergeServerMachine : mergeServerMachines) {
            setNowServerDB(mergeServerMachine);
        }
        return mergeServerMachines;

    }

    /**
     * 去除没有子的服务
     *
     * @param servers
     */
    public List<MergeServerVO> filterMergeServers(List<MergeServerVO> servers) {
        List<MergeServerVO> mergeServerVOS = new ArrayList<>();
        for (MergeServerVO mergeServerVO : servers) {
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() != 0) {
                mergeServerVOS.add(mergeServerVO);
            }
        }
        return mergeServerVOS;
    }

    /**
     * Removes in place, from servers, every entry that equalMergeServerVO matches against some
     * entry of serverAndInclude, and returns that same list object.
     */
    public List<MergeServerVO> removeExtraItems(List<MergeServerVO> servers, List<MergeServerVO> serverAndInclude) {
        Iterator<MergeServerVO> iterator = servers.iterator();
        while (iterator.hasNext()) {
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
     * Two entries match when their server names are equal and, if m2 has children, both have the
     * same number of children and each child name of m1 occurs among m2's children, in any order.
     * For example, parent P with [x,y] matches P with [y,x]. When m2 has no children, a matching
     * name alone is enough.
     */
    private boolean equalMergeServerVO(MergeServerVO m1, MergeServerVO m2) {
        if (m1.getServerName().equals(m2.getServerName())) {
            if (m2.getChildServer() != null && m2.getChildServer().size() != 0) {
                if (m1.getChildServer().size() != m2.getChildServer().size()) {
                    return false;
                }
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
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the after-remerge groupings stored on the task step; this method never computes them
     * itself.
     */
    public List<MergeServerVO> getAfterRemergeServerAndInclude() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String afterServersString = remergeServerTaskStep.getAfterServers();
        return JSONObject.parseArray(afterServersString, MergeServerVO.class);
    }

    /**
     * Works out, once per task, which Nacos config files must be rewritten and which database name
     * each must change from and to. Only services whose DB is remerged and whose before and after
     * DB names differ (ignoring case) contribute. The service's data_id in micro_server_raw is a
     * comma list of config file names, and each file gets a {beforeDb: afterDb} map. The result is
     * cached as JSON on the task step.
     */
    public PropModifyMappingRs getPropModifyMappingRs() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String propMappingsString = remergeServerTaskStep.getConfigMapping();
        PropModifyMappingRs rs;
        if (propMappingsString == null) {
            List<String> propFileNames = new ArrayList<>();
            Map<String, Map<String, String>> needModifyServerConfig = new HashMap<>();
            List<RemergeServerMap> remergeServerMaps = getRemergeServerMap();
            for (RemergeServerMap remergeServerMap : remergeServerMaps) {
                if (remergeServerMap.isRemergeDB()) {
                    if (!StringUtils.equalsIgnoreCase(remergeServerMap.getBeforeDbName(), remergeServerMap.getAfterDbName())) {
                        // The service must have a live row in micro_server_raw; that row's data_id
                        // column is read right away.
                        Map<String, Object> microMap = queryMicroByServerName(remergeServerMap.getServerName());
                        String dataId = ((String) microMap.get("data_id"));
                        for (String s : dataId.split(",")) {
                            Map<String, String> dbMapping = new HashMap<>();
                            dbMapping.put(remergeServerMap.getBeforeDbName(), remergeServerMap.getAfterDbName());
                            // A later service that shares a data id replaces the earlier map for
                            // it, while propFileNames keeps every occurrence, so it can hold
                            // duplicates. For example, data_id "a.properties,b.properties" with
                            // db1 to db2 gives both files {db1: db2}.
                            needModifyServerConfig.put(s, dbMapping);
                            propFileNames.add(s);
                        }
                    }
                }
            }
            // These three shared files are always included in the push list, whether or not any
            // service changed DB.
            propFileNames.add("weaver.properties");
            propFileNames.add("weaver-metadata-dubbo-provider-simple.properties");
            propFileNames.add("weaver-metadata-dubbo-provider-full.properties");
            rs = new PropModifyMappingRs(propFileNames, needModifyServerConfig);
            remergeServerTaskStep.setConfigMapping(JSON.toJSONString(rs));
            RemergeServerTaskManager.getInstance().updateTask();
        } else {
            rs = JSON.parseObject(propMappingsString, PropModifyMappingRs.class);
        }
        return rs;
    }

    /**
     * Captures the database of every pre-remerge service and stores it as JSON in beforeDbs. This
     * must run before getBeforeServerDB or getRemergeServerMap, which parse that field.
     */
    public void setBeforeServerDB() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        List<MergeServerVO> beforeMergeServers = getBeforeRemergeServerAndInclude();
        Map<String, DataSourceInfo> serverDb = getNowServerDB(beforeMergeServers);
        remergeServerTaskStep.setBeforeDbs(JSON.toJSONString(serverDb));
        RemergeServerTaskManager.getInstance().updateTask();
    }

    /**
     * Builds a map from service name to data source. For a merged server, each child is resolved
     * and keyed by the child's name, and the parent itself gets no entry. A standalone server is
     * keyed by its own name. Services for which getDetailConnectionDb returns null are left out of
     * the map.
     */
    public Map<String, DataSourceInfo> getNowServerDB(List<MergeServerVO> mergeServers) {
        Map<String, DataSourceInfo> rs = new HashMap<>();
        for (MergeServerVO mergeServerVO : mergeServers) {
            String parentServerName = mergeServerVO.getServerName();
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                List<MergeServerVO> childServers = mergeServerVO.getChildServer();
                for (MergeServerVO childMergeServerVO : childServers) {
                    String taskId = childMergeServerVO.getTaskId();
                    ConnectionDb connByName = getDetailConnectionDb(parentServerName, childMergeServerVO, taskId);
                    if (connByName == null) continue;
                    rs.put(childMergeServerVO.getServerName(), connectionDbToDataSourceInfo(connByName));
                }
            } else {
                String taskId = mergeServerVO.getTaskId();
                ConnectionDb connByName = getDetailConnectionDb(parentServerName, mergeServerVO, taskId);
                if (connByName == null) continue;
                rs.put(parentServerName, connectionDbToDataSourceInfo(connByName));
            }
        }
        return rs;
    }

    /**
     * Writes the DB name and "ip:port" host onto the entry. For a merged server, the first child
     * whose connection resolves provides the DB for the parent and for every child, and the loop
     * stops there; if none resolves, nothing is set.
     */
    public void setNowServerDB(MergeServerVO mergeServer) {
        String parentServerName = mergeServer.getServerName();

        if (mergeServer.getChildServer() != null && mergeServer.getChildServer().size() > 0) {
            List<MergeServerVO> childServers = mergeServer.getChildServer();
            for (MergeServerVO childMergeServerVO : childServers) {
                String taskId = childMergeServerVO.getTaskId();
                ConnectionDb connByName = getDetailConnectionDb(parentServerName, childMergeServerVO, taskId);
                if (connByName == null) continue;
                // This is the same list being iterated, so every child, including ones not yet
                // tried, gets this connection's DB.
                List<MergeServerVO> childServer = mergeServer.getChildServer();
                for (MergeServerVO vo : childServer) {
                    vo.setDbName(connByName.getDbName());
                    vo.setDbHost(connByName.getIp() + ":" + connByName.getPort());
                }
                //父
                mergeServer.setDbName(connByName.getDbName());
                mergeServer.setDbHost(connByName.getIp() + ":" + connByName.getPort());
                mergeServer.setChildServer(childServer);
                break;
            }
        } else {
            String taskId = mergeServer.getTaskId();
            ConnectionDb connByName = getDetailConnectionDb(parentServerName, mergeServer, taskId);
            if (connByName == null) return;
            mergeServer.setDbName(connByName.getDbName());
            mergeServer.setDbHost(connByName.getIp() + ":" + connByName.getPort());
        }
    }

    /**
     * Resolves the live database connection of a service. It returns null for a fixed set of
     * excluded service names, when Nacos has no URL, or when no dbtype is set. Account, password,
     * driver, URL and type come from the Nacos DB config of the parent server and overwrite what
     * DBUtil.getConnByName returned for the parent and task. The DB name is parsed from the URL
     * for MySQL and taken from DBInfo or the username for the other types.
     */
    private ConnectionDb getDetailConnectionDb(String parentServerName, MergeServerVO childMergeServerVO, String taskId) {
        // These excluded service names skip the DB lookup entirely, and each skip is logged.
        if (childMergeServerVO.getServerName().equals("weaver-esearch-data-service")
                || childMergeServerVO.getServerName().equals("weaver-esearch-search-service")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-framework-configcenter-proxy-service")
                || childMergeServerVO.getServerName().equals("weaver-framework-registrycenter-proxy-service")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-data-sync-app")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-intunifyauth-backserver")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-file-audio-video-service")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (childMergeServerVO.getServerName().equals("weaver-serverless")) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        ConnectionDb connByName = DBUtil.getConnByName(parentServerName, taskId);
        Map<String, String> rq = new HashMap<>();
        // Uses the id of the first server info registered under the parent name, so at least one
        // entry must exist for that name.
        rq.put("serverId", serverInfoManager.getServerInfosByServerName(parentServerName).get(0).getId());

        Map<String, String> db = null;
        // Any failure of the Nacos lookup becomes a BaseException with code "500", and the cause
        // is not attached.
        try {
            db = UpDBUtils.getNacosDbConfig(rq);
        } catch (Exception e) {
            throw new BaseException("500", "nacos查询数据库错误");
        }

        connByName.setUrl(db.get("url"));
        connByName.setAccount(db.get("username"));
        connByName.setPassword(db.get("password"));
        connByName.setDriver(db.get("driver"));
        connByName.setDbType(db.get("dbtype"));
        // The Nacos values are copied onto connByName before this check, but when url is null the
        // object is dropped and null is returned.
        if (db.get("url") == null) {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
            return null;
        }
        if (connByName.getDbType() == null) {
            return null;
        }
        if (connByName.getDbType().equalsIgnoreCase("mysql")) {
            String temp = db.get("url").split("\\?")[0];
            connByName.setDbName(temp.substring(temp.lastIndexOf("/") + 1));
            String ip = AppDbUtils.getDbIp(db.get("url"), "mysql");
            int dbPort = AppDbUtils.getDbPort(db.get("url"), ip);
            connByName.setIp(ip);
            connByName.setPort(dbPort);

        } else {
            // For types other than MySQL, the DB name starts as the final name from DBInfo for the
            // child service. For pg, oracle, dm and st it is replaced by the configured username.
            DBInfo dbInfo = DBUtil.getDBInfo(childMergeServerVO.getServerName());
            connByName.setDbName(dbInfo.getFinalName());
            if (connByName.getDbType().equalsIgnoreCase("pg") || connByName.getDbType().equalsIgnoreCase("oracle") || connByName.getDbType().equalsIgnoreCase("dm") || connByName.getDbType().equalsIgnoreCase("st")) {
                connByName.setDbName(db.get("username"));
            }
        }
        return connByName;
    }

    /**
     * Copies only driver, DB name (as datasourceName), account, password and URL; ip, port and
     * dbType are not carried into DataSourceInfo.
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
     * Parses the beforeDbs JSON written by setBeforeServerDB. fastjson gives each nested value as
     * a JSONObject, which is serialized again and parsed into DataSourceInfo.
     */
    public Map<String, DataSourceInfo> getBeforeServerDB() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        Map<String, DataSourceInfo> rs = new HashMap<>();

        String beforeDbString = remergeServerTaskStep.getBeforeDbs();

        // Needs beforeDbs to have been stored; each key is a service name as produced by
        // getNowServerDB.
        Map<String, Object> temp = JSON.parseObject(beforeDbString, Map.class);
        for (String key : temp.keySet()) {
            JSONObject dsiJson = (JSONObject) temp.get(key);
            DataSourceInfo dsi = JSON.parseObject(dsiJson.toJSONString(), DataSourceInfo.class);
            rs.put(key, dsi);
        }
        return rs;
    }

    /**
     * Same parsing as getBeforeServerDB, but for afterDbs, which this class reads and never
     * writes.
     */
    public Map<String, DataSourceInfo> getAfterServerDB() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        Map<String, DataSourceInfo> rs = new HashMap<>();
        String afterDbString = remergeServerTaskStep.getAfterDbs();

        Map<String, Object> temp = JSON.parseObject(afterDbString, Map.class);
        for (String key : temp.keySet()) {
            JSONObject dsiJson = (JSONObject) temp.get(key);
            DataSourceInfo dsi = JSON.parseObject(dsiJson.toJSONString(), DataSourceInfo.class);
            rs.put(key, dsi);
        }
        return rs;
    }

    /**
     * Returns main_db from the first non-deleted micro_server_raw row for the service, or null
     * when there is none.
     */
    public String getRawMainDB(String serverName) {
        String sql = "select * from micro_server_raw where server_name=? and deleted=0;";
        List<Map<String, Object>> microServerRaw = jdbcTemplate.queryForList(sql, new Object[]{serverName});
        if (microServerRaw.size() == 0) {
            return null;
        } else {
            return (String) microServerRaw.get(0).get("main_db");
        }
    }

    /**
     * Returns the whole first non-deleted micro_server_raw row for the name, or null when there
     * are no rows.
     */
    public Map<String, Object> queryMicroByServerName(String name) {
        String sql = "select * from micro_server_raw where deleted = 0 and  server_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{name});
        if (maps == null || maps.size() == 0) return null;
        return maps.get(0);
    }

    /**
     * Rebuilds micro_server_raw from the install definition file: it drops the table, recreates it
     * and inserts one row per server definition with is_merge set to 0. An empty or unparsable
     * definition raises RuntimeException before anything is dropped. The only normal return value
     * is true; any failed insert throws instead.
     */
    public boolean realoadMicroServerData() {
        Map<String, ServerRelation> map = InstallUtil.parseServer(InstallConstant.SERVER_INSTALL);
        if (map == null || map.size() == 0) {
            throw new RuntimeException(InstallConstant.SERVER_INSTALL + "内容为空");
        } else {

            // Double-brace initialization; the list holds the drop first and then the create, and
            // they run in that order.
            List<String> sqls = new ArrayList<String>() {{
                add("drop table micro_server_raw;");
                // H2 gets an explicit column list. Other databases copy micro_server's structure
                // with CREATE TABLE ... LIKE.
                if (JdbcTemplateUtil.DataBaseName.isH2()) {
                    add("create table micro_server_raw\n" +
                            "(\n" +
                            "    id                varchar(100)                          null,\n" +
                            "    server_name       varchar(100)                          null,\n" +
                            "    product_name      varchar(100)                          null,\n" +
                            "    chinese_name      varchar(200)                          null,\n" +
                            "    package_name      varchar(100)                          null,\n" +
                            "    `group`           varchar(50) default 'DEFAULT_GROUP'   null,\n" +
                            "    data_id           varchar(255)                          null,\n" +
                            "    `desc`            varchar(2000)                         null,\n" +
                            "    init_xmx          bigint                                null,\n" +
                            "    module            varchar(200)                          null,\n" +
                            "    create_time       datetime    default CURRENT_TIMESTAMP null,\n" +
                            "    update_time       datetime    default CURRENT_TIMESTAMP null,\n" +
                            "    deleted           int         default 0                 null,\n" +
                            "    main_db           varchar(64)                           null,\n" +
                            "    is_need           int                                   null,\n" +
                            "    dependent_service varchar(255)                          null,\n" +
                            "    front_module      varchar(255)                          null,\n" +
                            "    is_merge          int         default 0                 null,\n" +
                            "    if_allinone       varchar(50)                           null,\n" +
                            "    if_merge          varchar(50)                           null,\n" +
                            "    task_id           varchar(100)                          null,\n" +
                            "    include_eb        int         default 0                 not null comment '是否是EB独立部署服务 0 否 1是',\n" +
                            "    project_type      varchar(50)                           null comment '项目类型 special 专项服务 normal 普通服务',\n" +
                            "    cross_db          int         default 0                 null comment '是否需要跨库 0 不需要 1 需要',\n" +
                            "    is_eb_alone       int         default 0                 null comment '是否属于可以进行eb独立部署的服务'\n" +
                            ")");
                } else {
                    add("create table micro_server_raw like micro_server;");
                }
            }};
            // Each DDL statement runs on its own. A DataAccessException is printed and skipped, so
            // a failed drop, for example when the table is absent, still lets the create run.
            for (String sql : sqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }

            // Each definition is inserted in its own one-element batch. A failure throws, and rows
            // inserted before it are not removed by this method.
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                ServerRelation sr = map.get(key);
                boolean b = saveMicroServerBatch(new ArrayList<ServerRelation>() {{
                    add(sr);
                }}, 0);
                if (!b) {
                    throw new RuntimeException(InstallConstant.SERVER_INSTALL + "micro_server_raw更新失败");
                }

            }
            return true;
        }
    }

    /**
     * Inserts one row per ServerRelation in a single JDBC batch and returns true when batchUpdate
     * reports one result per argument array. dependent_service joins the public and then the
     * optional dependencies with commas. A missing isEBAlone or needCrossDb is set to "0" on the
     * passed object before it is parsed to int.
     */
    private boolean saveMicroServerBatch(List<ServerRelation> serverRelationList, Integer isMerge) {
        List<Object[]> batchArgs = new ArrayList<>();

        for (ServerRelation serverRelation : serverRelationList) {

            List<String> depentService = new ArrayList<>();
            List<String> publicServices = serverRelation.getRelianceOnPublicServices();
            // A dependency list is used only when it is not empty and its first entry is not
            // blank.
            if (ObjectUtils.isNotEmpty(publicServices) && StringUtils.isNotBlank(publicServices.get(0))) {
                depentService.addAll(publicServices);
            }

            List<String> optionalServices = serverRelation.getRelianceOnOptionalServices();
            if (ObjectUtils.isNotEmpty(optionalServices) && StringUtils.isNotBlank(optionalServices.get(0))) {
                depentService.addAll(optionalServices);
            }
            if (serverRelation.getIsEBAlone() == null) {
                serverRelation.setIsEBAlone("0");
            }
            if (serverRelation.getNeedCrossDb() == null) {
                serverRelation.setNeedCrossDb("0");
            }
            // A random UUID with its dashes removed, giving a 32-character id.
            String id = UUID.randomUUID().toString().replace("-", "");
            // The order of values must match the column list of the insert statement, where
            // data_id comes before chinese_name. List fields are joined with commas, so data ids
            // ["a","b"] are stored as "a,b".
            batchArgs.add(new Object[]{
                    id
                    , serverRelation.getServerName()
                    , serverRelation.getProjectName()
                    , String.join(",", serverRelation.getDataId())
                    , serverRelation.getChineseName()
                    , serverRelation.getDesc()
                    , Long.valueOf(serverRelation.getInitXmx())
                    , serverRelation.getModuleName()
                    , serverRelation.getPackageName()
                    , serverRelation.isNeed()
                    , String.join(",", serverRelation.getMainDBName())
                    , String.join(",", depentService)
                    , String.join(",", serverRelation.getFrontModule())
                    , isMerge
                    , serverRelation.getIfAllinone()
                    , serverRelation.getAllinoneInstallationMode()
                    , serverRelation.getTaskId()
                    , serverRelation.getProjectType()
                    , Integer.parseInt(serverRelation.getIsEBAlone())
                    , Integer.parseInt(serverRelation.getNeedCrossDb())
            });
        }
        String sql = "insert into micro_server_raw (id, server_name, product_name, data_id, chinese_name, `desc`, init_xmx, module, package_name,is_need,main_db,dependent_service,front_module,is_merge,if_allinone,if_merge,task_id,project_type,is_eb_alone,cross_db) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // batchUpdate returns one update count per argument array; only the array length is
        // compared, not the counts in it.
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) {
            return true;
        }
        return false;
    }

    /**
     * Classifies, once per task, every service that moves between groupings. A split is a child of
     * a merged server that becomes standalone. A fusion is a service that was top-level before and
     * becomes a child. A remerge is a child that moves to a different parent. Each entry records
     * the before and after parents and DB names, main_db, and remergeDB, which is true when the DB
     * names differ (compared with case). Before servers, beforeDbs, after servers and afterDbs
     * must all be available. The list is cached as JSON on the task step.
     */
    public List<RemergeServerMap> getRemergeServerMap() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String remergeServerMapString = remergeServerTaskStep.getRemergeServerMaps();
        List<RemergeServerMap> rs = new ArrayList<>();
        if (remergeServerMapString == null) {
            List<MergeServerVO> beforeServers = getBeforeRemergeServerAndInclude();
            List<String> beforeServerNames = beforeServers.stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
            Map<String, DataSourceInfo> beforeServerDBs = getBeforeServerDB();
            List<MergeServerVO> afterServers = getAfterRemergeServerAndInclude();
            Map<String, DataSourceInfo> afterServerDBs = getInstance().getAfterServerDB();

            //需要判断合并服务与拆分服务
            for (MergeServerVO afterServer : afterServers) {
                // A standalone server after the remerge is either unchanged (it was also top-level
                // before) or split out of a merged parent.
                if (afterServer.getChildServer() == null || afterServer.getChildServer().size() == 0) {
                    //重组前与重组后都无重组
                    if (beforeServerNames.contains(afterServer.getServerName())) continue;

                    //重组前有,重组后无
                    for (MergeServerVO beforeRemergeServer : beforeServers) {
                        List<String> childServerNames = beforeRemergeServer.getChildServer().stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
                        if (!childServerNames.contains(afterServer.getServerName())) continue;
                        // The before DB is the data source of the first child of that old group
                        // that has a non-null URL. get(0) throws if no child of the group has one.
                        DataSourceInfo beforeSourceDB = beforeServerDBs.entrySet()
                                .stream()
                                .filter(entry -> childServerNames.contains(entry.getKey()))
                                .map(Map.Entry::getValue)
                                .filter(dataSourceInfo -> dataSourceInfo.getUrl() != null)
                                .collect(Collectors.toList())
                                .get(0);
                        // The after DB is looked up by the service's own name, since it is now
                        // standalone and keyed under its own name.
                        DataSourceInfo afterSourceDB = afterServerDBs.get(afterServer.getServerName());
                        if (childServerNames.contains(afterServer.getServerName())) {
                            String mainDb = getRawMainDB(afterServer.getServerName());
                            //需要拆分处理
                            RemergeServerMap build = RemergeServerMap.builder()
                                    .serverName(afterServer.getServerName())
                                    .isRemerge(false)
                                    .isSplit(true)
                                    .isFusion(false)
                                    .beforeParentName(beforeRemergeServer.getServerName())
                                    .afterParentName(null)
                                    .beforeDbName(beforeSourceDB.getDatasourceName())
                                    .afterDbName(afterSourceDB.getDatasourceName())
                                    .mainDb(mainDb)
                                    .remergeDB(!beforeSourceDB.getDatasourceName()
                                            .equals(afterSourceDB.getDatasourceName()))
                                    .build();

                            rs.add(build);
                        }
                    }
                } else {          //有重组的
                    // Each child of an after-remerge merged server is classified as a fusion, as
                    // unchanged, or as a remerge.
                    List<String> afterChildServerNames = afterServer.getChildServer()
                            .stream()
                            .map(MergeServerVO::getServerName)
                            .collect(Collectors.toList());
                    List<MergeServerVO> afterChildServers = afterServer.getChildServer();
                    for (MergeServerVO afterChildServer : afterChildServers) {
                        //如果是重组前就存在的, 是融合操作
                        if (beforeServerNames.contains(afterChildServer.getServerName())) {
                            // For a fusion the before DB is keyed by the service's own name. When
                            // it is missing, beforeDbName is null and remergeDB is false.
                            DataSourceInfo beforeSourceDB = beforeServerDBs.get(afterChildServer.getServerName());
                            if (beforeSourceDB == null) {
                                logger.info("服务{},未找到重组前数据库", afterChildServer.getServerName());
                            }
                            // The after DB is the first data source with a URL among the children
                            // of the new group.
                            DataSourceInfo afterSourceDB = afterServerDBs.entrySet()
                                    .stream()
                                    .filter(entry -> afterChildServerNames.contains(entry.getKey()))
                                    .map(Map.Entry::getValue)
                                    .filter(dataSourceInfo -> dataSourceInfo.getUrl() != null)
                                    .collect(Collectors.toList())
                                    .get(0);
                            //需要融合处理
                            rs.add(RemergeServerMap.builder()
                                    .serverName(afterChildServer.getServerName())
                                    .isRemerge(false)
                                    .isSplit(false)
                                    .isFusion(true)
                                    .beforeParentName(null)
                                    .afterParentName(afterServer.getServerName())
                                    .beforeDbName(beforeSourceDB == null ? null : beforeSourceDB.getDatasourceName())
                                    .afterDbName(afterSourceDB.getDatasourceName())
                                    .mainDb(getRawMainDB(afterChildServer.getServerName()))
                                    .remergeDB(beforeSourceDB == null ? false : !beforeSourceDB.getDatasourceName()
                                            .equals(afterSourceDB.getDatasourceName()))
                                    .build()
                            );
                            // A fusion is recorded and the child needs no further checks.
                            continue;
                        }
                        //查找重组前的父服务
                        MergeServerVO beforeServer = beforeServers.stream()
                                .filter(bs -> {
                                    if (bs.getChildServer() == null)
                                        return false;
                                    List<String> collect = bs.getChildServer()
                                            .stream()
                                            .map(MergeServerVO::getServerName)
                                            .collect(Collectors.toList());
                                    return collect.contains(afterChildServer.getServerName());
                                })
                                .collect(Collectors.toList())
                                .get(0);
                        //父服务没变
                        if (afterServer.getServerName().equals(beforeServer.getServerName())) continue;

                        List<String> beforeChildServerNames = beforeServer.getChildServer()
                                .stream()
                                .map(MergeServerVO::getServerName)
                                .collect(Collectors.toList());
                        // Both DBs are chosen group-wide: the first data source with a URL among
                        // the old group's children, and the same among the new group's children.
                        // For example, a moving from P1 [a,b] to P2 [a,c] gets before and after
                        // DBs from those two groups.
                        DataSourceInfo beforeSourceDB = beforeServerDBs.entrySet()
                                .stream()
                                .filter(entry -> beforeChildServerNames.contains(entry.getKey()))
                                .map(Map.Entry::getValue)
                                .filter(dataSourceInfo -> dataSourceInfo.getUrl() != null)
                                .collect(Collectors.toList())
                                .get(0);
                        DataSourceInfo afterSourceDB = afterServerDBs.entrySet()
                                .stream()
                                .filter(entry -> afterChildServerNames.contains(entry.getKey()))
                                .map(Map.Entry::getValue)
                                .filter(dataSourceInfo -> dataSourceInfo.getUrl() != null)
                                .collect(Collectors.toList())
                                .get(0);
                        //需要重组的
                        RemergeServerMap build = RemergeServerMap.builder()
                                .serverName(afterChildServer.getServerName())
                                .isRemerge(true)
                                .isSplit(false)
                                .isFusion(false)
                                .beforeParentName(beforeServer.getServerName())
                                .afterParentName(afterServer.getServerName())
                                .beforeDbName(beforeSourceDB.getDatasourceName())
                                .afterDbName(afterSourceDB.getDatasourceName())
                                .mainDb(getRawMainDB(afterChildServer.getServerName()))
                                .remergeDB(!beforeSourceDB.getDatasourceName()
                                        .equals(afterSourceDB.getDatasourceName()))
                                .build();
                        rs.add(build);
                    }
                }
            }
            // Stored and persisted, so getPropModifyMappingRs, getNeedSplitDBMap and later calls
            // all see the same classification.
            remergeServerMapString = JSON.toJSONString(rs);
            remergeServerTaskStep.setRemergeServerMaps(remergeServerMapString);
            RemergeServerTaskManager.getInstance().updateTask();
        } else {
            rs = JSON.parseArray(remergeServerMapString, RemergeServerMap.class);
        }
        return rs;
    }

    /**
     * Groups the remerge map entries by before DB name and collects the distinct after DB names
     * for each. Only before DBs that map to two or more after DBs are kept. For example, db1 to
     * db2, db1 to db3 and db4 to db4 give {db1: {db2, db3}}. A null beforeDbName becomes an
     * ordinary null key in the HashMap.
     */
    public Map<String, Set<String>> getNeedSplitDBMap() {
        List<RemergeServerMap> remergeServerMaps = getRemergeServerMap();
        Map<String, Set<String>> temp = new HashMap<>();
        for (RemergeServerMap remergeServerMap : remergeServerMaps) {
            Set<String> afters = temp.get(remergeServerMap.getBeforeDbName());
            if (afters == null || afters.size() == 0) {
                afters = new HashSet<>();
            }
            afters.add(remergeServerMap.getAfterDbName());
            temp.put(remergeServerMap.getBeforeDbName(), afters);
        }
        // Keys are collected first and removed after the loop, because removing during iteration
        // over keySet would throw ConcurrentModificationException.
        Set<String> needRemove = new HashSet<>();
        for (String key : temp.keySet()) {
            if (temp.get(key).size() == 1) {
                needRemove.add(key);
            }
        }
        for (String nr : needRemove) {
            temp.remove(nr);
        }
        return temp;
    }

    /**
     * Returns the union of the mapped config file names and the file names found in the
     * ECOLOGY_SERVICE directory, without duplicates and in HashSet order. File.list returns null
     * when the path is not a readable directory, and that case is logged and raised as a
     * BaseException.
     */
    public List<String> getAllPropName() {
        PropModifyMappingRs propModifyMappingRs = getPropModifyMappingRs();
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
     * Pushes every file in the mapping's propFileNames to Nacos under DEFAULT_GROUP, using the
     * file name as data id. Each file is read from the task's "target" directory, and progress
     * goes to the websocket page of the machine found by the local intranet IP. A failed push is
     * reported and logged but does not stop the loop or throw, so the method always reaches the
     * completion message.
     */
    public void pushRemergeNacos() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        logger.info("【重组】开始推送nacos配置...");
        RemergeServerHelper.PropModifyMappingRs result = getPropModifyMappingRs();
        List<String> propFileNames = result.propFileNames;
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        // The task id is appended to NACOS_FILE_PATH with no separator in between, then "target"
        // and the file name follow as child paths. A duplicate name in propFileNames is pushed
        // again.
        List<File> propFiles = propFileNames.stream().map(fileName -> new File(InstallConstant.NACOS_FILE_PATH + remergeServerTaskStep.getTaskId() + File.separator + "target", fileName)).collect(Collectors.toList());
        for (File newFile : propFiles) {
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "开始推送配置文件:" + newFile.getAbsolutePath());
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "开始向nacos推送配置文件:" + newFile.getAbsolutePath());
            boolean nacosPushResult = NacosUtil.pushConfig("DEFAULT_GROUP", newFile.getName(), newFile.getAbsolutePath());
            if (!nacosPushResult) {
                SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "文件路径：" + newFile.getAbsolutePath() + "推送失败");
                LogUtil.writeLog("nacos_push", "", "文件路径：" + newFile.getAbsolutePath() + "推送失败");
            }
        }
        logger.info("【重组】nacos涉及到的文件：" + propFiles.stream().map(File::getName).collect(Collectors.joining(",")));
        logger.info("【重组】nacos配置推送完成");
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "【拆分/合并】nacos配置推送完成");
    }

    /**
     * Uses a MyBatis-Plus lambda query to return the split-DB rules of the given task whose enable
     * flag equals 1.
     */
    public List<RemergeSplitDbRule> getRemergeSplitRules(String taskId) {
        return remergeSplitDbRuleMapper.selectList(new LambdaQueryWrapper<RemergeSplitDbRule>().eq(RemergeSplitDbRule::getTaskId, taskId)
                .eq(RemergeSplitDbRule::getEnable, 1));
    }

    /**
     * Result holder that is cached as JSON on the task step. propFileNames lists the Nacos data
     * ids to push, and needModifyServerConfig maps each data id to a {beforeDb: afterDb}
     * replacement map. The fields are final references, but the collections they point to can
     * still be modified.
     */
    public static class PropModifyMappingRs {
        public final List<String> propFileNames;
        public final Map<String, Map<String, String>> needModifyServerConfig;

        public PropModifyMappingRs(List<String> propFileNames, Map<String, Map<String, String>> needModifyServerConfig) {
            this.propFileNames = propFileNames;
            this.needModifyServerConfig = needModifyServerConfig;
        }
    }
}
