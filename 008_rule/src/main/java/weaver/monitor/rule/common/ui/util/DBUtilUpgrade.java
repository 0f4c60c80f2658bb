/*
 * Opens JDBC connections after loading the given driver classes, with carriage returns stripped
 * from the driver names, URL, user and password. getConnection hands the open connection to the
 * caller, while getConnectionForErrorMsg only tests that a connection can be made, closes it and
 * returns a status string. Both log failures to CloudUpgradeLogger, rethrow SQLException unchanged
 * and wrap any other exception in a RuntimeException.
 */
package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;

/**
 * @Description: 连接数据库的工具
 */
public class DBUtilUpgrade {

    private DBUtilUpgrade() {

    }

    private static final Logger logger = Logger.getLogger(DBUtilUpgrade.class);

    public static Connection getConnection(String[] driverClasses, String url, String user, String password)
            throws SQLException {
        try {
            initDrivers(driverClasses);
            // Stripping "\r" lets values read from CRLF text still match. A null url, user or
            // password throws NullPointerException here, which ends up wrapped by the second
            // catch.
            Connection conn = DriverManager.getConnection(url.replaceAll("\r", ""), user.replaceAll("\r", ""),
                    password.replaceAll("\r", ""));
            // The caller owns this connection and must close it.
            return conn;
        } catch (SQLException e) {
            System.out.println("连接app数据库失败");
            CloudUpgradeLogger.info("连接数据库失败:" + e.toString());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            CloudUpgradeLogger.info("连接数据库失败Class.froName:" + e.toString());
            e.printStackTrace();
            // Unchecked wrapping keeps the signature to SQLException only; the message text
            // mentions Class.forName, but this branch catches any non-SQL exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "success" when a connection opens; the connection is closed in finally either way,
     * so nothing leaks to the caller.
     */
    public static String getConnectionForErrorMsg(String[] driverClasses, String url, String user, String password)
            throws SQLException {
        Connection conn = null;
        try {
            initDrivers(driverClasses);
            conn = DriverManager.getConnection(url.replaceAll("\r", ""), user.replaceAll("\r", ""),
                    password.replaceAll("\r", ""));
            if (null != conn) {
                return "success";
            }
            // Reached only if the driver returns a null connection instead of throwing.
            return "使用" + user + "连接数据库" + url + "失败";
        } catch (SQLException e) {
            System.out.println("连接app数据库失败");
            CloudUpgradeLogger.info("连接数据库失败:" + e.toString());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            CloudUpgradeLogger.info("连接数据库失败Class.froName:" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (null != conn) {
                // A failing close throws SQLException, which can replace the "success" return.
                conn.close();
            }
        }
    }

    /**
     * Load failures are only printed, so a missing driver surfaces later as a SQLException from
     * DriverManager. Each class is loaded in its own try, so a failing class does not stop the
     * classes after it from loading.
     */
    private static void initDrivers(String[] driverClasses) {
        try {
            for (String driverClassName : driverClasses) {
                try {
                    Class.forName(driverClassName.replaceAll("\r", ""));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            // A null driverClasses array fails in the for loop and lands here, so connecting still
            // goes ahead with whatever drivers are already registered.
            t.printStackTrace();
        }
    }

}
