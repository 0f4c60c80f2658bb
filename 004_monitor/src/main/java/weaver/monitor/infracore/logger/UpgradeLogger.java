/*
 * Appends upgrade log lines to daily files. The instance methods build one line, prefix it with a
 * marker and usually a time, then pass it to writeFile_append, which creates missing directories
 * and appends UTF-8 text. By default the files go to the uplog folder under the upgrade center
 * path, named upgrade_<date>.log. info2File writes to a file the caller names, and writeLog writes
 * to a per-type folder under the emonitor root. I/O errors are printed rather than thrown to the
 * caller.
 */
package weaver.monitor.infracore.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

public class UpgradeLogger {

    // 单独放到upgradecenter里面
    private final String UPGRADELOG_PATH = GCONSTUClient.upgradeCenterPath + "uplog" + File.separator;

    /**
     * Only info(WSMsgBody) uses this formatter; the formatter belongs to the instance and that
     * method is synchronized on the instance, so its calls on one logger do not overlap.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

    public synchronized void write2File(String logstr) {
        log(logstr, UPGRADELOG_PATH);
    }

    public synchronized void info(String content) {
        log(content, UPGRADELOG_PATH, true);
    }

    public synchronized void info(String content, boolean addTime) {
        log(content, UPGRADELOG_PATH, addTime);
    }

    public synchronized static void info(Map<Object, Object> content) {
    }

    public synchronized static void recordOperation(String content) {
    }

    public synchronized void log(String content, String LOGFILE) {
        log(content, LOGFILE, true);
    }

    /**
     * LOGFILE is a directory prefix, not a file: upgrade_<date>.log is concatenated straight onto
     * it, so it needs a trailing separator. A line starts with "### [time] " when addTime is true,
     * otherwise with "### ".
     */
    public synchronized void log(String content, String LOGFILE, boolean addTime) {
        try {

            String currentDate = TimeUtil.getCurrentDateString();
            File tofile = new File(LOGFILE + "upgrade_" + currentDate + ".log");
            String time = TimeUtil.getCurrentTimeString();
            content = (addTime ? ("### [" + time + "] ") : ("### ")) + content + "\n";
            writeFile_append(tofile.getAbsolutePath(), content);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public synchronized void info(WSMsgBody wsMsgBody) {
        try {

            String currentDate = TimeUtil.getCurrentDateString();
            File tofile = new File(UPGRADELOG_PATH + "upgrade_" + currentDate + ".log");
            String currentContent = Util.null2String(wsMsgBody.getCurrentContent());
            // Drops everything up to and including the first '>' of the current content, so
            // "<b>done" becomes "done"; with no '>', indexOf gives -1, substring(0) keeps the
            // whole text.
            String content = "[" + sdf.format(new Date()) + "]" + Util.null2String(wsMsgBody.getMainInfoMsg())
                    + currentContent.substring(currentContent.indexOf(">") + 1);

            // The marker separates entries flagged as just-log ("### ") from the rest ("#$# ")
            // within the same daily file.
            content = (wsMsgBody.getJustLog() ? "### " : "#$# ") + content + "\n";
            writeFile_append(tofile.getAbsolutePath(), content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static synchronized methods lock the class, not the instance, so this does not share a lock
     * with the instance methods. Unlike log(), logFilePath is the full file name, and no time
     * prefix is added.
     */
    public synchronized static void info2File(String logFilePath, String content) {
        try {
            // 判断文件是否存在、不存在则重新创建
            File filedir = new File(logFilePath).getParentFile();
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            UpFileUtil.createNewFile(new File(logFilePath));
            writeFile_append(logFilePath, content + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件写入
     * 
     * @param fileName
     * @param content
     */
    private static void writeFile_append(String fileName, String content) {
        fileName = UpFileUtil.formatLinuxPath(fileName);
        // Returns before any directory or file is made, so empty content never leaves an empty
        // file behind.
        if (content == null || "".equals(content)) {// 如果内容为空、不创建空文件
            return;
        }
        // Splits only on '/', which is why the path is normalized first; a name without '/' gets
        // no mkdirs and is opened relative to the working directory.
        int pos = fileName.lastIndexOf("/");
        String directory = "";
        if (pos > -1) {// 路径分割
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
                UpFileUtil.createNewFile(file);
            }
            // The true flag opens the file in append mode; closing the writer in finally flushes
            // the buffered text and releases the file even when write fails.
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

    /**
     * 读入数据到文件
     *
     * @param type： 日志写到哪个日志文件
     * @param msg： 要读入的字符串
     */
    public static void writeLog(String type, String msg) {
        // A blank type falls back to "upgrade", which then names both the folder and the file
        // prefix.
        if (StringUtils.isBlank(type)) {
            type = "upgrade";
        }
        String logPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "log" + File.separator + type
                + File.separator;
        List<String> list = new ArrayList<>();
        msg = "## [" + TimeUtil.getCurrentTimeString() + "] " + msg;
        list.add(msg);
        try {
            // For type "patch" this appends one "## [time] " line to
            // <emonitorRoot>app/log/patch/patch_<date>.log.
            FileUtil.writeAppendToFile(logPath + type + "_" + TimeUtil.date(1) + ".log", "UTF-8", list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
