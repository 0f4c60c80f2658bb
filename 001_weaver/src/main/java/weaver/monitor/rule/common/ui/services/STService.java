/*
 * Polls a monitored database over a fresh connection, records in dbSetting whether that connection
 * could be opened, and stores three kinds of data through STDataMapper on per-database schedules:
 * session totals, the longest-running active statements and the most repeated active statements.
 * getSTDate is the entry point: each call opens the connection, runs whichever collections are
 * due, then closes it. Schedules and metric baselines live in static maps keyed by database name,
 * so every instance and every call shares them. Each collection runs its query through
 * getResultSet, turns rows into STDBData objects and inserts them after reading ends.
 */
package weaver.monitor.rule.common.ui.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.entity.STDBData;
import weaver.monitor.rule.common.mapper.STDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class STService {
    public OracleData recoveryFileDestVO = new OracleData();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Looked up from the Spring context when the class loads, so the context must be ready before
     * STService is first used; here it only writes the dbSetting reachability flag.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Due times for each collection, keyed by database name and label, so each database
     * monitored through this class keeps its own schedule.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();
    /**
     * Previous metric sample, used as the baseline for per-minute rates; it holds the baseline of
     * the database currently in getMetric, loaded from lastMetricByDb.
     */
    private static STDBData LastPgdbData = null;

    /**
     * Raw-total baseline per database name.
     */
    private static Map<String, STDBData> lastMetricByDb = new HashMap<>();

    /**
     * Also resolved at class load; every collection writes its rows through this mapper.
     */
    private static STDataMapper stDataMapper = SpringContextUtil.getBean(STDataMapper.class);


    /**
     * Always returns null; results reach storage only through mapper inserts. stName keys the
     * dbSetting row, the schedule entries and the baselines, so two databases given the same name
     * would share schedules and baselines.
     */
    public static Object getSTDate(String url, String name, String paw,String stName) {
        Connection conn = null;
        conn = MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw);

        // A failed connect clears isNow for this database and skips all collections; no due time
        // moves, so the next successful call runs whatever was due.
        if(conn==null){
            try {
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",stName );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }else{
            try {
                // A failure of the flag update itself is only printed, and collection still goes
                // ahead.
                jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?",stName );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;

        STDBData oracleData = new STDBData();

        LocalDateTime now = LocalDateTime.now();
        try {
        String metricKey = stName + "指标";
        // No entry means this is the first call for this database since the class loaded, so
        // metrics run at once and the next run is set one minute ahead.
        if (nextTime.get(metricKey) == null) {
            getMetric(conn, stName);
            LocalDateTime localDateTime = now.plusMinutes(1);
            nextTime.put(metricKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            // Runs only when now is strictly after the due time, and the next due time counts from
            // this call. With calls every 30 seconds from 10:00:00, the call at 10:01:00 equals
            // the due time and skips, and the call at 10:01:30 runs and sets 10:02:30.
            if (now.compareTo(nextTime.get(metricKey)) > 0) {
                getMetric(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(1);
                nextTime.put(metricKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            // Printed on every call after the first, whether or not collection ran.
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(metricKey).toString());
        }


        String lowSqlKey = stName + "活跃慢sql";
        // Slow statements follow the same pattern on a five-minute interval.
        if (nextTime.get(lowSqlKey) == null) {
            getlowSql(conn,stName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(lowSqlKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(lowSqlKey)) > 0) {
                getlowSql(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(lowSqlKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(lowSqlKey).toString());
        }


        String highSqlKey = stName + "活跃高频sql";
        // High-frequency statements keep their own due time under a separate key, also five
        // minutes.
        if (nextTime.get(highSqlKey) == null) {
            getHightSql(conn,stName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(highSqlKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(highSqlKey)) > 0) {
                getHightSql(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(highSqlKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(highSqlKey).toString());
        }


        } finally {
            // The connection is closed after all three collections have used it, even when an
            // insert fails.
            try {
                // conn cannot be null here because the null case returned before the try.
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The first sample only sets the baseline and is not inserted. After that, receive and send
     * counts become the change since the last sample divided by 60, to 2 places, rounded half up.
     * For example, 180.5 MB now against 120.5 MB before gives 1.00. Connection and blocked counts
     * are stored as read.
     */
    private static void getMetric(Connection conn,String dbName) {
            List<STDBData> result=new ArrayList<>();
            try {
                // One row of totals across all sessions: the wait-chain count is cross joined onto
                // each session row and reduced by max, and byte totals are turned into MB to four
                // places.
                ResultSet rs = getResultSet(conn,"SELECT sysdate AS now_datetime,"
                        + "count(*) AS current_connects,"
                        + "count(CASE WHEN \"CURRENT SQL\" IS NOT NULL THEN 1 END) AS connect_acitve,"
                        + "count(CASE WHEN \"CURRENT SQL\" IS NULL THEN 1 END) AS connect_idle,"
                        + "sum(\"SQL COUNT\") AS all_sql_count,"
                        + "sum(\"X COMMIT\") AS com_commit,"
                        + "sum(\"X ROLLBACK\") AS com_rollback,"
                        + "round(sum(\"TOTAL BYTES RECV\")/1024.0/1024.0,4) AS net_receive_mb,"
                        + "round(sum(\"TOTAL BYTES SEND\")/1024.0/1024.0,4) AS net_send_mb,"
                        + "max(nvl(blocked_cnt,0)) AS blocked_cnt FROM"
                        + " v_sys_sessions a CROSS JOIN (SELECT count(*) AS blocked_cnt FROM V$WAIT_CHAINS) b;");
                while (rs.next()) {
                    // The baseline is re-read from the map for each row, so the static field holds
                    // this database's previous sample rather than another database's.
                    LastPgdbData = lastMetricByDb.get(dbName);
                    STDBData current = new STDBData();
                    current.setDbName(dbName);
                    // Column labels are read in upper case; JDBC matches labels without regard to
                    // case.
                    current.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                    current.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                    current.setConnectIdle(rs.getString("CONNECT_IDLE"));
                    current.setNetReceiveMb(rs.getString("NET_RECEIVE_MB"));
                    current.setNetSendMb(rs.getString("NET_SEND_MB"));
                    current.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                    if (LastPgdbData != null) {
                        STDBData dbData = new STDBData();
                        dbData.setDbName(dbName);
                        dbData.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                        dbData.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                        dbData.setConnectIdle(rs.getString("CONNECT_IDLE"));
                        // The divisor is fixed at 60 whatever time has passed, so a sample taken
                        // three minutes after the last still divides a three-minute change by 60.
                        // A null or non-numeric reading in either sample throws here; the
                        // exception is printed and the old baseline stays, because the put below
                        // is skipped.
                        dbData.setNetReceiveMb(new BigDecimal(rs.getString("NET_RECEIVE_MB")).subtract(new BigDecimal(LastPgdbData.getNetReceiveMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                        dbData.setNetSendMb(new BigDecimal(rs.getString("NET_SEND_MB")).subtract(new BigDecimal(LastPgdbData.getNetSendMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                        dbData.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                        result.add(dbData);
                    }
                    LastPgdbData = current;
                    // The baseline keeps raw totals, not computed rates, so the next difference is
                    // taken between two readings.
                    lastMetricByDb.put(dbName, current);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Inserts run outside the try. A mapper failure therefore leaves getSTDate after the
        // connection closes, which skips later collections in that call and leaves this due time
        // unchanged, so metrics are retried on the next call.
        for (STDBData pgdbData : result) {
            stDataMapper.insert(pgdbData);
        }
    }

    /**
     * Stores up to 10 active sessions other than the current one, longest running first, with
     * seconds since the last send, user, client and the session's SQL text. There is no baseline
     * here, so every row read is inserted on each run.
     */
    private static void getlowSql(Connection conn,String dbName) {
        List<STDBData> result=new ArrayList<>();
            try {
                ResultSet rs = getResultSet(conn,"select "+
                        "DATEDIFF(ss,last_send_time,SYSDATE) as sql_time,"+
                        "last_send_time as query_start,"+
                        "user_name as usename,"+
                        "state,"+
                        "clnt_type as client_type,"+
                        "clnt_ip as client_addr,"+
                        "sf_get_session_sql(sess_id) as query_sql "+
                        "from v$sessions where state='ACTIVE' and sess_id!=sessid order by sql_time desc limit 10;");
                while (rs.next()) {
                    STDBData dbData = new STDBData();
                    dbData.setDbName(dbName);
                    dbData.setSqlTime(rs.getString("SQL_TIME"));
                    dbData.setQueryStart(rs.getString("QUERY_START"));
                    dbData.setUsername(rs.getString("USENAME"));
                    // The lower-case label also matches the STATE column.
                    dbData.setState(rs.getString("state"));
                    dbData.setClientType(rs.getString("CLIENT_TYPE"));
                    dbData.setClientAddr(rs.getString("CLIENT_ADDR"));
                    dbData.setQuerySql(rs.getString("QUERY_SQL"));
                    result.add(dbData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        // As with metrics, rows are inserted only after the whole result set has been read without
        // error.
        for (STDBData pgdbData : result) {
            stDataMapper.insert(pgdbData);
        }
    }
    /**
     * Stores up to 10 statements run by active sessions other than the current one, grouped by SQL
     * text and ordered by session count, highest first.
     */
    private static void getHightSql(Connection conn,String dbName) {
        List<STDBData> result=new ArrayList<>();
            try {
                // Grouping by the function result counts sessions per identical SQL text. The text
                // goes to querySql2, apart from the field the slow-statement collection fills.
                ResultSet rs = getResultSet(conn,"select sf_get_session_sql(sess_id) as query_sql,count(*) as cnt "+
                        "from v$sessions where state='ACTIVE' and sess_id!=sessid  group by sf_get_session_sql(sess_id) order by cnt desc limit 10;");
                while (rs.next()) {
                    STDBData dbData = new STDBData();
                    dbData.setDbName(dbName);
                    dbData.setQuerySql2(rs.getString("query_sql"));
                    dbData.setCnt(rs.getString("cnt"));
                    result.add(dbData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        for (STDBData pgdbData : result) {
            stDataMapper.insert(pgdbData);
        }
    }
    /**
     * 根据当前连接和SQL语句返回查询结果
     *
     * @return 数据库结果集
     */
    private static ResultSet getResultSet(Connection conn, String sql) throws SQLException {
        // Logs the full SQL under the oracleMonitor label before it runs.
        LogUtil.writeLog("oracleMonitor", "", "请求参数：" + sql);
        // The statement stays open because closing it would also close the result set returned to
        // the caller.
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        // Logs only the result set object's string form, which leaves the cursor before the first
        // row for the caller's loop.
        LogUtil.writeLog("oracleMonitor", "", "返回结果：" + rs.toString());
        return rs;

    }
}
