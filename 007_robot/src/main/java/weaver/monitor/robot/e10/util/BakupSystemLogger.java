/*
 * Appends backup log lines to per-date files in log/bakup under the robot's Resin home. A static
 * initializer creates that directory once. log writes entries to bakup_<date>.log and err writes
 * to bakup_<date>_error.log, and both recreate the directory if needed. Every method is static
 * synchronized on the class, so concurrent callers within one process never interleave lines
 * written through this class.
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

public class BakupSystemLogger {
    static HelperRobot runtimeUtil = HelperRobot.getInstance();

    /**
     * Ends with a separator because log and err append the file name directly to it. It is public
     * and not final, so reassigning it redirects every later write.
     */
    public static String UPGRADELOG_PATH = runtimeUtil.getRobotResinHome() + File.separator + "log" + File.separator + "bakup"
            + File.separator;

    static {
        // Runs after the field initializers above, so runtimeUtil is already set when the
        // directory path is built from it.
        System.out.println("FS---------初始化log,path:" + runtimeUtil.getRobotResinHome()
                + File.separator + "log" + File.separator + "bakup");
        File logDir = new File(runtimeUtil.getRobotResinHome() + File.separator + "log"
                + File.separator + "bakup");
        // A mkdirs failure is not checked here; log and err try again before every write.
        if (!logDir.exists())
            logDir.mkdirs();
    }

    /**
     * Same as info(content): a timestamped line in the normal log file.
     */
    public synchronized static void write2File(String logstr) {
        String LOGFILE = UPGRADELOG_PATH;
        log(logstr, LOGFILE);
    }

    /**
     * Routes to err, which always timestamps and writes to the separate error file.
     */
    public synchronized static void writeErrorLog2File(String logstr) {
        String LOGFILE = UPGRADELOG_PATH;
        err(logstr, LOGFILE);
    }

    public synchronized static void info(String content) {
        log(content, UPGRADELOG_PATH, true);
    }

    public synchronized static void info(String content, boolean addTime) {
        log(content, UPGRADELOG_PATH, addTime);
    }

    public synchronized static void info(Map<Object, Object> content) {

    }

    public synchronized static void recordOperation(String content) {

    }

    /**
     * Default form of log, with a timestamp.
     */
    public synchronized static void log(String content, String LOGFILE) {
        log(content, LOGFILE, true);
    }

    public synchronized static void log(String content, String LOGFILE, boolean addTime) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;
        try {
            // The file name changes whenever TimeUtil.getCurrentDateString changes, which is what
            // splits the log into one file per date.
            String currentDate = "bakup_" + TimeUtil.getCurrentDateString();
            String dir = LOGFILE;

            File filedir = new File(dir);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            File tofile = new File(dir + currentDate + ".log");
            weaver.monitor.robot.core.util.FileUtil.createNewFile(tofile);
            // Append mode keeps earlier entries in the current date's file.
            fw = new FileWriter(tofile, true);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
            String time = TimeUtil.getCurrentTimeString();
            // With addTime a line looks like ### [time] content; without it, ### content.
            pw.println((addTime ? "### [" + time + "] " : "### ") + content);
            pw.flush();
            bw.flush();
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the PrintWriter also closes the writers beneath it, so the later close calls
            // have nothing left to do.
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

    public synchronized static void err(String content, String LOGFILE) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;
        try {
            String currentDate = "bakup_" + TimeUtil.getCurrentDateString();
            String dir = LOGFILE;

            File filedir = new File(dir);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            // Errors go to a separate file with an _error suffix for the same date.
            File tofile = new File(dir + currentDate + "_error.log");
            weaver.monitor.robot.core.util.FileUtil.createNewFile(tofile);
            fw = new FileWriter(tofile, true);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
            String time = TimeUtil.getCurrentTimeString();
            // Error lines are always timestamped and use ###[time]:content, without the space that
            // log puts after ###.
            pw.println("###[" + time + "]:" + content);
            pw.flush();
            bw.flush();
            fw.flush();
            pw.close();
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Repeats the flush and close for the case where the try block failed before reaching
            // its own close calls.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                }
            }
            if (bw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
