/*
 * Keeps one Druid connection pool for each distinct combination of url, user and password, and
 * hands out connections from it. The first request for a combination configures and stores a new
 * pool, and later requests return the stored one. The class lock serialises access to the shared
 * map.
 */
package weaver.monitor.rule.common.db;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class DruidDataSourceManager {
    private static HashMap<String, DruidDataSource> dataSourceMap = new HashMap<>();

    public static synchronized DruidDataSource getDataSource(String driverClass, String url, String user, String password)  {

        DruidDataSource dataSource = new DruidDataSource();

        // The key is the plain concatenation of url, user and password.
        if (dataSourceMap.containsKey(url + user + password)){
            dataSource = dataSourceMap.get(url + user + password);
            return dataSource;
        }

        dataSource.setDriverClassName( driverClass);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        // 设置连接池的其他属性
        dataSource.setInitialSize(2);
        dataSource.setMaxActive(10);
        dataSource.setMaxWait(5000L);
        dataSource.setValidationQuery("SELECT 1");
        dataSource.setTestWhileIdle(true);
        dataSource.setTimeBetweenEvictionRunsMillis(100000L);
        // 将数据源添加到Map中
        dataSourceMap.put(url + user + password, dataSource);
        return dataSource;
    }

    // 根据连接信息获取连接池连接对象
    public static Connection getConnection(String driverClass, String url, String user, String password) throws SQLException {
        // Each call borrows a connection from the cached pool; closing it returns it to the pool.
        return getDataSource(driverClass, url, user, password).getConnection();
    }
}
