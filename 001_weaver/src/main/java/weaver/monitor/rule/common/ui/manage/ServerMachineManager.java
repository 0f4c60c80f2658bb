/*
 * Reads and writes the server_machine table, which records each service of an install task placed
 * on a machine, with its port, path, install status, enable flag, soft-delete flag and bound
 * database. Callers reach one stateless instance through getInstance, and every call fetches the
 * JdbcTemplate from the Spring context, so that context must be running before any method is used.
 * Most reads skip rows whose deleted flag is set, and several join machine_info through HOST_SQL
 * to add the machine's ip. Private helpers turn count queries into ints, single-column results
 * into distinct string lists, and typed queries into ServerMachine beans. Every write returns true
 * only when its statement changed at least one row.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ConnectionDbResp;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.constant.InstallStatus;

import weaver.monitor.util.SpringContextUtil;

/**
 * Where the services of the install tasks are placed (server_machine rows).
 */
public class ServerMachineManager {

    /**
     * The bean is looked up on each call, so the manager holds no state and works once the Spring
     * context has a JdbcTemplate.
     */
    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The JVM creates INSTANCE when this nested class is first loaded, which is the first
     * getInstance call, and class initialisation makes that happen once even across threads.
     */
    private static class ServerMachineManagerHolder {
        private static final ServerMachineManager INSTANCE = new ServerMachineManager();
    }

    public static ServerMachineManager getInstance() {
        return ServerMachineManagerHolder.INSTANCE;
    }

