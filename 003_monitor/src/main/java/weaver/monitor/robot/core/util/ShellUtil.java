/*
 * Starts external commands. execute runs a command in a folder, waits for it and turns a nonzero
 * exit code into an exception. doLinuxShellWithPid launches a command list without waiting and
 * returns the process id.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShellUtil {

    private static final Logger logger = LogManager.getLogger(ShellUtil.class);

    public static void execute(File dir, String... cmds) throws InterruptedException {
        // Standard output is drained on a daemon thread while this thread reads standard error to
        // its end, so neither pipe can fill and stall the process before waitFor. The exception
        // message is the collected error text.
        Process process = cn.hutool.core.util.RuntimeUtil.exec(null, dir, cmds);
        Thread drain = new Thread(() -> cn.hutool.core.io.IoUtil.readBytes(process.getInputStream()));
        drain.setDaemon(true);
        drain.start();
        String errorResult = cn.hutool.core.io.IoUtil.read(process.getErrorStream(), StandardCharsets.UTF_8);
        int result = process.waitFor();
        if (result != 0) {
            throw new RuntimeException(errorResult);
        }
    }

    /**
     * 执行shell命令并返回pid
     * 
     * @param cmds
     *            linux下的cmds
     * @return pid
     */
    public Long doLinuxShellWithPid(List<String> cmds, File director, String lineSeparator,long overTime,String mark,String charset) {
        Map<String, String> result = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        long pid = -1;
        Process p = null;
        
        try {
            // An existing .sh script is made executable first through UtilShell, and any failure
            // there is printed while the launch goes ahead.
            if(cmds.size() > 0 && cmds.get(0).endsWith(".sh")) {
                File scriptFile = new File(cmds.get(0));
                if(scriptFile.exists()) {
                    String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        if (cmds instanceof ArrayList) {
            // Blank entries, and entries reading "null", are removed in place, which changes the
            // caller's list. Other List types are used as given.
            cmds.removeIf(s1 -> StringUtil.isEmpty(s1.trim()));
        }

        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            try {
                // The pid is read from the process object's private pid field. Where the runtime
                // has no such field or denies access, a warning is logged and -1 is returned even
                // though the process is running.
                Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = f.getLong(p);
            } catch (Exception e) {
                logger.warn("获取进程PID失败: {}", e.getMessage());
            }
            final Process started = p;
            // Reads the merged output until the process closes it, then closes both streams, so
            // the child never blocks on a full pipe.
            Thread drain = new Thread(() -> {
                try (InputStream in = started.getInputStream(); OutputStream out = started.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    while (in.read(buf) != -1) {
                        // discard
                    }
                } catch (IOException e) {
                    logger.debug("读取进程输出失败: {}", e.getMessage());
                }
            });
            drain.setDaemon(true);
            drain.start();
            // Returns right after the start without waiting. The process output is drained in
            // the background.
            return pid;
        } catch (Exception e) {
            logger.error("执行命令失败: {}", e.getMessage());
            if (p != null) {
                try {
                    p.destroy();
                } catch (Exception ex) {
                    logger.warn("清理进程失败: {}", ex.getMessage());
                }
            }
            // -1 here means the process could not be started.
            return -1L;
        }
    }
}
