/*
 * Appends one line of text to a log file named after the current date and time, under the
 * application log path's monitor/thread folder. It then packs that file into a zip beside it and
 * removes the plain log. writeLog builds the path, creates any missing folders, appends the
 * message, closes the writer and calls zipFile, which can also be used on its own for any file.
 */
package weaver.monitor.robot.core.monitor.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import weaver.monitor.robot.core.util.RuntimeUtil;

public class LogUtil {

	/**
	 * The path is appLog/monitor/thread/<current date>/thread_<time without colons>.log; if the
	 * time string were 10:15:30, the file would be thread_101530.log.
	 */
	private static String getLoggerPath() {
		String currentdate = TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");// 当前时间
		String name = "thread";
		String basePath = RuntimeUtil.getAppLogPath() + File.separatorChar
				+ "monitor" + File.separatorChar + name + File.separatorChar;// 线程执行状态日志文件路径
		return basePath + TimeUtil.getCurrentDateString() + File.separatorChar
				+ name + "_" + currentdate + ".log";
	}

	public static void writeLog(String message) {
		String loggerPath = getLoggerPath();
		writeLog(loggerPath, message);
	}

	private static void writeLog(String logpath, String message) {
		FileWriter fw = null;
		try {
			File logFile = new File(logpath);
			File fileParent = logFile.getParentFile();
			if (!fileParent.exists()) {
				fileParent.mkdirs();
			}
			// The writer is closed before zipping because zipFile reads the file back and then
			// deletes it; the second close in finally has no further effect on a closed writer.
			fw = new FileWriter(logpath, true);
			fw.write(message);
			fw.write(System.getProperty("line.separator"));
			fw.flush();
			fw.close();
			//压缩成zip文件
			zipFile(logFile);
		} catch (IOException e) {
		} finally {
			try {
				if (null != fw) {
					fw.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	/**
	 * 压缩文件
	 * @param file
	 * @throws IOException
	 */
	public static void zipFile(File file) throws IOException{
		// The zip keeps the log's folder and name, with every ".log" in the name replaced by
		// ".zip", and holds one entry named after the original file.
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file.getParent() + File.separatorChar + file.getName().replace(".log", ".zip"))));
        try {
            ZipEntry ze = new ZipEntry(file.getName());
            zos.putNextEntry(ze);
            byte[] BUFFER = new byte[8192];
            FileInputStream fis = new FileInputStream(file);
            try {
                int num;
                while ((num = fis.read(BUFFER)) != -1) {
                    zos.write(BUFFER, 0, num);
                }
            } finally {
                fis.close();
            }
            zos.closeEntry();
        } finally {
            zos.close();
        }
        // The source file is removed only after both streams have closed without an exception; an
        // IOException skips this and leaves the original file in place.
        file.delete();
	}

}
