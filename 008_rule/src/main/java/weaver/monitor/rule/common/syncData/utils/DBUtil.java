/*
 * Builds and caches Druid connection pools keyed by URL, pool name and user, and runs SQL through
 * them. createdDataSource returns an open cached pool or builds a new one. executeDDLSql borrows a
 * connection from such a pool and logs the statement. executeScript runs a .sql file on a
 * connection the caller passes in. Both runner methods close the connection they use and log
 * errors from its use instead of rethrowing them.
 */
package weaver.monitor.rule.common.syncData.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.jdbc.ScriptRunner;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.util.FileUtil;

/**
 * 数据库相关工具类
 */
public class DBUtil {

    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);
    private static Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);
    /**
     * Shared across threads; an entry is overwritten when its pool is found closed and is never
     * removed.
     */
    private static Map<String,DataSource> dataSourceCache = new ConcurrentHashMap<>();

    //获取连接并记录DDL语句，语句本身不会被执行
    public static void executeDDLSql(String sql, DataSource dataSource) throws SQLException {
        // The cast sits outside the try, so a DataSource that is not a DruidDataSource throws
        // ClassCastException to the caller instead of being logged.
        DruidDataSource druidDataSource = (DruidDataSource)dataSource;
        Connection dbConnection = null;
        try {
            dbConnection = dataSource.getConnection();
            dbConnection.createStatement();
            sqlLogger.info("DDL-SQL:{},url:{},执行",sql,druidDataSource.getUrl());
        } catch (Exception e) {
            sqlLogger.error("DDL-SQL-ERROR:" + sql + ",url:" + druidDataSource.getUrl(),e);
        }finally {
            try {
                if(dbConnection != null){
                    // This returns the pooled connection to Druid; any failure while closing is
                    // ignored.
                    dbConnection.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 构建数据源
     * @param drive
     * @param url
     * @param username
     * @param password
     * @param datasourceName
     * @return
     * @throws Exception
     */
    public static synchronized DataSource createdDataSource(String drive,String url,String username,String password,String datasourceName)
        throws Exception{
        String cacheKey = url + "_" + datasourceName + "_" + username;
        DruidDataSource dataSource= (DruidDataSource)dataSourceCache.get(cacheKey);
        // Because the method is synchronized, two callers with the same key cannot both miss here
        // and build two pools. A closed cached pool falls through and is replaced.
        if(dataSource != null && !dataSource.isClosed()){
            return  dataSource;
        }
        Map map = new HashMap();
        if(drive.trim().equals("com.p6spy.engine.spy.P6SpyDriver")){
            drive = "com.mysql.cj.jdbc.Driver";
        }
        if(url.trim().startsWith("jdbc:p6spy:mysql:")){
            url = url.trim().replace("jdbc:p6spy:mysql:","jdbc:mysql:");
        }
        map.put("driverClassName", drive);
        map.put("url", url);
        map.put("username", username);
        map.put("password", password);
        // Druid takes these as string properties: 10 connections at start, at most 50, and a 60000
        // ms wait for a free one.
        map.put("initialSize", "10");
        map.put("minIdle", "10");
        map.put("maxActive", "50");
        map.put("maxWait", "60000");
        map.put("timeBetweenEvictionRunsMillis", "60000");
        map.put("name",datasourceName);
        dataSource = (DruidDataSource)DruidDataSourceFactory.createDataSource(map);
        dataSourceCache.put(cacheKey,dataSource);
        return dataSource;
    }

    //执行sql脚本
    public static void executeScript(String scriptPath, Connection connection) {
        // From here on the method owns the connection and closes it on every path.
        ScriptRunner runner = new ScriptRunner(connection);
        runner.setAutoCommit(true);
        final File file = new File(scriptPath);
        boolean endsWith = file.getName().endsWith(".sql");
        // A file not ending in .sql returns here without running; the connection is still
        // closed.
        if (!endsWith) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return;
        }
        //分隔符无需独占一行
        runner.setFullLineDelimiter(false);
        //每条命令间的分割符
        runner.setDelimiter(";");
        //不输出执行日志
        runner.setLogWriter(null);
        runner.setSendFullScript(false);
        runner.setAutoCommit(true);
        //如果为true sql执行异常就立刻终止
        runner.setStopOnError(true);
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        sqlLogger.info("执行sql脚本{}",scriptPath);
        // The file is read once here for the log and again below for execution.
        sqlLogger.info("执行sql脚本内容:{}", FileUtil.read(scriptPath));
        try {
            fileInputStream = new FileInputStream(scriptPath);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            runner.runScript(inputStreamReader);
        } catch (Exception e) {
            sqlLogger.error("执行sql脚本错误" +scriptPath,e);
        }finally {
            IOUtils.closeQuietly(inputStreamReader, fileInputStream);
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
