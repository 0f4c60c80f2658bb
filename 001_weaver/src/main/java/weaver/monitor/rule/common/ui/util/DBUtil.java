package weaver.monitor.rule.common.ui.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * The databases of the managed platform's installs: the logical names (ecology, eteams, ...) and
 * the databases, users and passwords they map to in an install task (server_install_db_info),
 * the connections the services are bound to (server_machine.db_id, connection_db), and checks.
 */
public class DBUtil {
    private static final Logger logger = Logger.getLogger(DBUtil.class);

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static String successTaskId() {
        return ServerInstallTaskManager.getInstance().getSuccessTaskId();
    }

    // ---------------------------------------------------------------- names

    /** The database a logical database name maps to in the finished install; the name itself when unmapped. */
    public static String getFinalDB(String dbName) {
        return getFinalDB(null, dbName);
    }

    /** Same in an install task (null: the finished install). */
    public static String getFinalDB(String taskId, String dbName) {
        String tid = StringUtils.isBlank(taskId) ? successTaskId() : taskId;
        if (StringUtils.isBlank(tid) || StringUtils.isBlank(dbName)) {
            return dbName;
        }
        String mapped = ServerInstallDbInfoManager.getInstance().getNewDbByDb(tid, dbName);
        return StringUtils.isBlank(mapped) ? dbName : mapped;
    }

    public static String getMappingDB(String dbName, String taskId) {
        return getFinalDB(taskId, dbName);
    }

    /** The database the logical name mapped to in the install before (the finished one). */
    public static String getOldMappingDB(String dbName, String taskId) {
        String old = successTaskId();
        return StringUtils.isBlank(old) || old.equals(taskId) ? getFinalDB(taskId, dbName) : getFinalDB(old, dbName);
    }

    /** The databases of an install task. */
    public static List<String> getAllDB(String taskId) {
        return ServerInstallDbInfoManager.getInstance().getNewDbList(taskId);
    }

    /** The logical databases of the task that map to the same database as dbName. */
    public static List<String> getDBInclude(String taskId, String dbName) {
        String finalDb = getFinalDB(taskId, dbName);
        return jdbcTemplate().queryForList("select db_name from server_install_db_info where deleted = 0 and task_id = ? and new_db_name = ?",
                String.class, taskId, finalDb);
    }

    /** The user of a logical database in the task. */
    public static String getDbMappingUser(String dbName, String taskId) {
        String tid = StringUtils.isBlank(taskId) ? successTaskId() : taskId;
        return ServerInstallDbInfoManager.getInstance().getUserByDb(tid, dbName);
    }

    public static String getPassWordByDB(String dbName, String taskId) {
        String tid = StringUtils.isBlank(taskId) ? successTaskId() : taskId;
        return ServerInstallDbInfoManager.getInstance().getPasswordByUser(tid, getDbMappingUser(dbName, tid));
    }

    /**
     * The account of a database: the mapped user; on the types where a user is its schema
     * (Oracle, DM, ST, ...) the database name itself when none is mapped.
     */
    public static String getUserName(String dbName, String taskId, String dbType) {
        String user = getDbMappingUser(dbName, taskId);
        if (StringUtils.isBlank(user)) {
            user = ServerInstallDbInfoManager.getInstance().getUserByNewDb(taskId, dbName);
        }
        DBTypeEnum type = DBTypeEnum.typeOf(dbType) != null ? DBTypeEnum.typeOf(dbType) : DBTypeEnum.nameOf(dbType);
        if (StringUtils.isBlank(user) && type != null && "ORACLE".equals(type.dbtype())) {
            user = dbName;
        }
        return user;
    }

    /** Same; logicalName: dbName is a logical name to map first. */
    public static String getUserName(String dbName, String taskId, String dbType, boolean logicalName) {
        return getUserName(logicalName ? getFinalDB(taskId, dbName) : dbName, taskId, dbType);
    }

    public static String getNacosDbName(String taskId) {
        return getFinalDB(taskId, "nacos");
    }

    public static String getNacosUserName(String taskId) {
        return getDbMappingUser("nacos", taskId);
    }

