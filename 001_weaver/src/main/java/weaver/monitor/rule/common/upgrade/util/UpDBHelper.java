/*
 * Opens JDBC connections from explicit settings and checks whether a named table exists in one of
 * three places: a microservice's own database, the shared common database, or the database behind
 * the application's own JdbcTemplate. The two remote checks choose a catalog query by the
 * lowercased database type and open a connection with settings from UpDBUtils.getNacosDbConfig.
 * They run the query through an UpDBUtils instance and report whether a row came back. For types
 * they do not list, they fall back to selecting from the table directly. Each check turns
 * exceptions into false. testEteamsDb only opens and closes a common database connection to report
 * status.
 */
package weaver.monitor.rule.common.upgrade.util;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class UpDBHelper {

    /**
     * Used only by judgeExsitTableInEm, which queries the application's own database.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(UpDBHelper.class);

    /**
     * Class.forName loads each driver so it can register with DriverManager. The first failure,
     * including a null name, is printed and stops the loop, so the later connect attempt fails if
     * no driver accepts the URL.
     */
    private static void initDrivers(String[] driverClasses) {
        // 加载驱动程序
        try {
            for (String driverClassName : driverClasses) {
                Class.forName(driverClassName);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     *为外部提供Connection
     * @param dbparams
     * @return
     * @throws SQLException
     */
    public static Connection getConnection(Map<String, String> dbparams) throws SQLException {
        try {
            // Reads the keys "driver", "url", "username" and "password". An absent key yields null
            // and is passed on as such.
            String[] driverClasses = new String[]{dbparams.get("driver")};
            String url = dbparams.get("url");
            String user = dbparams.get("username");
            String password = dbparams.get("password");
            return getConnection(driverClasses, url, user, password);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *为外部提供Connection
     * @param driverClasses
     * @param url
     * @param user
     * @param password
     * @return
     * @throws SQLException
     */
    public static Connection getConnection(String[] driverClasses,String url, String user, String password) throws SQLException {
        try {
            // When JdbcUtil.isOpenDbSSL is on, the connection comes from JdbcUtil.getConnSsl,
            // which takes user, password and url in that order, and driver loading is skipped. A
            // null result is turned into a SQLException.
            if(JdbcUtil.isOpenDbSSL()){
                Connection conn = JdbcUtil.getConnSsl(driverClasses, user, password, url);
                if(conn == null){
                    throw new SQLException("连接数据库"+user+"失败（已开启openDbSsl）");
                }
                return conn;
            }
            initDrivers(driverClasses);
            Connection conn = DriverManager.getConnection(url, user, password);
            return conn;
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("连接数据库"+user+"失败：", e);
            if(e.getCause() != null){
                throw new SQLException("连接数据库"+user+"失败："+e.getMessage(), e.getCause());
            }else {
                throw new SQLException("连接数据库"+user+"失败："+e.getMessage());
            }
        }
    }

    /**
     * Looks up the server by id and uses its main DB as the schema filter for the MySQL-like and
     * PostgreSQL-like queries. get(0) throws when no server info matches, and the outer catch then
     * returns false.
     */
    public boolean judgeExsitTableInEc(String tableName, String serverId) {
        UpDBUtils rs = new UpDBUtils();
        try {
            // Example: "MySQL" lowercases to "mysql" and gets the information_schema query limited
            // to the server's schema. "dm" instead queries user_tables, which lists only the
            // connected user's tables, so no schema is applied.
            String dbtype = UpDBUtils.getOrgindbtype(serverId).toLowerCase();
            UpServerInfo usi = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
            String tableSchema = usi.getMainDb();

            logger.info("DBHelper.judgeExsitTableInEc解析出数据库类型："+dbtype);
            String existsSql = "";
            if(dbtype.equalsIgnoreCase("sqlserver")){
                existsSql = "select 1 from sysobjects where UPPER(name) = '"+ tableName.toUpperCase() +"' and objectproperty(id, 'IsUserTable') = 1";
            }else if(dbtype.equalsIgnoreCase("db2")){
                existsSql = "select 1 from SYSIBM.SYSTABLES where lower(name) = lower('"+tableName+"')";
            }else if(dbtype.equalsIgnoreCase("mysql") || dbtype.equalsIgnoreCase("ob")){
                existsSql = "SELECT 1 FROM information_schema.Tables WHERE  upper(TABLE_NAME) = '"+ tableName.toUpperCase() +"' and upper(table_schema)=upper('"+tableSchema+"') ";
            }else if(dbtype.equalsIgnoreCase("postgresql") || dbtype.equalsIgnoreCase("pg") || dbtype.equalsIgnoreCase("og") || dbtype.equalsIgnoreCase("ogoracle")){
                existsSql = "select 1 from information_schema.Tables where upper(Table_Name) = upper('"+tableName+"') and upper(table_schema)=upper('"+tableSchema+"') ";
            }else if(dbtype.equalsIgnoreCase("oracle") || dbtype.equalsIgnoreCase("oboracle") || dbtype.equalsIgnoreCase("st") || dbtype.equalsIgnoreCase("dm") ){
                existsSql ="select 1 from  user_tables  WHERE UPPER(TABLE_NAME) = UPPER('" + tableName +"')";
            }


            if(!Util.isBlank(existsSql)){
                Connection conn = null;
                Map<String, String> dbparamsMap = null;
                try {
                    dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
                    // A null connection is only logged. executeSqlNew is still called, and any
                    // exception it raises is caught below and yields false.
                    conn = rs.getConnection(dbparamsMap, serverId);
                    if(conn == null){
                        logger.info(usi.getServerName() + "获取nacos配置正常，根据配置获取连接为null");
                    }
                    rs.executeSqlNew(conn,existsSql,true);
                    // The result is what rs.next() returns after executeSqlNew ran the catalog
                    // query on this same UpDBUtils instance, so a matching catalog row means the
                    // table exists.
                    return rs.next();
                } catch (Exception e) {
                    logger.info(usi.getServerName() + "获取nacos配置正常，执行脚本[" + existsSql + "]异常：" + e);
                    e.printStackTrace();
                    return false;
                }finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                try {
                    // For database types not listed above, existence is taken from the boolean
                    // executeSqlNew returns for a plain select on the table. Any exception, such
                    // as one for a missing table, gives false.
                    return rs.executeSqlNew(serverId,"select 1 from "+tableName,true);
                } catch (Exception e) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return false;
        }
    }


    /**
     * Same flow as judgeExsitTableInEc, applied to the common database. The type comes from
     * getCommondbOrgindbtype, the schema from DBUtil.getFinalDB("eteams"), and the settings are
     * requested with assignDatabase=commondb.
     */
    public boolean judgeExsitTableInCommondb(String tableName) {
        UpDBUtils rs = new UpDBUtils();
        String existsSql = "";
        try {
            String dbtype = UpDBUtils.getCommondbOrgindbtype().toLowerCase();
            String tableSchema = DBUtil.getFinalDB("eteams");
            logger.info("DBHelper.judgeExsitTableInCommondb解析出数据库类型："+dbtype);

            if(dbtype.equalsIgnoreCase("sqlserver")){
                existsSql = "select 1  from sysobjects where UPPER(name) = '"+ tableName.toUpperCase() +"' and objectproperty(id, 'IsUserTable') = 1";
            }else if(dbtype.equalsIgnoreCase("db2")){
                existsSql = "select 1 from SYSIBM.SYSTABLES where lower(name) = lower('"+tableName+"')";
            }else if(dbtype.equalsIgnoreCase("mysql") || dbtype.equalsIgnoreCase("ob")){
                existsSql = "SELECT 1 FROM information_schema.Tables WHERE  upper(TABLE_NAME) = '"+ tableName.toUpperCase() +"' and upper(table_schema)=upper('"+tableSchema+"') ";
            }else if(dbtype.equalsIgnoreCase("postgresql") || dbtype.equalsIgnoreCase("pg") || dbtype.equalsIgnoreCase("og") || dbtype.equalsIgnoreCase("ogoracle")){
                existsSql = "select 1 from information_schema.Tables where upper(Table_Name) = upper('"+tableName+"') and upper(table_schema)=upper('"+tableSchema+"') ";
            }else if(dbtype.equalsIgnoreCase("oracle") || dbtype.equalsIgnoreCase("oboracle") || dbtype.equalsIgnoreCase("st") || dbtype.equalsIgnoreCase("dm") ){
                existsSql ="select 1 from  user_tables  WHERE UPPER(TABLE_NAME) = UPPER('" + tableName +"')";
            }


            if(!Util.isBlank(existsSql)){
                Connection conn = null;
                Map<String, String> dbparamsMap = null;
                try {
                    dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase","commondb"));
                    // Uses this class's static getConnection rather than UpDBUtils, so connection
                    // failures surface as SQLExceptions caught below and give false.
                    conn = getConnection(dbparamsMap);
                    if(conn == null){
                        logger.info("获取公共库连接为null");
                    }
                    rs.executeSqlNew(conn,existsSql,true);
                    return rs.next();
                } catch (Exception e) {
                    logger.info("执行脚本[" + existsSql + "]异常：" + e);
                    e.printStackTrace();
                    return false;
                }finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                try {
                    // Unlisted types fall back to executeCommondbSql on a direct select, and any
                    // exception gives false.
                    return rs.executeCommondbSql("select 1 from "+tableName,true);
                } catch (Exception e) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return false;
        }
    }


    /**
     * Checks the application's own database through the shared JdbcTemplate. The type comes from
     * PlatformDBHelper, and none of the queries here filter by schema.
     */
    public boolean judgeExsitTableInEm(String tableName) {
        try {
            String sql = "";
            String dbtype = PlatformDBHelper.getDbType().name().toLowerCase();
            // H2 and MySQL are detected through JdbcTemplateUtil.DataBaseName before the type
            // string is looked at, so they always get this information_schema query.
            if(JdbcTemplateUtil.DataBaseName.isH2() || JdbcTemplateUtil.DataBaseName.isMysql()){
                sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('"+ tableName.toUpperCase() +"') ";
            }else if("db2".equals(dbtype)){
                sql = "select 1 from SYSIBM.SYSTABLES where UPPER(name) = UPPER('"+ tableName.toUpperCase() +"')";
            }else if("mysql".equals(dbtype) || "ob".equals(dbtype)){
                sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('"+ tableName.toUpperCase() +"') ";
            }else if("sqlserver".equals(dbtype)){
                sql = "select 1 from sysobjects where UPPER(name) = '"+ tableName.toUpperCase() +"' and objectproperty(id, 'IsUserTable') = 1";
            }else if(dbtype.equalsIgnoreCase("postgresql") || dbtype.equalsIgnoreCase("pg") || dbtype.equalsIgnoreCase("og") || dbtype.equalsIgnoreCase("ogoracle")){
                // The PostgreSQL-like query compares in lower case and has no schema filter, so a
                // same-named table in any schema listed by information_schema counts.
                sql = "select 1 from information_schema.Tables where LOWER(Table_Name)=LOWER('"+tableName+"') ";
            }else if("oracle".equals(dbtype) || "oboracle".equals(dbtype) || dbtype.equalsIgnoreCase("st") || dbtype.equalsIgnoreCase("dm")){
                sql = "select 1 from user_tables where UPPER(table_name) = upper('"+tableName.toUpperCase()+"')";
            }
            List<Map<String,Object>> m = jdbcTemplate.queryForList(sql);
            // True when at least one catalog row matched the name.
            return m.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return false;
        }
    }

    /**
     * A null connection or any failure is rethrown as an Exception prefixed "公共库连接失败！". Success
     * returns a JSONObject with status 1 and a message.
     */
    public static JSONObject testEteamsDb() throws Exception {
        try {
            UpDBUtils rs = new UpDBUtils();
            Connection collection = rs.getCommondbConnection();
            if(collection == null){
                throw new Exception("请检查weaver.properties中的数据库配置是否正确！");
            }
            // Closed right away because the connection is used only to prove the database can be
            // reached.
            collection.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("公共库连接失败！" + e.getMessage());
        }
        return new JSONObject().fluentPut("status",1).fluentPut("message","eteams库连接正常！");
    }
}
