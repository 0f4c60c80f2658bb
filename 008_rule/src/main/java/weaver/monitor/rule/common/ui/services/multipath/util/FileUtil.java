/*
 * Static helpers for path normalisation, log capture, file creation, copying and path validation.
 * Logging works in two steps: writeFileToLog echoes each line to stderr and collects it in a
 * StringBuilder, then pushToLogFile writes the collected text to disk in one go. Copy and write
 * helpers wrap any exception in RuntimeException. checkFilePathAndCreate and pushToLogFile print
 * exceptions instead of throwing them.
 */
package weaver.monitor.rule.common.ui.services.multipath.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 文件读写工具类
 */
public class FileUtil {


    /**
     * Accepts an optional drive letter such as "C:", followed only by ASCII letters, digits, "/",
     * ".", "_" and "-". Backslashes and spaces do not match.
     */
    public static final Pattern PATH_PARRERN = Pattern.compile("^([a-zA-Z]:)?[a-zA-Z0-9/._\\-]*");
    private static final Pattern namePattern = Pattern.compile("[`~!@#$%^&+=|{}\':;\'\\/\\\\,\"\\[\\]<>/?~！@#￥%……&*——+|{}【】‘；：”“’。，、？]");

    /**
     * 将路径中的“\”替换成“/”
     *
     * @param filePath
     * @return
     */
    public static String filePath(String filePath) {
        if (Objects.isNull(filePath)) {
            return null;
        }
        // Backslashes become slashes and runs of slashes collapse to one. For example,
        // "C:\\a\\\\b" becomes "C:/a/b", and a leading "//" also collapses to "/".
        return filePath.replaceAll("\\\\", "/").replaceAll("/+", "/");
    }

    /**
     * 打印并保存当前日志
     *
     * @param content
     */
    public static void writeFileToLog(String content, StringBuilder sb) {
        System.err.println(content);
        // The newline goes before each entry, so the collected text starts with a blank line.
        sb.append("\n");
        sb.append(content);
    }

    /**
     * 从Exception 中获取到字符串
     *
     * @param e
     * @return
     */
    public static String getErrorInfoFromException(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The stack trace is wrapped in CRLF line breaks so it stands apart when appended to a
            // log buffer.
            return "\r\n" + sw.toString() + "\r\n";
        } catch (Exception e2) {
            return "bad getErrorInfoFromException";
        }
    }

    /**
     * @param s
     * @return
     */
    public static String null2String(Object s) {
        return s == null ? "" : s.toString();
    }

    /**
     * 检测文件夹 文件 是否存在 不存在则创建
     *
     * @param path    文件路径
     * @param creadte 是否创建文件
     * @return
     */
    public static boolean checkFilePathAndCreate(String path, boolean creadte) {
        path = StrUtil.nullToEmpty(path);
        try {
            // A null path was turned into "" above, so null and empty both return false.
            if ("".equals(path)) {
                return false;
            }
            path = filePath(path);
            File fileA = new File(path);
            if (fileA.exists()) {
                return true;
            } else {
                if (creadte) {
                    // Creates the missing parent directories first, then an empty file. The return
                    // values of mkdirs and createNewFile are not checked, so true is returned once
                    // no exception occurs.
                    fileA.getParentFile().mkdirs();
                    fileA.createNewFile();
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件输出日志
     *
     * @param logfilepath
     * @param sb
     */
    public static void pushToLogFile(String logfilepath, StringBuilder sb) {
        try {
            if (null != logfilepath && !"".equals(logfilepath)) {
                // This creates the file and its parents at the normalised path. The stream below
                // opens the path exactly as given.
                checkFilePathAndCreate(filePath(logfilepath), true);
                File logfile = new File(logfilepath);
                //没有该文件进行创建
                if (!logfile.exists()) {
                    logfile.createNewFile();
                }
                // FileOutputStream without append truncates the file, so each call replaces the
                // previous log. The bytes use the platform default charset.
                FileOutputStream out = new FileOutputStream(logfile);
                out.write(sb.toString().getBytes());
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //文件复制
    public static void copy(String srcPath, String destDirPath) {


        // Dispatches on the source type. A directory is copied as a subdirectory inside
        // destDirPath; a file keeps its name inside destDirPath.
        File srcFile = new File(srcPath);

        if (srcFile.exists()) {

            if (srcFile.isDirectory()) {
                copyDirToDir(srcPath, destDirPath);
            } else {
                copyFileToDir(srcPath, destDirPath);
            }
        } else {
            // A missing source is reported as an unchecked exception rather than a return value.
            throw new RuntimeException("源文件不存在，文件: " + srcPath);
        }
    }

    /////////////////////////////////////////////辅助方法///////////////////////////////////////////////////////////////////

    /**
     * 复制文件夹到另一文件夹里面
     *
     * @param sourceDirPath
     * @param destinationDirPath
     */
    public static void copyDirToDir(String sourceDirPath, String destinationDirPath) {
        try {
            FileUtils.copyDirectoryToDirectory(new File(sourceDirPath), new File(destinationDirPath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 复制文件到文件夹下面
     *
     * @param sourceFilePath     源文件路径
     * @param destinationDirPath 目标文件夹路径
     */
    public static void copyFileToDir(String sourceFilePath, String destinationDirPath) {

        try {
            FileUtils.copyFileToDirectory(new File(sourceFilePath), new File(destinationDirPath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 复制文件到文件夹下面
     *
     * @param sourceFileFile
     * @param destinationDirFile
     */
    public static void copyFileToDir(File sourceFileFile, File destinationDirFile) {
        try {
            FileUtils.copyFileToDirectory(sourceFileFile, destinationDirFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 文件复制
     *
     * @param sourceFilePath
     * @param destinationFilePath
     */
    public static void copyFile(String sourceFilePath, String destinationFilePath) {
        try {
            // Copies to an exact destination file path, unlike the copyFileToDir overloads, which
            // take a target directory.
            FileUtils.copyFile(new File(sourceFilePath), new File(destinationFilePath));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将字符串写入到指定文件中
     *
     * @param file 文件
     * @param data 字符串
     */
    public static void writeStringToFile(File file, String data) {
        try {
            // Written in UTF-8, replacing any existing content.
            FileUtils.writeStringToFile(file, data, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断文件路径是否合法
     *
     * @param path 路径
     * @return 是否合法
     */
    public static boolean isLegalPath(String path) {
        if (StrUtil.isBlank(path)) {
            return false;
        }
        // Rejects parent-directory steps with either separator and embedded NUL characters before
        // applying the pattern.
        if (path.contains("../") || path.contains("..\\") || path.contains("\0")) {
            return false;
        }
        // matches() requires the whole string to fit the pattern. For example, "C:/a/b.txt"
        // passes, while "a b" and "C:\\a" fail.
        return PATH_PARRERN.matcher(path).matches();
    }

}