    /**
     * The database a JDBC url names: the user on the types where a user is its schema, else the
     * database of the url (path, databaseName= or DatabaseName=).
     */
    public static String getDBNameByUrl(String dbType, String username, String url) {
        DBTypeEnum type = DBTypeEnum.typeOf(dbType) != null ? DBTypeEnum.typeOf(dbType) : DBTypeEnum.nameOf(dbType);
        if (type != null && "ORACLE".equals(type.dbtype())) {
            return username;
        }
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase();
        int i = lower.indexOf("databasename=");
        if (i >= 0) {
            String rest = url.substring(i + "databasename=".length());
            return rest.split("[;&]")[0];
        }
        String noParams = url.split("\\?")[0];
        int slash = noParams.lastIndexOf('/');
        return slash >= 0 ? noParams.substring(slash + 1) : null;
    }

    /** The main database in the config of the service. */
    public static String getConfigMainDb(String serverName) {
        Map<String, String> db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverName", serverName));
        return getDBNameByUrl(db.get("dbtype"), db.get("username"), db.get("url"));
    }

    /** The three names of the database of a service: logical, of its merged service, final. */
    public static DBInfo getDBInfo(String serverName) {
        DBInfo info = new DBInfo();
        info.setServiceName(serverName);
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        String oldName = micro == null ? null : (String) micro.get("main_db");
        info.setOldName(oldName);
        String merged = MicroServerManager.getInstance().getFinalServiceName(serverName);
        Map<String, Object> mergedMicro = MicroServerManager.getInstance().queryMicroByServerName(merged);
        info.setMergeName(mergedMicro == null ? oldName : (String) mergedMicro.get("main_db"));
        info.setFinalName(getFinalDB(oldName));
        return info;
    }

    // ---------------------------------------------------------------- connections of the installs

    /** The connection a service of the task is bound to; null when none. */
    public static ConnectionDb getConnByName(String serverName, String taskId) {
        List<ConnectionDb> dbs = jdbcTemplate().query("select cd.* from connection_db cd, server_machine sm where sm.db_id = cd.id"
                + " and sm.server_name = ? and sm.task_id = ?", new BeanPropertyRowMapper<>(ConnectionDb.class), serverName, taskId);
        return dbs.isEmpty() ? null : dbs.get(0);
    }

