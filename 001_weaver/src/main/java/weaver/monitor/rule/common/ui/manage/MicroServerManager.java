package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.bean.ServerMachine;

import weaver.monitor.util.SpringContextUtil;

/**
 * The services of the installs: micro_server (the e10 micro services and their packages and
 * products), server_machine (where each service of an install task is placed) and merge_module
 * (services merged into a combined one).
 */
public class MicroServerManager {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static class MicroServerManagerHolder {
        private static final MicroServerManager INSTANCE = new MicroServerManager();
    }

    public static MicroServerManager getInstance() {
        return MicroServerManagerHolder.INSTANCE;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String firstValue(List<Map<String, Object>> rows) {
        if (rows.isEmpty() || rows.get(0).isEmpty()) {
            return null;
        }
        Object value = rows.get(0).values().iterator().next();
        return value == null ? null : value.toString();
    }

    /**
     * The micro_server row of the service; null when unknown.
     */
    public Map<String, Object> queryMicroByServerName(String serverName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where server_name = ? and deleted = 0", serverName));
    }

    public String getProductByServerName(String serverName) {
        return firstValue(jdbcTemplate().queryForList("select product_name from micro_server where server_name = ? and deleted = 0", serverName));
    }

    public String getServerNameByPackageName(String packageName) {
        return firstValue(jdbcTemplate().queryForList("select server_name from micro_server where package_name = ? and deleted = 0", packageName));
    }

    /**
     * The service a service runs in: the combined service it is merged into, else itself.
     */
    public String getFinalServiceName(String serverName) {
        String merged = firstValue(jdbcTemplate().queryForList(
                "select service_name from merge_module where service_include = ? and deleted = 0", serverName));
        return merged == null ? serverName : merged;
    }

    /**
     * Same, within one install task.
     */
    public String getFinalServiceName(String serverName, String taskId) {
        String merged = firstValue(jdbcTemplate().queryForList(
                "select service_name from merge_module where service_include = ? and task_id = ? and deleted = 0", serverName, taskId));
        return merged == null ? serverName : merged;
    }

    /**
     * The server_machine row of that id; null when unknown.
     */
    public Map<String, Object> queryAllById(String id) {
        return first(jdbcTemplate().queryForList("select * from server_machine where id = ?", id));
    }

    public List<Map<String, Object>> queryByServerName(String serverName) {
        return jdbcTemplate().queryForList("select * from server_machine where server_name = ? and deleted = 0", serverName);
    }

    public List<Map<String, Object>> queryByServerNameAndTid(String serverName, String taskId) {
        return jdbcTemplate().queryForList("select sm.*, sm.server_name serverName, sm.machine_id machineId, sm.install_path installPath, sm.server_port serverPort,"
                + " sm.db_id dbId, mi.ip from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                + " where sm.server_name = ? and sm.task_id = ? and sm.deleted = 0", serverName, taskId);
    }

    /**
     * The placements of a service of an install task, with the ip of their machine.
     */
    public List<Map<String, Object>> queryHostByServerNameAndType(String serverName, String taskId, String serverType) {
        return jdbcTemplate().queryForList("select sm.*, mi.ip from server_machine sm, machine_info mi where sm.machine_id = mi.id"
                + " and sm.server_name = ? and sm.task_id = ? and sm.server_type = ? and sm.deleted = 0", serverName, taskId, serverType);
    }

    /**
     * Sets the install state (InstallStatus) of a placement.
     */
    public boolean updateStatus(String id, int status) {
        return jdbcTemplate().update("update server_machine set status = ? where id = ?", status, id) > 0;
    }

    private static List<String> column(List<Map<String, Object>> rows) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object value = row.isEmpty() ? null : row.values().iterator().next();
            if (value != null) {
                values.add(value.toString());
            }
        }
        return values;
    }

    private static int count(String sql, Object... args) {
        Number n = jdbcTemplate().queryForObject(sql, Number.class, args);
        return n == null ? 0 : n.intValue();
    }

    private static List<ServerMachine> machines(String where, Object... args) {
        return jdbcTemplate().query("select * from server_machine where deleted = 0 and " + where,
                new BeanPropertyRowMapper<>(ServerMachine.class), args);
    }

    private static final String HOST_SQL = "select sm.*, mi.ip from server_machine sm, machine_info mi where sm.machine_id = mi.id and sm.deleted = 0";

