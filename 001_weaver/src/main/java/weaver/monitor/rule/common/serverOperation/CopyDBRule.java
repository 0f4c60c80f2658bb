/*
 * Scheduled rule that backs up the monitoring platform's own H2 database. process() first runs a
 * query against machine_info and checks free disk space under the monitor path. backUp() then
 * either copies the database file or runs H2's BACKUP TO command, depending on the h2.backup.type
 * setting. Each mode deletes the backup the other mode leaves, so only one kind is kept.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;

public class CopyDBRule extends CronScheduleRuleTemplate {
	protected static Logger logger = Logger.getLogger(CopyDBRule.class) ;
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	private static final String dbPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH,"db").getAbsolutePath();
	@Override
	public void process() {
		try {
			logger.info("备份运维平台数据库文件!!!!");
			// The result is discarded. If the database cannot be queried, the catch below logs the
			// exception and no backup is attempted.
			jdbcTemplate.queryForList("select * from machine_info");
			Double freeDisk = DiskUtil.getFreeDiskSpace(RuntimeUtil.getMonitorPath());
			// A null reading skips this check. The log message reads the threshold of 10 as
			// gigabytes.
			if(freeDisk!=null && freeDisk<10){
				logger.error("剩余磁盘空间不足10g,无法备份已退出！");
				return ;
			}

			backUp();
			
		} catch (Exception e) {
			logger.error("备份运维平台数据库文件异常", e);
		}
	}

	private void backUp() {
		if (JdbcTemplateUtil.DataBaseName.isH2()) {
			File dbCpBakPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "db" + File.separator + "monitordb.mv.db.bak");
			File dbBackupPath = new File(dbPath + File.separator + "bak", "monitordb.mv.bak.zip");
			// The default "cp" copies the raw monitordb.mv.db to a .bak file beside it. Any other
			// value takes the SQL BACKUP path.
			if (SystemSetting.getRealProperty("h2.backup.type", "cp").equals("cp")) {
				File dbPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "db" + File.separator + "monitordb.mv.db");
				try {
					UtilFile.copyFile(dbPath.getAbsolutePath(),dbCpBakPath.getAbsolutePath());
				} catch (Exception e) {
					logger.error("备份运维平台数据库文件异常", e);
				}
				// Removes the zip left by the other mode, even when the copy above failed.
				dbBackupPath.delete();
			} else {
				JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
				DruidDataSource dataSource = (DruidDataSource)jdbcTemplate.getDataSource();
				Connection conn = null;
				Statement stmt = null;
				try {
					// Opens a separate connection outside the Druid pool, using the pool's URL and
					// credentials. The finally block closes it.
					conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
					stmt = conn.createStatement();
					stmt.execute("BACKUP TO '" + dbBackupPath.getAbsolutePath() + "'");
					logger.info("Database backup completed.");
				} catch (Exception e) {
					logger.error("备份运维平台数据库文件异常1", e);
				} finally {
					try {
						if (stmt != null)
							stmt.close();
						if (conn != null)
							conn.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Removes the .bak copy left by the cp mode.
				dbCpBakPath.delete();
			}
		}
	}
}
