/*
 * Opens a JDBC connection by loading the named driver classes and then asking DriverManager for a
 * connection with a URL, username and password.
 */
package weaver.monitor.robot.core.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpDBHelper {
    private static Logger logger = LogManager.getLogger(UpDBHelper.class);

    /**
     * Loading a class lets a JDBC driver register itself with DriverManager; any error, even a
     * missing class, is printed and swallowed, and the loop stops at the first failing class.
     */
    private static void initDrivers(String[] driverClasses) {
        try {
            for (String driverClassName : driverClasses) {
                // Load DB driver
                Class.forName(driverClassName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Connection getConnection(Map<String, String> dbparams) throws SQLException {
        try {
            // Reads the driver, url, username and password entries of the map; the array holds
            // just that one driver class.
            String driverClasses[] = {dbparams.get("driver")};
            String url = dbparams.get("url");
            String username = dbparams.get("username");
            String password = dbparams.get("password");

            return getConnection(driverClasses,url,username,password);
        } catch (Exception e) {
            throw e;
        }
    }

    public static Connection getConnection(String[] driverClasses,String url,String username,String password) throws SQLException {
        Connection conn = null;
        try {
            initDrivers(driverClasses);
            conn = DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            e.printStackTrace();
            // The failure is rethrown as a new SQLException whose message names the username,
            // keeping the original cause when there is one.
            logger.error("连接E10数据库失败",e);
            if(e.getCause() != null){
                throw new SQLException("连接数据库"+username+"失败："+e.getMessage(), e.getCause());
            }
            throw new SQLException("连接数据库"+username+"失败："+e.getMessage());
        }
        return conn;
    }
}
