/*
 * Runs a command string by writing it into a script file at the given path, limiting that file to
 * its owner, running it with sh through UtilShell, and deleting it afterwards. Any existing file
 * at the path is removed first, so the script run always holds only this call's command.
 */
package weaver.monitor.robot.e10.systemMigration.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

public class MigrationUtilShell {

    /**
     * linux环境下，创建shell脚本,并执行
     */
    public static String doLinuxShellByMongoExport(String powerShell,String shellPath) {
        //检查shell文件是否存在，存在则删除后重新创建
        if (!new File(shellPath).exists()) {
            createShell(shellPath, powerShell);
        } else {
            new File(shellPath).delete();
            createShell(shellPath, powerShell);
        }
        //更改脚本执行权限，不然执行不了
        executeCmd("chmod   700 " + shellPath, "");

        //执行脚本文件
        List<String> cmd = new ArrayList<>();
        cmd.add("sh");
        cmd.add(shellPath);
        // UtilShell's result text is returned unchanged. The script file is deleted once the call
        // returns, whatever the result.
        String result = UtilShell.getInstance().doLinuxShell(cmd, null, "", 2000L, "nongodump");
        new File(shellPath).delete();
        SystemMigrationLogger.info("result:" + result);
        return result;
    }

    /**
     * 创建 shell文件
     */
    private static void createShell(String path, String cont) {
        // Write errors are logged and the file is removed, so no missing or partial content is run;
        // the caller learns of them from the result of running the script.
        File shell = new File(path);
        BufferedWriter bw = null;
        try {
            shell.createNewFile();
            // Read and write are cleared for all users and then granted to the owner only, so on a
            // POSIX system the script is rw------- before any command text is written. chmod 700
            // later adds owner execute.
            shell.setReadable(false, false);
            shell.setReadable(true, true);
            shell.setWritable(false, false);
            shell.setWritable(true, true);
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write(cont);
            bw.flush();

        } catch (IOException e) {
            SystemMigrationLogger.info("create shell failed:" + e.getMessage());
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ignored) {
                }
                bw = null;
            }
            shell.delete();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Only cmdStr is forwarded to UtilShell.doLinuxShellByJava.
     */
    public static String executeCmd(String cmdStr, String directPath) {
        return UtilShell.doLinuxShellByJava(cmdStr);
    }
}
