/*
 * Force-deletes files and directory trees on Windows by running rd or del through cmd, with
 * forceDelete choosing the command by whether the path is a directory.
 */
package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;

public class UpWinFileUtil {

    public static void forceDeleteDirectory(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if(!tagFile.exists()) return;

        try {
            // /s removes the whole tree and /q suppresses the confirmation prompt; the absolute
            // path is quoted so spaces survive.
            String[] cmd = {"cmd", "/c", "rd", "/s", "/q", "\"" + tagFile.getAbsolutePath() + "\""};
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd);
            // waitFor blocks until cmd exits, so the deletion attempt has finished when the method
            // returns.
            proc.waitFor();// 程序执行完毕后 表示删除过程结束
        } catch (Exception e) {
            throw e;
        }

    }

    public static void forceDeleteFile(String file) throws IOException, InterruptedException {
        File tagFile = new File(file);
        if(!tagFile.exists()) return;

        try {
            // /f removes read-only files, /a matches any attributes, and /q skips prompts.
            String[] cmd = {"cmd", "/c", "del", "/f", "/q", "/a", "\"" + tagFile.getAbsolutePath() + "\""};
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd);
            proc.waitFor();// 程序执行完毕后 表示删除过程结束
        } catch (Exception e) {
            throw e;
        }

    }

    public static void forceDelete(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if(!tagFile.exists()) return;

        if(tagFile.isDirectory()){
            forceDeleteDirectory(directory);
        }else {
            forceDeleteFile(directory);
        }
    }




}