    // ---------------------------------------------------------------- micro_server

    public List<ServerRelation> getAll() {
        List<ServerRelation> relations = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate().queryForList("select * from micro_server where deleted = 0")) {
            ServerRelation sr = new ServerRelation();
            sr.setServerName((String) row.get("server_name"));
            sr.setProjectName((String) row.get("product_name"));
            sr.setChineseName((String) row.get("chinese_name"));
            sr.setPackageName((String) row.get("package_name"));
            sr.setModuleName((String) row.get("module"));
            sr.setDesc((String) row.get("desc"));
            sr.setTaskId((String) row.get("task_id"));
            sr.setDataId(split(row.get("data_id")));
            sr.setMainDBName(split(row.get("main_db")));
            sr.setIfAllinone((String) row.get("if_allinone"));
            relations.add(sr);
        }
        return relations;
    }

    private static List<String> split(Object joined) {
        List<String> values = new ArrayList<>();
        if (joined != null) {
            for (String s : joined.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    values.add(s.trim());
                }
            }
        }
        return values;
    }

    public List<Map<String, Object>> getMicroByNames(String serverName) {
        return jdbcTemplate().queryForList("select * from micro_server where server_name = ? and deleted = 0", serverName);
    }

    public Map<String, Object> queryMicroByName(String serverName) {
        return queryMicroByServerName(serverName);
    }

    /** The row of the service, deleted or not. */
    public Map<String, Object> queryAllMicroByServerName(String serverName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where server_name = ? order by deleted", serverName));
    }

    public Map<String, Object> queryMicroByProductName(String productName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where product_name = ? and deleted = 0", productName));
    }

    /** The service one of whose configuration files (data_id, comma separated) is dataId. */
    public Map<String, Object> queryMicroByDataId(String dataId) {
        return first(jdbcTemplate().queryForList("select * from micro_server where deleted = 0 and concat(',', data_id, ',') like ?",
                "%," + dataId + ",%"));
    }

    public List<Map<String, Object>> queryMicroByDbName(String mainDb) {
        return jdbcTemplate().queryForList("select * from micro_server where main_db = ? and deleted = 0", mainDb);
    }

    public List<Map<String, Object>> queryMicroByModuleAndNoMerge(String module) {
        return jdbcTemplate().queryForList("select * from micro_server where module = ? and is_merge = 0 and deleted = 0", module);
    }

    public List<String> queryAllMicroNames() {
        return column(jdbcTemplate().queryForList("select server_name from micro_server where deleted = 0"));
    }

    public List<String> queryAllMicroDataId() {
        List<String> ids = new ArrayList<>();
        for (String joined : column(jdbcTemplate().queryForList("select data_id from micro_server where deleted = 0"))) {
            ids.addAll(split(joined));
        }
        return ids;
    }

    public List<String> getAllinoneService() {
        return column(jdbcTemplate().queryForList("select server_name from micro_server where if_allinone = 'Y' and deleted = 0"));
    }

    public List<String> queryAllinoneMicroServerNoNerge() {
        return column(jdbcTemplate().queryForList("select server_name from micro_server where if_allinone = 'Y' and is_merge = 0 and deleted = 0"));
    }

    /** The services that name no main database. */
    public List<String> getNotHaveDB() {
        return column(jdbcTemplate().queryForList("select server_name from micro_server where deleted = 0 and (main_db is null or main_db = '')"));
    }

    public String getPackageNameByProductName(String productName) {
        return firstValue(jdbcTemplate().queryForList("select package_name from micro_server where product_name = ? and deleted = 0", productName));
    }

    public String getServerNameByModule(String module, boolean merge, String taskId) {
        return firstValue(jdbcTemplate().queryForList("select server_name from micro_server where module = ? and is_merge = ? and task_id = ? and deleted = 0",
                module, merge ? 1 : 0, taskId));
    }

    public String getServerDescByServerName(String serverName, boolean merge, String taskId) {
        return firstValue(jdbcTemplate().queryForList("select `desc` from micro_server where server_name = ? and is_merge = ? and task_id = ? and deleted = 0",
                serverName, merge ? 1 : 0, taskId));
    }

    public String getFinalServiceNameWithOutTid(String serverName) {
        return getFinalServiceName(serverName);
    }

    /** Rows of the task or read from the install package, which carry no task id; the task's first. */
    private static final String OF_TASK_OR_PACKAGE = " and deleted = 0 and (task_id = ? or task_id is null or task_id = '') order by task_id desc";

    public Map<String, Object> queryByTidAndPName(String taskId, String productName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where product_name = ?" + OF_TASK_OR_PACKAGE, productName, taskId));
    }

    public Map<String, Object> queryByTidAndSName(String taskId, String serverName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where server_name = ?" + OF_TASK_OR_PACKAGE, serverName, taskId));
    }

    /**
     * The main databases the services of an install task use: the services of the task's own rows
     * and those the task places (server_machine), whose rows, read from the install package, carry
     * no task id.
     */
    public List<String> queryDBNames(String taskId) {
        List<String> names = new ArrayList<>();
        for (String joined : column(jdbcTemplate().queryForList("select distinct main_db from micro_server where deleted = 0 and (task_id = ?"
                + " or server_name in (select server_name from server_machine where task_id = ? and deleted = 0))", taskId, taskId))) {
            for (String db : split(joined)) {
                if (!names.contains(db)) {
                    names.add(db);
                }
            }
        }
        return names;
    }

    public boolean isExsits(String serverName) {
        return count("select count(1) from micro_server where server_name = ? and deleted = 0", serverName) > 0;
    }

    public boolean verifyExistServerName(String serverName, String taskId) {
        return count("select count(1) from micro_server where server_name = ? and task_id = ? and deleted = 0", serverName, taskId) > 0;
    }

    public boolean verifyExistHistoryProductName(String productName) {
        return count("select count(1) from micro_server where product_name = ? and deleted = 0", productName) > 0;
    }

    public boolean verifyExistHistoryServerName(String serverName) {
        return count("select count(1) from micro_server where server_name = ? and deleted = 0", serverName) > 0;
    }

    /** Whether a merged service of that name is already planned in the install task. */
    public boolean verifyExist(String serverName, String taskId) {
        return count("select count(1) from merge_module where service_name = ? and task_id = ? and deleted = 0", serverName, taskId) > 0;
    }

    public boolean hasMicroHistory() {
        return count("select count(1) from micro_server where deleted = 0") > 0;
    }

    public boolean hasMicroHistoryByInstallType(String installType) {
        return count("select count(1) from server_install_task where install_type = ? and status = 4 and deleted = 0", installType) > 0;
    }

    /** The number of finished normal installs. */
    public int selectNormalInstallRecord() {
        return count("select count(1) from server_install_task where install_type = 'normal' and status = 4 and deleted = 0");
    }

    /** The task of the latest normal install. */
    public String getCurrentTaskId() {
        return ServerInstallTaskManager.getInstance().getCurrentTaskId();
    }

    /** The task a standalone upgrade adds its services to: the latest finished install. */
    public String selectAloneTaskIdForUp() {
        return ServerInstallTaskManager.getInstance().getSuccessTaskId();
    }

    public List<Map<String, Object>> getIncludeEbServiceList() {
        return jdbcTemplate().queryForList("select * from micro_server where include_eb = 1 and deleted = 0");
    }

    public boolean updateEB(String serverName) {
        return jdbcTemplate().update("update micro_server set include_eb = 1 where server_name = ? and deleted = 0", serverName) > 0;
    }

    public boolean cancelEB(String serverName) {
        return jdbcTemplate().update("update micro_server set include_eb = 0 where server_name = ? and deleted = 0", serverName) > 0;
    }

    /** Clears the EB mark of the standalone EB services; the install marks those it keeps again. */
    public boolean updateEBAlone() {
        return jdbcTemplate().update("update micro_server set include_eb = 0 where is_eb_alone = 1 and deleted = 0") > 0;
    }

    public boolean saveMicroServer(ServerRelation serverRelation, int isMerge) {
        return saveMicroServerBatch(Collections.singletonList(serverRelation), isMerge);
    }

    public boolean saveMicroServerBatch(List<ServerRelation> serverRelations) {
        return saveMicroServerBatch(serverRelations, 0);
    }

    public boolean saveMicroServerBatch(List<ServerRelation> serverRelations, int isMerge) {
        List<Object[]> args = new ArrayList<>();
        for (ServerRelation sr : serverRelations) {
            args.add(new Object[]{UUID.randomUUID().toString().replace("-", ""), sr.getServerName(), sr.getProjectName(),
                    join(sr.getDataId()), sr.getChineseName(), sr.getDesc(), sr.getInitXmx(), sr.getModuleName(), sr.getPackageName(),
                    sr.isNeed() ? 1 : 0, join(sr.getMainDBName()), join(dependent(sr)), join(sr.getFrontModule()), isMerge, sr.getIfAllinone(),
                    sr.getAllinoneInstallationMode(), sr.getTaskId(), sr.getProjectType(), toInt(sr.getIsEBAlone()), toInt(sr.getNeedCrossDb())});
        }
        int[] done = jdbcTemplate().batchUpdate("insert into micro_server (id, server_name, product_name, data_id, chinese_name, `desc`,"
                + " init_xmx, module, package_name, is_need, main_db, dependent_service, front_module, is_merge, if_allinone, if_merge,"
                + " task_id, project_type, is_eb_alone, cross_db, include_eb, deleted, create_time, update_time)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,current_timestamp,current_timestamp)", args);
        return done.length == args.size();
    }

    /** The public and optional services the service relies on, blanks left out. */
    private static List<String> dependent(ServerRelation sr) {
        List<String> dependent = new ArrayList<>();
        if (sr.getRelianceOnPublicServices() != null) {
            dependent.addAll(sr.getRelianceOnPublicServices());
        }
        if (sr.getRelianceOnOptionalServices() != null) {
            dependent.addAll(sr.getRelianceOnOptionalServices());
        }
        dependent.removeIf(s -> s == null || s.trim().isEmpty());
        return dependent;
    }

    private static String join(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    private static int toInt(String value) {
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public boolean tombstoneMicroServerByName(String serverName) {
        return jdbcTemplate().update("update micro_server set deleted = 1 where server_name = ? and deleted = 0", serverName) > 0;
    }

    public boolean deleteMicroServer(String serverName) {
        return jdbcTemplate().update("delete from micro_server where server_name = ?", serverName) > 0;
    }

    public boolean deleteMicroServerByTid(String serverName, String taskId) {
        return jdbcTemplate().update("delete from micro_server where server_name = ? and task_id = ?", serverName, taskId) > 0;
    }

    public boolean deleteByServicName(String taskId, String serverName) {
        return jdbcTemplate().update("delete from micro_server where task_id = ? and server_name = ?", taskId, serverName) > 0;
    }

    /** Drops the micro services of the task other than the one named (the merged node). */
    public boolean deleteMicroServerOther(String serverName, String taskId) {
        return jdbcTemplate().update("delete from micro_server where task_id = ? and server_name <> ?", taskId, serverName) > 0;
    }

    /** Drops the rows read from the install package (no task id) of services other than those named. */
    public boolean deletePackageMicroServersBut(List<String> serverNames) {
        List<Object> args = new ArrayList<>(serverNames);
        String in = serverNames.isEmpty() ? "" : " and server_name not in (" + String.join(",", Collections.nCopies(serverNames.size(), "?")) + ")";
        return jdbcTemplate().update("delete from micro_server where (task_id is null or task_id = '') and deleted = 0" + in, args.toArray()) > 0;
    }

    /** Gives the row read from the install package (no task id) of that service the package's values; its marks stay. */
    public boolean updatePackageMicroServer(ServerRelation sr) {
        return jdbcTemplate().update("update micro_server set product_name = ?, data_id = ?, chinese_name = ?, `desc` = ?, init_xmx = ?,"
                + " module = ?, package_name = ?, is_need = ?, main_db = ?, dependent_service = ?, front_module = ?, if_allinone = ?,"
                + " if_merge = ?, project_type = ?, is_eb_alone = ?, cross_db = ?, update_time = current_timestamp"
                + " where server_name = ? and (task_id is null or task_id = '') and deleted = 0",
                sr.getProjectName(), join(sr.getDataId()), sr.getChineseName(), sr.getDesc(), sr.getInitXmx(), sr.getModuleName(),
                sr.getPackageName(), sr.isNeed() ? 1 : 0, join(sr.getMainDBName()), join(dependent(sr)), join(sr.getFrontModule()),
                sr.getIfAllinone(), sr.getAllinoneInstallationMode(), sr.getProjectType(), toInt(sr.getIsEBAlone()),
                toInt(sr.getNeedCrossDb()), sr.getServerName()) > 0;
    }

    public boolean deleteByTid(String taskId) {
        return jdbcTemplate().update("delete from micro_server where task_id = ?", taskId) > 0;
    }

    public boolean updateMainDB(String serverName, String mainDb) {
        return jdbcTemplate().update("update micro_server set main_db = ? where server_name = ? and deleted = 0", mainDb, serverName) > 0;
    }

    /** Each entry: server_name and its newDb. */
    public boolean updateMainDBBatch(List<Map<String, String>> updates) {
        List<Object[]> args = new ArrayList<>();
        for (Map<String, String> u : updates) {
            args.add(new Object[]{u.get("newDb"), u.get("server_name")});
        }
        int[] done = jdbcTemplate().batchUpdate("update micro_server set main_db = ? where server_name = ? and deleted = 0", args);
        return done.length == args.size();
    }

    public boolean updateMainDBByName(String mainDb, String serverName) {
        return updateMainDB(serverName, mainDb);
    }

    public boolean updateMainDBByNameAndTid(String mainDb, String serverName, String taskId) {
        return jdbcTemplate().update("update micro_server set main_db = ? where server_name = ? and task_id = ? and deleted = 0", mainDb, serverName, taskId) > 0;
    }

    /** Renames a main database in the services of the task. */
    public boolean updateMainDBByTid(String newDb, String oldDb, String taskId) {
        return jdbcTemplate().update("update micro_server set main_db = ? where main_db = ? and task_id = ? and deleted = 0", newDb, oldDb, taskId) > 0;
    }

    /**
     * Callers run this after rewriting micro_server. This manager keeps no copy of the table (every
     * method reads it), so there is nothing to reload.
     */
    public void initCache() {
    }

    // ---------------------------------------------------------------- server_install, merge_module

    public boolean HashAddServerInstallInfo(String serverName, String taskId) {
        return count("select count(1) from server_install where server_name = ? and task_id = ? and deleted = 0", serverName, taskId) > 0;
    }

    public boolean saveAddServerInstallInfo(String id, String serverName, String taskId) {
        return jdbcTemplate().update("insert into server_install (id, server_name, task_id, product_name, package_name, module, data_id, main_db,"
                + " chinese_name, deleted) select ?, server_name, ?, product_name, package_name, module, data_id, main_db, chinese_name, 0"
                + " from micro_server where server_name = ? and deleted = 0", id, taskId, serverName) > 0;
    }

    public boolean tombstoneMergeModuleByNameAndTaskId(String serverName, String taskId) {
        return jdbcTemplate().update("update merge_module set deleted = 1 where service_include = ? and task_id = ?", serverName, taskId) > 0;
    }

    /** A service added by a standalone upgrade joins the merged node of its database (ecology or eteams). */
    public boolean saveAddMergeModule(String taskId, String module, String serverName, String dbName, String mainDb) {
        return jdbcTemplate().update("insert into merge_module (task_id, module_name, module_include, service_name, service_include, db_name,"
                + " db_include, status, deleted) values (?,?,?,?,?,?,?,0,0)", taskId, module, module, "E10", serverName, dbName, mainDb) > 0;
    }

    // ---------------------------------------------------------------- server_machine

    public Map<String, Object> selectServerMachineById(String id) {
        return queryAllById(id);
    }

    public List<Map<String, Object>> getMachinePage(String taskId) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? order by sm.server_name", taskId);
    }

    /** One page of the services of a type in the task, with their databases: list and total. */
    public Map<String, Object> queryServerAndDB(String taskId, String serverType, Integer page, Integer size) {
        int p = page == null || page < 1 ? 1 : page;
        int s = size == null || size < 1 ? 10 : size;
        Map<String, Object> result = new HashMap<>();
        result.put("total", count("select count(1) from server_machine where task_id = ? and server_type = ? and deleted = 0", taskId, serverType));
        result.put("list", jdbcTemplate().queryForList("select sm.*, mi.ip, cd.db_name, cd.url from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                + " left join connection_db cd on sm.db_id = cd.id where sm.task_id = ? and sm.server_type = ? and sm.deleted = 0"
                + " order by sm.server_name limit ? offset ?", taskId, serverType, s, (p - 1) * s));
        return result;
    }

    public List<Map<String, Object>> getDBInfo(String taskId) {
        return jdbcTemplate().queryForList("select sm.server_name, sm.db_id, sm.db_bind, sm.main_db, cd.* from server_machine sm"
                + " left join connection_db cd on sm.db_id = cd.id where sm.task_id = ? and sm.deleted = 0", taskId);
    }

    public int countDbNoBind(String taskId) {
        return count("select count(1) from server_machine where task_id = ? and server_type = 'E10_MICRO' and deleted = 0"
                + " and (db_id is null or db_id = '')", taskId);
    }

    public List<String> queryDBNamesByDBId(String taskId, String dbId) {
        List<String> names = new ArrayList<>();
        for (String joined : column(jdbcTemplate().queryForList("select distinct main_db from server_machine where task_id = ? and db_id = ? and deleted = 0", taskId, dbId))) {
            for (String db : split(joined)) {
                if (!names.contains(db)) {
                    names.add(db);
                }
            }
        }
        return names;
    }

    public List<Map<String, Object>> queryDbByTid(String taskId, String serverType) {
        return jdbcTemplate().queryForList("select sm.*, cd.url, cd.db_type, cd.db_name from server_machine sm left join connection_db cd on sm.db_id = cd.id"
                + " where sm.task_id = ? and sm.server_type = ? and sm.deleted = 0", taskId, serverType);
    }

    public List<String> queryAllMachine(String taskId, String serverType) {
        return column(jdbcTemplate().queryForList("select distinct machine_id from server_machine where task_id = ? and server_type = ? and deleted = 0", taskId, serverType));
    }

    public List<String> queryAllMachine(String taskId, String serverType, int status) {
        return column(jdbcTemplate().queryForList("select distinct machine_id from server_machine where task_id = ? and server_type = ? and status = ? and deleted = 0",
                taskId, serverType, status));
    }

    public List<String> queryAllMachineByType(String taskId, String serverType) {
        return queryAllMachine(taskId, serverType);
    }

    public List<Map<String, Object>> queryAllByTaskIdAndType(String taskId, String serverType) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_type = ?", taskId, serverType);
    }

    /** Every placement of the service, with its machine's ip. */
    public List<Map<String, Object>> queryAllByServerName(String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_name = ?", serverName);
    }

    public List<Map<String, Object>> queryByServerNameWithOutTid(String serverName) {
        return queryAllByServerName(serverName);
    }

    public List<Map<String, Object>> queryByLastTaskAndServerName(String serverName) {
        String taskId = getCurrentTaskId();
        return taskId == null ? new ArrayList<>() : jdbcTemplate().queryForList(HOST_SQL + " and sm.server_name = ? and sm.task_id = ?", serverName, taskId);
    }

    public List<Map<String, Object>> queryHostByServerName(String serverName, String taskId) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_name = ? and sm.task_id = ?", serverName, taskId);
    }

    public List<Map<String, Object>> queryIpAndPort(String serverName, String taskId) {
        return jdbcTemplate().queryForList("select sm.id, sm.machine_id, mi.ip, sm.server_port from server_machine sm, machine_info mi"
                + " where sm.machine_id = mi.id and sm.server_name = ? and sm.task_id = ? and sm.deleted = 0", serverName, taskId);
    }

    /** The same for a migration task, whose placements are not yet enabled. */
    public List<Map<String, Object>> queryMigrationAndPort(String serverName, String taskId) {
        return queryIpAndPort(serverName, taskId);
    }

    public Map<String, Object> queryIdByIpAndPortAndPath(String ip, Integer port, String installPath) {
        return first(jdbcTemplate().queryForList("select sm.id from server_machine sm, machine_info mi where sm.machine_id = mi.id and sm.deleted = 0"
                + " and mi.ip = ? and sm.server_port = ? and sm.install_path = ?", ip, port == null ? null : String.valueOf(port), installPath));
    }

    public List<Map<String, Object>> queryByMachineId(String machineId) {
        return jdbcTemplate().queryForList("select * from server_machine where machine_id = ? and deleted = 0 and enable = 1", machineId);
    }

    public List<Map<String, Object>> queryByMachineIdAndTid(String taskId, String machineId, String serverType) {
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and machine_id = ? and server_type = ? and deleted = 0",
                taskId, machineId, serverType);
    }

    public List<Map<String, Object>> queryByMachineGroupByName(String taskId, String machineId, String serverType) {
        return jdbcTemplate().queryForList("select server_name, max(install_path) install_path, max(server_port) server_port, max(id) id from server_machine"
                + " where task_id = ? and machine_id = ? and server_type = ? and deleted = 0 group by server_name", taskId, machineId, serverType);
    }

    public List<Map<String, Object>> queryByMachineGroupByName(String taskId, String machineId, String serverType, int status) {
        return jdbcTemplate().queryForList("select server_name, max(install_path) install_path, max(server_port) server_port, max(id) id from server_machine"
                + " where task_id = ? and machine_id = ? and server_type = ? and status = ? and deleted = 0 group by server_name",
                taskId, machineId, serverType, status);
    }

    public List<Map<String, Object>> queryByTaskId(String taskId, String serverType, int status) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_type = ? and sm.status = ?", taskId, serverType, status);
    }

    public List<Map<String, Object>> queryByTaskIdAndServerName(String taskId, String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_name = ?", taskId, serverName);
    }

    public List<Map<String, Object>> queryByTaskIdAndServerName(String taskId, String serverType, int status, String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_type = ? and sm.status = ? and sm.server_name = ?",
                taskId, serverType, status, serverName);
    }

    public List<Map<String, Object>> queryByTaskIdAndTypeGroupByName(String taskId, String serverType) {
        return jdbcTemplate().queryForList("select server_name, max(install_path) install_path, max(server_port) server_port from server_machine"
                + " where task_id = ? and server_type = ? and deleted = 0 group by server_name", taskId, serverType);
    }

    public List<Map<String, Object>> queryByTaskIdAndTypeGroupByName(String taskId, String serverName, String serverType) {
        return jdbcTemplate().queryForList("select server_name, machine_id, max(install_path) install_path, max(server_port) server_port from server_machine"
                + " where task_id = ? and server_name = ? and server_type = ? and deleted = 0 group by server_name, machine_id", taskId, serverName, serverType);
    }

    public List<Map<String, Object>> queryByTidAndSNameAndMid(String taskId, String serverName, String machineId) {
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and server_name = ? and machine_id = ? and deleted = 0",
                taskId, serverName, machineId);
    }

    public List<ServerMachine> queryAllServerByStatus(int status) {
        return machines("status = ? and server_type <> 'around_server'", status);
    }

    public List<ServerMachine> queryAllAroundServerByStatus(int status) {
        return machines("status = ? and server_type = 'around_server'", status);
    }

    public List<ServerMachine> queryAllServerByTaskId(String taskId) {
        return machines("task_id = ?", taskId);
    }

    public List<ServerMachine> queryAllServerInUse() {
        return machines("enable = 1");
    }

    public boolean saveServerAndMachine(ServerMachine sm) {
        return jdbcTemplate().update("insert into server_machine (id, server_name, product_name, machine_id, server_port, install_path, status, server_type, task_id,"
                + " deleted, enable, create_time) values (?,?,?,?,?,?,?,?,?,0,0,?)", sm.getId() == null ? UUID.randomUUID().toString().replace("-", "") : sm.getId(),
                sm.getServerName(), sm.getProductName(), sm.getMachineId(), sm.getServerPort(), sm.getInstallPath(), toInt(sm.getStatus()), sm.getServerType(), sm.getTaskId(),
                String.valueOf(System.currentTimeMillis())) > 0;
    }

    public boolean saveServerAndMachineBatch(List<ServerMachine> serverMachines) {
        boolean all = true;
        for (ServerMachine sm : serverMachines) {
            all &= saveServerAndMachine(sm);
        }
        return all;
    }

    public boolean updateServerMachine(ServerMachine sm) {
        return jdbcTemplate().update("update server_machine set server_name = ?, machine_id = ?, server_port = ?, install_path = ?, status = ?,"
                + " server_type = ? where id = ?", sm.getServerName(), sm.getMachineId(), sm.getServerPort(), sm.getInstallPath(), toInt(sm.getStatus()),
                sm.getServerType(), sm.getId()) > 0;
    }

    /** Enables the placements of an install task. */
    public boolean updateEnable(String taskId) {
        return jdbcTemplate().update("update server_machine set enable = 1 where task_id = ? and deleted = 0", taskId) > 0;
    }

    public boolean updateEnable(String taskId, String serverType) {
        return jdbcTemplate().update("update server_machine set enable = 1 where task_id = ? and server_type = ? and deleted = 0", taskId, serverType) > 0;
    }

    public boolean deleteByTaskId(String taskId) {
        return jdbcTemplate().update("update server_machine set deleted = '1' where task_id = ?", taskId) > 0;
    }

    public boolean deleteByTaskId(String taskId, String serverType) {
        return jdbcTemplate().update("update server_machine set deleted = '1' where task_id = ? and server_type = ?", taskId, serverType) > 0;
    }

    public boolean physicalDeleteByServerTypeAndTid(String taskId, String serverType) {
        return jdbcTemplate().update("delete from server_machine where task_id = ? and server_type = ?", taskId, serverType) > 0;
    }

    public boolean deleteByServerNameAndTid(String taskId, String serverName) {
        return jdbcTemplate().update("delete from server_machine where task_id = ? and server_name = ?", taskId, serverName) > 0;
    }

    public boolean updataInstallPath(String taskId, String serverType, String installPath) {
        return jdbcTemplate().update("update server_machine set install_path = ? where task_id = ? and server_type = ? and deleted = 0",
                installPath, taskId, serverType) > 0;
    }

    public boolean updateInstallPath(String id, String installPath) {
        return jdbcTemplate().update("update server_machine set install_path = ? where id = ?", installPath, id) > 0;
    }

    public boolean updateInstallPath(String installPath, String serverName, String taskId) {
        return jdbcTemplate().update("update server_machine set install_path = ? where server_name = ? and task_id = ? and deleted = 0",
                installPath, serverName, taskId) > 0;
    }

    public boolean updateInstallPath(String installPath, String machineId, String serverName, String taskId, String serverPort) {
        return jdbcTemplate().update("update server_machine set install_path = ? where machine_id = ? and server_name = ? and task_id = ?"
                + " and server_port = ? and deleted = 0", installPath, machineId, serverName, taskId, serverPort) > 0;
    }

    public boolean updateMachineId(String machineId, String serverName, String taskId) {
        return jdbcTemplate().update("update server_machine set machine_id = ? where server_name = ? and task_id = ? and deleted = 0",
                machineId, serverName, taskId) > 0;
    }

    public boolean updatePortById(Integer port, String id) {
        return jdbcTemplate().update("update server_machine set server_port = ? where id = ?", port == null ? null : String.valueOf(port), id) > 0;
    }

    /** Binds a service of the task to a database (db_id, connection_db) and marks how (db_bind). */
    public boolean updateDB(String taskId, String serverName, String dbId, String dbBind) {
        return jdbcTemplate().update("update server_machine set db_id = ?, db_bind = ? where task_id = ? and server_name = ? and deleted = 0",
                dbId, dbBind, taskId, serverName) > 0;
    }

    public boolean updateDBByServerType(String taskId, String serverType, String dbId, String dbBind) {
        return jdbcTemplate().update("update server_machine set db_id = ?, db_bind = ? where task_id = ? and server_type = ? and deleted = 0",
                dbId, dbBind, taskId, serverType) > 0;
    }

    /** Moves the placements on a machine from one state to another. */
    public boolean updateStatusByMid(String machineId, String serverType, int status, int fromStatus, String taskId) {
        return jdbcTemplate().update("update server_machine set status = ? where machine_id = ? and server_type like ? and status = ? and task_id = ?"
                + " and deleted = 0", status, machineId, serverType + "%", fromStatus, taskId) > 0;
    }

    public boolean updateStatusByServerName(Integer status, String serverName, String taskId, String serverType) {
        return jdbcTemplate().update("update server_machine set status = ? where server_name = ? and task_id = ? and server_type = ? and deleted = 0",
                status, serverName, taskId, serverType) > 0;
    }

    public boolean updateStatusByTidAndType(int status, String serverType, String taskId) {
        return jdbcTemplate().update("update server_machine set status = ? where server_type = ? and task_id = ? and deleted = 0",
                status, serverType, taskId) > 0;
    }
}
