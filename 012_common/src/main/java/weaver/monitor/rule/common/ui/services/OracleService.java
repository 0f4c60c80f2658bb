/*
 * Runs one SQL query against every registered Oracle database and returns one OracleDataWaring for
 * each database that answered. Both public queries hand off to read. read lists the databases
 * through the Spring JdbcTemplate, connects to each one, binds an optional int to the query's only
 * placeholder and passes every row to a RowReader, which appends to that database's oracleData or
 * userMessages list. A database whose connection is null or whose query throws is left out of the
 * result, so the list can be shorter than the registered set.
 */
package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.OracleDataDTO;
import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Tablespace usage and password expiry of the Oracle databases registered for monitoring (dbSetting
 * rows of db_type oracle that are not switched off), read live from each of them.
 */
public class OracleService {
    private static final Logger logger = Logger.getLogger(OracleService.class);

    /**
     * read looks up these columns by these exact names, so renaming one here means changing the
     * map keys there too.
     */
    private static final String DB_SQL = "select url, db_name, name, paw from dbSetting where isNow!=0 and db_type=?";

    private static final String TABLESPACE_SQL = "select tablespace_name, round(used_percent, 2) from dba_tablespace_usage_metrics";

    /**
     * trunc drops the fraction, so an account due in 2.7 days counts as 2 and passes a limit of 2;
     * accounts that have already expired give zero or less and pass as well.
     */
    private static final String USER_EXPIRY_SQL = "select username, trunc(expiry_date - sysdate) from dba_users"
            + " where account_status = 'OPEN' and expiry_date is not null and trunc(expiry_date - sysdate) <= ?";

    /**
     * Must stay in step with the message text built in getOracleUserMessageWarings.
     */
    private static final Pattern DAYS = Pattern.compile("密码将于(\\d+)天后过期");

    /**
     * Used percent of each tablespace, one entry per reachable database.
     */
    public static List<OracleDataWaring> getOracleTableWarings() {
        return read(TABLESPACE_SQL, null, (resultSet, waring) ->
                waring.getOracleData().add(OracleDataDTO.builder().ecology(resultSet.getString(1)).userpr(resultSet.getString(2)).build()));
    }

    /**
     * One line per open account whose password expires within the given number of days, in the
     * form extractDays reads.
     */
    public static List<OracleDataWaring> getOracleUserMessageWarings(int days) {
        return read(USER_EXPIRY_SQL, days, (resultSet, waring) ->
                waring.getUserMessages().add("用户" + resultSet.getString(1) + "的密码将于" + resultSet.getInt(2) + "天后过期"));
    }

    /**
     * The days left in a line of getOracleUserMessageWarings.
     */
    public static Integer extractDays(String userMessage) {
        Matcher m = DAYS.matcher(userMessage);
        if (!m.find()) {
            throw new IllegalArgumentException("no expiry days in " + userMessage);
        }
        return Integer.valueOf(m.group(1));
    }

    private interface RowReader {
        void read(ResultSet resultSet, OracleDataWaring waring) throws SQLException;
    }

    private static List<OracleDataWaring> read(String sql, Integer param, RowReader row) {
        List<OracleDataWaring> rs = new ArrayList<>();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> db : jdbcTemplate.queryForList(DB_SQL, "oracle")) {
            String url = (String) db.get("url");
            String oracleName = Monitoe_Mysql.nameOf(url, (String) db.get("db_name"));
            Connection conn = MysqlUtil.getInstance().getConnection(url, (String) db.get("name"), (String) db.get("paw"));
            if (conn == null) {
                continue;
            }
            // Both lists start empty so each RowReader can add without a null check; a single
            // query fills only one of them.
            OracleDataWaring waring = OracleDataWaring.builder().oracleName(oracleName)
                    .oracleData(new ArrayList<>()).userMessages(new ArrayList<>()).build();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (param != null) {
                    ps.setInt(1, param);
                }
                try (ResultSet resultSet = ps.executeQuery()) {
                    while (resultSet.next()) {
                        row.read(resultSet, waring);
                    }
                }
                // Added only after every row is read, so a failure partway through drops the
                // half-filled entry.
                rs.add(waring);
            } catch (Exception e) {
                logger.error("query oracle " + oracleName, e);
            } finally {
                MysqlUtil.getInstance().closeConn(conn);
            }
        }
        return rs;
    }
}
