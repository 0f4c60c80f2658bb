/*
 * Deletes old log files under the ecology and Resin homes once their combined size passes a limit.
 * The public delLog fills the static paths from the entity info and sums five of those trees with
 * getLogSize. When the total in megabytes exceeds maxlogSzie, the private delLog removes files
 * older than delLogLastTime days from nine directories.
 */
package weaver.monitor.robot.e10.service;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.e10.action.ActionECology;
import weaver.monitor.robot.e10.entity.EntityInfo;

public class DelLogService {

	private static Logger logger = LogManager.getLogger(DelLogService.class.getName());
	/**
	 * Each public delLog call sets these static paths before getLogSize and the private delLog
	 * read them, so concurrent calls share and overwrite them.
	 */
	static String ecologyPath;
	static String ResinPath;
	static String ecologylog;
	static String ecologylogerror;
	static String ecologylogbackup;
	static String sqllog;
	static String integrationlog;
	static String resinlog;
	static String accesslog;
	static String monitorlog;
	static String monitorAccesslog;

	protected static Map<String, Object> buildResult(int status, String msg, Object data) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	public static Map<String, Object> delLog(JSONObject jsonObject, ActionECology ae) {
		try {
			EntityInfo entityInfo = ae.getEntityInfo();
			ecologyPath = entityInfo.getEcologyRootDirectory();
			ResinPath = entityInfo.getOriResinHome();
			ecologylog = ecologyPath + File.separator + "log";
			ecologylogerror = ecologyPath + File.separator + "log" + File.separator + "error";
			ecologylogbackup = ecologyPath + File.separator + "log" + File.separator + "backup";
			sqllog = ecologyPath + File.separator + "log" + File.separator + "sql";
			integrationlog = ecologyPath + File.separator + "log" + File.separator + "integration";
			resinlog = ResinPath + File.separator + "log";
			accesslog = ResinPath + File.separator + "logs";
			monitorlog = ResinPath + File.separator + "monitor" + File.separator + "resin" + File.separator + "log";
			monitorAccesslog = ResinPath + File.separator + "monitor" + File.separator + "resin" + File.separator
					+ "logs";

			// Both values are read as text and then parsed. A missing key yields the string "null"
			// and a NumberFormatException, which lands in the catch and returns the "dellog false"
			// result.
			int delLogLastTime = Integer.parseInt(jsonObject.get("delLogLastTime") + "");
			int maxlogSzie = Integer.parseInt(jsonObject.get("maxlogSzie") + "");
			logger.info("检查日志删除：" + delLogLastTime + ";");
			// Integer division truncates to whole megabytes, so 1,572,864 bytes gives 1. Deletion
			// therefore only starts once the total is at least one megabyte past maxlogSzie.
			long realSize = getLogSize() / 1024 / 1024;
			if (realSize > maxlogSzie) {
				// The subfolders of log are measured within ecologylog but are cleaned one by one
				// here, because the private delLog only examines the direct children of each
				// directory.
				delLog(ecologylog, delLogLastTime);
				delLog(ecologylogerror, delLogLastTime);
				delLog(ecologylogbackup, delLogLastTime);
				delLog(integrationlog, delLogLastTime);
				delLog(resinlog, delLogLastTime);
				delLog(sqllog, delLogLastTime);
				delLog(accesslog, delLogLastTime);
				delLog(monitorlog, delLogLastTime);
				delLog(monitorAccesslog, delLogLastTime);

			}
			return buildResult(1, "dellog success", "");
		} catch (Exception e) {
			e.printStackTrace();
			return buildResult(1, "dellog false", "");
		}

	}

	/**
	 * sizeOfDirectory counts nested files, so ecologylog already covers its error, backup, sql and
	 * integration subfolders. A directory whose size call throws, such as a missing one, counts as
	 * zero.
	 */
	private static long getLogSize() {
		long ecologylogSize = 0l;
		long resinlogsize = 0l;
		long accesslogsize = 0l;
		long monitorlogSize = 0l;
		long monitorAccesslogSize = 0l;
		try {
			ecologylogSize = FileUtils.sizeOfDirectory(new File(ecologylog));
		} catch (Exception e) {
		}
		try {
			resinlogsize = FileUtils.sizeOfDirectory(new File(resinlog));
		} catch (Exception e) {
		}
		try {
			accesslogsize = FileUtils.sizeOfDirectory(new File(accesslog));
		} catch (Exception e) {
		}
		try {
			monitorlogSize = FileUtils.sizeOfDirectory(new File(monitorlog));
		} catch (Exception e) {
		}
		try {
			monitorAccesslogSize = FileUtils.sizeOfDirectory(new File(monitorAccesslog));
		} catch (Exception e) {
		}
		long allLogsize = ecologylogSize + resinlogsize + accesslogsize
				+ monitorlogSize + monitorAccesslogSize;
		return allLogsize;
	}

	/**
	 * 文件删除
	 * 
	 * @param logDisk 日志目录
	 * @param date    最近几天保留
	 */
	private static void delLog(String logDisk, int date) {

		File files = new File(logDisk);

		/** 遍历日志 */
		if (files.isDirectory() && logDisk.indexOf("log") != -1) {
			for (File fs : files.listFiles()) {
				String logName = fs.getName();
				// lastIndexOf(".log") matches any name that contains .log, such as app.log,
				// app.log.1 or app.log.gz.
				if (fs.isFile() && (logName.lastIndexOf(".log") != -1 || logName.lastIndexOf(".log.gz") != -1)) {
					/** 获取当前时间点,相差时间戳 */
					Date now = new Date();
					// Casting to long keeps the product from overflowing int. For example, 7 days
					// gives 604,800,000 ms, and files modified earlier than that are deleted.
					if (now.getTime() - fs.lastModified() > (long) date * 1000 * 60 * 60 * 24L) {
						logger.info("定时清除日志,文件：" + fs.getPath() + "fs.lastModified():" + fs.lastModified() + ";now.getTime()"
								+ now.getTime());
						fs.delete();
					}
				}
			}
		}

	}

}
