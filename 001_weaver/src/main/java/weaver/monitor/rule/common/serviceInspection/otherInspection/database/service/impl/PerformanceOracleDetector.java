/*
 * Gathers Oracle health and configuration readings from each instance connection supplied by
 * DatabaseDetUtil and returns them as StaticConfig rows keyed by address, a fixed database label,
 * an object name and a metric name. For every instance, dbCheck creates one Statement and runs six
 * checks in a fixed sequence: autotask clients, ECOLOGY user expiry, tablespace usage, fast
 * recovery area usage, and key parameters. The last check reads rc.local on the database host over
 * a remote shell to judge auto-start. Results accumulate in one list, and the first failing
 * instance aborts the whole run after the connections are closed.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.service.iml.OracleDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.util.SpringContextUtil;

public class PerformanceOracleDetector implements PerformanceDatabaseDetector {
    private static final Logger logger = Logger.getLogger(OracleDetector.class);
    /**
     * Looked up from the Spring context when the class is first initialized, so the context must
     * already be available at that point.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public List<StaticConfig> dbCheck() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<Map<String, Object>> commandConnectionInfos = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(commandConnectionInfos)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }
        // Oracle entries use this fixed label instead of the connection catalog, so every instance
        // reports the same database name.
        String dbName = "eteams";
        commandConnectionInfos.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                // The six checks share one Statement, and each reads its ResultSet to the end
                // before returning, since executing another query on that Statement closes the
                // earlier ResultSet.
                resultList.addAll(databaseAutoCheck(address, dbName, statement));
                resultList.addAll(databaseUserExpiryCheck(address, dbName, statement));
                resultList.addAll(databaseTableSpaceCheck(address, dbName, statement));
                resultList.addAll(databaseFRACheck(address, dbName, statement));
                resultList.addAll(databaseKeyParamsCheck(address, dbName, statement));
                resultList.addAll(databaseAutoStartUpCheck(address, dbName, statement, connection));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("检验{}数据库实例失败", new Object[]{address});
                // Connections are closed here as well as after the loop because the rethrow below
                // skips the normal close and stops forEach at this instance.
                SharedUtility.closeConnections(commandConnectionInfos);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        SharedUtility.closeConnections(commandConnectionInfos);
        return resultList;
    }

    /**
     * AUTO SPACE ADVISOR、SQL TUNING ADVISOR、AUTO OPTIMIZER STATS-- 自动收集状况检查
     */
    private List<StaticConfig> databaseAutoCheck(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        // AUTO SPACE ADVISOR
        String sql = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'auto space advisor';";
        // Each of the three queries adds one entry per matching client row, so a client absent
        // from dba_autotask_client yields no entry at all rather than a disabled one.
        ResultSet databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String value = databaseAutoResult.getString("STATUS");
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_auto_space_advisor", value));
        }
        // SQL TUNING ADVISOR
        sql = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'sql tuning advisor';";
        databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String value = databaseAutoResult.getString("STATUS");
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_sql_tuning_advisor", value));
        }
        // AUTO OPTIMIZER STATS
        sql = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'auto optimizer stats collection';";
        databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String value = databaseAutoResult.getString("STATUS");
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_auto_optimizer_stats_collection", value));
        }
        return resultList;
    }

    /**
     * 用户设定的过期天数 失效状态
     */
    private List<StaticConfig> databaseUserExpiryCheck(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        // Matches any user whose name contains ecology in any case. The value is either the
        // no-expiry message or a text with the whole days left; for example, an expiry 10.7 days
        // after sysdate gives 10.
        String sql = "SELECT\n" +
                "\tsysdate,\n" +
                "\tusername,\n" +
                "\texpiry_DATE,\n" +
                "\tCASE\n" +
                "\t\tWHEN expiry_date IS NULL THEN 'ECOLOGY用户没有设置过期时间'\n" +
                "\t\tELSE (';ECOLOGY用户设置过期时间:::' || expiry_date || '将在 ' || trunc(EXPIRY_DATE-sysdate)|| ' 天后过期')\n" +
                "\tEND expiry_date_info\n" +
                "FROM\n" +
                "\tdba_users\n" +
                "WHERE\n" +
                "\tlower(username) LIKE '%' || lower('ECOLOGY')|| '%';";
        ResultSet databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String username = databaseAutoResult.getString("USERNAME");
            String value = databaseAutoResult.getString("EXPIRY_DATE_INFO");
            resultList.add(new StaticConfig(address, dbName, username, "oracle_user_expiry_date", value));
        }
        return resultList;
    }

    /**
     * 表空间使用比
     */
    private List<StaticConfig> databaseTableSpaceCheck(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        // The used ratio divides used bytes by the autoextend ceiling, not by the allocated size:
        // 10 GB allocated, 2 GB free and a 32 GB ceiling give 8/32*100 = 25.00. The inner join
        // leaves out tablespaces with no dba_free_space rows, and rows are sorted by used over
        // allocated, highest first.
        String sql = "SELECT\n" +
                "\ta.tablespace_name \"ECOLOGY\",\n" +
                "\tcnt,\n" +
                "\tround(a.bytes / 1024 / 1024 / 1024) \"分配大小(GB)\",\n" +
                "\tround((a.bytes - b.bytes) / 1024 / 1024 / 1024) \"已使用空间(GB)\",\n" +
                "\tround((maxbytes-a.bytes + b.bytes) / 1024 / 1024 / 1024) \"总空闲空间(GB)\",\n" +
                "\tround(((a.bytes - b.bytes) / a.maxbytes) * 100, 2) \"已使用使用比\"\n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\ttablespace_name,\n" +
                "\t\tsum(bytes) bytes,\n" +
                "\t\tcount(1) cnt,\n" +
                "\t\tround(sum(CASE WHEN AUTOEXTENSIBLE = 'YES' THEN MAXBYTES ELSE BYTES END )) maxbytes\n" +
                "\tFROM\n" +
                "\t\tdba_data_files\n" +
                "\tGROUP BY\n" +
                "\t\ttablespace_name) a,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\ttablespace_name,\n" +
                "\t\tsum(bytes) bytes,\n" +
                "\t\tmax(bytes) largest\n" +
                "\tFROM\n" +
                "\t\tdba_free_space\n" +
                "\tGROUP BY\n" +
                "\t\ttablespace_name) b\n" +
                "WHERE\n" +
                "\ta.tablespace_name = b.tablespace_name\n" +
                "ORDER BY\n" +
                "\t((a.bytes - b.bytes) / a.bytes) DESC ;";
        ResultSet databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            // The column aliased ECOLOGY holds the tablespace name, which becomes the object field
            // of the entry.
            String username = databaseAutoResult.getString("ECOLOGY");
            String value = databaseAutoResult.getString("已使用使用比");
            resultList.add(new StaticConfig(address, dbName, username, "oracle_table_space", value));
        }
        return resultList;
    }

    /**
     * 快速恢复区使用比
     */
    private List<StaticConfig> databaseFRACheck(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        // used_percent is a fraction rounded to two places, not a percentage: 3 GB used of a 10 GB
        // limit gives 0.3.
        String sql = "SELECT\n" +
                "\tsubstr(name, 1, 30) name,\n" +
                "\tspace_limit / 1024 / 1024 / 1024 AS quota,\n" +
                "\tspace_used / 1024 / 1024 / 1024 AS used,\n" +
                "\tround(space_used / space_limit, 2) used_percent,\n" +
                "\tspace_reclaimable / 1024 / 1024 / 1024 AS reclaimable\n" +
                "FROM\n" +
                "\tv$recovery_file_dest ;";
        ResultSet databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String name = databaseAutoResult.getString("NAME");
            String value = databaseAutoResult.getString("USED_PERCENT");
            resultList.add(new StaticConfig(address, dbName, name, "oracle_fra", value));
        }
        return resultList;
    }

    /**
     * 重要参数检查
     * processes
     * sga_target
     * pga_aggregate_target
     * open_cursors
     * session_cached_cursors
     */
    private List<StaticConfig> databaseKeyParamsCheck(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        String sql = "SELECT\n" +
                "\tname,\n" +
                "\tDISPLAY_VALUE\n" +
                "FROM\n" +
                "\tv$parameter\n" +
                "WHERE\n" +
                "\tlower(name) IN ('processes', 'sga_target', 'pga_aggregate_target', 'open_cursors', 'session_cached_cursors')\n" +
                "ORDER BY\n" +
                "\tname;";
        ResultSet databaseAutoResult = statement.executeQuery(sql);
        while (databaseAutoResult.next()) {
            String paramName = databaseAutoResult.getString("NAME");
            String value = databaseAutoResult.getString("DISPLAY_VALUE");
            // The metric name is built from the parameter name as returned, for example
            // oracle_open_cursors, and DISPLAY_VALUE keeps Oracle's display form. A parameter
            // missing from v$parameter adds no entry.
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_" + paramName, value));
        }
        return resultList;
    }

    private List<StaticConfig> databaseAutoStartUpCheck(String address, String dbName, Statement statement, Connection connection) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        String url = metaData.getURL();
        String hostPart = url.substring(url.lastIndexOf('@') + 1).replaceFirst("^//", "");
        String dbIp = hostPart.split("[:/]")[0];
        String cmd = "cat /etc/rc.d/rc.local";
        String mark = "cat";
        // Runs cat on the database host itself, so this check depends on remote shell access to
        // the IP taken from the URL rather than on the JDBC connection.
        String response = ExecShellUtil.execShellByIp(dbIp, cmd, mark);
        // 检查自启动是否生效
        boolean lsnrctlFlag = false;
        boolean dbFlag = false;
        if (StringUtils.isNotBlank(response)) {
            List<String> configLines = new ArrayList<>(Arrays.asList(response.split("\r?\n|\r")));
            for (String line : configLines) {
                // A line counts only if it does not start with '#'; a '#' after leading spaces is
                // not treated as a comment, and the two commands may sit on different lines.
                if (line.contains("lsnrctl start") && !line.startsWith("#")) {
                    lsnrctlFlag = true;
                }
                if (line.contains("dbstart") && !line.startsWith("#")) {
                    dbFlag = true;
                }
            }
        }
        // True requires both a listener start line and a dbstart line; a blank or empty response
        // leaves both flags false.
        if (lsnrctlFlag && dbFlag) {
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_auto_startup", "true"));
        } else {
            resultList.add(new StaticConfig(address, dbName, "-", "oracle_auto_startup", "false"));
        }
        return resultList;
    }
}
