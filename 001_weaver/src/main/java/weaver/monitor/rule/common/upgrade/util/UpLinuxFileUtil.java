/*
 * Deletes and copies files on Linux by building shell command lines and running them through
 * CommandUtil.execSystemCommand. Paths go through shellQuote, so spaces and quotes in them reach
 * rm and rsync as one literal argument. A missing source returns silently, and the copy methods
 * throw on Windows.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.util.Util;

public class UpLinuxFileUtil {

    /**
     * Wraps the string in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen): a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    //删除文件或文件夹
    public static void forceDelete(String filePath) throws IOException, InterruptedException {
        File f = new File(filePath);
        if(!f.exists()){
            return;
        }
        String cmd = "rm -rf "+shellQuote(filePath);
        try {
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The trailing slash on the source makes rsync copy the contents of srcDir into destDir: /a/b
     * copied into /c yields the files of b directly under /c.
     */
    public static void copyDirectoryUnderFilesToDirectory(String srcDir, String destDir, String excludeStr) throws IOException, InterruptedException {
        if (SystemUtils.IS_OS_WINDOWS) {
            throw new InterruptedException("windows 系统无法使用命令复制文件夹");
        } else {
            srcDir = UpFileUtil.formatLinuxPath(srcDir)+"/";
            destDir = UpFileUtil.formatLinuxPath(destDir)+"/";
            if (!new File(srcDir).exists()){
                return;
            }
            if (!new File(destDir).exists()){
                UpFileUtil.createDirs(destDir);
            }
            // excludeStr is appended unquoted right after -a, so the shell reads it as rsync
            // options; null becomes empty.
            excludeStr = Util.null2String(excludeStr)+" ";
            String cmd = "rsync -a "+excludeStr+shellQuote(srcDir)+" "+shellQuote(destDir);
            try {
                CommandUtil.execSystemCommand(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Without a trailing slash on the source, rsync copies the directory itself: /a/b copied into
     * /c yields /c/b.
     */
    public static void copyDirectory(String srcDir, String destDir, String excludeStr) throws IOException, InterruptedException {
        if (SystemUtils.IS_OS_WINDOWS) {
            throw new InterruptedException("windows 系统无法使用命令复制文件夹");
        } else {
            srcDir = UpFileUtil.formatLinuxPath(srcDir);
            destDir = UpFileUtil.formatLinuxPath(destDir)+"/";
            if (!new File(srcDir).exists()){
                return;
            }
            if (!new File(destDir).exists()){
                UpFileUtil.createDirs(destDir);
            }
            excludeStr = Util.null2String(excludeStr)+" ";
            String cmd = "rsync -a "+excludeStr+shellQuote(srcDir)+" "+shellQuote(destDir);
            try {
                CommandUtil.execSystemCommand(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

}
