/*
 * Appends upgrade log lines to daily files in the upgrade center's "uplog" folder, named from the
 * current date string: "upgrade_<date>.log" for normal entries and "upgrade_<date>_error.log" for
 * errors. The public methods build a prefixed, optionally timestamped line and pass it to
 * writeFile_append, which creates the folder and file when missing and appends the text as UTF-8.
 * Exceptions are printed, never thrown to the caller.
 */
package weaver.monitor.robot.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.util.Util;

public class UpgradeLogger {

	private final String UPGRADELOG_PATH = GCONSTUClient.upgradeCenterPath + "uplog" +File.separator;
	/**
	 * One formatter is shared by the whole logger; it is only used inside synchronized instance
	 * methods, so calls on one logger never overlap.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	public synchronized void write2File(String logstr) {
		this.log(logstr, UPGRADELOG_PATH);
	}

	public synchronized void writeErrorLog2File(String logstr) {
		this.err(logstr, UPGRADELOG_PATH);
	}

	public synchronized void info(String content) {
		this.log(content, UPGRADELOG_PATH, true);
	}

	public synchronized void info(String content, boolean addTime) {
		this.log(content, UPGRADELOG_PATH, addTime);
	}

	/**
	 * 写入消息体中的日志内容，仅日志的行以"### "开头，其余以"#$# "开头
	 */
	public synchronized void info(WSMsgBody wsMsgBody) {
		try {
			String currentDate = TimeUtil.getCurrentDateString();
			File tofile = new File(UPGRADELOG_PATH + "upgrade_" + currentDate + ".log");
			String currentContent = Util.null2String(wsMsgBody.getCurrentContent());
			// Keeps only the text after the first ">": "<b>done" becomes "done"; with no ">",
			// indexOf gives -1, so substring(0) keeps the whole text.
			String content = currentContent.substring(currentContent.indexOf(">") + 1);
			String time = sdf.format(new Date());
			content = "[" + time + "] [" + wsMsgBody.getServerName() + "] " + content;
			content = wsMsgBody.getJustLog() ? "### " + content : "#$# " + content;
			content += ("\n");
			UpgradeLogger.writeFile_append(tofile.getAbsolutePath(), content);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void info(Map<Object, Object> content) {
	}

	public static synchronized void  recordOperation(String content){
	}

	public synchronized void log(String content, final String LOGFILE) {
		log(content, LOGFILE, true);
	}

	public synchronized void log(String content, final String LOGFILE, boolean addTime) {
		try {
			String currentDate = TimeUtil.getCurrentDateString();
			File tofile = new File(LOGFILE + "upgrade_" + currentDate + ".log");
			String time = sdf.format(new Date());
			// With addTime false the line is just "### msg"; otherwise "### [2024-01-01 08:00:00
			// 000] msg" style, from the sdf pattern.
			content = addTime ? "### [" + time + "] " + content : "### " + content;
			content += ("\n");
			UpgradeLogger.writeFile_append(tofile.getAbsolutePath(), content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void err(String content, final String LOGFILE) {
		try {
			String currentDate = TimeUtil.getCurrentDateString();
			File filedir = new File(LOGFILE);
			if (!filedir.exists()) {
				filedir.mkdirs();
			}
			File tofile = new File(LOGFILE + "upgrade_" + currentDate + "_error.log");
			// Error lines take their time from TimeUtil rather than sdf, and use the "###[time]:"
			// layout without a space.
			String time = TimeUtil.getCurrentTimeString();
			UpgradeLogger.writeFile_append(tofile.getAbsolutePath(), "###[" + time + "]:" + content + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeFile_append(String fileName, String content) {
		// Null or empty content returns before any folder or file is created.
		if (content == null || "".equals(content)) {
			return;
		}
		// Both "/" and "\" are searched, so the folder is created for either kind of path.
		int pos = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
		String directory = "";
		if (pos > -1) {
			directory = fileName.substring(0, pos);
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		Writer writer = null;
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// The true flag opens the stream in append mode; closing the writer in finally flushes
			// the buffered text.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			writer.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
