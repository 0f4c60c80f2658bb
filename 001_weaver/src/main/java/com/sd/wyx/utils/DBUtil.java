/*
 * Keeps a cache of Druid connection pools keyed by URL, pool name and user, and offers a helper
 * that runs one DDL statement on such a pool without a transaction. createdDataSource supplies the
 * DataSource that executeDDLSql later casts back to DruidDataSource to log its URL.
 */
package com.sd.wyx.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.sd.wyx.log.Logger;
import com.sd.wyx.log.LoggerType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class DBUtil {
    private static com.sd.wyx.log.Logger logger = com.sd.wyx.log.Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);
    private static com.sd.wyx.log.Logger sqlLogger = com.sd.wyx.log.Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    //数据库连获取，缓存
    private static Map<String, DataSource> dataSourceCache = new ConcurrentHashMap<>();

    /**
     * 不带事务-创建表,dataSource
     *
     * @param sql
     * @param dataSource
     * @throws SQLException
     */
    public static void executeDDLSql(String sql, DataSource dataSource) throws SQLException {
        // The cast needs a pool built by createdDataSource. Its URL is read only for the log
        // lines.
        DruidDataSource druidDataSource = (DruidDataSource) dataSource;
        Connection dbConnection = null;
        try {
            dbConnection = dataSource.getConnection();
            // Any exception from connecting or executing is caught below, logged with the SQL and
            // the pool URL, and not rethrown.
            dbConnection.createStatement().execute(sql);
            sqlLogger.info("DDL-SQL:{},url:{},执行", sql, druidDataSource.getUrl());
        } catch (Exception e) {
            sqlLogger.error("DDL-SQL-ERROR:" + sql + ",url:" + druidDataSource.getUrl(), e);
        } finally {
            try {
                // Closing hands the connection back to the pool. Errors on close are ignored.
                dbConnection.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * 创建druid
     *
     * @param drive
     * @param url
     * @param username
     * @param password
     * @param datasourceName
     * @return
     * @throws Exception
     */
    public static synchronized DataSource createdDataSource(String drive, String url, String username, String password, String datasourceName) throws Exception {
        // The key is built from the arguments as passed, before the p6spy rewriting below. The
        // method is synchronized, so concurrent callers with the same key share one pool.
        String cacheKey = url + "_" + datasourceName + "_" + username;
        DruidDataSource dataSource = (DruidDataSource) dataSourceCache.get(cacheKey);
        // A cached pool that has been closed is replaced by a new one under the same key.
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource;
        }
        //Druid连接池的参数
        Map map = new HashMap();
        //如果是p6spy设置为mysql驱动
        if (drive.trim().equals("com.p6spy.engine.spy.P6SpyDriver")) {
            drive = "com.mysql.cj.jdbc.Driver";
        }
        // For example, jdbc:p6spy:mysql:... becomes jdbc:mysql:..., which matches the MySQL driver
        // swapped in above.
        if (url.trim().startsWith("jdbc:p6spy:mysql:")) {
            url = url.trim().replace("jdbc:p6spy:mysql:", "jdbc:mysql:");
        }
        map.put("driverClassName", drive);
        map.put("url", url);
        map.put("username", username);
        map.put("password", password);
        // The pool starts with 10 connections, keeps at least 10 idle and grows to at most 50.
        map.put("initialSize", "10");
        map.put("minIdle", "10");
        map.put("maxActive", "50");
        // 配置获取连接等待超时的时间
        map.put("maxWait", "60000");
        // 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
        map.put("timeBetweenEvictionRunsMillis", "60000");
        map.put("name", datasourceName);
        dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(map);
        dataSourceCache.put(cacheKey, dataSource);
        return dataSource;
    }

}
