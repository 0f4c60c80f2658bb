/*
 * Resolves database settings from the Nacos configuration through NacosUtil, opens JDBC
 * connections with them through UpDBHelper, and runs statements with positional parameters.
 * Settings flow from getNacosDbConfig to getConnection to executeButDontCloseConn, which every
 * execute method ends in. A query's rows are copied into memory as maps keyed by lower-cased
 * column label, and a cursor walks them. Because rows and cursor are instance state replaced by
 * each statement, read one result with next() and the getters before running the next statement on
 * the same instance, and don't share an instance between threads. The mongodb helpers only build a
 * connection string from the im service config and ping it.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * Statements on the databases of the managed platform: the database of a service (its config,
 * spring.datasource.*) and the common database (weaver.properties, commondb.spring.datasource.*).
 * An instance keeps the rows of its last query, read with next() and getString/getInt.
 */
public class UpDBUtils {
    private static final Logger logger = Logger.getLogger(UpDBUtils.class);

    /**
     * The config that holds the common database settings; both key prefixes are looked up in it.
     */
    private static final String COMMON_DATA_ID = "weaver.properties";

    /**
     * Rows of the last statement, columns in select order. Replaced at the start of every
     * executeButDontCloseConn, so earlier results are dropped even when the new statement fails.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Index of the current row. It is -1 until the first next(), so the getters give "" and -1
     * before it.
     */
    private int cursor = -1;

    // ---------------------------------------------------------------- configuration