    /** The id of the connection of a database. */
    public static String getDBIdByDBName(String dbName) {
        List<String> ids = jdbcTemplate().queryForList("select id from connection_db where db_name = ?", String.class, dbName);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Whether the task splits its databases: the choice recorded by splitDB, else whether the
     * services of the task use more than one database connection.
     */
    public static boolean isSplitDB(String taskId) {
        String choice = InstallConfigUtil.getConfig(taskId, SPLIT_DB_KEY);
        if (StringUtils.isNotBlank(choice)) {
            return "1".equals(choice.trim());
        }
        return ServerMachineManager.getInstance().getBindDB(taskId).size() > 1;
    }

    private static final String SPLIT_DB_KEY = "splitDB";

    /** Records whether a split/remerge task splits its databases (1: yes), read by isSplitDB. */
    public static void splitDB(String taskId, Integer splitDb) {
        InstallConfigUtil.updateConfig(taskId, SPLIT_DB_KEY, String.valueOf(splitDb == null ? 1 : splitDb));
    }

    /**
     * The databases of the finished install that hold no table (their logical names), looked up
     * on the common database connection: the database itself on MySQL-like types, its user
     * (schema) on the others.
     */
    public static List<String> emptyDataDB() throws SQLException {
        List<String> empty = new ArrayList<>();
        String taskId = successTaskId();
        String dbType = getDBType();
        DBTypeEnum type = DBTypeEnum.typeOf(dbType) != null ? DBTypeEnum.typeOf(dbType) : DBTypeEnum.nameOf(dbType);
        boolean catalog = type == null || "MYSQL".equals(type.dbtype());
        try (Connection conn = new UpDBUtils().getCommondbConnection()) {
            java.sql.DatabaseMetaData meta = conn.getMetaData();
            for (String db : getExsitDB()) {
                String finalDb = getFinalDB(taskId, db);
                String schema = catalog ? null : getUserName(finalDb, taskId, dbType);
                if (schema != null && "ORACLE".equals(type.dbtype())) {
                    schema = schema.toUpperCase();
                }
                try (java.sql.ResultSet rs = catalog ? meta.getTables(finalDb, null, "%", new String[]{"TABLE"})
                        : meta.getTables(null, schema, "%", new String[]{"TABLE"})) {
                    if (!rs.next()) {
                        empty.add(db);
                    }
                }
            }
        }
        return empty;
    }

    /** The type of the database the task's services are bound to. */
    public static String getDBType(String taskId) {
        List<String> types = jdbcTemplate().queryForList("select cd.db_type from connection_db cd, server_machine sm where sm.db_id = cd.id"
                + " and sm.task_id = ?", String.class, taskId);
        if (!types.isEmpty() && StringUtils.isNotBlank(types.get(0))) {
            return types.get(0);
        }
        return UpDBUtils.getCommondbOrgindbtype();
    }

    public static String getDBType() {
        String taskId = successTaskId();
        return StringUtils.isBlank(taskId) ? UpDBUtils.getCommondbOrgindbtype() : getDBType(taskId);
    }

    /** inner: the platform installs its own database; outer: the user's. */
    public static String getDbMode() {
        return InstallConfigUtil.getConfig(InstallConfigConstant.DB_MODE);
    }

    public static boolean isAutoMysql() {
        return "inner".equals(getDbMode());
    }

    /** A connection with the database settings of a config (spring.datasource.*). */
    public static Connection getConnByDataId(String dataId) throws SQLException {
        Map<String, String> db = new HashMap<>();
        db.put("url", NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.url"));
        db.put("username", NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.username"));
        db.put("password", NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.password"));
        db.put("driver", NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.driver-class-name"));
        return UpDBHelper.getConnection(db);
    }

    /** The database of the im service of the task: dbName, user, password, dbType. */
    public static Map<String, Object> getIMDbInfo(String taskId) {
        Map<String, Object> info = new HashMap<>();
        String dbName = getFinalDB(taskId, "im");
        info.put("dbName", dbName);
        info.put("user", getDbMappingUser("im", taskId));
        info.put("password", getPassWordByDB("im", taskId));
        info.put("dbType", getDBType(taskId));
        return info;
    }

    /** The common database of the finished install: its type, url and user (no password). */
    public static Map<String, Object> getE10DbInfo() {
        Map<String, String> db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
        Map<String, Object> info = new HashMap<>();
        info.put("dbType", db.get("dbtype"));
        info.put("url", db.get("url"));
        info.put("username", db.get("username"));
        info.put("dbName", getDBNameByUrl(db.get("dbtype"), db.get("username"), db.get("url")));
        return info;
    }

    /** The databases of the finished install. */
    public static List<String> getExsitDB() {
        String taskId = successTaskId();
        return StringUtils.isBlank(taskId) ? new ArrayList<>() : getAllDB(taskId);
    }

    // ---------------------------------------------------------------- checks

    /**
     * Tries the database of dbparams (url, username, password, driver) for the service on that
     * machine; the check is made from the platform, which reaches the same database. Throws when
     * the machine is not one the platform manages.
     */
    public static CheckDbResult remoteCheckDbConnection(String machineId, Map<String, String> dbparams) throws RobotStatusException {
        if (MachineInfoManager.getInstance().getMachineInfoById(machineId) == null) {
            throw new RobotStatusException("机器" + machineId + "不存在");
        }
        try (Connection conn = UpDBHelper.getConnection(dbparams); Statement st = conn.createStatement()) {
            st.execute(DBTypeEnum.ORACLE.name().equalsIgnoreCase(dbparams.get("dbtype")) ? "select 1 from dual" : "select 1");
            return CheckDbResult.builder().success(true).msg("").build();
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            logger.error("db check of machine " + machineId + " failed", e);
            return CheckDbResult.builder().success(false).msg(String.valueOf(e.getMessage())).stackTrace(trace.toString()).build();
        }
    }

    /**
     * The database the platform installed itself (dbMode inner): null when there is none, else a
     * response whose data.message is empty when it answers and says why not otherwise.
     */
    public static Object checkInnerMysql() {
        if (!isAutoMysql()) {
            return null;
        }
        JSONObject data = new JSONObject();
        try (Connection conn = new UpDBUtils().getCommondbConnection(); Statement st = conn.createStatement()) {
            st.execute("select 1");
            data.put("message", "");
        } catch (Exception e) {
            data.put("message", "内置数据库连接失败：" + e.getMessage());
        }
        return HttpResponse.createInstance(data);
    }
    /** The database types the install package supports (config/dbTypeInfo.json); empty when absent. */
    public static JSONObject getDbTypeInfo() {
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(InstallConfigConstant.DBTYPE_INFO_PATH);
            if (java.nio.file.Files.isRegularFile(path)) {
                return JSONObject.parseObject(new String(java.nio.file.Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("read " + InstallConfigConstant.DBTYPE_INFO_PATH, e);
        }
        return new JSONObject();
    }

    /** The names of the database types the platform knows. */
    public static List<String> getDbTypeList() {
        return new ArrayList<>(DBTypeEnum.getDbTypeEnumMap().keySet());
    }

    /**
     * Sets the main database of each installed service (server_machine.main_db) to the one its
     * config names.
     */
    public static void syncMainDBNew() {
        List<String> serverNames = jdbcTemplate().queryForList(
                "select distinct server_name from server_machine where deleted = '0' and enable = 1", String.class);
        for (String serverName : serverNames) {
            try {
                String mainDb = getConfigMainDb(serverName);
                if (StringUtils.isNotBlank(mainDb)) {
                    jdbcTemplate().update("update server_machine set main_db = ? where server_name = ? and deleted = '0'", mainDb, serverName);
                }
            } catch (Exception e) {
                logger.error("同步" + serverName + "的主库失败", e);
            }
        }
    }

    /** getGrantSqlFile with the names of the finished install */
    public static boolean getGrantSqlFile(String source, String target) {
        return getGrantSqlFile(source, target, successTaskId());
    }

    /** The install's grant script: InitNewDBService writes it with the task's mapped database names. */
    public static boolean getGrantSqlFile(String source, String target, String taskId) {
        return new weaver.monitor.rule.common.ui.services.InitNewDBService().getGrantSqlFile(taskId, source, target);
    }

    /**
     * syncMainDBNew for an upgrade: the main database of each installed service is set to the one
     * its config names; a failure is thrown to the caller.
     */
    public static void syncMainDB() {
        for (String serverName : jdbcTemplate().queryForList(
                "select distinct server_name from server_machine where deleted = '0' and enable = 1", String.class)) {
            String mainDb = getConfigMainDb(serverName);
            if (StringUtils.isNotBlank(mainDb)) {
                jdbcTemplate().update("update server_machine set main_db = ? where server_name = ? and deleted = '0'", mainDb, serverName);
            }
        }
    }

    /**
     * Hands the scripts the finished install ran (sql_file_log) and its script folders on to the
     * upgrade (up_sql_file_log, the upgrade script folder); false when there is no finished install
     * or it failed.
     */
    public static boolean syncSqlFile() {
        String taskId = successTaskId();
        if (StringUtils.isBlank(taskId)) {
            return false;
        }
        try {
            new weaver.monitor.rule.common.ui.services.InitNewDBService().syncUpSqlFileByTid(taskId, null, false);
            return true;
        } catch (Exception e) {
            logger.error("同步安装初始化脚本数据失败", e);
            return false;
        }
    }

    /** Records the scripts the task ran on the database as known to the upgrade (up_sql_file_log). */
    public static void saveUpSqlFileLog(String taskId, String dbName) {
        new weaver.monitor.rule.common.ui.services.InitNewDBService().saveUpSqlFileLog(taskId, dbName);
    }

    // ---------------------------------------------------------------- grants of a standalone system

    private static final String STAND_ALONE_RIGHT_STEP = "runOtherRightSql";

    private static String postgres(String dbType) {
        return DBTypeEnum.PG.dbtype().equalsIgnoreCase(dbType) ? "pg" : "oracle";
    }

    /**
     * Writes the script by which the owner of the eteams tables lets the database user ecology
     * of a standalone system use them (select, insert, update, delete on each of its tables), for
     * the names in upper case (upper) or as lower case, and gives its path. The script reads the
     * tables from the database when it runs; the runner sends it whole.
     */
    public static String getStandAloneRightSql(String eteams, String dbType, String ecology, boolean upper) {
        String owner = upper ? eteams.toUpperCase() : eteams.toLowerCase();
        String grantee = upper ? ecology.toUpperCase() : ecology.toLowerCase();
        String sql;
        if ("pg".equals(postgres(dbType))) {
            sql = "DO $$\nBEGIN\n"
                    + "  IF EXISTS (SELECT 1 FROM information_schema.schemata WHERE schema_name = '" + owner + "')"
                    + " AND EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '" + grantee + "') THEN\n"
                    + "    EXECUTE 'GRANT USAGE ON SCHEMA \"" + owner + "\" TO \"" + grantee + "\"';\n"
                    + "    EXECUTE 'GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA \"" + owner + "\" TO \"" + grantee + "\"';\n"
                    + "    EXECUTE 'GRANT USAGE, SELECT ON ALL SEQUENCES IN SCHEMA \"" + owner + "\" TO \"" + grantee + "\"';\n"
                    + "  END IF;\nEND $$;\n";
        } else {
            sql = "BEGIN\n"
                    + "  FOR t IN (SELECT table_name FROM all_tables WHERE owner = '" + owner + "') LOOP\n"
                    + "    EXECUTE IMMEDIATE 'GRANT SELECT, INSERT, UPDATE, DELETE ON \"" + owner + "\".\"' || t.table_name || '\" TO \"" + grantee + "\"';\n"
                    + "  END LOOP;\nEND;\n";
        }
        java.nio.file.Path path = java.nio.file.Paths.get(weaver.monitor.rule.common.constant.InstallConstant.SQL_PATH, "right",
                "standalone_" + grantee + (upper ? "_upper" : "_lower") + ".sql");
        try {
            java.nio.file.Files.createDirectories(path.getParent());
            java.nio.file.Files.write(path, sql.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("生成单机版授权脚本失败：" + path, e);
        }
        return path.toString();
    }

    /**
     * Whether the user dbName now holds rights on tables of the user the connection logs in as
     * (the eteams owner that granted them).
     */
    public static boolean checkStandAloneRight(Connection connection, String dbName, String dbType) {
        String sql = "pg".equals(postgres(dbType))
                ? "select count(1) from information_schema.role_table_grants where lower(grantee) = lower(?) and grantor = current_user"
                : "select count(1) from user_tab_privs_made where upper(grantee) = upper(?)";
        try (java.sql.PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, dbName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            logger.error("查询" + dbName + "的授权失败", e);
            return false;
        }
    }

    /**
     * Runs the grants of a standalone system again for the finished install (after an upgrade's
     * scripts made new tables); success false, with why, when they failed.
     */
    public static weaver.monitor.controller.JsonResponse runStandAloneRightSql() {
        String taskId = successTaskId();
        if (StringUtils.isBlank(taskId)) {
            return new weaver.monitor.controller.JsonResponse(true, "没有安装成功的任务，无需授权");
        }
        weaver.monitor.rule.common.ui.services.InitNewDBService service = new weaver.monitor.rule.common.ui.services.InitNewDBService();
        service.updateStepStatus(STAND_ALONE_RIGHT_STEP, taskId, "0");
        boolean ok = service.runOtherRightSql(taskId);
        return new weaver.monitor.controller.JsonResponse(ok, ok ? "" : "执行单机版授权脚本失败，详见安装日志");
    }

    /**
     * Whether the grants of a standalone system ran through for the finished install (only
     * Oracle and PostgreSQL type databases need them).
     */
    public static boolean checkStandAloneRight() {
        String taskId = successTaskId();
        if (StringUtils.isBlank(taskId)) {
            return false;
        }
        String type = getDBType(taskId);
        if (StringUtils.isBlank(type) || DBTypeEnum.typeOf(type) == null
                || !(DBTypeEnum.ORACLE.dbtype().equals(DBTypeEnum.typeOf(type).dbtype()) || DBTypeEnum.PG.dbtype().equals(DBTypeEnum.typeOf(type).dbtype()))) {
            return true;
        }
        return weaver.monitor.rule.common.ui.services.InstallBaseService.STEP_DONE
                .equals(new weaver.monitor.rule.common.ui.services.InitNewDBService().getStepStatus(STAND_ALONE_RIGHT_STEP, taskId));
    }
}
