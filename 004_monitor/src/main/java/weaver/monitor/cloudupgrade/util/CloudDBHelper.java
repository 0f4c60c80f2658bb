/*
 * Checks whether a table exists in one of two places: a managed server's database, reached through
 * CloudDBUtilsE10 by server id, or the monitor's own platform database, reached through the Spring
 * JdbcTemplate. Each check picks a catalog query by database type and runs it. It reports true
 * when at least one row comes back. An exception inside the try block is printed and turns into
 * false.
 */
package weaver.monitor.cloudupgrade.util;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.util.SpringContextUtil;

public class CloudDBHelper {
    /**
     * Resolved from the Spring context once, when the class loads, and shared by every instance;
     * only judgeExsitTableInEm queries through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = Logger.getLogger(CloudDBHelper.class);
    /**
     * 查询各ec上环境库中是否存在该表
     *
     * @param serverId
     * @return 存在该表返回true,不存在或执行sql出错返回false
     */
    public boolean judgeExsitTableInEc(String serverId) {
        //在数据库表中判定此serverId的数据库是否执行过创建表的操作
        String tableName = "CLOUD_UP_UPGRADE";
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        // This call sits outside the try block, so an exception from it propagates to the caller
        // instead of becoming false. A type other than sqlserver, db2, mysql or postgresql falls
        // through to the user_tables query.
        String dbtype = rs.getOrgindbtype(serverId)
                .toLowerCase();
        try {
            // Takes the first server info for the id; an empty list throws inside the try and the
            // method returns false. The server name found there gives the schema that only the
            // mysql query uses.
            UpServerInfo usi = (new UpServerInfoManager()).getServerInfosByID(serverId).get(0);
            String tableSchema = new UpMicroServerManager().getDbNameByServerName(usi.getServerName());
            logger.info("DBHelper.judgeExsitTableInEc解析出数据库类型：" + dbtype);
            //判单表是否存在
            String existsSql = "";
            Object[] params = {};
            if (dbtype.equalsIgnoreCase("sqlserver")) {
                existsSql = "select 1 from syscolumns where id=object_id('" + tableName + "')";
            } else if (dbtype.equalsIgnoreCase("db2")) {
                existsSql = "select 1 from SYSIBM.SYSTABLES where UPPER(name) = ?";
                params = new Object[]{tableName};
            } else if (dbtype.equalsIgnoreCase("mysql")) {
                existsSql = "SELECT * FROM information_schema.COLUMNS WHERE  upper(TABLE_NAME) = '" + tableName.toUpperCase() + "' and table_schema='" + tableSchema + "' ";
            } else if (dbtype.equalsIgnoreCase("postgresql")) {
                existsSql = "select 1 from pg_attribute where attrelid = lower('" + tableName + "')::regclass::oid";
            } else {
                existsSql = "select 1 from  user_tables  WHERE TABLE_NAME = UPPER('" + tableName + "')";
            }
            // The table checked is the fixed CLOUD_UP_UPGRADE, whatever serverId is given. The
            // result stays inside rs, so next() on the same object reports whether any row came
            // back.
            rs.executeSqlNew(serverId, existsSql, true, params);
            //不检测字段是否相同
            return rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the catalog column after upper-casing it, while tableName is bound exactly as
     * passed. The caller therefore has to pass the name in upper case: "cloud_up_upgrade" would
     * find nothing. A null tableName throws inside the try and yields false.
     */
    public boolean judgeExsitTableInEm(String tableName) {
        try {
            String sql = "";
            // An Oracle platform database reads user_tables; the others run the information_schema
            // query below, which matches the table in any schema of the local database.
            String dbtype = PlatformDBHelper.getDbType() == PlatformDBType.ORACLE ? "oracle" : "mysql";
            if ("oracle".equals(dbtype)) {
                sql = "select 1 from user_tables where UPPER(table_name) = ?";
            } else {
                if ("db2".equals(dbtype)) {
                    sql = "select 1 from SYSIBM.SYSTABLES where UPPER(name) = ?";
                } else {
                    if ("mysql".equals(dbtype)) {
                        sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=?";
                    } else {
                        if ("sqlserver".equals(dbtype)) {
                            sql = "select 1 a from sysobjects where UPPER(name) =? and objectproperty(id, 'IsUserTable') = 1";
                        }
                    }
                }
            }
            logger.info("clouddbHelper:" + sql);
            List<Map<String, Object>> m = jdbcTemplate.queryForList(sql, new Object[]{
                    tableName.toString()});
            // queryForList returns one map per row, so any matching table makes the list
            // non-empty.
            return m.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
