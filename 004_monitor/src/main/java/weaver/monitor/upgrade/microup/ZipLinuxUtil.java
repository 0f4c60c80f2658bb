/*
 * Extracts a zip archive by running the external unzip command in a child process, and refuses
 * when Util.isWin() is true or the archive does not exist. unzip checks its inputs, creates the
 * destination, then hands absolute paths to runUnzip, which starts the command, drains its output
 * and waits for it. Because unzip is static synchronized, calls to it run one at a time across the
 * JVM.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;
import java.io.InputStream;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

import weaver.monitor.util.Util;

public class ZipLinuxUtil {
    private static final Logger logger = Logger.getLogger(ZipLinuxUtil.class);

    public static synchronized void unzip(String zipFilePath, String destDirectory) throws Exception {
        if(Util.isWin()){
            throw new Exception("windows系统不支持解压zip文件：" + zipFilePath);
        }
        if (!new File(zipFilePath).exists()) {
            throw new Exception("找不到源文件：" + zipFilePath);
        }
        if (!new File(destDirectory).exists()) {
            new File(destDirectory).mkdirs();
        }
        try {
            runUnzip(new File(zipFilePath).getAbsolutePath(), new File(destDirectory).getAbsolutePath());
            // Runs only after the extraction exits with code 0, with the destination path and mode
            // "775".
            UpFileUtil.addRChmod(destDirectory,"775");
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    private static void runUnzip(String zipFilePath, String destDirectory) throws Exception {
        // The -o flag overwrites existing files without prompting, so unzip never waits on stdin
        // for an answer.
        ProcessBuilder pb = new ProcessBuilder("unzip", "-o", zipFilePath, "-d", destDirectory);
        // Merging stderr into stdout lets the single loop below drain both streams.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // output is consumed so that the process does not block
            }
        }
        int exitCode = process.waitFor();
        // Any nonzero code fails the call, including the code unzip uses for warnings only.
        if (exitCode != 0) {
            throw new Exception("解压失败，退出码：" + exitCode + "，文件：" + zipFilePath);
        }
    }
}
