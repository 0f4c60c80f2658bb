/*
 * Supplies database access for the tool: pooled Druid connections, CSV export of tables and typed
 * parameter binding for CSV imports. Pools live in a static cache keyed by URL, pool name and
 * user; getDataSource reads the monitored datasource's XML config and builds or reuses its pool,
 * which getJdbcTemplate wraps. exportDataToCsv writes each table's rows under a header line of
 * column names, splitting large tables into 10000-row files. For import, buildInsertSql and
 * SimpleBatchPreparedStatementSetter take the same header list, and the setter converts each
 * string to the column's JDBC type, read once per table from connection metadata and cached.
 */
package weaver.monitor.dbmanager.util;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVRecord;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;

public class DBUtil {

    /**
     * Pools stay open across calls until closeConnections closes them and empties this map.
     */
    private static Map<String, DruidDataSource> dataSourceCache = new ConcurrentHashMap<>();

    /**
     * Keyed by lower-cased table name; each value maps lower-cased column names to java.sql.Types
     * codes.
     */
    private static Map<String, Map<String, Integer>> columnTypeCache = new ConcurrentHashMap<>();

    public static DruidDataSource createdDataSource(String drive, String url, String username, String password, String datasourceName) throws Exception {

        // The key uses the arguments as given, before the p6spy rewrite below, so the same
        // settings always find the same pool.
        String cacheKey = url + "_" + datasourceName + "_" + username;
        DruidDataSource dataSource = dataSourceCache.get(cacheKey);
        // A pool found closed is replaced with a new one under the same key rather than returned.
        if (dataSource == null || dataSource.isClosed()) {
            Map map = new HashMap<>();
            // A P6Spy driver and jdbc:p6spy:mysql: URL are swapped for the plain MySQL driver and
            // URL, so the pool connects directly without the wrapper.
            if (drive.trim().equals("com.p6spy.engine.spy.P6SpyDriver")) {
                drive = "com.mysql.cj.jdbc.Driver";
            }
            if (url.trim().startsWith("jdbc:p6spy:mysql:")) {
                url = url.trim().replace("jdbc:p6spy:mysql:", "jdbc:mysql:");
            }
            map.put("driverClassName", drive);
            map.put("url", url);
            map.put("username", username);
            map.put("password", password);
            // The factory takes its properties as strings: 10 connections opened at start, 10 kept
            // idle, at most 50 in use.
            map.put("initialSize", "10");
            map.put("minIdle", "10");
            map.put("maxActive", "50");
            map.put("maxWait", "60000");
            map.put("timeBetweenEvictionRunsMillis", "60000");
            map.put("name", datasourceName);
            dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(map);
            // Set after creation so they override the map: a failed connection attempt is not
            // retried, and a caller waits at most 3000 ms instead of the 60000 given above.
            dataSource.setBreakAfterAcquireFailure(true);
            dataSource.setConnectionErrorRetryAttempts(0);
            dataSource.setMaxWait(3000);
            dataSourceCache.put(cacheKey, dataSource);
        }
        return dataSource;
    }

    public static JdbcTemplate getJdbcTemplate() {
        // Each call makes a new template, but all share the one cached pool.
        return new JdbcTemplate(getDataSource());
    }

