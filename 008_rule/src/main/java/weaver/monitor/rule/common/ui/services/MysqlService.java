/*
 * Serves the database-monitoring views and keeps the registry of monitored databases. Settings
 * live in dbSetting and, for MySQL, also in mysqlSeting, which the static block tries to create
 * when the class loads. The monitor-list methods open a live JDBC connection for each active MySQL
 * or Oracle row, to read server variables or the current process list. The time-series methods
 * first resolve an id to its db_name in dbSetting, then read stored samples for that name and a
 * date range. MySQL and Oracle samples come through JdbcTemplate and become [time, value] pairs
 * plus maxima; SQL Server, PG, DM and ST samples come through MyBatis-Plus mappers as entity
 * lists. Every static mapper and the JdbcTemplate is fetched through SpringContextUtil.getBean
 * during class initialisation, so that lookup must work before getInstance is first called.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.DMDBData;
import weaver.monitor.rule.common.entity.MysqlFrequencyData;
import weaver.monitor.rule.common.entity.MysqlRunTimeData;
import weaver.monitor.rule.common.entity.PGDBData;
import weaver.monitor.rule.common.entity.STDBData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.SqlServerData;
import weaver.monitor.rule.common.mapper.DMDataMapper;
import weaver.monitor.rule.common.mapper.MysqlFrequencyDataMapper;
import weaver.monitor.rule.common.mapper.MysqlRunTimeDataMapper;
import weaver.monitor.rule.common.mapper.PGDataMapper;
import weaver.monitor.rule.common.mapper.STDataMapper;
import weaver.monitor.rule.common.mapper.SqlServerDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.DBIptVO;
import weaver.monitor.vo.input.MysqlDataIptVO;

public class MysqlService {
    /**
     * Static, so every instance shares these beans; each is fetched once, while the class is
     * initialised.
     */
    private static MysqlRunTimeDataMapper mysqlRunTimeDataMapper = SpringContextUtil.getBean(MysqlRunTimeDataMapper.class);
    private static MysqlFrequencyDataMapper mysqlFrequencyDataMapper = SpringContextUtil.getBean(MysqlFrequencyDataMapper.class);
    private static Logger logger = Logger.getLogger(MysqlService.class);
    private static SqlServerDataMapper sqlServerDataMapper = SpringContextUtil.getBean(SqlServerDataMapper.class);
    private static PGDataMapper pgDataMapper = SpringContextUtil.getBean(PGDataMapper.class);
    private static DMDataMapper dmDataMapper = SpringContextUtil.getBean(DMDataMapper.class);
    private static STDataMapper stDataMapper = SpringContextUtil.getBean(STDataMapper.class);

    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();

    /**
     * This is declared before the static block, so it is already set when that block runs, because
     * Java runs static initialisers in text order. Moved below the block, it would still be null
     * there, the resulting exception would be swallowed, and the table would never be created.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // Creates the MySQL settings table when the class loads. Any exception, such as the one
        // raised when the table already exists, is swallowed, so class loading still succeeds. id
        // is the primary key and mysqlname is UNIQUE.
        try {
            String sql = "CREATE TABLE mysqlSeting (" +
                    "  id        varchar(50)  PRIMARY KEY," +
                    "  isNow varchar(50)," +
                    "  url        VARCHAR (255)," +
                    "  sourceIP VARCHAR (50)," +
                    "   mysqlname VARCHAR(100) UNIQUE," +
                    "   paw       VARCHAR (500)," +
                    "   name       VARCHAR (500)," +
                    "major       VARCHAR (500)" +
                    ")";
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
        }
    }

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Lazy holder idiom: the JVM initialises RebootServiceHolder, and so builds the one shared
     * instance, on the first call. Class-initialisation locking guarantees a single instance even
     * when several threads make that first call at once.
     */
    public static MysqlService getInstance() {
        return MysqlService.RebootServiceHolder.mysqlService;
    }

    /**
     * Delegates to MysqlUtil.testMysql and passes its int result through unchanged; this class
     * gives the value no meaning of its own.
     */
    public int testMysqlConnection(String url, String name, String paw) {
        int result = MysqlUtil.getInstance().testMysql(url, name, paw);
        return result;
    }

    /**
     * Returns every active dbSetting row (isNow not 0), MySQL or not, each as a column-to-value
     * map. Only rows whose db_type is exactly "mysql" are enriched with live server variables,
     * read over a new connection per row.
     */
    public List getMysqlMonitor() {
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id, url,db_name,db_type,sourceIP,name ,major,paw from dbSetting where isNow!=0");
        for (Map<String, Object> map : maps) {
            // paw is removed before the type check, which keeps the password out of every returned
            // row, skipped ones included. A NULL column concatenates to the text "null", and that
            // text is what gets passed on as the password.
            String paw = map.remove("paw") + "";
            // The match is exact and case-sensitive. Any other type is returned as it stands,
            // minus paw.
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }

            String url = map.get("url") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            try {
                // Each returned variable becomes a map key holding its Value as text, e.g.
                // max_connections -> "151". A variable the server does not report simply adds no
                // key.
                PreparedStatement preparedStatement = conn.prepareStatement("SHOW VARIABLES WHERE variable_name IN ('slow_query_log','max_connections','slow_launch_time','log_bin','binlog_format','innodb_buffer_pool_size','max_allowed_packet','innodb_log_buffer_size');\n");
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    String vname = rs.getString("variable_name");

                    map.put(vname, rs.getString("Value"));

                }
                // Runs only when the variable query succeeded. An SQLException jumps past it, so a
                // row that failed to read has no mysqlname key.
                map.put("mysqlname", dbName);

            } catch (SQLException throwables) {
                throwables.printStackTrace();
            } finally {
                // Closed in finally, so the connection is released on both the success path and
                // the SQLException path.
                MysqlUtil.getInstance().closeConn(conn);
            }

        }
        return maps;
    }

    /**
     * Oracle counterpart of getMysqlMonitor over the same active rows. paw is stripped from all of
     * them, and only rows with db_type "oracle" get live values, through the same MysqlUtil
     * connection helper using each row's url.
     */
    public List getOracleMonitor() {
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id, url,db_name,db_type,sourceIP,name ,major,paw from dbSetting where isNow!=0");
        for (Map<String, Object> map : maps) {
            String paw = map.remove("paw") + "";
            if (!"oracle".equals(map.get("db_type"))) {
                continue;
            }

            String url = map.get("url") + "";
            String name = map.get("name") + "";
            String mysqlname = map.get("mysqlname") + "";
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            try {
                // Each query sits in its own try, so a failure is printed to stderr and the
                // remaining queries still run on the same connection.
                PreparedStatement preparedStatement = conn.prepareStatement("select log_mode from v$database");
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    String vname = rs.getString("LOG_MODE");
                    LogUtil.writeLog("oracleMonitor", "", "log_mode返回参数：" + vname);
                    // Columns are read by their upper-case labels (LOG_MODE, NAME, DISPLAY_VALUE),
                    // but the key stored here is the lower-case log_mode.
                    map.put("log_mode", vname);
                }

            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                // The value is keyed by the NAME column, so it lands under the parameter name
                // exactly as the server returns it, e.g. sga_target holding its DISPLAY_VALUE
                // text.
                PreparedStatement preparedStatement = conn.prepareStatement("select name,DISPLAY_VALUE from v$parameter where lower(name) in ('sga_target') order by name");
                ResultSet rs = preparedStatement.executeQuery();
                LogUtil.writeLog("oracleMonitor", "", "sga_target返回参数：" + rs.toString());

                while (rs.next()) {
                    String vname = rs.getString("NAME");

                    map.put(vname, rs.getString("DISPLAY_VALUE"));

                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                PreparedStatement preparedStatement = conn.prepareStatement("select name,DISPLAY_VALUE from v$parameter where lower(name) in ('pga_aggregate_target') order by name");
                ResultSet rs = preparedStatement.executeQuery();
                LogUtil.writeLog("oracleMonitor", "", "pga_aggregate_target返回参数：" + rs.toString());

                while (rs.next()) {
                    String vname = rs.getString("NAME");

                    map.put(vname, rs.getString("DISPLAY_VALUE"));

                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                PreparedStatement preparedStatement = conn.prepareStatement("select name,DISPLAY_VALUE from v$parameter where lower(name) in ('memory_target') order by name");
                ResultSet rs = preparedStatement.executeQuery();
                LogUtil.writeLog("oracleMonitor", "", "memory_target返回参数：" + rs.toString());

                while (rs.next()) {
                    String vname = rs.getString("NAME");

                    map.put(vname, rs.getString("DISPLAY_VALUE"));

                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                PreparedStatement preparedStatement = conn.prepareStatement("select name,DISPLAY_VALUE from v$parameter where lower(name) in ('processes') order by name");
                ResultSet rs = preparedStatement.executeQuery();
                LogUtil.writeLog("oracleMonitor", "", "processes返回参数：" + rs.toString());

                while (rs.next()) {
                    String vname = rs.getString("NAME");

                    map.put(vname, rs.getString("DISPLAY_VALUE"));

                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                // Bytes are converted to whole GiB on the server: 17179869184 / 1024 / 1024 / 1024
                // = 16, and round() turns 15.6 into 16. The result is stored under the STAT_NAME
                // text PHYSICAL_MEMORY_BYTES, even though it is now in GiB.
                PreparedStatement preparedStatement = conn.prepareStatement("select stat_name, round(value / 1024 / 1024 / 1024) value\n" +
                        "          from v$osstat\n" +
                        "         where stat_name = 'PHYSICAL_MEMORY_BYTES'");
                ResultSet rs = preparedStatement.executeQuery();
                LogUtil.writeLog("oracleMonitor", "", "v$osstat返回参数：" + rs.toString());

                while (rs.next()) {
                    String vname = rs.getString("STAT_NAME");

                    map.put(vname, rs.getString("VALUE"));

                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // Closed once, after all six queries have run.
            MysqlUtil.getInstance().closeConn(conn);

        }
        return maps;
    }

    /**
     * Registers a MySQL server: see addDBMonitor.
     */
    public int addMysqlMonitor(String mysqlName, String url, String name, String paw, int isNow, String ccip, String major) {
        return addDBMonitor("mysql", mysqlName, url, name, paw, isNow, ccip, major);
    }

    /**
     * Registers a database of a type the views serve (mysql, oracle, sqlserver, PG, DM, ST) in
     * dbSetting, where the views and collectors read it; a MySQL one also in mysqlSeting, under the
     * same id. The id is a random UUID with its dashes removed and upper-cased. A duplicate
     * mysqlName violates the UNIQUE constraint of mysqlSeting, so the insert throws.
     */
    public int addDBMonitor(String dbType, String dbName, String url, String name, String paw, int isNow, String ccip, String major) {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        if ("mysql".equals(dbType)) {
            jdbcTemplate.update("insert into mysqlSeting(id,url,mysqlname,paw,sourceIP,isNow,name,major) values (?,?,?,?,?,?,?,?)", id, url, dbName, paw, ccip, isNow, name, major);
        }
        return jdbcTemplate.update("insert into dbSetting(id,url,db_name,db_type,paw,sourceIP,isNow,name,major) values (?,?,?,?,?,?,?,?,?)", id, url, dbName, dbType, paw, ccip, isNow, name, major);
    }

    /**
     * Deletes a setting by id from mysqlSeting and dbSetting. Its samples in Mysql_date are matched
     * by name, not id, and are removed only when a setting row existed. The return value is the
     * count of setting rows deleted.
     */
    public int delMysqlMonitor(String id, String mysqlName) {
        int result = jdbcTemplate.update("delete from mysqlSeting where id = ?", id);
        result += jdbcTemplate.update("delete from dbSetting where id = ?", id);

        if (result > 0) {
            jdbcTemplate.update("delete from Mysql_date where mysqlName=?", mysqlName);
        }

        return result;
    }

    /**
     * Counts mysqlSeting rows with exactly this url, so 0 means no MySQL setting uses it.
     * Databases of other types live only in dbSetting and are never counted.
     */
    public int check(String url) {
        return jdbcTemplate.queryForObject("select count(1) from mysqlSeting where url = ? ", new Object[]{url}, Integer.class);
    }

    /**
     * Both bounds are exclusive here, unlike the inclusive between that getMysqlData uses.
     */
    private List<Map<String, Object>> getMysqlNames(String startTime, String endTime) {
        return jdbcTemplate.queryForList("SELECT distinct mysqlName FROM Mysql_date where times > ? and times < ?", new Object[]{startTime, endTime});
    }

    /**
     * Builds chart data for one MySQL instance. The first id in "data" is resolved to its db_name,
     * and every Mysql_date sample for that name inside the range becomes one [times, value] pair
     * per metric. Each metric's maximum is computed in the same pass.
     */
    public Object getMysqlData(Map<String, Object> requestBody) {

        List<String> ids = new ArrayList<>();
        // data may be a single id as a String or a list of ids. Only ids.get(0) is used below, so
        // extra ids are ignored and an empty list throws IndexOutOfBoundsException.
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        // Both dates use the yyyy-MM-dd HH:mm:ss pattern. A parse failure is caught and leaves the
        // date null, so the getTime call below then throws NullPointerException.
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {

        }

        // times is matched against epoch milliseconds written as decimal text, so only samples
        // stored in that same unit fall inside the range.
        String startTime = Long.toString(startDate.getTime());
        String endTime = Long.toString(endDate.getTime());

        // queryForObject throws EmptyResultDataAccessException when no dbSetting row has this id.
        // It returns null only when the row exists but its db_name is NULL, and the check below
        // turns that into a null response.
        String mysqlName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);
        if (mysqlName == null) {
            return null;
        }

        // between is inclusive at both ends. With no ORDER BY, the pairs follow whatever order the
        // database returns the rows in.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from Mysql_date where mysqlName=? and (times between ? and ?)", new Object[]{mysqlName, startTime, endTime});

        Map<String, Object> data = new HashMap<>();
        List<List> Bytes_received = new ArrayList<>();
        List<List> Bytes_sent = new ArrayList<>();
        List<List> Com_commit = new ArrayList<>();
        List<List> Com_rollback = new ArrayList<>();
        List<List> Com_delete = new ArrayList<>();
        List<List> Com_insert = new ArrayList<>();
        List<List> Com_select = new ArrayList<>();
        List<List> Com_update = new ArrayList<>();
        List<List> Questions = new ArrayList<>();
        List<List> Slow_queries = new ArrayList<>();
        List<List> Table_locks_waited = new ArrayList<>();
        List<List> Threads_connected = new ArrayList<>();
        List<List> Threads_running = new ArrayList<>();

        // Maxima start at 0, so a metric with no usable value, or with only negative values,
        // reports 0. Some maxima are Double and some are long; that choice decides which parser
        // runs below and which number type appears in the output.
        Double max_Bytes_received = 0.0;
        Double max_Bytes_sent = 0.0;
        Double max_Com_commit = 0.0;
        long max_Com_rollback = 0;
        Double max_Com_delete = 0.0;
        Double max_Com_insert = 0.0;
        Double max_Com_select = 0.0;
        Double max_Com_update = 0.0;
        long max_Questions = 0;
        long max_Slow_queries = 0;
        long max_Table_locks_waited = 0;
        long max_Threads_connected = 0;
        long max_Threads_running = 0;


        for (Map<String, Object> m : list) {
            Bytes_received.add(Arrays.asList(m.get("times"), m.get("Bytes_received")));
            Bytes_sent.add(Arrays.asList(m.get("times"), m.get("Bytes_sent")));
            Com_commit.add(Arrays.asList(m.get("times"), m.get("Com_commit")));
            Com_rollback.add(Arrays.asList(m.get("times"), m.get("Com_rollback")));
            Com_delete.add(Arrays.asList(m.get("times"), m.get("Com_delete")));
            Com_insert.add(Arrays.asList(m.get("times"), m.get("Com_insert")));
            Com_select.add(Arrays.asList(m.get("times"), m.get("Com_select")));
            Com_update.add(Arrays.asList(m.get("times"), m.get("Com_update")));
            Questions.add(Arrays.asList(m.get("times"), m.get("Questions")));
            Slow_queries.add(Arrays.asList(m.get("times"), m.get("Slow_queries")));
            Table_locks_waited.add(Arrays.asList(m.get("times"), m.get("Table_locks_waited")));
            // These two series (and their maxima) read the columns mysql_ThreadsConnected and
            // msyql_threadRun, while their output keys stay Threads_connected and Threads_running.
            Threads_connected.add(Arrays.asList(m.get("times"), m.get("mysql_ThreadsConnected")));
            Threads_running.add(Arrays.asList(m.get("times"), m.get("msyql_threadRun")));


            // A value is skipped when its string form is empty or "null", which covers a missing
            // key or a NULL column. For example, Bytes_received values of 3, NULL and 7.5 give
            // 7.5. The long maxima use Long.parseLong, so stored text such as "2.0" in one of
            // those columns throws NumberFormatException and fails the whole call.
            max_Bytes_received = "".equals(m.get("Bytes_received") + "") || "null".equals(m.get("Bytes_received") + "") ? max_Bytes_received : Math.max(max_Bytes_received, Double.parseDouble(m.get("Bytes_received") + ""));
            max_Bytes_sent = "".equals(m.get("Bytes_sent") + "") || "null".equals(m.get("Bytes_sent") + "") ? max_Bytes_sent : Math.max(max_Bytes_sent, Double.parseDouble(m.get("Bytes_sent") + ""));
            max_Com_commit = "".equals(m.get("Com_commit") + "") || "null".equals(m.get("Com_commit") + "") ? max_Com_commit : Math.max(max_Com_commit, Double.parseDouble(m.get("Com_commit") + ""));
            max_Com_rollback = "".equals(m.get("Com_rollback") + "") || "null".equals(m.get("Com_rollback") + "") ? max_Com_rollback : Math.max(max_Com_rollback, Long.parseLong(m.get("Com_rollback") + ""));
            max_Com_delete = "".equals(m.get("Com_delete") + "") || "null".equals(m.get("Com_delete") + "") ? max_Com_delete : Math.max(max_Com_delete, Double.parseDouble(m.get("Com_delete") + ""));
            max_Com_insert = "".equals(m.get("Com_insert") + "") || "null".equals(m.get("Com_insert") + "") ? max_Com_insert : Math.max(max_Com_insert, Double.parseDouble(m.get("Com_insert") + ""));
            max_Com_select = "".equals(m.get("Com_select") + "") || "null".equals(m.get("Com_select") + "") ? max_Com_select : Math.max(max_Com_select, Double.parseDouble(m.get("Com_select") + ""));
            max_Com_update = "".equals(m.get("Com_update") + "") || "null".equals(m.get("Com_update") + "") ? max_Com_update : Math.max(max_Com_update, Double.parseDouble(m.get("Com_update") + ""));
            max_Questions = "".equals(m.get("Questions") + "") || "null".equals(m.get("Questions") + "") ? max_Questions : Math.max(max_Questions, Long.parseLong(m.get("Questions") + ""));
            max_Slow_queries = "".equals(m.get("Slow_queries") + "") || "null".equals(m.get("Slow_queries") + "") ? max_Slow_queries : Math.max(max_Slow_queries, Long.parseLong(m.get("Slow_queries") + ""));
            max_Table_locks_waited = "".equals(m.get("Table_locks_waited") + "") || "null".equals(m.get("Table_locks_waited") + "") ? max_Table_locks_waited : Math.max(max_Table_locks_waited, Long.parseLong(m.get("Table_locks_waited") + ""));
            max_Threads_connected = "".equals(m.get("mysql_ThreadsConnected") + "") || "null".equals(m.get("mysql_ThreadsConnected") + "") ? max_Threads_connected : Math.max(max_Threads_connected, Long.parseLong(m.get("mysql_ThreadsConnected") + ""));
            max_Threads_running = "".equals(m.get("msyql_threadRun") + "") || "null".equals(m.get("msyql_threadRun") + "") ? max_Threads_running : Math.max(max_Threads_running, Long.parseLong(m.get("msyql_threadRun") + ""));

        }

        data.put("Bytes_received", Bytes_received);
        data.put("Bytes_sent", Bytes_sent);
        data.put("Com_commit", Com_commit);
        data.put("Com_rollback", Com_rollback);
        data.put("Com_delete", Com_delete);
        data.put("Com_insert", Com_insert);
        data.put("Com_select", Com_select);
        data.put("Com_update", Com_update);
        data.put("Questions", Questions);
        data.put("Slow_queries", Slow_queries);
        data.put("Table_locks_waited", Table_locks_waited);
        data.put("Threads_connected", Threads_connected);
        data.put("Threads_running", Threads_running);
        data.put("max_Bytes_received", max_Bytes_received);
        data.put("max_Bytes_sent", max_Bytes_sent);
        data.put("max_Com_commit", max_Com_commit);
        data.put("max_Com_rollback", max_Com_rollback);
        data.put("max_Com_delete", max_Com_delete);
        data.put("max_Com_insert", max_Com_insert);
        data.put("max_Com_select", max_Com_select);
        data.put("max_Com_update", max_Com_update);
        data.put("max_Questions", max_Questions);
        data.put("max_Slow_queries", max_Slow_queries);
        data.put("max_Table_locks_waited", max_Table_locks_waited);
        data.put("max_Threads_connected", max_Threads_connected);
        data.put("max_Threads_running", max_Threads_running);
        // This is the server clock in milliseconds when the response was built, not the time of
        // the latest sample.
        data.put("LASTTIME", System.currentTimeMillis());
        return data;
    }

    /**
     * Lists MySQL settings as ServerInfo entries, but only when the request's mysql value has the
     * string form "1", so both the String "1" and the Integer 1 qualify; otherwise the list is
     * empty. It reads mysqlSeting rather than dbSetting, so settings are included whatever their
     * isNow.
     */
    public List<ServerInfo> getMysqlServerList(Map<String, Object> requestBody) {
        List<ServerInfo> rsList = new ArrayList<>();
        if (requestBody.get("mysql") != null && "1".equals(requestBody.get("mysql") + "")) {
            List<Map<String, Object>> list = new ArrayList<>();
            try {
                // Any failure while reading the table, Errors included, is rethrown as
                // HttpInternalServerErrorException with the cause attached.
                list = jdbcTemplate.queryForList("select * from mysqlSeting");
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取mysql设置异常", t);
            }
            for (Map<String, Object> map : list) {
                String url = map.get("url") + "";
                // the port is the run of digits after the ':' that follows the host
                Matcher portMatcher = Pattern.compile("//[^/:]*:(\\d+)").matcher(url);
                // For example, //h:3306/x gives "3306", while a url with no explicit port, such as
                // //h/x, gives an empty port.
                String port = portMatcher.find() ? portMatcher.group(1) : "";
                // The key sourceIp differs in case from the column sourceIP. Spring's queryForList
                // returns maps with case-insensitive keys, so the value is still found.
                ServerInfo mysqlServer = new ServerInfo.ServerInfoBuilder().ID(map.get("id") + "")
                        .serverName(map.get("mysqlname") + "").servertype("mysql")
                        .machineInfo(new MachineInfo(map.get("sourceIp") + "")).serverport(port).build();
                rsList.add(mysqlServer);
            }
        }
        return rsList;
    }

    /**
     * Returns the longest-running and most frequent MySQL statements in one of two modes, chosen
     * by whether dateTime is set. With a dateTime it reads stored snapshots from the mapper
     * tables; without one it reads INFORMATION_SCHEMA.PROCESSLIST live on every active MySQL
     * setting whose sourceIP equals the requested ip.
     */
    public MysqlResultDTO queryMysqlSqlResult(MysqlDataIptVO mysqlDataIptVO) {
        if (!StringUtils.isEmpty(mysqlDataIptVO.getDateTime())) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime dateTime = LocalDateTime.parse(mysqlDataIptVO.getDateTime(), formatter);
            // round down to the nearest ten minutes
            int nearestTenMinute = dateTime.getMinute() / 10 * 10;
            // For example, 14:37:52 becomes 14:30:00. Seconds are zeroed so the value can equal
            // create_time exactly, because selectByMap turns each map entry into an equality
            // condition.
            LocalDateTime nearestTime = dateTime.withMinute(nearestTenMinute).withSecond(0);
            Map<String, Object> map = new HashMap<>();
            map.put("create_time", nearestTime);
            List<MysqlRunTimeData> mysqlRunTimeData = mysqlRunTimeDataMapper.selectByMap(map);
            List<MysqlFrequencyData> mysqlFrequencyData = mysqlFrequencyDataMapper.selectByMap(map);

            List<MysqlRuntimeDTO> mysqlRuntimeDTOS = new ArrayList<>();
            for (MysqlRunTimeData mysqlRunTimeDatum : mysqlRunTimeData) {
                MysqlRuntimeDTO mysqlRuntimeDTO = new MysqlRuntimeDTO();
                // copyProperties copies only properties whose names match and whose types are
                // compatible; any other DTO field stays unset.
                BeanUtils.copyProperties(mysqlRunTimeDatum, mysqlRuntimeDTO);
                mysqlRuntimeDTOS.add(mysqlRuntimeDTO);
            }

            List<MysqlFrequencyDTO> mysqlFrequencyDTOS = new ArrayList<>();
            for (MysqlFrequencyData mysqlFrequencyDatum : mysqlFrequencyData) {
                MysqlFrequencyDTO mysqlFrequencyDTO = new MysqlFrequencyDTO();
                BeanUtils.copyProperties(mysqlFrequencyDatum, mysqlFrequencyDTO);
                mysqlFrequencyDTOS.add(mysqlFrequencyDTO);
            }
            return MysqlResultDTO.builder().runtimeTop(mysqlRuntimeDTOS).frequencyTop(mysqlFrequencyDTOS).build();
        }

        List<MysqlRuntimeDTO> mysqlRuntimeDTOS = new ArrayList<>();
        List<MysqlFrequencyDTO> mysqlFrequencyDTOS = new ArrayList<>();
        // In live mode, results from every matching server go into the same two lists, so with two
        // matching servers each list can hold up to 20 entries.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id,db_type, url,db_name,sourceIP,name ,major,paw from dbSetting where isNow!=0");
        for (Map<String, Object> map : maps) {
            String dbType = map.get("db_type") + "";
            // Both the type and the ip must match. sourceIP is compared with equals, so a value
            // that differs only in case or spacing is skipped.
            if (!dbType.equals("mysql") || !map.get("sourceIP").equals(mysqlDataIptVO.getIp())) {
                continue;
            }

            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            try {
                // The ten statements still running with the largest TIME, listed first.
                PreparedStatement preparedStatement = conn.prepareStatement("SELECT ID, USER, HOST, DB,  TIME, STATE, INFO FROM INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL ORDER BY TIME DESC LIMIT 10");
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    mysqlRuntimeDTOS.add(MysqlRuntimeDTO.builder().id(rs.getString("ID")).user(rs.getString("USER"))
                            .host(rs.getString("HOST")).db(rs.getString("DB")).time(rs.getString("TIME"))
                            .status(rs.getString("STATE")).info(rs.getString("INFO")).build());
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                // Groups identical statement texts in the current process list and keeps the ten
                // most repeated; count is read back as text.
                PreparedStatement preparedStatement = conn.prepareStatement("SELECT INFO, COUNT(1) as count from INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL GROUP BY INFO ORDER BY count DESC LIMIT 10;");
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    mysqlFrequencyDTOS.add(MysqlFrequencyDTO.builder().count(rs.getString("count"))
                            .info(rs.getString("INFO")).build());
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // Closed once, after both queries have run.
            MysqlUtil.getInstance().closeConn(conn);
        }
        return MysqlResultDTO.builder().runtimeTop(mysqlRuntimeDTOS).frequencyTop(mysqlFrequencyDTOS).build();
    }

    /**
     * Oracle counterpart of getMysqlData, with the same id handling. The differences: a bad date
     * raises IllegalArgumentException, the range is bound as Date values against create_time, and
     * each pair's time is create_time converted to epoch milliseconds.
     */
    public Object getOracleData(Map<String, Object> requestBody) {

        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        String oracleName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);
        if (oracleName == null) {
            return null;
        }

        // startDate and endDate are bound as java.util.Date values, and between includes both
        // ends.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from oracle_data where oracle_name=? and (create_time between ? and ?)", new Object[]{oracleName, startDate, endDate});

        Map<String, Object> data = new HashMap<>();
        List<List> conn_num = new ArrayList<>();
        List<List> sesscount = new ArrayList<>();
        List<List> logons_cumulative = new ArrayList<>();
        List<List> db_block_gets = new ArrayList<>();
        List<List> physical_reads = new ArrayList<>();
        List<List> physical_writes = new ArrayList<>();
        List<List> execute_count = new ArrayList<>();
        List<List> user_commits = new ArrayList<>();
        List<List> redo_size = new ArrayList<>();
        List<List> parse_count_hard = new ArrayList<>();

        Double max_conn_num = 0.0;
        Double max_sesscount = 0.0;
        Double max_logons_cumulative = 0.0;
        long max_db_block_gets = 0;
        Double max_physical_reads = 0.0;
        Double max_physical_writes = 0.0;
        Double max_execute_count = 0.0;
        Double max_user_commits = 0.0;
        long max_redo_size = 0;
        long max_parse_count_hard = 0;

        for (Map<String, Object> m : list) {
            // create_time has to arrive as java.sql.Timestamp for this cast to succeed. Each pair
            // then reads [epoch ms, value].
            conn_num.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("conn_num")));
            sesscount.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("sesscount")));
            logons_cumulative.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("logons_cumulative")));
            db_block_gets.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("db_block_gets")));
            physical_reads.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("physical_reads")));
            physical_writes.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("physical_writes")));
            execute_count.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("execute_count")));
            user_commits.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("user_commits")));
            redo_size.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("redo_size")));
            parse_count_hard.add(Arrays.asList(timestamp((Timestamp) m.get("create_time")), m.get("parse_count_hard")));

            // Uses the same skip rule as getMysqlData: an empty or NULL value leaves the running
            // maximum unchanged, and the long maxima need whole-number text.
            max_conn_num = "".equals(m.get("conn_num") + "") || "null".equals(m.get("conn_num") + "") ? max_conn_num : Math.max(max_conn_num, Double.parseDouble(m.get("conn_num") + ""));
            max_sesscount = "".equals(m.get("sesscount") + "") || "null".equals(m.get("sesscount") + "") ? max_sesscount : Math.max(max_sesscount, Double.parseDouble(m.get("sesscount") + ""));
            max_logons_cumulative = "".equals(m.get("logons_cumulative") + "") || "null".equals(m.get("logons_cumulative") + "") ? max_logons_cumulative : Math.max(max_logons_cumulative, Double.parseDouble(m.get("logons_cumulative") + ""));
            max_db_block_gets = "".equals(m.get("db_block_gets") + "") || "null".equals(m.get("db_block_gets") + "") ? max_db_block_gets : Math.max(max_db_block_gets, Long.parseLong(m.get("db_block_gets") + ""));

            max_physical_reads = "".equals(m.get("physical_reads") + "") || "null".equals(m.get("physical_reads") + "") ? max_physical_reads : Math.max(max_physical_reads, Double.parseDouble(m.get("physical_reads") + ""));
            max_physical_writes = "".equals(m.get("physical_writes") + "") || "null".equals(m.get("physical_writes") + "") ? max_physical_writes : Math.max(max_physical_writes, Double.parseDouble(m.get("physical_writes") + ""));
            max_execute_count = "".equals(m.get("execute_count") + "") || "null".equals(m.get("execute_count") + "") ? max_execute_count : Math.max(max_execute_count, Double.parseDouble(m.get("execute_count") + ""));
            max_user_commits = "".equals(m.get("user_commits") + "") || "null".equals(m.get("user_commits") + "") ? max_user_commits : Math.max(max_user_commits, Double.parseDouble(m.get("user_commits") + ""));
            max_redo_size = "".equals(m.get("redo_size") + "") || "null".equals(m.get("redo_size") + "") ? max_redo_size : Math.max(max_redo_size, Long.parseLong(m.get("redo_size") + ""));
            max_parse_count_hard = "".equals(m.get("parse_count_hard") + "") || "null".equals(m.get("parse_count_hard") + "") ? max_parse_count_hard : Math.max(max_parse_count_hard, Long.parseLong(m.get("parse_count_hard") + ""));

        }

        data.put("conn_num", conn_num);
        data.put("sesscount", sesscount);
        data.put("logons_cumulative", logons_cumulative);
        data.put("db_block_gets", db_block_gets);
        data.put("physical_reads", physical_reads);
        data.put("physical_writes", physical_writes);
        data.put("execute_count", execute_count);
        data.put("user_commits", user_commits);
        data.put("redo_size", redo_size);
        data.put("parse_count_hard", parse_count_hard);

        data.put("max_conn_num", max_conn_num);
        data.put("max_sesscount", max_sesscount);
        data.put("max_logons_cumulative", max_logons_cumulative);
        data.put("max_db_block_gets", max_db_block_gets);
        data.put("max_physical_reads", max_physical_reads);
        data.put("max_physical_writes", max_physical_writes);
        data.put("max_execute_count", max_execute_count);
        data.put("max_user_commits", max_user_commits);
        data.put("max_redo_size", max_redo_size);
        data.put("max_parse_count_hard", max_parse_count_hard);

        data.put("LASTTIME", System.currentTimeMillis());
        return data;
    }

    /**
     * Returns milliseconds since the epoch; a null Timestamp throws NullPointerException.
     */
    private long timestamp(Timestamp t) {
        return t.getTime();
    }


    /**
     * Works like getMysqlMonitor, except that every row, of any type, gets a dbname key copied
     * from db_name before the type check, and no mysqlname key is ever added.
     */
    public Object getDBMonitorList(DBIptVO dbIptVO) {
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id, url,db_name,db_type,sourceIP,name ,major,paw from dbSetting where isNow!=0");
        for (Map<String, Object> map : maps) {
            String url = map.get("url") + "";
            String paw = map.remove("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            map.put("dbname", dbName);
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }

            // Opens one connection per MySQL row; the finally below releases it whether or not the
            // variable query fails.
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            try {
                PreparedStatement preparedStatement = conn.prepareStatement("SHOW VARIABLES WHERE variable_name IN ('slow_query_log','max_connections','slow_launch_time','log_bin','binlog_format','innodb_buffer_pool_size','max_allowed_packet','innodb_log_buffer_size');\n");
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    String vname = rs.getString("variable_name");

                    map.put(vname, rs.getString("Value"));
                }


            } catch (SQLException throwables) {
                throwables.printStackTrace();
            } finally {
                MysqlUtil.getInstance().closeConn(conn);
            }

        }
        return maps;
    }


    /**
     * The instance's db_name, the date range and a non-null session_count filter these
     * SqlServerData rows.
     */
    public Object getSqlserverData(Map<String, Object> requestBody) {
        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        // Throws EmptyResultDataAccessException for an unknown id. There is no null check here, so
        // a NULL db_name goes straight into the filter below.
        String sqlserverName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);

        QueryWrapper<SqlServerData> query = new QueryWrapper<>();
        // between includes both ends, and the three conditions are combined with AND.
        query.between("create_time", startDate, endDate);
        query.eq("sqlserver_name", sqlserverName);
        query.isNotNull("session_count");

        List<SqlServerData> sqlServerData = sqlServerDataMapper.selectList(query);

        return sqlServerData;
    }

    /**
     * Returns PG samples for one setting and range. Every key below refers to the same list of
     * full rows, so each chart reads its own field from those rows. When no row matches, the map
     * is returned empty, with no keys at all.
     */
    public Object getPGData(Map<String, Object> requestBody) {
        Map<String, Object> data = new HashMap<>();

        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        String pgName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);

        QueryWrapper<PGDBData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("db_name", pgName);
        // Only rows with com_commit set count as samples here; queryPGResult selects other rows of
        // the same table by sql_time and by cnt.
        query.isNotNull("com_commit");

        List<PGDBData> pgdbData = pgDataMapper.selectList(query);

        if (!CollectionUtils.isEmpty(pgdbData)) {
            data.put("readSizeMb", pgdbData);
            data.put("comCommit", pgdbData);
            data.put("comRollback", pgdbData);
            data.put("selectReturn", pgdbData);
            data.put("selectFetch", pgdbData);
            data.put("comInsert", pgdbData);
            data.put("comUpdate", pgdbData);
            data.put("comDelete", pgdbData);
            data.put("tempFiles", pgdbData);
            data.put("tempMb", pgdbData);
            data.put("deadlocks", pgdbData);
            data.put("blockedCnt", pgdbData);
            data.put("currentConnects", pgdbData);
            data.put("connectAcitve", pgdbData);
            data.put("connectIdle", pgdbData);
            data.put("connectIdleinTrans", pgdbData);
        }

        return data;
    }


    /**
     * DM version of getPGData. It keeps rows with connect_acitve set and returns them under ten
     * keys that all share one list, or an empty map when none match.
     */
    public Object getDMData(Map<String, Object> requestBody) {
        Map<String, Object> data = new HashMap<>();

        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        String dmName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);

        QueryWrapper<DMDBData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("db_name", dmName);
        query.isNotNull("connect_acitve");

        List<DMDBData> pgdbData = dmDataMapper.selectList(query);

        if (!CollectionUtils.isEmpty(pgdbData)) {
            data.put("currentConnects", pgdbData);
            data.put("connectAcitve", pgdbData);
            data.put("connectIdle", pgdbData);
            data.put("netReceiveMb", pgdbData);
            data.put("netSendMb", pgdbData);
            data.put("selectCnt", pgdbData);
            data.put("insertCnt", pgdbData);
            data.put("deleteCnt", pgdbData);
            data.put("updateCnt", pgdbData);
            data.put("blockedCnt", pgdbData);
        }

        return data;
    }


    /**
     * ST version of the same pattern: rows from stDataMapper with connect_acitve set, shared under
     * six keys.
     */
    public Object getSTData(Map<String, Object> requestBody) {
        Map<String, Object> data = new HashMap<>();

        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        String stName = jdbcTemplate.queryForObject("select db_name from dbSetting where id=?", new Object[]{ids.get(0)}, String.class);

        QueryWrapper<STDBData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("db_name", stName);
        query.isNotNull("connect_acitve");

        List<STDBData> pgdbData = stDataMapper.selectList(query);

        if (!CollectionUtils.isEmpty(pgdbData)) {
            data.put("currentConnects", pgdbData);
            data.put("connectAcitve", pgdbData);
            data.put("connectIdle", pgdbData);
            data.put("netReceiveMb", pgdbData);
            data.put("netSendMb", pgdbData);
            data.put("blockedCnt", pgdbData);
        }

        return data;
    }

    /**
     * Takes the instance name directly from dbName, not an id. It returns two lists from the same
     * table for one range: rows with status set under runningSql, and rows with db_file_name set
     * under dbSize.
     */
    public Object querySqlserverResult(Map<String, Object> requestBody) {
        HashMap<String, Object> map = new HashMap<>();

        String dbName = (String) requestBody.get("dbName");

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        QueryWrapper<SqlServerData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("sqlserver_name", dbName);
        query.isNotNull("status");

        List<SqlServerData> sqlServerData = sqlServerDataMapper.selectList(query);


        QueryWrapper<SqlServerData> query2 = new QueryWrapper<>();
        query2.between("create_time", startDate, endDate);
        query2.eq("sqlserver_name", dbName);
        query2.isNotNull("db_file_name");

        List<SqlServerData> sqlServerData2 = sqlServerDataMapper.selectList(query2);

        map.put("runningSql", sqlServerData);
        map.put("dbSize", sqlServerData2);
        return map;
    }


    /**
     * PG version: rows with sql_time set go under slowSql and rows with cnt set go under highFre,
     * so a row having both appears in both lists.
     */
    public Object queryPGResult(Map<String, Object> requestBody) {
        HashMap<String, Object> map = new HashMap<>();

        String dbName = (String) requestBody.get("dbName");

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        QueryWrapper<PGDBData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("db_name", dbName);
        query.isNotNull("sql_time");

        List<PGDBData> sqlServerData = pgDataMapper.selectList(query);


        QueryWrapper<PGDBData> query2 = new QueryWrapper<>();
        query2.between("create_time", startDate, endDate);
        query2.eq("db_name", dbName);
        query2.isNotNull("cnt");

        List<PGDBData> sqlServerData2 = pgDataMapper.selectList(query2);

        map.put("slowSql", sqlServerData);
        map.put("highFre", sqlServerData2);
        return map;
    }


    /**
     * DM version, using query_start for slowSql and cnt for highFre, over the same inclusive
     * range.
     */
    public Object queryDMResult(Map<String, Object> requestBody) {
        HashMap<String, Object> map = new HashMap<>();

        String dbName = (String) requestBody.get("dbName");

        List<String> dates = (List<String>) requestBody.get("date");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            throw new IllegalArgumentException("日期参数格式错误", e);
        }

        QueryWrapper<DMDBData> query = new QueryWrapper<>();
        query.between("create_time", startDate, endDate);
        query.eq("db_name", dbName);
        query.isNotNull("query_start");

        List<DMDBData> dmdbData = dmDataMapper.selectList(query);


        QueryWrapper<DMDBData> query2 = new QueryWrapper<>();
        query2.between("create_time", startDate, endDate);
        query2.eq("db_name", dbName);
        query2.isNotNull("cnt");

        List<DMDBData> sqlServerData2 = dmDataMapper.selectList(query2);

        map.put("slowSql", dmdbData);
        map.put("highFre", sqlServerData2);
        return map;
    }

    /**
     * Holds the single instance, and is not loaded until getInstance first refers to it.
     */
    private static class RebootServiceHolder {
        private static final MysqlService mysqlService = new MysqlService();
    }


}
