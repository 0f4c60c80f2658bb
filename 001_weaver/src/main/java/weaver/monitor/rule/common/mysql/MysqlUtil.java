package weaver.monitor.rule.common.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.log.Logger;

/**
 * JDBC connections to the databases the platform watches (MySQL, SQL Server, DM ...), with the
 * driver chosen from the url.
 */
public class MysqlUtil {
    private static final Logger logger = Logger.getLogger(MysqlUtil.class);

    private static final MysqlUtil INSTANCE = new MysqlUtil();

    /** jdbc:xxx://host:port/NAME?... or ;DatabaseName=NAME */
    private static final Pattern DB_NAME = Pattern.compile("(?:jdbc:[^/]+//[^/]+/([^?;/]+))|(?:[;?&](?:DatabaseName|databaseName|database)=([^;&]+))");

    private MysqlUtil() {
    }

    public static MysqlUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The database name of a JDBC url; null when it names none.
     */
    public static String extractDatabaseName(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = DB_NAME.matcher(url);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private Connection connect(String url, String user, String password, String driver) {
        try {
            if (driver != null) {
                Class.forName(driver);
            }
            DriverManager.setLoginTimeout(10);
            return DriverManager.getConnection(url, user, password);
        } catch (ClassNotFoundException | SQLException e) {
            logger.warn("connect {} failed: {}", new Object[]{url, e.getMessage()});
            return null;
        }
    }

    /**
     * The driver of each url kind: Tomcat starts DriverManager before the web app, so the web
     * app's drivers register only when loaded by name.
     */
    private static final String[][] DRIVERS = {{"jdbc:mysql", "com.mysql.cj.jdbc.Driver"}, {"jdbc:oracle", "oracle.jdbc.OracleDriver"},
            {"jdbc:postgresql", "org.postgresql.Driver"}, {"jdbc:dm", "dm.jdbc.driver.DmDriver"},
            {"jdbc:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"}, {"jdbc:kingbase8", "com.kingbase8.Driver"}};

    /**
     * A connection, null when it can't be opened.
     */
    public Connection getConnection(String url, String user, String password) {
        for (String[] driver : DRIVERS) {
            if (url != null && url.startsWith(driver[0])) {
                return connect(url, user, password, driver[1]);
            }
        }
        return connect(url, user, password, null);
    }

    public Connection getConnectionForSqlServer(String url, String user, String password) {
        return connect(url, user, password, url != null && url.startsWith("jdbc:sqlserver") ? "com.microsoft.sqlserver.jdbc.SQLServerDriver" : null);
    }

    public Connection createDMConnection(String url, String user, String password) {
        return connect(url, user, password, "dm.jdbc.driver.DmDriver");
    }

    /**
     * 1 when a connection can be opened, 0 otherwise.
     */
    public int testMysql(String url, String user, String password) {
        Connection conn = getConnection(url, user, password);
        if (conn == null) {
            return 0;
        }
        closeConn(conn);
        return 1;
    }

    public void closeConn(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.warn("close connection: {}", e.getMessage());
            }
        }
    }
}
