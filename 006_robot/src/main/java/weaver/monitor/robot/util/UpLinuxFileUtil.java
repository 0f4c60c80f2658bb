/*
 * Deletes and copies files on Unix-like systems by building rm and rsync command lines and running
 * them through CommandUtil. Paths are wrapped in single quotes with embedded quotes rewritten as
 * '\'', and a missing source makes each method return without running anything. Command failures
 * are printed and rethrown to the caller.
 */
package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.util.CommandUtil;

public class UpLinuxFileUtil {


    /**
     * linux强制删除文件
     * @param filePath
     * @throws IOException
     */
    public static void forceDelete(String filePath) throws IOException, InterruptedException {

        if(!new File(filePath).exists()) return;
        	
        // 转义单引号，防止路径跳出引号
        String cmd = "rm -rf '" + filePath.replace("'", "'\\''") + "'";
        try {
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * linux下将目录A下面的所有文件,拷贝目录B下
     * @param srcDir
     * @param destDir
     * @param excludeStr : eg: --exclude='.idea' --exclude=E9_JDBC.properties
     * @throws IOException
     */
    public static void copyDirectoryUnderFilesToDirectory(String srcDir,
                                                          String destDir, String excludeStr) throws IOException, InterruptedException {
        if (SystemUtils.IS_OS_WINDOWS) {
            throw new InterruptedException("windows 系统无法使用命令复制文件夹");
        }

        // The trailing slash on srcDir makes rsync copy the directory's contents: /a/b/ into /c/
        // puts /a/b/x at /c/x.
        srcDir = UpFileUtil.formatLinuxPath(srcDir) + "/";
        destDir = UpFileUtil.formatLinuxPath(destDir) + "/";

        if(!new File(srcDir).exists()) return;

        // The destination is created first so rsync has an existing target directory.
        if (!new File(destDir).exists()) {
            UpFileUtil.createDirs(destDir);
        }

        // excludeStr goes in unquoted as raw rsync options, e.g. --exclude='.idea'; the added
        // space separates it from the source path.
        excludeStr = Util.null2String(excludeStr) + " ";
        String cmd = "rsync -a " + excludeStr + quote(srcDir) + " " + quote(destDir);
        try {
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }



    public static void copyDirectory(String srcDir,
                                                          String destDir, String excludeStr) throws IOException, InterruptedException {
        if (SystemUtils.IS_OS_WINDOWS) {
            throw new InterruptedException("windows 系统无法使用命令复制文件夹");
        }

        // Without a trailing slash rsync copies the directory itself, so /a/b into /c/ puts /a/b/x
        // at /c/b/x.
        srcDir = UpFileUtil.formatLinuxPath(srcDir);
        destDir = UpFileUtil.formatLinuxPath(destDir) + "/";

        if(!new File(srcDir).exists()) return;

        if (!new File(destDir).exists()) {
            UpFileUtil.createDirs(destDir);
        }

        excludeStr = Util.null2String(excludeStr) + " ";
        String cmd = "rsync -a " + excludeStr + quote(srcDir) + " " + quote(destDir);
        try {
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // 用单引号包裹路径，并转义其中的单引号
    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
