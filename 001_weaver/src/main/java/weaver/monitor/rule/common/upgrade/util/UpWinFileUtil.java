/*
 * Deletes files and directories by running the Windows cmd built-ins "rd /s /q" and "del /f /q /a"
 * through Runtime.exec and waiting for each to finish. Paths that do not exist are skipped
 * silently. forceDelete picks the directory or file variant by what the path currently is.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

public class UpWinFileUtil {

    //删除文件夹
    public static void forceDeleteDirectory(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if (!tagFile.exists()) {
            return;
        }
        try {
            String[] cmd = {"cmd", "/c", "rd", "/s", "/q", tagFile.getAbsolutePath()};
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd);
            // waitFor blocks until cmd exits, but its exit code is ignored, so a deletion that cmd
            // reports as failed raises no exception.
            proc.waitFor();
        } catch (Exception e) {
            throw e;
        }
    }

    //删除文件
    public static void forceDeleteFile(String file) throws IOException, InterruptedException {
        File tagFile = new File(file);
        if (!tagFile.exists()){
            return;
        }
        try{
            // /f also removes read-only files, and /a makes del match files whatever their
            // attributes.
            String[] cmd = {"cmd", "/c", "del", "/f", "/q", "/a", tagFile.getAbsolutePath()};
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd);
            proc.waitFor();
        }catch (Exception e) {
            throw e;
        }
    }

    public static void forceDelete(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if(!tagFile.exists()){
            return;
        }
        if(tagFile.isDirectory()){
            forceDeleteDirectory(directory);
        }else{
            forceDeleteFile(directory);
        }
    }

}
