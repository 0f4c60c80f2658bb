/*
 * Scheduled rule that, when the configured database is H2 and its file exceeds a size limit in
 * gigabytes, compacts the database and logs the new size. The check runs in process, and the
 * compaction in compactDB. The public isRunning flag is true for the whole of process.
 * UIController.isShutDown is true only while compactDB runs.
 */
package weaver.monitor.rule.common.h2Compact;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * H2数据库文件超过配置大小时进行数据库收缩
 */

public class H2ShutdownCompactRule extends CronScheduleRuleTemplate {
    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 最后修改时间
     */
    private static long lastModifyTime = 0;
    /**
     * 是否执行中
     */
    public static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void process() {
        try {
            // Set before the H2 check so the flag covers every path; the finally block clears it
            // on each return and on any thrown exception.
            isRunning.set(true);
            if (!JdbcTemplateUtil.DataBaseName.isH2()) {
                return;
            }
            logger.info("H2检查开始");
            String sizeString = SystemSetting.getRealProperty("h2.compact.size", "20");
            int size = Integer.parseInt(sizeString);
            File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
            // Bytes are integer-divided down to whole megabytes, then divided by 1024.0. A
            // 23085449216-byte file gives 22016 MB, then 21.5, which is above the default 20 and
            // triggers compaction.
            double dirSize = dbFile.exists() ? FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0 : 0;
            logger.info("数据库大小检查：{}G", dirSize);
            if (!dbFile.exists() || dirSize <= size) {
                return;
            }
            logger.info("数据库大小超过{}g,开始收缩数据库", size);
            compactDB();
            dirSize = FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0;
            logger.info("收缩完成,当前大小{}g", dirSize);
        } catch (NumberFormatException e) {
            logger.error("H2收缩异常", e);

        } finally {
            isRunning.set(false);
        }
    }

    /**
     * Synchronized, so concurrent callers compact one at a time. Returns true only when the
     * statement runs without an exception.
     */
    public static synchronized boolean compactDB() {
        System.currentTimeMillis();
        UIController.isShutDown = true;
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            // Requires the Spring data source to be a DruidDataSource, whose URL and credentials
            // open a separate DriverManager connection outside the pool.
            DruidDataSource dataSource = (DruidDataSource) jdbcTemplate.getDataSource();
            if (!JdbcTemplateUtil.DataBaseName.isH2()) {
                return false;
            }
            Connection conn = null;
            Statement stmt = null;
            try {
                conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
                stmt = conn.createStatement();
                // H2 compacts the file and then closes the database, which ends its open
                // connections.
                stmt.execute("SHUTDOWN COMPACT");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        } finally {
            // Runs even on the early non-H2 return.
            UIController.isShutDown = false;
        }
    }

    public static void clearCache() {
        // Resets lastModifyTime to zero.
        lastModifyTime = 0;
    }

}