    /**
     * The placements of a service of a type in an install task.
     */
    public List<Map<String, Object>> queryByTypeAndName(String taskId, String serverType, String serverName) {
        // Each row comes back as a map of column name to value.
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and server_type = ? and server_name = ? and deleted = 0",
                taskId, serverType, serverName);
    }

    public List<Map<String, Object>> getServerMachineList(String taskId) {
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and deleted = 0", taskId);
    }

    public List<Map<String, Object>> getServerMachineList() {
        return jdbcTemplate().queryForList("select * from server_machine where deleted = 0");
    }

    public List<Map<String, Object>> queryByServerName(String serverName) {
        return jdbcTemplate().queryForList("select * from server_machine where server_name = ? and deleted = 0", serverName);
    }

    /**
     * The first placement of a service; null when there is none.
     */
    public Map<String, Object> getByServerName(String serverName) {
        // With no ORDER BY, "first" is whichever matching row the database returns first.
        List<Map<String, Object>> rows = queryByServerName(serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int count(String sql, Object... args) {
        // count(1) always yields one row, so queryForObject gets a single value; reading it as
        // Number accepts whatever numeric type the driver returns, and a null result is treated as
        // 0.
        Number n = jdbcTemplate().queryForObject(sql, Number.class, args);
        return n == null ? 0 : n.intValue();
    }

    private static List<String> column(List<Map<String, Object>> rows) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Spring's queryForList keeps the select's column order in each map, so for the
            // single-column queries used here the first value is that column; an empty map counts
            // as null.
            Object value = row.isEmpty() ? null : row.values().iterator().next();
            // Nulls are skipped and duplicates are dropped by string form, keeping first-seen
            // order: rows a, null, a, b give [a, b].
            if (value != null && !values.contains(value.toString())) {
                values.add(value.toString());
            }
        }
        return values;
    }

    private static String firstValue(List<Map<String, Object>> rows) {
        List<String> values = column(rows);
        // Null when no row had a non-null value.
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<ServerMachine> entities(String where, Object... args) {
        // The fragment is appended after "and", so it must be a non-empty condition whose ?
        // placeholders match args in order; BeanPropertyRowMapper fills ServerMachine properties
        // from columns by name, mapping snake_case to camelCase.
        return jdbcTemplate().query("select * from server_machine where deleted = '0' and " + where,
                new BeanPropertyRowMapper<>(ServerMachine.class), args);
    }

    /**
     * Placements whose machine_id has no machine_info row drop out of every query built on this;
     * callers append further "and" conditions.
     */
    private static final String HOST_SQL = "select sm.*, mi.ip from server_machine sm, machine_info mi where sm.machine_id = mi.id and sm.deleted = '0'";

    // ---------------------------------------------------------------- queries

    public List<Map<String, Object>> getAll(String taskId) {
        // Same rows as getServerMachineList(taskId).
        return getServerMachineList(taskId);
    }

    public List<Map<String, Object>> queryByTaskId(String taskId) {
        return getServerMachineList(taskId);
    }

    public List<Map<String, Object>> getByMidAndTid(String machineId, String taskId) {
        return jdbcTemplate().queryForList("select * from server_machine where machine_id = ? and task_id = ? and deleted = '0'", machineId, taskId);
    }

    public List<Map<String, Object>> getServerMachineListNew(String taskId, String machineId) {
        // The arguments are passed in the opposite order to getByMidAndTid.
        return getByMidAndTid(machineId, taskId);
    }

    public List<Map<String, Object>> getServerMachineListByMid(String machineId) {
        return jdbcTemplate().queryForList("select * from server_machine where machine_id = ? and deleted = '0'", machineId);
    }

    public Map<String, Object> getByServerId(String id) {
        // No deleted filter, so a soft-deleted row is still found by its id.
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select * from server_machine where id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String getTidById(String id) {
        // Also no deleted filter; null when the id is unknown or its task_id is null.
        return firstValue(jdbcTemplate().queryForList("select task_id from server_machine where id = ?", id));
    }

    /** The install task of the enabled placement of the service. */
    public String getTidBySname(String serverName) {
        // When several enabled rows match, their distinct task ids are kept and the first one is
        // returned.
        return firstValue(jdbcTemplate().queryForList("select task_id from server_machine where server_name = ? and enable = 1 and deleted = '0'", serverName));
    }

    public boolean isExists(String taskId, String serverName) {
        return count("select count(1) from server_machine where task_id = ? and server_name = ? and deleted = '0'", taskId, serverName) > 0;
    }

    /** Whether the service is installed (state 4) and in use. */
    public boolean checkInstalled(String serverName) {
        return count("select count(1) from server_machine where server_name = ? and status = 4 and enable = 1 and deleted = '0'", serverName) > 0;
    }

    public int countByStatus(int status, String taskId) {
        return count("select count(1) from server_machine where status = ? and task_id = ? and deleted = '0'", status, taskId);
    }

    public List<String> getAllMachine(String taskId) {
        // column() turns the distinct ids into a list of strings.
        return column(jdbcTemplate().queryForList("select distinct machine_id from server_machine where task_id = ? and deleted = '0'", taskId));
    }

    public List<Map<String, Object>> getAllSuccess() {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.status = 4 and sm.enable = 1");
    }

    public List<Map<String, Object>> getAllUsedPort() {
        // Rows are not grouped, so a machine appears once for each enabled placement on it.
        return jdbcTemplate().queryForList("select sm.machine_id, mi.ip, sm.server_port from server_machine sm, machine_info mi"
                + " where sm.machine_id = mi.id and sm.deleted = '0' and sm.enable = 1");
    }

    public List<Map<String, Object>> getInstalledByServerName(String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_name = ? and sm.status = 4 and sm.enable = 1", serverName);
    }

    public List<Map<String, Object>> queryByServerNameNew(String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_name = ? and sm.enable = 1", serverName);
    }

    public List<Map<String, Object>> queryByTaskIdAndServerType(String taskId, String serverType) {
        // Unlike the neighbouring queries there is no enable filter, so disabled placements are
        // included.
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_type = ?", taskId, serverType);
    }

    public List<Map<String, Object>> queryByTypeAndName2(String taskId, String serverType, String serverName) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.task_id = ? and sm.server_type = ? and sm.server_name = ?", taskId, serverType, serverName);
    }

    public List<Map<String, Object>> queryHostByTypeAndName(String serverType, String serverName, String taskId) {
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_type = ? and sm.server_name = ? and sm.task_id = ?", serverType, serverName, taskId);
    }

    public List<Map<String, Object>> queryHostByTypeAndName(String serverType, String serverName, int status) {
        // The status comes from the caller; only enabled placements are returned.
        return jdbcTemplate().queryForList(HOST_SQL + " and sm.server_type = ? and sm.server_name = ? and sm.status = ? and sm.enable = 1",
                serverType, serverName, status);
    }

    /** The micro services in use (one row a service). */
    public List<Map<String, Object>> queryAllService() {
        // max() picks the largest id and the largest task_id independently, so for one service the
        // two values may come from different rows.
        return jdbcTemplate().queryForList("select server_name, max(id) id, max(task_id) task_id from server_machine where server_type = 'E10_MICRO'"
                + " and enable = 1 and deleted = '0' group by server_name");
    }

    /** The placements of the task that carry an EB detail (micro_server_detail). */
    public List<Map<String, Object>> queryDetailByTid(String taskId) {
        // An inner join: placements with no detail row are left out, and one with several detail
        // rows appears once per detail.
        return jdbcTemplate().queryForList("select sm.*, d.server_name detail_server_name, d.main_db detail_main_db, d.data_id from server_machine sm,"
                + " micro_server_detail d where d.server_id = sm.id and sm.task_id = ? and sm.deleted = '0'", taskId);
    }

    public List<Map<String, Object>> getServiceList(String taskId) {
        // One row per micro service of the task; where placements differ, max() keeps the largest
        // of each column separately.
        return jdbcTemplate().queryForList("select server_name, max(main_db) main_db, max(db_id) db_id, max(db_bind) db_bind from server_machine"
                + " where task_id = ? and server_type = 'E10_MICRO' and deleted = '0' group by server_name", taskId);
    }

    /** The services of the task whose main databases (comma separated) include dbName. */
    public List<Map<String, Object>> queryByDB(String taskId, String dbName) {
        // Wrapping main_db in commas makes the pattern match whole entries only: "db1,db2" becomes
        // ",db1,db2,", which matches "%,db2,%" but not "%,db,%".
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and deleted = '0' and concat(',', main_db, ',') like ?",
                taskId, "%," + dbName + ",%");
    }

    /** The services of the task that use more than one database. */
    public List<String> queryCrossDBService(String taskId) {
        // A comma in main_db means it lists at least two databases, as in "db1,db2".
        return column(jdbcTemplate().queryForList("select distinct server_name from server_machine where task_id = ? and deleted = '0' and main_db like ?",
                taskId, "%,%"));
    }

    public List<String> getBindDB(String taskId) {
        // Null and empty db_id values are excluded in SQL; column() then keeps the ids as strings.
        return column(jdbcTemplate().queryForList("select distinct db_id from server_machine where task_id = ? and deleted = '0' and db_id is not null"
                + " and db_id <> ''", taskId));
    }

    public List<String> getAllDBId(String taskId) {
        return getBindDB(taskId);
    }

    /** The databases bound to the task (db_bind is the bind state). */
    public List<String> getAllDBId(String taskId, int dbBind) {
        // dbBind is sent as a string, and rows with no bind state at all are counted as matching.
        return column(jdbcTemplate().queryForList("select distinct db_id from server_machine where task_id = ? and deleted = '0' and db_id is not null"
                + " and db_id <> '' and (db_bind = ? or db_bind is null)", taskId, String.valueOf(dbBind)));
    }

    public List<ConnectionDbResp> queryBindDB(String taskId) {
        // The IN subquery returns each connection_db row once, however many placements share its
        // db_id.
        return jdbcTemplate().query("select * from connection_db where id in (select db_id from server_machine where task_id = ? and deleted = '0')",
                new BeanPropertyRowMapper<>(ConnectionDbResp.class), taskId);
    }

    public List<Map<String, Object>> queryBindDBByIp(String taskId, String ip, Integer port) {
        // The port is sent as a string; a null port makes "cd.port = NULL", which is never true,
        // so the result is empty.
        return jdbcTemplate().queryForList("select sm.* from server_machine sm, connection_db cd where sm.db_id = cd.id and sm.task_id = ? and cd.ip = ?"
                + " and cd.port = ? and sm.deleted = '0'", taskId, ip, port == null ? null : String.valueOf(port));
    }

    public String getDBIdByDBName(String taskId, String dbName) {
        // Uses the same whole-entry match as queryByDB; with several matching rows, the first
        // distinct db_id returned is used.
        return firstValue(jdbcTemplate().queryForList("select db_id from server_machine where task_id = ? and deleted = '0' and db_id is not null"
                + " and concat(',', main_db, ',') like ?", taskId, "%," + dbName + ",%"));
    }

    public List<Map<String, Object>> getServerNameDbidMap() {
        // A service placed on several machines yields one pair per placement.
        return jdbcTemplate().queryForList("select server_name, db_id from server_machine where enable = 1 and deleted = '0' and db_id is not null");
    }

    public List<weaver.monitor.rule.common.entity.ServerMachine> getAllEnableServerMachine() {
        return entities("enable = 1");
    }

    public List<ServerMachine> getAllInUse() {
        // Same rows as getAllEnableServerMachine.
        return entities("enable = 1");
    }

    public List<ServerMachine> getAllEnableAndInstalledData() {
        return entities("enable = 1 and status = 4");
    }

    public List<ServerMachine> getAllEnableByServerName(String serverName) {
        return entities("enable = 1 and server_name = ?", serverName);
    }

    public List<ServerMachine> getServerMachineByTypeAndServerName(String serverType, String serverName) {
        return entities("server_type = ? and server_name = ?", serverType, serverName);
    }

    public List<ServerMachine> getServerMachineByTypeAndServerNameAndStatus(String serverType, String serverName, Integer status) {
        // A null status makes "status = NULL", which matches no row.
        return entities("server_type = ? and server_name = ? and status = ?", serverType, serverName, status);
    }

    // ---------------------------------------------------------------- changes

    public boolean saveServerMachine(ServerMachine sm) {
        // The Boolean from insertServerMachine is built from a comparison, so unboxing it here
        // cannot meet null.
        return insertServerMachine(sm);
    }

    public Boolean insertServerMachine(ServerMachine sm) {
        // A missing id becomes a random UUID without dashes (32 hex characters) and is written
        // back into sm so the caller can read it.
        String id = sm.getId() == null ? UUID.randomUUID().toString().replace("-", "") : sm.getId();
        sm.setId(id);
        // deleted defaults to "0" so the row is visible to reads, enable defaults to 0 so
        // enabled-only queries ignore it until it is switched on, and create_time is the current
        // epoch milliseconds as a string.
        return jdbcTemplate().update("insert into server_machine (id, server_name, machine_id, server_port, install_path, status, server_type, deleted,"
                + " enable, area_id, chinese_name, task_id, order_id, create_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", id, sm.getServerName(),
                sm.getMachineId(), sm.getServerPort(), sm.getInstallPath(), sm.getStatus(), sm.getServerType(),
                sm.getDeleted() == null ? "0" : String.valueOf(sm.getDeleted()), sm.getEnable() == null ? 0 : sm.getEnable(), sm.getAreaId(), sm.getChineseName(),
                sm.getTaskId(), sm.getOrderId(), String.valueOf(System.currentTimeMillis())) > 0;
    }

    public boolean deleteByTid(String taskId) {
        // A physical delete that also removes rows already marked deleted.
        return jdbcTemplate().update("delete from server_machine where task_id = ?", taskId) > 0;
    }

    /** Resets the install state of every placement. */
    public boolean updateStatus(int status) {
        return jdbcTemplate().update("update server_machine set status = ?", status) > 0;
    }

    public boolean updateStatusByServerTypeAndServerName(String serverType, String serverName, int status) {
        // Applies to the matching placements of every task, not just one.
        return jdbcTemplate().update("update server_machine set status = ? where server_type = ? and server_name = ? and deleted = '0'",
                status, serverType, serverName) > 0;
    }

    public boolean updateServerName(String id, String serverName) {
        // Matches by id alone, whether or not the row is soft-deleted.
        return jdbcTemplate().update("update server_machine set server_name = ? where id = ?", serverName, id) > 0;
    }

    /** Moves the placements of a task to another task. */
    public boolean updateTaskId(String taskId, String newTaskId) {
        // Moves soft-deleted rows too; false when the old task had no rows.
        return jdbcTemplate().update("update server_machine set task_id = ? where task_id = ?", newTaskId, taskId) > 0;
    }

    /** Marks the placements of a type in the task as failed before they are installed again. */
    public boolean updateFiledService(String taskId, String serverType) {
        // Rows already at state 4 keep their status, so only unfinished placements are marked with
        // the FAIL status.
        return jdbcTemplate().update("update server_machine set status = ? where task_id = ? and server_type = ? and status <> 4 and deleted = '0'",
                InstallStatus.FAIL.getStatus(), taskId, serverType) > 0;
    }

    /** Unbinds the database from the placements of the task. */
    public boolean updateDBId(String dbId, String taskId) {
        return jdbcTemplate().update("update server_machine set db_id = null where db_id = ? and task_id = ?", dbId, taskId) > 0;
    }

    public boolean updateDBIdByService(String dbId, String taskId, String serverName) {
        // No deleted filter: every row of the service in the task gets the new db_id.
        return jdbcTemplate().update("update server_machine set db_id = ? where task_id = ? and server_name = ?", dbId, taskId, serverName) > 0;
    }
}