    public static boolean closeConnections() {
        // Every open pool is closed before the map is emptied, so the next getDataSource call
        // builds a fresh pool. Always returns true.
        dataSourceCache.values().forEach(dataSource -> {
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
            }
        });
        dataSourceCache.clear();
        return true;
    }

    public static DruidDataSource getDataSource() {
        // The XML config is read again on every call; only pool creation is cached.
        DataBaseInfo dbInfo = getEmonitorDbInfo();
        DruidDataSource dataSource;
        try {
            dataSource = DBUtil.createdDataSource(dbInfo.driver, dbInfo.url, dbInfo.username, dbInfo.password, dbInfo.datasourceName);
            return dataSource;
        } catch (Exception e) {
            // Checked failures from pool creation become unchecked so callers need not declare
            // them.
            throw new RuntimeException(e);
        }
    }

    private static DataBaseInfo getEmonitorDbInfo() {
        Map<String, String> config = SpringConfigUtil.readDatabaseConfig(Config.getInstance().getEmonitorDataSourceXmlPath());
        String driver = config.get("driverClassName");
        String url = config.get("url");
        // An absent user name or password becomes an empty string and an absent name becomes
        // db-tools-0; driverClassName must be present because it is compared directly.
        String username = config.get("username") == null ? "" : config.get("username");
        String password = config.get("password") == null ? "" : config.get("password");
        String datasourceName = config.get("name") == null ? "db-tools-0" : config.get("name");
        // For H2 the URL from the XML is ignored and the tool's own H2 URL is used.
        if (driver.equals("org.h2.Driver")) {
            url = Config.getInstance().getH2Url();
        }
        DataBaseInfo dbInfo = new DataBaseInfo(driver, url, username, password, datasourceName);
        return dbInfo;
    }

    /**
     * Immutable holder carrying the five connection settings from config reading to pool creation.
     */
    private static class DataBaseInfo {
        public final String driver;
        public final String url;
        public final String username;
        public final String password;
        public final String datasourceName;

        public DataBaseInfo(String driver, String url, String username, String password, String datasourceName) {
            this.driver = driver;
            this.url = url;
            this.username = username;
            this.password = password;
            this.datasourceName = datasourceName;
        }
    }

    public static void exportDataToCsv(String dbBakPath, List<String> tables, JdbcTemplate jdbcTemplate) {
        for (String table : tables) {
            try {
                // The database kind decides two query details: MySQL filters information_schema on
                // the weaverops schema, and other databases order their pages by _ROWID_.
                boolean isMysql = JdbcTemplateUtil.DataBaseName.isMysql(jdbcTemplate);
                String metaSql = "SELECT column_name FROM information_schema.columns where " + (isMysql ? "table_schema='weaverops' and" : "") + " table_name=?";
                List<Map<String, Object>> columnNameMaps = jdbcTemplate.queryForList(metaSql, table);
                // Spring's queryForList returns case-insensitive maps, so column_name matches even
                // where the database reports COLUMN_NAME, and later row lookups by column name
                // ignore case too.
                List<String> columnNames = columnNameMaps.stream().map(m -> (String) m.get("column_name")).collect(Collectors.toList());
                // A listed table this database does not have (the platform's db/schema.sql makes
                // none of the up_ tables) is skipped, so it does not stop the export.
                if (columnNames.isEmpty()) {
                    continue;
                }
                // Tables above 10000 rows go into several files; smaller ones into a single
                // table.csv.
                long count = jdbcTemplate.queryForObject("select count(*) from " + table, Long.class);
                if (count > 10000) {
                    long pointer = 0;
                    while (pointer < count) {
                        // Each chunk covers rows from pointer up to pointer + 10000 and names its
                        // file by both ends: 25000 rows give table_0_10000.csv,
                        // table_10000_20000.csv and table_20000_30000.csv, the last holding 5000
                        // rows.
                        long pointerTmp = pointer + 10000;
                        try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + "_" + pointer + "_" + pointerTmp + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                            // Every chunk file repeats the header line so each can be read on its
                            // own.
                            writer.write(new String[][]{columnNames.toArray(new String[0])});
                            // LIMIT offset,count selects the chunk; the count is always 10000.
                            List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table + (isMysql ? "" : " order by _ROWID_") + " limit " + pointer + "," + (pointerTmp - pointer));
                            // Values follow information_schema column order; null becomes an empty
                            // string and anything else String.valueOf, so null and an empty string
                            // read back the same.
                            data.forEach((map) -> writer
                                    .write(new String[][]{
                                            columnNames.stream().map(columnName -> (map.get(columnName) == null) ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])
                                    }));
                        } catch (Exception e) {
                            // A failed chunk stops the export and is passed on to the caller.
                            throw new RuntimeException(e);
                        }
                        pointer = pointerTmp;
                    }
                    continue;
                }
                try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                    writer.write(new String[][]{columnNames.toArray(new String[0])});
                    List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table);
                    data.forEach((map) -> writer
                            .write(new String[][]{
                                    columnNames.stream()
                                            .map(columnName -> (map
                                                            .get(columnName) == null) ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList())
                                            .toArray(new String[0])
                            }));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                // Unchecked exceptions pass through unchanged and checked ones are wrapped; either
                // way the tables after the failing one are not exported.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }
    }


    public static String buildInsertSql(String tableName, List<String> headers) {
        // Backtick quoting lets MySQL accept reserved words as column names, and INSERT IGNORE
        // makes it skip rows that would duplicate a unique key instead of failing. For t with [a,
        // b] the result is INSERT IGNORE INTO t (`a`,`b`) VALUES (?,?).
        String columns = headers.stream().map(column -> "`" + column + "`").collect(Collectors.joining(","));
        String placeholders = String.join(",", Collections.nCopies(headers.size(), "?"));
        return String.format("INSERT IGNORE INTO %s (%s) VALUES (%s)", tableName, String.join(",", columns), placeholders);
    }

    /**
     * 检查MySQL表是否存在
     */
    public static boolean isTableExistsMySQL(String tableName) {
        // DATABASE() restricts the check to the schema the default pool's connection is using.
        String sql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?";
        Integer count = getJdbcTemplate().queryForObject(sql, Integer.class, tableName);
        return count != null && count > 0;
    }

    /**
     * Binds one CSV record per batch entry: column j of a record goes to parameter j + 1, so
     * headers must be in the same order as the columns of the INSERT built by buildInsertSql.
     */
    public static class SimpleBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private final List<CSVRecord> records;
        private final List<String> headers;
        private final Map<String, Integer> columnTypes;

        /**
         * Column types are looked up when the setter is built, before any batch runs.
         */
        public SimpleBatchPreparedStatementSetter(List<CSVRecord> records, List<String> headers, String tableName) {
            this.records = records;
            this.headers = headers;
            // 获取表的字段类型信息
            this.columnTypes = getColumnTypes(tableName);
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            CSVRecord record = records.get(i);

            for (int j = 0; j < headers.size(); j++) {
                String columnName = headers.get(j);
                String stringValue = record.get(j);

                // 根据数据库列类型进行转换
                Integer sqlType = columnTypes.get(columnName.toLowerCase());
                // Types are keyed in lower case, so header case does not matter; a header with no
                // known type is sent as a string.
                setPreparedStatementValue(ps, j + 1, stringValue, sqlType);
            }
        }

        @Override
        public int getBatchSize() {
            return records.size();
        }

        private void setPreparedStatementValue(PreparedStatement ps, int parameterIndex,
                                               String stringValue, Integer sqlType) throws SQLException {
            // Blank includes whitespace-only values: numeric columns get a typed NULL, all others
            // a null string.
            if (stringValue == null || stringValue.trim().isEmpty()) {
                // 空值处理
                if (sqlType != null && isNumericType(sqlType)) {
                    ps.setNull(parameterIndex, sqlType);
                } else {
                    ps.setString(parameterIndex, null);
                }
                return;
            }

            try {
                if (sqlType == null) {
                    ps.setString(parameterIndex, stringValue);
                    return;
                }

                // Numeric, temporal and boolean values are trimmed before parsing; the default
                // branch sends the text untouched.
                switch (sqlType) {
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.TINYINT:
                        ps.setInt(parameterIndex, Integer.parseInt(stringValue.trim()));
                        break;

                    case Types.BIGINT:
                        ps.setLong(parameterIndex, Long.parseLong(stringValue.trim()));
                        break;

                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        ps.setBigDecimal(parameterIndex, new BigDecimal(stringValue.trim()));
                        break;

                    case Types.FLOAT:
                    case Types.DOUBLE:
                        ps.setDouble(parameterIndex, Double.parseDouble(stringValue.trim()));
                        break;

                    case Types.DATE:
                        // Date expects yyyy-mm-dd, Timestamp yyyy-mm-dd hh:mm:ss with an optional
                        // fraction, Time hh:mm:ss; other text throws and is sent as a string
                        // below.
                        ps.setDate(parameterIndex, Date.valueOf(stringValue.trim()));
                        break;

                    case Types.TIMESTAMP:
                        ps.setTimestamp(parameterIndex, Timestamp.valueOf(stringValue.trim()));
                        break;

                    case Types.TIME:
                        ps.setTime(parameterIndex, Time.valueOf(stringValue.trim()));
                        break;

                    case Types.BOOLEAN:
                    case Types.BIT:
                        ps.setBoolean(parameterIndex, parseBoolean(stringValue.trim()));
                        break;

                    default:
                        ps.setString(parameterIndex, stringValue);
                        break;
                }
            } catch (Exception e) {
                // 转换失败时按字符串插入
                System.err.println("类型转换失败，列类型: " + sqlType + ", 值: " + stringValue);
                // For example 12a in an INTEGER column fails Integer.parseInt and is sent as the
                // string 12a, leaving any conversion to the database.
                ps.setString(parameterIndex, stringValue);
            }
        }


        public static Map<String, Integer> getColumnTypes(String tableName) {
            // 根据表名生成缓存key
            String cacheKey = tableName.toLowerCase();
            // computeIfAbsent runs the lookup once per table. A failed lookup is not cached, so a
            // later call retries it; that call sends every value as a string.
            Map<String, Integer> cached = columnTypeCache.computeIfAbsent(cacheKey, k -> {
                Map<String, Integer> types = new HashMap<>();
                Connection connection = null;

                try {
                    connection = getDataSource().getConnection();
                    DatabaseMetaData metaData = connection.getMetaData();

                    // Null catalog and schema search every catalog and schema the connection can
                    // see for tables matching tableName.
                    ResultSet columns = metaData.getColumns(null, null, tableName, null);
                    try {
                        while (columns.next()) {
                            // Column names are lower-cased to match the lookup in setValues.
                            String columnName = columns.getString("COLUMN_NAME").toLowerCase();
                            int dataType = columns.getInt("DATA_TYPE");
                            types.put(columnName, dataType);
                        }
                    } finally {
                        columns.close();
                    }
                } catch (Exception e) {
                    System.err.println("无法获取表结构信息: " + e.getMessage());
                    types = null;
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            System.err.println("关闭连接失败: " + e.getMessage());
                        }
                    }
                }

                // A table with no metadata rows yields an empty map, which is cached like any
                // other result, so later calls do not look again.
                return types;
            });
            // A failed lookup arrives here as null and becomes a fresh empty map.
            return cached != null ? cached : new HashMap<>();
        }

        // 判断数值类型
        private boolean isNumericType(int sqlType) {
            // Used only to decide whether a blank value gets a typed NULL.
            return sqlType == Types.INTEGER || sqlType == Types.SMALLINT ||
                    sqlType == Types.TINYINT || sqlType == Types.BIGINT ||
                    sqlType == Types.DECIMAL || sqlType == Types.NUMERIC ||
                    sqlType == Types.FLOAT || sqlType == Types.DOUBLE;
        }

        // 布尔值解析
        private boolean parseBoolean(String value) {
            // 1 and 0 are accepted besides true and false; any other text, such as yes, yields
            // false.
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                return true;
            } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
                return false;
            }
            return Boolean.parseBoolean(value);
        }
    }


}
