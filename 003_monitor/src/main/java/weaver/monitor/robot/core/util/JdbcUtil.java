/*
 * Opens JDBC connections through DriverManager with a bounded retry, and runs plain SQL queries
 * whose open ResultSet is handed back to the caller.
 */
package weaver.monitor.robot.core.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class JdbcUtil {

    /**
     * Retries recursively with a one-second pause after each failed attempt and stops when count
     * reaches 5. Starting from 1, that makes at most four attempts and returns null if all of them
     * fail. An interrupt during the pause is rethrown as a RuntimeException.
     */
    public static Connection getConnectionByUrl(int count,String dbUrl){
        if (count==5){
            LogUtil.writeLog("conn","","已尝试获取数据库连接5次，仍然需要不到连接,停止重试");
            return null;
        }
        LogUtil.writeLog("conn","","尝试第"+count+"次获取数据库连接");
        Connection connection=null;
        try {
            connection = DriverManager.getConnection(dbUrl);
        }catch (Exception e){
            LogUtil.writeErrorLog("conn","获取连接异常，原因：",e);
        }
        if (connection==null){
            LogUtil.writeLog("conn","","未获取到连接，停顿1秒");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            count++;
            return getConnectionByUrl(count,dbUrl);
        }
        LogUtil.writeLog("conn","","第"+count+"次获取数据库连接,获取成功");
        return connection;
    }

    /**
     * On success the Statement stays open behind the returned ResultSet, so the caller must close
     * both. On any failure the Statement is closed and null is returned.
     */
    public static ResultSet excuteQuery(Connection conn, String sql){
        Statement st=null;
        ResultSet rs=null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            return rs;
        }catch (Exception e){
            LogUtil.writeErrorLog("sqlRunner","sql="+sql+",执行失败，原因：",e);
            if (st!=null){
                try {
                    st.close();
                }catch (Exception ex){
                    LogUtil.writeErrorLog("sqlRunner","sql="+sql+",关闭Statement失败，原因：",ex);
                }
            }
        }
        return null;
    }
}
