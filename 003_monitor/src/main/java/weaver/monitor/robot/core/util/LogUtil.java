/*
 * Appends timestamped lines to per-type log files under package/logs; the base path is resolved
 * once, when the class loads. The error variants append the exception's stack trace after the
 * message.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.helper.HelperRobot;

public class LogUtil {

	/**
	 * Evaluated once at class initialisation from the robot resin home, normalised by
	 * ImUtil.formatPath.
	 */
	public static final String packagePath=ImUtil.formatPath(HelperRobot.getInstance().getRobotResinHome()+ File.separator)+"package"+File.separator;
	/**
	 * machineId is ignored; the message goes to the same file as the two-argument form.
	 */
	public static void writeLog(String type,String machineId,String msg){
		writeLog(type,msg);
	}
	/**
	 * A blank type writes to install.log. IOExceptions are swallowed, so a logging call never
	 * throws to its caller.
	 */
	public static void writeLog(String type,String msg){
		String logPath=packagePath+"logs"+File.separator;
		if (StringUtils.isBlank(type)){
			type="install";
		}
		List<String> list=new ArrayList<>();
		msg="["+getCurrentTimeString()+"] "+msg;
		list.add(msg);
		try {
			writeAppendToFile( logPath+ type+".log","UTF-8", list);
		}catch (IOException e){
		}
	}

    /**
     * 获取当前时间，格式为yyyy'-'MM'-'dd' 'HH:mm:ss
     * @return  yyyy'-'MM'-'dd' 'HH:mm:ss
     */
    public static String getCurrentTimeString() {
        String timestrformart = "yyyy'-'MM'-'dd' 'HH:mm:ss";
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        //Get an instance of the Calendar.
        Calendar calendar = Calendar.getInstance();
        return SDF.format(calendar.getTime());
    }

    public static void writeAppendToFile(final String fullpath, String encoding, final List<String> contexts) throws IOException {
        File file = new File(fullpath);

        // Commons IO appends one line per entry and creates missing parent directories.
        org.apache.commons.io.FileUtils.writeLines(file, encoding, contexts, true);

    }

    /**
     * 创建文件所在的路径
     * @param file
     */
    public static void createParentPath(File file) {
        File parentFile = file.getParentFile();
        // mkdirs already creates every missing ancestor, so the recursive call then finds its
        // parent present.
        if (null != parentFile && !parentFile.exists()) {
            parentFile.mkdirs();
            createParentPath(parentFile);
        }
    }
	public static void writeErrorLog(String type,String msg,Exception e){
		StringWriter sw = new StringWriter();
		// The stack trace is captured into a string so it can be written as part of one log entry,
		// after a line separator.
		e.printStackTrace(new PrintWriter(sw, true));
		String str = sw.toString();
		writeLog(type,msg+System.lineSeparator()+str);
	}
	public static void writeErrorLog(String msg,Exception e){
		writeErrorLog("",msg,e);
	}
}
