/*
 * Runs raw SQL against two kinds of database and looks up a cluster's main database name.
 * executeSqlInEc opens a connection for a given server id through CloudDBUtilsE10, while
 * executeSqlInCommondb uses that helper's common database connection. Each call opens a fresh
 * connection, runs one statement and closes it in finally. getDbNameByServerId instead queries
 * through a JdbcTemplate taken once from the Spring context and shared by all instances as a
 * static field.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class BaseMapper {

    public UpDBHelper upDbHelper = new UpDBHelper();

    /**
     * Static, so it is fetched from the Spring context when the class is first loaded, and the
     * context must be available by then; the static getDbNameByServerId depends on it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    protected Logger logger = Logger.getLogger(BaseMapper.class);

    public boolean executeSqlInEc(String serverId,String createSql) throws SQLException {
        Connection jdbc_conn = null;
        Statement statement = null;
        boolean res = false;
        try {
            jdbc_conn = new CloudDBUtilsE10().getConnection(serverId);
            statement = jdbc_conn.createStatement();
            CloudUpgradeLogger.info("CloudDBUtilsE10执行初始化EC表语句createSql:"+createSql);
            // execute returns true only when the first result is a ResultSet; DDL or update
            // statements return false even on success, so callers cannot read false as failure.
            res = statement.execute(createSql);
            CloudUpgradeLogger.info("executeSqlInEc-->res:"+res+"////createSql:"+createSql);
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("执行语句报错:"+e.toString());
            // The exception is logged and then handed to the caller unchanged.
            throw e;
        } finally {
            try {
                if (jdbc_conn != null)
                    jdbc_conn.close();
            } catch (Exception e) {
                // A failure while closing the connection is only printed, while a failure closing
                // the statement is rethrown.
                e.printStackTrace();
            }
            try {
                if (statement != null)
                    statement.close();
            } catch (Exception ex) {
                throw ex;
            }
        }
        return res;
    }


    public boolean executeSqlInCommondb(String createSql) throws SQLException {
        Connection jdbc_conn = null;
        Statement statement = null;
        boolean res = false;
        try {
            jdbc_conn = new CloudDBUtilsE10().getCommondbConnection();
            statement = jdbc_conn.createStatement();
            // Unlike executeSqlInEc, nothing is logged here, and any error goes straight to the
            // caller.
            res = statement.execute(createSql);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (jdbc_conn != null)
                    jdbc_conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (statement != null)
                    statement.close();
            } catch (Exception ex) {
                throw ex;
            }
        }
        return res;
    }

    /**
     * <p>获取目标主库名称，默认一个集群仅含一个主库
     */
    public static String  getDbNameByServerId(String serverId){
        // A null or blank id returns null without touching the database.
        if (Util.isBlank(serverId)){
            return  null;
        }
        String sql = "select distinct main_db from server_machine sm, micro_server ms \n" +
                "where sm.server_name  = ms.server_name  and sm.deleted = 0 and ms.deleted = 0 and  ms.main_db <> '' and sm.id=?";
        // queryForObject needs exactly one row, so Spring throws rather than returning null when
        // no server matches or several distinct main_db values come back. The empty main_db filter
        // keeps blank names out of the result.
        String dbName = jdbcTemplate.queryForObject(sql,new Object[]{serverId},String.class);
        return dbName;
    }


}
