/*
 * Appends lines to daily migration log files under log/migration in the robot's resin home. A
 * static initializer creates that directory when the class loads. write2File and info go through
 * log(content, dir, addTime), which writes to migration_<date>.log, while writeErrorLog2File goes
 * through err and writes to migration_<date>_error.log. Every method is static synchronized, so
 * writes from different threads take turns on the class lock. IOExceptions are printed to stderr
 * and not thrown to callers.
 */
package weaver.monitor.robot.e10.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

public class SystemMigrationLogger{

    static HelperRobot runtimeUtil = HelperRobot.getInstance();

    /**
     * Ends with a separator because log and err append the file name by plain concatenation,
     * giving .../log/migration/migration_<date>.log.
     */
    public static String UPGRADELOG_PATH = runtimeUtil.getRobotResinHome()
        + File.separator + "log" + File.separator + "migration" + File.separator;

    static {
        System.out.println("FS---------初始化log,path:" + runtimeUtil.getRobotResinHome()
            + File.separator + "log" + File.separator + "migration");

        // Created once at class load; log and err also recreate the directory if it has gone
        // missing since.
        File logDir = new File(
            runtimeUtil.getRobotResinHome() + File.separator + "log" + File.separator
                + "migration");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    public synchronized static void write2File(String logstr) {
        // 写入文件
        log(logstr, UPGRADELOG_PATH);
    }
    public synchronized static void writeErrorLog2File(String logstr) {
        // 写入文件
        err(logstr, UPGRADELOG_PATH);
    }

    /**
     * Defaults to a timestamped line.
     */
    public synchronized static void info(String content) {
        log(content, UPGRADELOG_PATH,true);
    }

    public synchronized static void info(String content, boolean addTime) {
        log(content, UPGRADELOG_PATH,addTime);
    }

    public synchronized static void info(Map<Object,Object> content) {
    }

    public synchronized static void recordOperation(String content) {
    }

    public synchronized static void log(String content, String LOGFILE) {
        log(content,LOGFILE,true);
    }

    /**
     * Opens the day's file in append mode on every call and closes it afterwards, so each line is
     * on disk when the method returns. The file name follows the current date string, so a new
     * file starts when that string changes.
     */
    public synchronized static void log(String content, String LOGFILE,boolean addTime) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;
        try {
            String currentDate = "migration" + "_" + TimeUtil.getCurrentDateString();
            String dir = LOGFILE;
            File filedir = new File(dir);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            File tofile = new File(dir + currentDate + ".log");
            weaver.monitor.robot.core.util.FileUtil.createNewFile(tofile);
            fw = new FileWriter(tofile, true);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            String time =TimeUtil.getCurrentTimeString();
            // With addTime the line reads "### [time] content"; without it, just "### content".
            pw.println((addTime ? ("### [" + time + "] ") :"### ")+ content);
            pw.flush();
            bw.flush();
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same path handling as log, but always timestamped, written to the day's _error.log file in
     * the form "###[time]:content".
     */
    public synchronized static void err(String content, String LOGFILE) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;
        try {
            String currentDate = "migration" + "_" + TimeUtil.getCurrentDateString();
            String dir = LOGFILE;
            File filedir = new File(dir);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            File tofile = new File(dir + currentDate + "_error.log");
            weaver.monitor.robot.core.util.FileUtil.createNewFile(tofile);
            fw = new FileWriter(tofile, true);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            String time =TimeUtil.getCurrentTimeString();
            pw.println("###["+time+"]:" + content);
            pw.flush();
            bw.flush();
            fw.flush();
            pw.close();
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // PrintWriter's flush and close do not throw IOException, so unlike the other writers
            // it needs no try block.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException ioe) {}
            }
            if (bw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException ioe) {}
            }
        }
    }

}
