/*
 * Runs one external command sharing this process's standard input, output and error, waits for it
 * to finish, and reports failures on the console instead of throwing; the exit code is not read.
 */
package weaver.monitor.dbmanager.util;

import java.util.List;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class ExternalCommandUtil {
    public static void exec(List<String> cmds) {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmds);
            pb.inheritIO();
            process = pb.start();
            process.waitFor();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            ConsoleOutput.println("错误: " + e.getMessage());
        }finally {
            if (process != null) {
                // Also reached after an interrupt, so a command still running is then stopped.
                process.destroy();
            }
        }
    }

}
