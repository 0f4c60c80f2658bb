/*
 * Appends upgrade log lines to files under the robot home's log/cloudupgrade directory: normal
 * entries go to tool_<date>.log and errors to tool_<date>_error.log. The static block creates that
 * directory when the class loads, and log and err create it again on each call if it is missing.
 * Every public method is synchronized on the class, so writes from different threads in one
 * process do not interleave.
 */
package weaver.monitor.robot.upgrade.toolupgrade.toolUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.util.UpFileUtil;

public class ToolUpgradeLogger {

	/**
	 * Must stay declared before UPGRADELOG_PATH, because static fields are initialised in text
	 * order and the path is built from this value.
	 */
	static HelperRobot runtimeUtil =  HelperRobot.getInstance();

	/**
	 * Ends with a separator so that log and err can append the file name by plain concatenation.
	 */
	public static String UPGRADELOG_PATH = runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade"+File.separator;

	static{
		System.out.println("FS---------初始化log,path:"+runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade");
		File logDir = new File(runtimeUtil.getRobotResinHome()+File.separator+"log"+File.separator+"cloudupgrade");
		if(!logDir.exists()){
			logDir.mkdirs();
		}
	}

	public static synchronized void write2File(String logstr) {
		log(logstr, UPGRADELOG_PATH);
	}

	public static synchronized void writeErrorLog2File(String logstr) {
		err(logstr, UPGRADELOG_PATH);
	}

	public static synchronized void info(String content) {
		log(content, UPGRADELOG_PATH, true);
	}

	/**
	 * Passing false writes the line with only the "### " prefix and no time.
	 */
	public static synchronized void info(String content, boolean addTime) {
			log(content, UPGRADELOG_PATH, addTime);

	}

	public static synchronized void info(Map<Object,Object> content){
	}

	public static synchronized void recordOperation(String content){
	}


	public static synchronized void log(String content, String LOGFILE){
		log(content,LOGFILE,true);
	}

	public static synchronized void log(String content, String LOGFILE, boolean addTime) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		PrintWriter pw = null;
		try {
			// A new file begins whenever the date string from TimeUtil changes, and FileWriter in
			// append mode adds to the current one.
			String currentDate = "tool_" + TimeUtil.getCurrentDateString();
			String dir = LOGFILE;
			File filedir = new File(dir);
			if(!filedir.exists()){
				filedir.mkdirs();
			}

			File tofile = new File(dir + currentDate + ".log");
			UpFileUtil.createNewFile(tofile);
			fw = new FileWriter(tofile,true);
			bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			String time = TimeUtil.getCurrentTimeString();
			// Example: content "done" at time T becomes "### [T] done".
			pw.println(  (addTime ? "### [" + time + "] " : "### ") + content);
            pw.flush();
            bw.flush();
            fw.flush();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(pw!=null){
				try {
					pw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(bw!=null){
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bw!=null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static synchronized void err(String content, String LOGFILE) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		PrintWriter pw = null;
		try {
			String currentDate = "tool_"+TimeUtil.getCurrentDateString();
			String dir = LOGFILE;
			File filedir = new File(dir);
			if(!filedir.exists()){
				filedir.mkdirs();
			}
			File tofile = new File(dir+currentDate+"_error.log");
			UpFileUtil.createNewFile(tofile);
			fw = new FileWriter(tofile,true);
			bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			String time = TimeUtil.getCurrentTimeString();
			// Error lines use the form "###[T]:content", with no space, unlike the lines written
			// by log.
			pw.println("###["+time+"]:"+content);
            pw.flush();
            bw.flush();
            fw.flush();

            pw.close();
			bw.close();
			fw.close();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(pw!=null){
                pw.flush();
                pw.close();
            }

			if(bw!=null){
				try {
                    bw.flush();
					bw.close();
				} catch (IOException e) {
				}
			}

			if(bw!=null){
				try {
                    fw.flush();
					fw.close();
				} catch (IOException e) {
				}
			}

		}
	}
}
