/*
 * Runs the JDK's jps tool to list Java processes and builds the robot's directory paths from
 * MonitroConfig's home. scanJavaCmdInfo is a static slot that other code stores and reads through
 * the accessors.
 */
package weaver.monitor.robot.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.watch.WatchProcessThread;

public class RuntimeUtil {
	private static String scanJavaCmdInfo;
	
	public static String getScanJavaCmdInfo() {
		return scanJavaCmdInfo;
	}

	public static void setScanJavaCmdInfo(String scanJavaCmdInfo) {
		RuntimeUtil.scanJavaCmdInfo = scanJavaCmdInfo;
	}

	/**
	 * Returns every output line of jps -mv, each ending in the line separator, with error output
	 * merged in, and any failure gives an empty string. The reader and stream are closed and the
	 * process destroyed in every case.
	 */
	public static String getJPSMV() {
		String result = "";

		ProcessBuilder jpsBuilder = new ProcessBuilder();
		List<String> jpsCommand = new ArrayList<>();
		jpsCommand.add("JDK\\bin\\jps");
		jpsCommand.add("-mv");
		jpsBuilder.command(jpsCommand);
		Map<String, String> env = jpsBuilder.environment();
		env.putAll(System.getenv());
		jpsBuilder.redirectErrorStream(true);
		
		Process p = null;
		InputStream input = null;
		BufferedReader brJps = null;
		try {
			p = jpsBuilder.start();
			input = p.getInputStream();

			WatchProcessThread.watch(p, 2000L, "获取javaJps信息");

			brJps = new BufferedReader(new InputStreamReader(input));

			String line = "";
			while ((line = brJps.readLine()) != null) {
				result = result + line + System.lineSeparator();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result = "";
		} finally {

			try {
				if (brJps != null) {
					brJps.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}

			try {
				if (p != null) {
					p.destroy();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}


	

	public static String getAppPath(){
		// Calling init() here loads the configuration on first use. Example: a home of /opt/robot
		// gives /opt/robot/app, and getAppConfPath then gives /opt/robot/app/conf.
		String resinHome = MonitroConfig.init().resinHome;
		return resinHome+File.separator+"app";		
	}

	public static String getAppLogPath(){
		String resinHome = MonitroConfig.init().resinHome;
		return resinHome + File.separator + "app"+File.separator+"logs";
	}
	
	public static String getAppConfPath() {
		return getAppPath()+File.separator+"conf";
	}
	
	public static String getCmdPath(){
		return getAppPath()+File.separator+"shell";		
	}
	
	public static String getCopyFilePath(){
		return getAppPath()+File.separator+"copyFile";		
	}
	


}
