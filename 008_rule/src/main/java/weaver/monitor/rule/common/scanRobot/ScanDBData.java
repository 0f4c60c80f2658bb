package weaver.monitor.rule.common.scanRobot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.DMService;
import weaver.monitor.rule.common.ui.services.STService;
import weaver.monitor.util.SpringContextUtil;

/**
 * Samples every database registered for monitoring (dbSetting). DM and ST ones are handed to
 * DMService.getDMDate and STService.getSTDate, which keep their isNow. Of the others isNow (in
 * dbSetting and mysqlSeting) becomes 1 when they answer and 0 when not, the flag the views list
 * by; a MySQL one's global status goes into one Mysql_date row, the samples getMysqlData.json
 * charts.
 */
public class ScanDBData extends CronScheduleRuleTemplate {
    private static Logger logger = Logger.getLogger(ScanDBData.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String STATUS_SQL = "SHOW GLOBAL STATUS WHERE variable_name IN ('Bytes_received','Bytes_sent','Com_commit','Com_rollback','Com_delete','Com_insert','Com_select','Com_update','Questions','Slow_queries','Table_locks_waited','Threads_connected','Threads_running')";

    private static final String INSERT_SQL = "insert into Mysql_date(mysqlName,times,Bytes_received,Bytes_sent,Com_commit,Com_rollback,Com_delete,Com_insert,Com_select,Com_update,Questions,Slow_queries,Table_locks_waited,mysql_ThreadsConnected,msyql_threadRun) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void process() {
        List<Map<String, Object>> dbs = jdbcTemplate.queryForList("select id, url, db_name, db_type, name, paw from dbSetting");
        for (Map<String, Object> db : dbs) {
            String dbType = db.get("db_type") + "";
            String url = db.get("url") + "";
            String name = db.get("name") + "";
            String paw = db.get("paw") + "";
            String dbName = db.get("db_name") + "";
            try {
                if ("DM".equalsIgnoreCase(dbType)) {
                    DMService.getDMDate(url, name, paw, dbName);
                } else if ("ST".equalsIgnoreCase(dbType)) {
                    STService.getSTDate(url, name, paw, dbName);
                } else {
                    sample(db.get("id") + "", dbType, url, name, paw, dbName);
                }
            } catch (Exception e) {
                logger.error("sample of " + dbName + " failed", e);
            }
        }
    }

    /**
     * isNow of the database becomes 1 when a connection opens and 0 when not; a MySQL one that
     * answers gets its Mysql_date row.
     */
    private void sample(String id, String dbType, String url, String name, String paw, String dbName) throws Exception {
        Connection conn = "sqlserver".equalsIgnoreCase(dbType) ? MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw)
                : MysqlUtil.getInstance().getConnection(url, name, paw);
        int isNow = conn == null ? 0 : 1;
        jdbcTemplate.update("update dbSetting set isNow=? where id=?", isNow, id);
        jdbcTemplate.update("update mysqlSeting set isNow=? where id=?", isNow, id);
        if (conn == null) {
            return;
        }
        Map<String, Long> status = new HashMap<>();
        try {
            if (!"mysql".equalsIgnoreCase(dbType)) {
                return;
            }
            try (PreparedStatement ps = conn.prepareStatement(STATUS_SQL); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    status.put(rs.getString(1), Long.parseLong(rs.getString(2)));
                }
            }
        } finally {
            MysqlUtil.getInstance().closeConn(conn);
        }
        jdbcTemplate.update(INSERT_SQL, dbName, Long.toString(System.currentTimeMillis()),
                status.get("Bytes_received"), status.get("Bytes_sent"), status.get("Com_commit"), status.get("Com_rollback"),
                status.get("Com_delete"), status.get("Com_insert"), status.get("Com_select"), status.get("Com_update"),
                status.get("Questions"), status.get("Slow_queries"), status.get("Table_locks_waited"),
                status.get("Threads_connected"), status.get("Threads_running"));
    }
}
