/*
 * Prepares the platform database in two ordered steps: it restarts the monitoring platform through
 * EmonitorRuntimeHelper, then drops and recreates every table defined by a createTableSql.* entry
 * in the Config properties. The restart stops the service, starts it, waits 10 seconds, and stops
 * it again. SQL runs through the JdbcTemplate from DBUtil, and errors there are swallowed.
 * extractTableName separately turns a CSV file name into a table name.
 */
package weaver.monitor.dbmanager.util.helper;

import cn.hutool.core.thread.ThreadUtil;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * *monitorbase DB工具类，负责对数据库的初始化
 */
public final class EmonitorBaseDbHelper {

    /**
     * 初始化运维平台数据库数据
     */
    public static void initMonitorDbData() {
        // The restart runs before the property SQL, so the listed tables are dropped and recreated
        // only after the platform has been stopped again; a failure in the restart throws and
        // skips the property step.
        initDbSqlByRestartMonitor();
        initDbSqlByProp();
    }

    /**
     * *重启运维平台，来初始化所有base库表
     * 先停止服务，再启动平台，启动成功后等待10s再停止服务。
     */
    private static void initDbSqlByRestartMonitor() {
        ConsoleOutput.println(AnsiUtil.info("正在重启运维平台服务，初始化数据库，请稍等..."));
        // stopEmonitor either returns true or throws, so a failed stop aborts initialisation here
        // before any start is attempted.
        if (EmonitorRuntimeHelper.stopEmonitor()) {
            if (EmonitorRuntimeHelper.startEmonitor()) {
                // By this point startEmonitor has already seen the health endpoint answer; the
                // extra 10 seconds keep the platform up a little longer before the second stop.
                ThreadUtil.sleep(10 * 1000);
                EmonitorRuntimeHelper.stopEmonitor();
            } else {
                // Throwing here also prevents initDbSqlByProp from running, because
                // initMonitorDbData calls it afterwards.
                throw new RuntimeException("启动运维平台服务超时，请联系技术人员排查！");
            }
        }
    }


    /**
     * 根据prop中的建表sql来初始化数据，先删除旧表再重新建表，执行失败时忽略
     */
    private static void initDbSqlByProp() {
        Properties properties = Config.getInstance().getProperties();
        // 遍历键集合
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            // For example, key createTableSql.t_user gives tableName t_user, runs DROP TABLE IF
            // EXISTS t_user, then executes that key's property value.
            if (keyStr.startsWith("createTableSql.")) {
                // 删除旧表
                String tableName = keyStr.substring("createTableSql.".length());
                String dropSql = "DROP TABLE IF EXISTS " + tableName;
                try {
                    // A failed drop does not stop the create from being tried, and a failed create
                    // is ignored too, so the loop always moves on to the next key.
                    DBUtil.getJdbcTemplate().execute(dropSql);
                } catch (Exception ignored) {
                }
                // 创建新表
                String sql = properties.getProperty(keyStr);
                // 执行SQL
                try {
                    DBUtil.getJdbcTemplate().execute(sql);
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * 已废弃，保留空实现
     */
    @Deprecated
    private static void initDbSqlByLoadMonitor() {

    }


    /**
     * 获取表名，处理固定尾缀 */
    public static String extractTableName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            // Null, empty or whitespace-only input yields an empty string rather than an
            // exception.
            return "";
        }
        // 移除 .csv 后缀
        String nameWithoutExtension = fileName.replace(".csv", "");

        // 定义正则表达式来匹配 _数字_数字 的模式
        Pattern pattern = Pattern.compile("(_\\d+_\\d+)$");
        Matcher matcher = pattern.matcher(nameWithoutExtension);

        // 如果找到匹配，截取到该匹配项；否则返回全名
        if (matcher.find()) {
            // Only the final _digits_digits group is cut: t_log_12_3.csv becomes t_log and
            // a_1_2_3_4 becomes a_1_2, while orders.csv has no match and becomes orders.
            return nameWithoutExtension.substring(0, matcher.start());
        } else {
            return nameWithoutExtension;
        }
    }

    /**
     * 私有构造函数，防止工具类被实例化
     */
    private EmonitorBaseDbHelper() {
        // Throwing as well as being private also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
