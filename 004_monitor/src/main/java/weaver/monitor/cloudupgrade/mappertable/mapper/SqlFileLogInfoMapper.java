/*
 * Stores and reads log rows for executed SQL script files: server id and name, file name, elapsed
 * time, execution time and a target location of EC or EM. Rows can be written to the EM database
 * through the Spring JdbcTemplate, to a server's EC database, or to a common database, the last
 * two through CloudDBUtilsE10. Reads come from EM, optionally filtered by target location, or from
 * the given server's EC database, and each result row is mapped into a SqlFileLogInfoDo. The
 * createTable methods must have run for the chosen database before any read or insert, and they
 * run DDL only when upDbHelper reports the table missing.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.SqlFileLogInfoDo;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * Registered as a Spring bean, though callers such as UpTablesInitByChange also create it with
 * new.
 */
@Component
public class SqlFileLogInfoMapper extends BaseMapper {

    /**
     * Resolved from the Spring context at construction, so creating an instance needs a running
     * context.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static String tableName = "CLOUD_UP_SQLFILELOGINFO";

    /**
     * MySQL DDL, used for EM and for MySQL EC databases; server_id is 64 characters here against
     * 100 in the SQL Server version.
     */
    private String sql_mysql = "CREATE TABLE " + tableName +
            "(id int auto_increment primary key comment 'id', " +
            "server_id varchar(64) , " +
            "server_name varchar(100), " +
            "sqlfilename varchar(300) comment '脚本文件名', " +
            "expendtime int comment '脚本执行时间', " +
            "exectime datetime  comment '执行时间', " +
            "dest_location varchar(20)  comment 'sql脚本执行到的目标位置：EC，EM' " + ")";

    private String sql_sqlserver = "CREATE TABLE " + tableName +
            "(id int IDENTITY (1, 1) NOT NULL , " +
            "server_id varchar(100) , " +
            "server_name varchar(100), " +
            "sqlfilename varchar(300) , " +
            "expendtime int , " +
            "exectime datetime , " +
            "dest_location varchar(20)  " + ")";

    /**
     * Matches on both file name and server id, so one file run on several servers yields separate
     * rows per server.
     */
    public List<SqlFileLogInfoDo> getListInEC(String serverId, String sqlfilename) {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        String sql = "select * from " + tableName + " where sqlfilename =? and server_id=?";
        // The same serverId picks the EC database and fills the filter; the flag is true here and
        // false for the inserts below.
        rs.executeSqlNew(serverId, sql, true, new Object[]{sqlfilename, serverId});
        List<SqlFileLogInfoDo> list = new ArrayList<>();
        while (rs.next()) {
            SqlFileLogInfoDo d = new SqlFileLogInfoDo();
            d.setServerId(rs.getString("server_id"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setServerName(rs.getString("server_name"));
            // A non-numeric expendtime makes Long.parseLong throw, aborting the whole list;
            // dest_location is not copied into the result.
            d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
            d.setExecTime(rs.getString("exectime"));
            list.add(d);
        }

        return list;
    }


    public List<SqlFileLogInfoDo> getListInEM(String serverId, String sqlfilename) {
        // Passing null for the location means the three-argument form applies no location filter.
        return getListInEM(serverId, sqlfilename, null);
    }


    public List<SqlFileLogInfoDo> getListInEM(String serverId, String sqlfilename, String dest_location) {
        List<Map<String, Object>> doList;
        // A blank location falls back to the two-condition query, so rows for EC and EM targets
        // are both returned.
        if (!Util.isBlank(dest_location)) {
            String sql = "select * from " + tableName + " where sqlfilename =? and server_id=? and dest_location=? ";
            doList = jdbcTemplate.queryForList(sql, sqlfilename, serverId, dest_location);
        } else {
            String sql = "select * from " + tableName + " where sqlfilename =? and server_id=?  ";
            doList = jdbcTemplate.queryForList(sql, sqlfilename, serverId);
        }
        List<SqlFileLogInfoDo> list = new ArrayList<>();
        for (Map<String, Object> map : doList) {
            SqlFileLogInfoDo d = new SqlFileLogInfoDo();
            d.setServerId((String) map.get("server_id"));
            d.setSqlFileName((String) map.get("sqlfilename"));
            d.setServerName((String) map.get("server_name"));
            // String.valueOf turns a NULL column into the text "null", so a NULL expendtime throws
            // NumberFormatException.
            d.setExpendTime(Long.parseLong(String.valueOf(map.get("expendtime"))));
            // A NULL exectime is stored as the literal string "null" rather than as null.
            d.setExecTime(String.valueOf(map.get("exectime")));
            list.add(d);
        }
        return list;
    }

    public void addOne2Em(SqlFileLogInfoDo d) {
        String sql = "insert into " + tableName + "(server_id,server_name,sqlfilename,expendtime,exectime,dest_location) values(?,?,?,?,?,?) ";
        // Only the EM insert writes dest_location, passed through Util.null2String; the EC and
        // common database inserts omit that column.
        jdbcTemplate.update(sql, d.getServerId(), d.getServerName(), d.getSqlFileName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation()));
    }

    public void addOne2Ec(SqlFileLogInfoDo d) {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        String sql = "insert into " + tableName + "(server_id,server_name,sqlfilename,expendtime,exectime) values (?,?,?,?,?)";
        // The record's own server id both selects the target EC database and fills the server_id
        // column.
        rs.executeSqlNew(d.getServerId(), sql, false, new Object[]{d.getServerId(), d.getServerName(), d.getSqlFileName(), d.getExpendTime(), d.getExecTime()});

    }

    public void addOne2Commondb(SqlFileLogInfoDo d) {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        String sql = "insert into " + tableName + "(server_id,server_name,sqlfilename,expendtime,exectime) values (?,?,?,?,?)";
        // Written to the common database, with no server id needed to choose the connection.
        rs.executeCommondbSql(sql, false, new Object[]{d.getServerId(), d.getServerName(), d.getSqlFileName(), d.getExpendTime(), d.getExecTime()});

    }

    /**
     * 创建表
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean createTableInEm() throws Exception {
        try {
            // Runs the MySQL DDL only when the table is missing; failures are rethrown with the
            // cause's text in the message.
            if (!upDbHelper.judgeExsitTableInEm(tableName)) {
                jdbcTemplate.execute(sql_mysql);
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }

    /**
     * 创建表EC
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean createTableInEc(String serverId) throws Exception {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        try {
            if (!upDbHelper.judgeExsitTableInEc(tableName, serverId)) {
                // A database type other than mysql or sqlserver creates no table, yet the method
                // returns true.
                String dbtype = rs.getOrgindbtype(serverId).toLowerCase();
                if ("mysql".equals(dbtype)) {
                    executeSqlInEc(serverId, sql_mysql);
                } else if ("sqlserver".equals(dbtype)) {
                    executeSqlInEc(serverId, sql_sqlserver);
                }
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }

        return true;
    }

}
