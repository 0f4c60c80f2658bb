/*
 * Collects monitoring data from Dameng databases over JDBC and saves it through DMDataMapper, and
 * separately checks whether each schema's optimizer statistics are recent. getDMDate opens one
 * connection per call and records in dbSetting whether it succeeded. It then runs getMetric every
 * minute and getlowSql and getHightSql every five minutes, with schedules kept per database in the
 * static nextTime map, and all three share that connection until it is closed. getMetric turns
 * cumulative counters into rates against a per-database baseline held in static fields.
 * checkDMAnalyzed uses its own connections through UpDBUtils and returns its findings grouped by
 * host.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.DMDBData;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.DMDataMapper;
import weaver.monitor.rule.common.mapper.OracleDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DamengUrlExtractor;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;

public class DMService {
    private static final Logger logger = Logger.getLogger(DMService.class);
    public OracleData recoveryFileDestVO = new OracleData();
    /**
     * Static and keyed by dbName plus collector label, so each database polled keeps its own
     * schedule.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Looked up once from the Spring context when the class is initialised and shared by every
     * call; it only updates the dbSetting flag in getDMDate.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Previous metric sample, used as the baseline for the next difference; loaded from and saved
     * to lastMetricByDb for the database being sampled.
     */
    private static DMDBData LastPgdbData = null;

    /**
     * Raw counter values from each database's last sample, keyed by dbName; getMetric reads and
     * writes it around every sample, so a database's first sample after startup only sets the
     * baseline.
     */
    private static Map<String, DMDBData> lastMetricByDb = new HashMap<>();

    /**
     * Every collector writes through this one insert method: getMetric fills the counter fields,
     * getlowSql the per-session fields and getHightSql the SQL text and count.
     */
    private static DMDataMapper dmDataMapper = SpringContextUtil.getBean(DMDataMapper.class);

    private static OracleDataMapper oracleDataMapper = SpringContextUtil.getBean(OracleDataMapper.class);


    /**
     * 连接达梦数据库，更新连接状态，并按各自的时间间隔收集指标、活跃慢sql和活跃高频sql。
     */
    public static Object getDMDate(String url, String username, String password, String dbName) {
        Connection newconptr = null;
        LocalDateTime now = null;
        // A null return means the connection could not be opened; getDMDate then writes no samples
        // and returns.
        newconptr = MysqlUtil.getInstance().createDMConnection(url, username, password);
        if (newconptr == null) {
            try {
                // Sets isNow to 0 for this db_name. A failed update is printed and ignored, and
                // the method still returns null.
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", new Object[]{dbName});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            try {
                // Sets isNow to 1 on a successful connect; as above, a failed update does not stop
                // collection.
                jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?", new Object[]{dbName});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;


        DMDBData dmdbData = new DMDBData();
        // Read once so all three collectors compare against the same instant and their next times
        // are offsets from it.
        now = LocalDateTime.now();

        try {
        //指标 1分钟
        if (nextTime.get(dbName + "指标") == null) {
            getMetric(newconptr, dbName);
            LocalDateTime localDateTime = now.plusMinutes(1);
            nextTime.put(dbName + "指标", localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            // Runs only when now is strictly later than the stored time. Example: with a stored
            // time of 10:01:00, a call at exactly 10:01:00 skips, and the next later call collects
            // and stores now plus one minute.
            if (now.compareTo(nextTime.get(dbName + "指标")) > 0) {
                getMetric(newconptr, dbName);
                LocalDateTime localDateTime = now.plusMinutes(1);
                nextTime.put(dbName + "指标", localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "指标").toString());
        }
        //活跃慢sql 5分钟
        if (nextTime.get(dbName + "活跃慢sql") == null) {
            getlowSql(newconptr,dbName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(dbName + "活跃慢sql", localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(dbName + "活跃慢sql")) > 0) {
                getlowSql(newconptr,dbName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(dbName + "活跃慢sql", localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "指标").toString());
        }

        //活跃高频sql 5分钟
        if (nextTime.get(dbName + "活跃高频sql") == null) {
            getHightSql(newconptr,dbName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(dbName + "活跃高频sql", localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(dbName + "活跃高频sql")) > 0) {
                getHightSql(newconptr,dbName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(dbName + "活跃高频sql", localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "指标").toString());
        }
        } finally {
            // Runs in finally, so neither query errors nor insert failures prevent this close.
            try {
                // newconptr cannot be null here, because a null connection returned before the
                // try. Any insert exception still leaves the method after the close.
                newconptr.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Returns a map from database host to the set of DATA values found there. Each checked
     * connection adds either 'ok' or a message naming its user. Example: two schemas on one host,
     * one with a table analysed within day days and one without, give that host a set holding 'ok'
     * and the message for the second user.
     */
    public static Map<String, Set<String>> checkDMAnalyzed(int day) {
        Map<String, Set<String>> result = new HashMap<>();
        // Has no GROUP BY, so it yields one aggregated row per connection. count(1) counts the
        // user's tables with LAST_ANALYZED no older than day days before SYSDATE, and only a count
        // of zero produces the message. Rows with a null LAST_ANALYZED fail the comparison and are
        // not counted.
        String sql = "select user as usr,\n" +
                "       CASE\n" +
                "           WHEN " +
                "count(1) = 0 THEN user || '模式(用户)最近没有统计信息更新，请联系达梦厂商技术，" +
                "对oa部署每周定时统计信息收集任务'\n" +
                "           else 'ok' END as data\n" +
                "from user_tables\n" +
                "where LAST_ANALYZED >= SYSDATE - ?";

        Set<String> urlAndUserSet = new HashSet<>();
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getE10ServerInfoList();
        for (ServerInfo serverInfo : serverInfoList) {
            try {
                Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
                String url = dbparamsMap.get("url");
                String user = dbparamsMap.get("username");
                // Non-Dameng URLs are skipped before the duplicate check, so they never enter
                // urlAndUserSet.
                if (!DamengUrlExtractor.isDamengUrl(url)) {
                    continue;
                }
                // The key is url and user joined with no separator, so servers that share a
                // database and user are queried only once.
                if (urlAndUserSet.contains(url + user)) {
                    continue;
                }
                if (StringUtils.isBlank(url)) {
                    logger.error("数据库连接url为空，serverId：{}", serverInfo.getId());
                    continue;
                }
                urlAndUserSet.add(url + user);
                // Results are grouped by host rather than by server, so servers on the same host
                // merge into one set.
                String ip = DamengUrlExtractor.extractHostWithDruid(url);
                UpDBUtils dbUtils = new UpDBUtils();
                // day fills the single placeholder in the query.
                dbUtils.executeQuery(serverInfo.getId(), sql, day);
                while (dbUtils.next()) {
                    //按数据库地址汇总检查结果
                    String data = dbUtils.getString("DATA");
                    // Gets or creates the host's set; the HashSet collapses repeated identical
                    // messages.
                    Set<String> rsSet = result.get(ip);
                    if (rsSet == null) {
                        rsSet = new HashSet<>();
                    }
                    rsSet.add(data);
                    result.put(ip, rsSet);
                }

            } catch (Exception e) {
                logger.error("检查数据库统计信息失败", e);
            }
        }

        //检查公共库
        try {
            // The common database is found by assignDatabase rather than serverId and is not
            // checked against urlAndUserSet. If it shares a host with a server, its row joins that
            // host's set.
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            String url = dbparamsMap.get("url");
            if (DamengUrlExtractor.isDamengUrl(url)) {
                String ip = DamengUrlExtractor.extractHostWithDruid(url);
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeCommondbSql(sql, true, day);
                while (dbUtils.next()) {
                    //按数据库地址汇总检查结果
                    String data = dbUtils.getString("DATA");
                    Set<String> rsSet = result.get(ip);
                    if (rsSet == null) {
                        rsSet = new HashSet<>();
                    }
                    rsSet.add(data);
                    result.put(ip, rsSet);
                }
            }
        } catch (Exception e) {
            logger.error("检查数据库(公共库)统计信息失败", e);
        }
        return result;
    }
    /**
     * Samples cumulative session counters once. The first sample only becomes the baseline and is
     * not stored. Later samples store (current - previous) / 60, rounded half-up to 2 places, as a
     * per-second rate over the one-minute interval. Example: SELECT_CNT 1200 then 4200 gives
     * 50.00. Connection and blocked-lock counts are stored as read.
     */
    private static void getMetric(Connection newconptr, String dbName) {
        List<DMDBData> result = new ArrayList<>();
        // Loads this database's baseline into the shared static field; it stays null until a
        // sample for this dbName has been stored.
        LastPgdbData = lastMetricByDb.get(dbName);
        try {
            // Every subquery is an aggregate and the three are cross joined, so the query returns
            // exactly one row. The network columns are rounded to 4 decimal places in SQL, and the
            // other counters are sums over the sessions joined with v$session_stat.
            ResultSet rs = getResultSet(newconptr, "select sysdate as now_datetime,b.current_connects,b.connect_acitve,b.connect_idle,a.net_receive_mb,a.net_send_mb,a.select_cnt,a.insert_cnt,a.delete_cnt,a.update_cnt,nvl(c.blocked_cnt,0) as blocked_cnt\n" +
                    "from (select round(sum(net_bytes_r)/1024.0/1024.0,4) as net_receive_mb,round(sum(net_bytes_s)/1024.0/1024.0,4) as net_send_mb,sum(sel_sql_cnt) as select_cnt,sum(ins_sql_cnt) as insert_cnt,sum(del_sql_cnt) as delete_cnt,sum(upd_sql_cnt) as update_cnt from v$sessions s join v$session_stat t on s.sess_id = t.\"SESSID\")a \n" +
                    "cross join (select count(*) as current_connects,count(case when state = 'ACTIVE' then 1 end) as connect_acitve,count(case when state = 'IDLE' then 1 end) as connect_idle from v$sessions)b\n" +
                    "cross join (select count(*) as blocked_cnt from v$lock where blocked = 1)c");
            while (rs.next()) {
                // 首次只记录基准值，不入库；之后每次的原始值作为下次的基准值
                DMDBData current = new DMDBData();
                current.setDbName(dbName);
                current.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                current.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                current.setConnectIdle(rs.getString("CONNECT_IDLE"));
                current.setNetReceiveMb(rs.getString("NET_RECEIVE_MB"));
                current.setNetSendMb(rs.getString("NET_SEND_MB"));
                current.setSelectCnt(rs.getString("SELECT_CNT"));
                current.setInsertCnt(rs.getString("INSERT_CNT"));
                current.setDeleteCnt(rs.getString("DELETE_CNT"));
                current.setUpdateCnt(rs.getString("UPDATE_CNT"));
                current.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                // If any counter is null or not numeric, BigDecimal throws before the baseline
                // moves on. The exception is caught and printed, nothing is inserted, and the old
                // baseline is kept for the next minute.
                if (LastPgdbData != null) {
                    // 与上次的差值除以60，得到每秒的平均值
                    DMDBData dmdbData = new DMDBData();
                    dmdbData.setDbName(dbName);
                    dmdbData.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                    dmdbData.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                    dmdbData.setConnectIdle(rs.getString("CONNECT_IDLE"));
                    // Example: NET_RECEIVE_MB 120.5000 and then 180.5000 gives 60 / 60 = 1.00. The
                    // same difference-over-60 rule applies to the following five counters.
                    dmdbData.setNetReceiveMb(new BigDecimal(rs.getString("NET_RECEIVE_MB")).subtract(new BigDecimal(LastPgdbData.getNetReceiveMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setNetSendMb(new BigDecimal(rs.getString("NET_SEND_MB")).subtract(new BigDecimal(LastPgdbData.getNetSendMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setSelectCnt(new BigDecimal(rs.getString("SELECT_CNT")).subtract(new BigDecimal(LastPgdbData.getSelectCnt())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setInsertCnt(new BigDecimal(rs.getString("INSERT_CNT")).subtract(new BigDecimal(LastPgdbData.getInsertCnt())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setDeleteCnt(new BigDecimal(rs.getString("DELETE_CNT")).subtract(new BigDecimal(LastPgdbData.getDeleteCnt())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setUpdateCnt(new BigDecimal(rs.getString("UPDATE_CNT")).subtract(new BigDecimal(LastPgdbData.getUpdateCnt())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    dmdbData.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                    result.add(dmdbData);
                }
                // The raw values become the baseline only after the whole row was processed, so
                // later rates are measured from raw counters and not from the derived rates.
                LastPgdbData = current;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception, in which case it stores back the baseline that was loaded.
        lastMetricByDb.put(dbName, LastPgdbData);

        // Inserts happen outside the try and after the baseline is saved. An insert exception
        // propagates to getDMDate, but the baseline has already moved forward.
        for (DMDBData pgdbData : result) {
            dmDataMapper.insert(pgdbData);
        }
    }

    private static void getlowSql(Connection newconptr, String dbName) {
        List<DMDBData> result = new ArrayList<DMDBData>();
        try {
            // DATEDIFF in seconds from last_send_time to SYSDATE, sorted descending, keeps the ten
            // active sessions whose last statement has waited longest. It excludes rows where
            // sess_id equals sessid.
            ResultSet rs = getResultSet(newconptr, "select DATEDIFF(ss,last_send_time,SYSDATE) as sql_time,last_send_time as query_start,user_name as usename,state,clnt_type as client_type,clnt_ip as client_addr,sf_get_session_sql(sess_id) as query_sql from v$sessions where state='ACTIVE' and sess_id!=sessid order by sql_time desc limit 10;");
            while (rs.next()) {
                DMDBData dmdbData = new DMDBData();
                dmdbData.setDbName(dbName);
                dmdbData.setSqlTime(rs.getString("SQL_TIME"));
                dmdbData.setQueryStart(rs.getString("QUERY_START"));
                dmdbData.setUsername(rs.getString("USENAME"));
                // The lowercase label works because JDBC column labels are matched
                // case-insensitively.
                dmdbData.setState(rs.getString("state"));
                dmdbData.setClientType(rs.getString("CLIENT_TYPE"));
                dmdbData.setClientAddr(rs.getString("CLIENT_ADDR"));
                dmdbData.setQuerySql(rs.getString("QUERY_SQL"));
                result.add(dmdbData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (DMDBData pgdbData : result) {
            dmDataMapper.insert(pgdbData);
        }
    }

    private static void getHightSql(Connection newconptr, String dbName) {
        List<DMDBData> result = new ArrayList<DMDBData>();
        try {
            // Grouped by session SQL text, so cnt counts active sessions running each statement; at
            // most ten groups are kept, highest cnt first.
            ResultSet rs = getResultSet(newconptr, "select sf_get_session_sql(sess_id) as query_sql,count(*) as cnt from v$sessions where state='ACTIVE' and sess_id!=sessid  group by sf_get_session_sql(sess_id) order by cnt desc limit 10;");
            while (rs.next()) {
                DMDBData dmdbData = new DMDBData();
                dmdbData.setDbName(dbName);
                // Uses querySql2, not querySql, which keeps these rows apart from getlowSql's
                // per-session rows in the same mapper.
                dmdbData.setQuerySql2(rs.getString("query_sql"));
                dmdbData.setCnt(rs.getString("cnt"));
                result.add(dmdbData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (DMDBData pgdbData : result) {
            dmDataMapper.insert(pgdbData);
        }
    }
    /**
     * Neither the PreparedStatement nor the ResultSet is closed here or by the callers. The only
     * close on these paths is the connection close in getDMDate.
     */
    private static ResultSet getResultSet(Connection newconptr, String sql) throws SQLException {
        ResultSet rs;
        LogUtil.writeLog("oracleMonitor", "", "请求参数：" + sql);
        PreparedStatement ps = newconptr.prepareStatement(sql);
        rs = ps.executeQuery();
        // Logs the ResultSet object's toString, not the rows it returns.
        LogUtil.writeLog("oracleMonitor", "", "返回结果：" + rs.toString());
        return rs;
    }
}
