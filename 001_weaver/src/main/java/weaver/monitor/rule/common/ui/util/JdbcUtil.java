package weaver.monitor.rule.common.ui.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.DbSslProp;

/**
 * Connections to the database an install works on: initDatasource points the pool at a
 * connection_db row, getConnection hands out its connections. With openDbSsl=1 in the system
 * settings, connections are made over SSL with the dbSsl.* settings.
 */
public class JdbcUtil {
    private static final Logger logger = Logger.getLogger(JdbcUtil.class);

    private static volatile DruidDataSource dataSource;

    /**
     * (Re)points the pool at the database of that connection: the url and driver of its type, host,
     * port, database name and instance (the callers change the database name per database), else
     * its own url and driver.
     */
    public static synchronized void initDatasource(ConnectionDb connectionDb) {
        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(connectionDb.getDbType(), connectionDb.getIp(),
                String.valueOf(connectionDb.getPort()), connectionDb.getDbName(), connectionDb.getDbInstance());
        DruidDataSource ds = new DruidDataSource();
        ds.setDriverClassName(urlAndDriver == null ? connectionDb.getDriver() : urlAndDriver.get("driver"));
        ds.setUrl(urlAndDriver == null ? connectionDb.getUrl() : urlAndDriver.get("url"));
        ds.setUsername(connectionDb.getAccount());
        ds.setPassword(connectionDb.getPassword());
        ds.setInitialSize(0);
        ds.setMaxActive(10);
        ds.setMaxWait(30000);
        ds.setBreakAfterAcquireFailure(true);
        ds.setConnectionErrorRetryAttempts(0);
        if (isOpenDbSSL()) {
            ds.setConnectProperties(sslProperties());
        }
        DruidDataSource old = dataSource;
        dataSource = ds;
        if (old != null) {
            old.close();
        }
    }

    public static String getUrl() {
        return dataSource == null ? null : dataSource.getUrl();
    }

    /**
     * A connection of the pool; null when it can't be had.
     */
    public static Connection getConnection() {
        return getConnection(0);
    }

    /**
     * A connection of the pool, trying retries more times (a second apart) before giving up with
     * null.
     */
    public static Connection getConnection(int retries) {
        for (int i = 0; i <= retries; i++) {
            try {
                return dataSource == null ? null : dataSource.getConnection();
            } catch (SQLException e) {
                logger.warn("getConnection {}: {}", new Object[]{getUrl(), e.getMessage()});
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A plain connection (not pooled).
     */
    public static Connection getConnection(String driver, String user, String password, String url) throws SQLException {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("driver not found: " + driver, e);
        }
        return isOpenDbSSL() ? connect(url, user, password, sslProperties()) : DriverManager.getConnection(url, user, password);
    }

    public static boolean isOpenDbSSL() {
        return "1".equals(SystemSetting.getProperty("openDbSsl"));
    }

    public static DbSslProp getDbSslProp() {
        DbSslProp prop = new DbSslProp();
        prop.setSslMode(SystemSetting.getProperty("dbSsl.sslMode"));
        prop.setKeyStoreType(SystemSetting.getProperty("dbSsl.keyStoreType"));
        prop.setKeyStorPath(SystemSetting.getProperty("dbSsl.keyStorePath"));
        prop.setKeyStorePassword(SystemSetting.getProperty("dbSsl.keyStorePassword"));
        return prop;
    }

    private static Properties sslProperties() {
        DbSslProp prop = getDbSslProp();
        Properties properties = new Properties();
        if (prop.getSslMode() != null) {
            properties.setProperty("sslMode", prop.getSslMode());
        }
        if (prop.getKeyStoreType() != null) {
            properties.setProperty("trustCertificateKeyStoreType", prop.getKeyStoreType());
        }
        if (prop.getKeyStorPath() != null) {
            properties.setProperty("trustCertificateKeyStoreUrl", prop.getKeyStorPath());
        }
        if (prop.getKeyStorePassword() != null) {
            properties.setProperty("trustCertificateKeyStorePassword", prop.getKeyStorePassword());
        }
        return properties;
    }

    private static Connection connect(String url, String user, String password, Properties properties) throws SQLException {
        Properties all = new Properties();
        all.putAll(properties);
        if (user != null) {
            all.setProperty("user", user);
        }
        if (password != null) {
            all.setProperty("password", password);
        }
        return DriverManager.getConnection(url, all);
    }

    /**
     * An SSL connection with the first of the drivers that loads; null when none connects.
     */
    public static Connection getConnSsl(String[] driverClasses, String user, String password, String url) {
        for (String driver : driverClasses) {
            try {
                Class.forName(driver);
                return connect(url, user, password, sslProperties());
            } catch (ClassNotFoundException | SQLException e) {
                logger.warn("getConnSsl {} {}: {}", new Object[]{driver, url, e.getMessage()});
            }
        }
        return null;
    }

    /**
     * The rows of a query; the statement stays open with the result set (closed with the
     * connection).
     */
    public static ResultSet excuteQuery(Connection conn, String sql) throws SQLException {
        Statement statement = conn.createStatement();
        return statement.executeQuery(sql);
    }

    /**
     * Runs a statement; false (logged) when it failed.
     */
    public static boolean excuteUpdate(Connection conn, String sql) {
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.warn("excuteUpdate {}: {}", new Object[]{sql, e.getMessage()});
            return false;
        }
    }
}
