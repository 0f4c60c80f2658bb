/*
 * Static helpers for path checks and normalisation, log buffering, and copying or writing files
 * through Commons IO. Log text accumulates in a StringBuilder via writeFileToLog and is written in
 * one go by pushToLogFile, which first creates the path through checkFilePathAndCreate. The copy
 * and write helpers rethrow failures as RuntimeException, while the path-creation and log helpers
 * print the stack trace and carry on.
 */
package weaver.monitor.robot.upgrade.frontend.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FileUtil {
    /**匹配 合法路径规则 */
    public static final Pattern PATH_PARRERN = Pattern.compile("^[a-zA-Z]$*[a-zA-Z0-9/]*");

    private final static Pattern namePattern = Pattern.compile("[`~!@#$%^&+=|{}':;'\\/\\\\,\"\\[\\]<>/?~！@#￥%……&*——+|{}【】‘；：”“’。，、？]");
    /**合法路径*/
    public static boolean isLegalPath(String path){
        // Rejects blank paths and any containing ../, ..\ or a NUL character before the full match
        // against PATH_PARRERN.
        if(StrUtil.isBlank(path) || path.contains("../") || path.contains("..\\") || path.contains("\0")){
            return false;
        }
        return PATH_PARRERN.matcher(path).matches();
    }

    /**
     * 路径过滤器
     * @param filePath
     * @return
     */
    public static String filePath(String filePath) {
        if (Objects.isNull(filePath)) {
            return null;
        }
        // Backslashes become slashes and runs of slashes collapse to one, so a\b//c becomes a/b/c.
        // This also collapses the double slash after a URL scheme.
        return filePath.replaceAll("\\\\", "/").replaceAll("/+", "/");
    }

    /**
     * Echoes to standard error and appends to the buffer after a newline, so a buffer built only
     * this way starts with a line break.
     */
    public static void writeFileToLog(String content, StringBuilder sb) {
        System.err.println(content);
        sb.append("\n");
        sb.append(content);

    }

    /**
     * Returns the full stack trace text framed by CRLF line breaks, ready to append to a log
     * buffer.
     */
    public static String getErrorInfoFromException(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "\r\n" + sw.toString() + "\r\n";
        } catch (Exception e1) {
            return "bad getErrorInfoFromException";
        }
    }

    public static String null2String(Object s){
        return s == null ? "" : s.toString();
    }

    /**
     * Returns true when the normalised path already exists, or, with needCreate set, after
     * creating missing parent folders and an empty file. Returns false for null or empty input,
     * for a missing path without needCreate, and when creation throws.
     */
    public static boolean checkFilePathAndCreate(String path, boolean needCreate) {
        path = StrUtil.nullToEmpty(path);
        try{
            if("".equals(path)){
                return false;
            }
            path = filePath(path);
            File fileA = new File(path);
            if (fileA.exists()) {
                return true;
            } else if (needCreate) {
                fileA.getParentFile().mkdirs();
                fileA.createNewFile();
                return true;
            } else {
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static void pushToLogFile(String logfilepath, StringBuilder sb) {
        try {
            if (null == logfilepath || "".equals(logfilepath)) {
                return;
            }
            // Parent folders are created first. The stream then opens without append mode, so each
            // call replaces the whole file with the buffer's current content, encoded in the
            // platform default charset.
            checkFilePathAndCreate(filePath(logfilepath), true);
            File logfile = new File(logfilepath);
            if (!logfile.exists()) {
                logfile.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(logfile);
            out.write(sb.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing source throws an unchecked error. A directory is copied as a subfolder inside
     * destDirPath, and a file keeps its own name inside destDirPath.
     */
    public static void copy(String srcPath, String destDirPath) {
        File srcFile = new File(srcPath);
        if (srcFile.exists()) {
            if (srcFile.isDirectory()) {
                copyDirToDir(srcPath, destDirPath);
            } else {
                copyFileToDir(srcPath, destDirPath);
            }
        } else {
            throw new RuntimeException("源文件不存在，文件: " + srcPath);
        }
    }

    public static void copyDirToDir(String sourceDirPath, String destinationDirPath) {
        try {
            FileUtils.copyDirectoryToDirectory(new File(sourceDirPath), new File(destinationDirPath));
        } catch (Exception e) {
            // Checked failures are wrapped, so these helpers need no throws clause, and callers
            // get a RuntimeException with the cause attached.
            throw new RuntimeException(e);
        }
    }

    public static void copyFileToDir(String sourceFilePath, String destinationDirPath) {
        try {
            FileUtils.copyFileToDirectory(new File(sourceFilePath), new File(destinationDirPath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyFileToDir(File sourceFileFile, File destinationDirFile) {
        try {
            FileUtils.copyFileToDirectory(sourceFileFile, destinationDirFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a full destination file path, unlike copyFileToDir, which keeps the source name inside
     * a target folder.
     */
    public static void copyFile(String sourceFilePath, String destinationFilePath) {
        try {
            FileUtils.copyFile(new File(sourceFilePath), new File(destinationFilePath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeStringToFile(File file, String data) {
        try {
            // Written in UTF-8, as ModuleLibVersionBiz writes.
            FileUtils.writeStringToFile(file, data, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