    public static Map<String, String> constMap(String key, String value) {
        // Mutable one-entry map, used to build the params of getNacosDbConfig.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * The database of serverId, or with assignDatabase=commondb the common database:
     * url, username, password, driver, dbtype and dataId (the config read). Empty when unknown.
     */
    public static Map<String, String> getNacosDbConfig(Map<String, String> params) {
        Map<String, String> db = new HashMap<>();
        if (params == null) {
            return db;
        }
        // The prefix is chosen once from the url key. If commondb.spring.datasource.url is set in
        // weaver.properties, all five keys are read with that prefix, even if plain
        // spring.datasource.username also exists. Otherwise all five are read under
        // spring.datasource.
        if ("commondb".equals(params.get("assignDatabase"))) {
            String prefix = StringUtils.isNotBlank(NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, "commondb.spring.datasource.url"))
                    ? "commondb.spring.datasource." : "spring.datasource.";
            db.put("dataId", COMMON_DATA_ID);
            db.put("url", NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, prefix + "url"));
            db.put("username", NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, prefix + "username"));
            db.put("password", NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, prefix + "password"));
            db.put("driver", NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, prefix + "driver-class-name"));
            db.put("dbtype", NacosUtil.getSingleConfigByDataId(COMMON_DATA_ID, prefix + "dbType"));
        } else {
            String serverId = params.get("serverId");
            // Without a given serverName, the name is looked up from serverId.
            String serverName = StringUtils.isNotBlank(params.get("serverName")) ? params.get("serverName")
                    : ServerInfoManager.getInstance(ActionType.OTHER).getServerNameByID(serverId);
            // A blank name gives an empty map, so getConnection then throws for the missing url.
            if (StringUtils.isBlank(serverName)) {
                return db;
            }
            // The dataId is the service name plus ".properties", e.g. "im" gives "im.properties".
            db.put("dataId", serverName + ".properties");
            db.put("url", NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.url", serverId));
            db.put("username", NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.username", serverId));
            db.put("password", NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.password", serverId));
            db.put("driver", NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.driver-class-name", serverId));
            db.put("dbtype", NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.dbType", serverId));
        }
        // Fallback for configs without dbType: the type is taken from the url, e.g.
        // "jdbc:oracle:thin:..." gives "oracle".
        if (StringUtils.isBlank(db.get("dbtype"))) {
            db.put("dbtype", dbTypeOfUrl(db.get("url")));
        }
        // The driver is filled in only when DBTypeEnum knows the type. With an unknown or empty
        // type the driver stays as the config gave it.
        if (StringUtils.isBlank(db.get("driver")) && DBTypeEnum.typeOf(db.get("dbtype")) != null) {
            db.put("driver", DBTypeEnum.typeOf(db.get("dbtype")).driver());
        }
        return db;
    }

    /** The type (DBTypeEnum name) a JDBC url points at; "" when unknown. */
    private static String dbTypeOfUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.toLowerCase();
        String[][] prefixes = {{"jdbc:mysql:", "mysql"}, {"jdbc:p6spy:mysql:", "mysql"}, {"jdbc:oracle:", "oracle"},
                {"jdbc:sqlserver:", "sqlserver"}, {"jdbc:postgresql:", "postgresql"}, {"jdbc:dm:", "dm"}, {"jdbc:oscar:", "st"},
                {"jdbc:oceanbase:", "ob"}, {"jdbc:opengauss:", "og"}, {"jdbc:db2:", "db2"}};
        for (String[] p : prefixes) {
            if (u.startsWith(p[0])) {
                return p[1];
            }
        }
        return "";
    }

    /** The database type of the service of serverId (mysql, oracle, sqlserver, dm, ...). */
    public static String getOrgindbtype(String serverId) {
        // An unknown server gives an empty map, and defaultString turns its missing dbtype into
        // "".
        return StringUtils.defaultString(getNacosDbConfig(constMap("serverId", serverId)).get("dbtype"));
    }

    public static String getCommondbOrgindbtype() {
        return StringUtils.defaultString(getNacosDbConfig(constMap("assignDatabase", "commondb")).get("dbtype"));
    }

    public static String getSingleConfigByDataId_Upgrade(String dataId, String key) {
        return NacosUtil.getSingleConfigByDataId(dataId, key);
    }

    /** A key of the (sharding) configuration of the service of serverId. */
    public String getShardingConfig(String serverId, String key) {
        return NacosUtil.getSingleConfigByServerId(serverId, key);
    }

    /**
     * The mongodb of the im service of serverId: host, port, username, password, database, addrs,
     * urlParam and usesql (1: im keeps its messages in the SQL database instead).
     */
    public Map<String, String> getMongoDbConfig(String serverId, boolean local) {
        Map<String, String> mongo = new HashMap<>();
        mongo.put("host", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.ip"));
        mongo.put("port", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.port"));
        mongo.put("username", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.user"));
        mongo.put("password", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.pwd"));
        mongo.put("database", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.name"));
        mongo.put("addrs", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.addrs"));
        mongo.put("urlParam", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.mongodb.urlParam"));
        mongo.put("usesql", NacosUtil.getSingleConfigByServerId(serverId, "weaver.im.monogdb.usesql"));
        return mongo;
    }

    /** Connects to the mongodb of getMongoDbConfig and pings it; throws when that fails. */
    public static void testMongoConnectionInLocal(Map<String, String> mongo) {
        // addrs, e.g. "a:27017,b:27017", is used as is and wins over host and port. Otherwise host
        // "h1" with port "27017" gives "h1:27017".
        String hosts = StringUtils.isNotBlank(mongo.get("addrs")) ? mongo.get("addrs") : mongo.get("host") + ":" + mongo.get("port");
        // The default "admin" is both the path of the uri and the database that receives the ping.
        String database = StringUtils.defaultIfBlank(mongo.get("database"), "admin");
        // Credentials are URL-encoded so characters like '@' or ':' keep the uri valid. Without a
        // username there is no auth part at all, and the password is ignored.
        String auth = StringUtils.isBlank(mongo.get("username")) ? ""
                : encode(mongo.get("username")) + ":" + encode(StringUtils.defaultString(mongo.get("password"))) + "@";
        String uri = "mongodb://" + auth + hosts + "/" + database
                + (StringUtils.isNotBlank(mongo.get("urlParam")) ? "?" + mongo.get("urlParam") : "");
        // The ping forces a round trip to the server, so a bad host or login surfaces here as a
        // driver exception. The client is closed afterwards.
        try (MongoClient client = MongoClients.create(uri)) {
            client.getDatabase(database).runCommand(new Document("ping", 1));
        }
    }

    /** The same check; the im tool jar is not shipped, so the platform's own driver is used. */
    public static void testMongoConnection(Map<String, String> mongo) {
        testMongoConnectionInLocal(mongo);
    }

    private static String encode(String s) {
        // Form encoding: a space becomes '+'.
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- connections

    public Connection getConnection(Map<String, String> dbparams, String serverId) throws SQLException {
        // A blank url, as for an unknown service, fails before any driver is tried, with serverId
        // in the message.
        if (dbparams == null || StringUtils.isBlank(dbparams.get("url"))) {
            throw new SQLException("no database configured for service " + serverId);
        }
        return UpDBHelper.getConnection(dbparams);
    }

    public Connection getConnection(String serverId) throws SQLException {
        return getConnection(getNacosDbConfig(constMap("serverId", serverId)), serverId);
    }

    public Connection getCommondbConnection() throws SQLException {
        return getConnection(getNacosDbConfig(constMap("assignDatabase", "commondb")), "commondb");
    }

    // ---------------------------------------------------------------- statements

    /**
     * Runs sql with its parameters; a query's rows are kept for next(). A single List argument is
     * a batch of parameter rows. logError: log a failure with its statement. False on failure.
     */
    public boolean executeButDontCloseConn(Connection conn, String sql, boolean logError, Object... params) {
        // Reset first, so a null connection or a failed statement leaves no rows and next()
        // returns false.
        rows = new ArrayList<>();
        cursor = -1;
        if (conn == null) {
            return false;
        }
        // A single List argument is taken as a batch of Object[] rows, so a statement whose only
        // parameter is a List can't be run this way. The batch path loads no rows and logs
        // failures whatever logError says.
        if (params != null && params.length == 1 && params[0] instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object[]> batch = (List<Object[]>) params[0];
            return batchExecuteButDontCloseConn(conn, sql, batch);
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            // execute() is true only when the statement gives a result set. Updates load no rows,
            // and only the first result set is read.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    load(rs);
                }
            }
            // True means the statement ran, not that any row matched or changed.
            return true;
        } catch (SQLException e) {
            if (logError) {
                logger.error("sql failed: " + sql, e);
            }
            return false;
        }
    }

    public boolean batchExecuteButDontCloseConn(Connection conn, String sql, List<Object[]> batch) {
        if (conn == null) {
            return false;
        }
        // Every row is bound and added, then sent in one executeBatch. The per-row update counts
        // are discarded, and rows is not reset when this is called directly.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] row : batch) {
                bind(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
            return true;
        } catch (SQLException e) {
            logger.error("batch failed: " + sql, e);
            return false;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        // JDBC positions start at 1, so params[0] fills the first '?'. Null params bind nothing.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private void load(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Keys are lower-cased labels, so getString("USER_NAME") and
                // getString("user_name") read the same column. With duplicate labels, e.g. two
                // "id" columns from a join, the later value overwrites the earlier one.
                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
    }

    public boolean executeSqlNew(Connection conn, String sql, boolean logError, Object... params) {
        return executeButDontCloseConn(conn, sql, logError, params);
    }

    /** Runs sql on the database of the service serverId. */
    public boolean executeSqlNew(String serverId, String sql, boolean logError, Object... params) {
        // The connection is closed on return, but the rows are already copied, so next() and the
        // getters still work afterwards.
        try (Connection conn = getConnection(serverId)) {
            return executeButDontCloseConn(conn, sql, logError, params);
        } catch (SQLException e) {
            if (logError) {
                logger.error("no connection to the database of " + serverId, e);
            }
            return false;
        }
    }

    /**
     * executeQuery and executeUpdate take the same path and both log failures. Which one is called
     * changes nothing.
     */
    public boolean executeQuery(String serverId, String sql, Object... params) {
        return executeSqlNew(serverId, sql, true, params);
    }

    public boolean executeUpdate(String serverId, String sql, Object... params) {
        return executeSqlNew(serverId, sql, true, params);
    }

    /** Runs sql on the common database. */
    public boolean executeCommondbSql(String sql, boolean logError, Object... params) {
        try (Connection conn = getCommondbConnection()) {
            return executeButDontCloseConn(conn, sql, logError, params);
        } catch (SQLException e) {
            if (logError) {
                logger.error("no connection to the common database", e);
            }
            return false;
        }
    }

    public boolean batchExecuteCommondbSql(String sql, List<Object[]> batch) {
        try (Connection conn = getCommondbConnection()) {
            return batchExecuteButDontCloseConn(conn, sql, batch);
        } catch (SQLException e) {
            // A missing common database connection is always logged here; there is no logError
            // switch.
            logger.error("no connection to the common database", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- rows

    public boolean next() {
        // Past the last row, the cursor stays on the last row and next() keeps returning false.
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    private Object value(String column) {
        // Null before the first next() and for a null column name. The lookup is lower-cased to
        // match the stored keys.
        if (cursor < 0 || cursor >= rows.size() || column == null) {
            return null;
        }
        return rows.get(cursor).get(column.toLowerCase());
    }

    public String getString(String column) {
        Object v = value(column);
        // SQL NULL and an absent column both come back as "".
        return v == null ? "" : v.toString();
    }

    /** The value as a number; -1 when empty or not a number. */
    public int getInt(String column) {
        Object v = value(column);
        // Numbers are truncated by intValue, e.g. a BigDecimal 3.9 gives 3.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            // Text is trimmed and parsed, so " 42 " gives 42 but "4.2" gives -1. A stored -1
            // therefore looks the same as a missing value.
            return v == null ? -1 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
