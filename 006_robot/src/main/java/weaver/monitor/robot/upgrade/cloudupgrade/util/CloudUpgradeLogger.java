/*
 * Appends lines to daily log files in the log/cloudupgrade directory under the robot's resin home,
 * and creates that directory when the class loads. write2File and both info(String) overloads go
 * through log, which writes cloud_<date>.log. writeErrorLog2File goes through err, which writes
 * cloud_<date>_error.log. The methods are static synchronized on the class, so calls in one JVM do
 * not interleave their lines. Each call opens the file, appends one line and closes it, so no file
 * handle is kept between calls.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.util.UpFileUtil;

public class CloudUpgradeLogger {
    static HelperRobot runtimeUtil =  HelperRobot.getInstance();

    /**
     * Ends with a separator because log and err append the file name straight onto the directory
     * string.
     */
    public static  String UPGRADELOG_PATH = runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade"+File.separator;

    static{
        // 初始化log文件夹
        System.out.println("FS---------初始化log,path:"+runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade");
        // Created once at class load; log and err check again and recreate the directory if it was
        // removed later.
        File logDir = new File(runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade");
        if (!logDir.exists()){
            logDir.mkdirs();
        }
    }


    public static synchronized void write2File(String logstr){
        log(logstr,UPGRADELOG_PATH);
    }

    public static synchronized void writeErrorLog2File(String logstr){
        err(logstr,UPGRADELOG_PATH);
    }

    public static synchronized void  info(String content){
        log(content,UPGRADELOG_PATH,true);
    }
    public static synchronized void  info(String content, boolean addTime){
        log(content,UPGRADELOG_PATH,addTime);
    }
    public static synchronized void info(Map<Object, Object> content) {
    }
    public static synchronized void recordOperation(String content ){

    }



    public  static synchronized void log(String content, String LOGFILE){
        log(content, LOGFILE ,true);
    }
    /**
     * Lines look like "### [time] content" when addTime is true and "### content" when it is
     * false. IOExceptions are only printed to stderr, so the caller never learns that a write
     * failed.
     */
    public  static synchronized void log(String content, String LOGFILE, boolean addTime){
        FileWriter fw = null ;
        BufferedWriter bw = null ;
        PrintWriter pw = null ;
        try {
            // With the default directory and today's date string D, the target is
            // .../cloudupgrade/cloud_D.log. LOGFILE must end with a separator, since no separator
            // is inserted before the name.
            String currentDate="cloud_" +TimeUtil.getCurrentDateString();
            String dir = LOGFILE;
            File filedir = new File(dir);
            if(!filedir.exists()){
                filedir.mkdirs();
            }

            File tofile  = new File(dir+currentDate+".log");
            UpFileUtil.createNewFile(tofile);
            fw = new FileWriter(tofile, true);//值为true,表示将要写入的数据以追加的方式加载到文件后面，而不是覆盖掉文件中已经存在的数据。
            bw = new BufferedWriter(fw) ;
            pw = new PrintWriter(bw);

            String time = TimeUtil.getCurrentTimeString();
            pw.println((addTime ? ("### ["+ time + "] ") : "### ")+ content);

            pw.flush();
            bw.flush();
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Streams are closed from the outermost wrapper inward, each in its own try so one
            // failure does not stop the rest.
            if (pw != null ) { try {pw.close();} catch(Exception e1) {e1.printStackTrace();} }
            if (bw != null ) { try {bw.close();} catch(IOException e1) {e1.printStackTrace();} }
            if (bw != null ) { try {fw.close();} catch(IOException e1) {e1.printStackTrace();} }
        }
    }

    /**
     * Error lines use the fixed format "###[time]:content" and always carry a timestamp. They go
     * to a separate _error.log file for the same day.
     */
    public static synchronized void err(String content, String LOGFILE){
        FileWriter fw = null ;
        BufferedWriter bw = null ;
        PrintWriter pw = null ;
        try {
            String currentDate="cloud_" +TimeUtil.getCurrentDateString();
            String dir = LOGFILE;
            File filedir = new File(dir);
            if(!filedir.exists()){
                filedir.mkdirs();
            }

            File tofile  = new File(dir+currentDate+"_error.log");
            UpFileUtil.createNewFile(tofile);
            fw = new FileWriter(tofile, true);
            bw = new BufferedWriter(fw) ;
            pw = new PrintWriter(bw);

            String time = TimeUtil.getCurrentTimeString();
            pw.println("###["+ time + "]:"+ content);

            pw.flush();
            bw.flush();
            fw.flush();
            // Closed here on success and again in finally.
            pw.close();
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pw != null ) { pw.flush();pw.close();}
            if (bw != null ) { try {bw.flush();bw.close();} catch(IOException e1) {} }
            if (bw != null ) { try {fw.flush();fw.close();} catch(IOException e1) {} }
        }
    }
}
