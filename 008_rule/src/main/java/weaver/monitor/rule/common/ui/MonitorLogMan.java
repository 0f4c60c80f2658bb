/*
 * Gathers server and application log files into zip archives for download, and lists the current
 * day's monitor log files by size. packMonitorLogFiles is the main path: depending on the
 * requested tags, the add* helpers append paths to the shared filelist. Some copy only the tail of
 * large logs into templogs folders, and some pre-zip a whole day's files into the
 * collectClusterLog folder. packageLog then zips everything in filelist and deletes the templogs
 * folders. startdate must be set before packing, because every helper reads it to choose between
 * today's live file and a dated, rotated one. getLogs fills fileMap on its own.
 */
package weaver.monitor.rule.common.ui;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.core.util.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.AppFileUtils;

public class MonitorLogMan {
	/**
	 * Today's date string, captured once in the constructor; getLastLogFile and
	 * getLogFileByConditions match file modification dates against it.
	 */
	private String currentdate = "";
	/**
	 * Base name of the zip without ".zip"; packageLog fills it as type_date only when it is still
	 * empty, so a name set earlier wins.
	 */
	private String filename = "";
	/**
	 * Date the logs are collected for, compared as a string with TimeUtil's current date string;
	 * an empty value means today in getLogFileByConditions.
	 */
	private String startdate = "";
	private String enddate = "";
	private boolean isstatus = true;
	private boolean ismem = true;
	private boolean issql = true;
	private boolean isthread = true;
	private boolean iswarning = true;
	private boolean isconn = true;
	private boolean isjavacore = true;
	private boolean isresinconf = true;
	/**
	 * Byte length of the last zip written by packageLog, left at 0 when no zip was produced.
	 */
	private float filenamezipsize = 0;
	
	/**
	 * Parsed form of startdate, cached on first use by getFilePathsInStartDate; later changes to
	 * startdate are not re-parsed.
	 */
	private Date startDateTime = null;

	/**
	 * String concatenation turns a missing ecologyRootDirectory into the literal text "null", so
	 * these static paths never end up null; they are computed once when the class loads.
	 */
	private static String statusPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"status";
	private static String memPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"mem";
	private static String cpuPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"cpu";
	private static String sqlPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"sql";
	private static String threadPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"thread";
	private static String warningPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"warning";
	private static String connPath = ""+MonitorConfig.getProperty("ecologyRootDirectory")+"log"+File.separatorChar+"conn";
	private static String javacorePath = ""+MonitorConfig.getProperty("oriServerHome");
	private static String resinconfPath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar+"conf";
	private static String oriResinHome = (String)MonitorConfig.getProperty("oriServerHome");
	/**
	 * Shared by every instance because it is static; the constructor replaces a missing value with
	 * GBK for the whole class.
	 */
	private static String fileEncoding = (String)MonitorConfig.getProperty("ecologyFileEncoding");
	
	private static Logger logger = Logger.getLogger(MonitorLogMan.class);

	/**
	 * Absolute paths to be zipped, appended to by every add* helper and never cleared, so one
	 * instance collects for a single pack.
	 */
	private List<String> filelist = null;

	private MonitorLogPack monitorLogPack = null;
	/**
	 * Raw TreeMap built by getLogs, mapping file name to size text, ordered by file name.
	 */
	private Map fileMap = null;
	/**
	 * Passed to MonitorLogPack with the final zip; nothing in this class adds entries to it.
	 */
	private Map<String, String> newFileNameMap = new HashMap<String, String>();

	public MonitorLogMan() {
		currentdate = TimeUtil.getCurrentDateString();
		filelist = new ArrayList<String>();
		monitorLogPack = new MonitorLogPack();
		// Covers both a real null and the text "null" that some configuration sources return for
		// an absent key.
		if("null".equals(fileEncoding) || fileEncoding == null) {
			fileEncoding = "GBK";
		}
	}

	/**
	 * Returns the zip's file name, not its path; when nothing is collected, packageLog leaves
	 * filename as it was, so an unset name yields just ".zip". Per-tag collection happens only for
	 * the "choicelog" type, and only when startdate passes the character check, because startdate
	 * is later pasted into file and folder names.
	 */
	public String packMonitorLogFiles(String type, List<String> logTagList, List<String> otherLogList) {
		if ("choicelog".equals(type) && isStartdateWellFormed()) {
			if (logTagList.contains("collectClusterLog_ecologyLog")) {
				addEcologyLog();
			}
			if (logTagList.contains("collectClusterLog_sqlLog")) {
				addSqlLog();
			}
			/* 收集stdout日志 */
			if (logTagList.contains("collectClusterLog_stdoutLog")) {
				addStdoutLog();
			}
			/* 收集stderror日志 */
			if (logTagList.contains("collectClusterLog_stderrorLog")) {
				addStderrLog();
			}
			/* 收集jvm-default日志 */
			if (logTagList.contains("collectClusterLog_jvm-defaultLog")) {
				addJvmdefault();
			}
			if (logTagList.contains("collectClusterLog_securityLog")) {
				addSecurityLog();
			}
			if (logTagList.contains("collectClusterLog_integrationLog")) {
				addIntegrationLog();
			}
		}
		// Caller-supplied paths are added as given, for every type, after the tagged logs.
		if (otherLogList != null && !otherLogList.isEmpty()) {
			filelist.addAll(otherLogList);
		}
		// Must run last, since it both zips filelist and deletes the templogs copies that the
		// helpers above wrote.
		packageLog(type);
		return filename + ".zip";
	}
	
	/**
	 * 日期只允许由数字和 "-" 组成
	 */
	private boolean isStartdateWellFormed() {
		// Null and the empty string both pass, since the pattern allows zero characters; anything
		// with letters, dots or separators fails, so no tagged logs are gathered.
		return startdate == null || startdate.matches("[0-9\\-]*");
	}

	/**
	 * 添加集成日志文件
	 */
	private void addIntegrationLog() {
		String ecologyRootPath = (String)MonitorConfig.getProperty("ecologyRootDirectory");
		String integrationLogPath = ecologyRootPath + File.separator + "log" + File.separator + "integration";
		File integrationLogDir = new File(integrationLogPath);
		if (!integrationLogDir.exists()) {
			return;
		}
		String fileName = "";
		// Today's log is the unsuffixed live file; older days use the rotated name, where
		// yyyy-MM-dd becomes integration_yyyyMMdd.log.
		if (startdate.equals(TimeUtil.getCurrentDateString())) {
			fileName = "integration.log";
		} else {
			fileName = "integration_" + startdate.replace("-", "") + ".log";
		}
		File ingrLog = new File(integrationLogPath + File.separatorChar + fileName);
		if (ingrLog.exists()) {
			filelist.add(ingrLog.getAbsolutePath());
		}
	}

	/**
	 * Collects one day's SQL logs into sqllog.zip inside collectClusterLog and adds only that zip
	 * to filelist. The SQL log root defaults to ecologyRootDirectory + "sqllog", but a non-blank
	 * rootPath in weaver_log_path.properties overrides it.
	 */
	private void addSqlLog() {
		String ecologyRootPath = "" + MonitorConfig.getProperty("ecologyRootDirectory");
		File sqlLogProp = new File(ecologyRootPath + "WEB-INF" + File.separatorChar + "prop" + File.separatorChar + "weaver_log_path.properties");
		String sqlLogPath = ecologyRootPath + "sqllog";
		if (sqlLogProp.exists()) {
			InputStream input = null;
			InputStreamReader inputReader = null;
			Properties prop = new Properties();
			try {
				input = new FileInputStream(sqlLogProp);
				// The properties file is read as UTF-8 rather than in the platform default or
				// ISO-8859-1 encoding used by Properties.load(InputStream).
				inputReader = new InputStreamReader(input, "UTF-8");				
				prop.load(inputReader);
				String rootPath = prop.getProperty("rootPath");
				if (StringUtils.isNotBlank(rootPath)) {
					boolean windows = SystemUtils.IS_OS_WINDOWS;
					if (windows) {
						// On Windows, forward slashes in the configured root are turned into
						// backslashes before building File objects.
						sqlLogPath = rootPath.replace("/", "\\");
					} else {
						sqlLogPath = rootPath;
					}
				}
			} catch (Exception e) {

			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(inputReader);
			}
		}
		File sqlLogDir = new File(sqlLogPath);
		if (!sqlLogDir.exists()) {
			return;
		}
		String tmpLogPath = ecologyRootPath + "log" + File.separatorChar + "templogs" + File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		List<String> collectFileNameList = new ArrayList<String>();
		// Only for today are files in the live folder taken: the file named exactly "ecologysql"
		// plus any file whose name begins with the date string.
		if (startdate.equals(TimeUtil.getCurrentDateString())) {
			File[] fileList = sqlLogDir.listFiles();
			for (File f : fileList) {
				String fileName = f.getName();
				if (fileName.equals("ecologysql")) {
					collectFileNameList.add(f.getAbsolutePath());
				} else if (fileName.startsWith(startdate)) {
					collectFileNameList.add(f.getAbsolutePath());
				}
			}
		}
		// Archived days sit in nested folders, one per date part: a startdate of the form
		// yyyy-MM-dd maps to sqllog/yyyy/MM/dd/. Every file found there is taken, not only
		// matching names.
		String[] timeArr = startdate.split("-");
		String subDir = "";
		for (String dir : timeArr) {
			subDir += dir + File.separator;
		}
		File backupSqlLogDir = new File(sqlLogPath + File.separator + subDir);
		if (backupSqlLogDir.exists()) {
			File[] fileList = backupSqlLogDir.listFiles();
			for (File f : fileList) {
				collectFileNameList.add(f.getAbsolutePath());
			}
		}
		// Packed to a fixed name, so a second call within the same data folder replaces the
		// earlier sqllog.zip path.
		String targetFileName = MonitorLogMan.getCollectClusterLogPath() + File.separator + "sqllog.zip";
		monitorLogPack.execute(collectFileNameList, new HashMap<String, String>(), targetFileName);
		filelist.add(targetFileName);
	}

	/**
	 * Adds stdout.log, or for a past day its rotated stdout-yyyyMMdd.log.gz, but only when the
	 * live stdout.log exists. The rotated name is used only when jvm-default.log is also present.
	 */
	private void addStdoutLog() {
		String resinHomePath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar;
		String stdoutname	="stdout.log";
		File jvmDefault  = new File(resinHomePath+"log"+File.separatorChar+"jvm-default.log");
		File stdout  = new File(resinHomePath+"log"+File.separatorChar+"stdout.log");
		String tmpLogPath = resinHomePath+"log"+File.separatorChar+"templogs"+File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		logger.info("stdout.log path is "+resinHomePath+"log"+File.separatorChar+"stdout.log");
		if(stdout.exists()){
			
			if(jvmDefault.exists() && !startdate.equals(TimeUtil.getCurrentDateString())){
				stdoutname = "stdout-"+startdate.replace("-", "")+".log.gz";
			}
			stdout  = new File(resinHomePath+"log"+File.separatorChar+stdoutname);
			// Plain logs over 20 MB (20 × 1024 × 1024 = 20,971,520 bytes) are cut to their last
			// 10,000 lines, written under templogs with the same name; smaller ones are added from
			// their original place.
			if (!stdoutname.endsWith(".log.gz")) {
				if (stdout.length() > 1024 * 1024 * 20) {
					try {
						fw = new FileWriter(tmpLogPath + stdoutname);
						/** 读取stdout后10000行并写入到templogs目录 */
						AppFileUtils.readLastLines(stdout, 10000, fw, fileEncoding);
						filelist.addAll(Arrays.asList(tmpLogPath + stdoutname));
					} catch (Exception e) {
						logger.error(e);
					} finally {
						try {
							if (fw != null) {
								fw.close();
							}
						} catch (IOException ex) {
							logger.error(ex);
						}
					}
				} else {
					filelist.addAll(Arrays.asList(resinHomePath + "log" + File.separatorChar + stdoutname));
				}
			} else {
				// A rotated .gz is added whatever its size; both branches add the same path.
				if (stdout.length() > 1024 * 1024 * 2) {
					filelist.addAll(Arrays.asList(resinHomePath + "log" + File.separatorChar + stdoutname));
				} else {
					filelist.addAll(Arrays.asList(resinHomePath + "log" + File.separatorChar + stdoutname));
				}
			}		
			
		}
	}
	
	/**
	 * Same naming rules as addStdoutLog, but for stderr. The whole step is gated on stdout.log
	 * existing, and the chosen stderr file must exist too.
	 */
	private void addStderrLog() {
		String resinHomePath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar;
		String stdoutname	="stdout.log";
		String stderrname	="stderr.log";
		File jvmDefault  = new File(resinHomePath+"log"+File.separatorChar+"jvm-default.log");
		File stdout  = new File(resinHomePath+"log"+File.separatorChar+"stdout.log");
		File stderr  = new File(resinHomePath+"log"+File.separatorChar+"stderr.log");
		String tmpLogPath = resinHomePath+"log"+File.separatorChar+"templogs"+File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		logger.info("stdout.log path is "+resinHomePath+"log"+File.separatorChar+"stdout.log");
		if(stdout.exists()){
			
			if(jvmDefault.exists() && !startdate.equals(TimeUtil.getCurrentDateString())){
				stderrname = "stderr-"+startdate.replace("-", "")+".log.gz";
			}
			stderr  = new File(resinHomePath+"log"+File.separatorChar+stderrname);
			if(stderr.exists()) {
				if (!stderrname.endsWith(".log.gz")) {
					if (stderr.length() > 1024 * 1024 * 20) {
						try {
							fw = new FileWriter(tmpLogPath + stderrname);
							/** 读取stderror后10000行并写入到templogs目录 */
							AppFileUtils.readLastLines(stderr, 10000, fw, fileEncoding);
							filelist.addAll(Arrays.asList(tmpLogPath + stderrname));
						} catch (Exception e) {
							logger.error(e);
						} finally {
							try {
								if (fw != null) {
									fw.close();
								}
							} catch (IOException ex) {
								logger.error(ex);
							}
						}
					} else {
						filelist.addAll(Arrays.asList(resinHomePath + "log" + File.separatorChar + stderrname));
					}
				} else {
					// Unlike stdout, a rotated stderr .gz is added only when it is at most 2 MB
					// (2,097,152 bytes).
					if(stderr.length() <= 1024*1024*2) {
						filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+stderrname));
					}
				}
			}
		}
	}

	/**
	 * Adds jvm-default.log regardless of startdate; over 20 MB it is cut to its last 10,000 lines
	 * in templogs.
	 */
	private void addJvmdefault() {
		String resinHomePath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar;
		File jvmDefault  = new File(resinHomePath+"log"+File.separatorChar+"jvm-default.log");
		String tmpLogPath = resinHomePath+"log"+File.separatorChar+"templogs"+File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		logger.info("jvm-default.log path is "+resinHomePath+"log"+File.separatorChar+"jvm-default.log");
		if(jvmDefault.exists()){
			if(jvmDefault.length() > 1024*1024*20){
				try{
					fw = new FileWriter(tmpLogPath+"jvm-default.log");
					AppFileUtils.readLastLines(jvmDefault, 10000, fw, fileEncoding);
					filelist.addAll(Arrays.asList(tmpLogPath+"jvm-default.log"));
				}catch(Exception e){
					logger.error(e);
				}finally{
					try{
						if(fw != null){
							fw.close();
						}
					}catch(IOException ex){
						logger.error(ex);
					}
				}
			}else{
				filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+"jvm-default.log"));
			}
		}
	}

	/**
	 * 打包
	 * @param type
	 */
	private void packageLog(String type){
		
		// With no collected paths, no zip is made and filename and filenamezipsize stay as they
		// were; the templogs cleanup below still runs.
		if (null != filelist && filelist.size() > 0) {
			if ("".equals(filename)) {
				filename = type + "_" + TimeUtil.getCurrentDateString();
			}
			String tarlog = RuntimeUtil.getWebAppRootPath() + "tarlog" + File.separatorChar;
			// choicelog archives go to the static download folder; other types go to tarlog under
			// the web app root.
			if ("choicelog".equals(type)) {
				tarlog = MonitorLogMan.getCollectClusterLogDownloadPath();
			}
			File tarlogFile = new File(tarlog);
			// The target folder is deleted and recreated before packing, so only the newest
			// archive stays there and earlier downloads are gone.
			if (tarlogFile.exists()) {
				try{
					org.apache.commons.io.FileUtils.deleteDirectory(tarlogFile);
				} catch (IOException ex) {
					logger.error(ex);
				} 
			}
			if (!tarlogFile.exists()) {
				try {
					FileUtils.mkdir(tarlogFile, true);
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
			logger.info("zip file path is :" +tarlog + filename + ".zip====filelist.size()::" + filelist.size());
			// The zip is built straight from filelist; tail copies in templogs must still exist at
			// this point, which is why cleanup follows.
			monitorLogPack.execute(filelist, newFileNameMap, tarlog + filename + ".zip");
			File f = new File(tarlog + filename + ".zip");
			if (f.exists()) {
				filenamezipsize = f.length();
			}
		}
		// Removes the server-side templogs folder that the stdout, stderr and jvm-default helpers
		// write their tail copies into.
		String tmpLogPath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar+"log"+File.separatorChar+"templogs"+File.separatorChar;
		logger.info("delete resin tmpLogPath::"+tmpLogPath);
		File file=new File(tmpLogPath);
		if(file.exists()){ 
			if(file.isDirectory()){
				try{
					org.apache.commons.io.FileUtils.deleteDirectory(file);
				}catch( IOException ex){
					logger.error(ex);
				}
			}else if(file.isFile()){
				logger.info("<delete file>: "+file.getAbsolutePath());
				file.delete(); 
			}
		}
		 // Removes the ecology-side templogs folder used by addEcologyLog and the SQL and security
		 // helpers.
		 tmpLogPath = MonitorConfig.getProperty("ecologyRootDirectory") + File.separator + "log" + File.separatorChar + "templogs" + File.separatorChar;
		logger.info("delete ecology tmpLogPath::"+tmpLogPath);
		file = new File(tmpLogPath);
		if(file.exists()){
			if(file.isDirectory()){
				try{
					org.apache.commons.io.FileUtils.deleteDirectory(file);
				}catch(IOException ex){
					logger.error(ex);
				}
			}else if(file.isFile()){ 
				logger.info("<delete file>: "+file.getAbsolutePath());
				file.delete(); 
			}
		}
	}

	/**
	 * @Description: 添加 weaver.properties 的脱敏副本（url、user、password 的值替换为 **）
	 */
	private void addEncryptWeaverProp(){
		FileInputStream input = null;
		FileOutputStream output = null;
		try{
			File propDir = new File((String)MonitorConfig.getProperty("ecologyRootDirectory"), "WEB-INF" + File.separatorChar + "prop");
			File wp = new File(propDir, "weaver.properties");
			
			if(wp.exists()){
				File newWp = new File(propDir, "weaver-encrypt.properties");
				
				org.apache.commons.io.FileUtils.copyFile(wp, newWp);
				
				input = new FileInputStream(wp);
				output = new FileOutputStream(newWp);
				
				Properties prop = new Properties();
				prop.load(input);
				for(Object key : prop.keySet()){
					String keyStr = (String)key;
					// Substring matching, so a key such as "db.username" also counts, because it
					// contains ".user".
					if(keyStr.indexOf(".url") != -1 || keyStr.indexOf(".user") != -1 || keyStr.indexOf(".password") != -1){
						prop.setProperty(keyStr, "**");
					}
				}
				
				prop.store(output, "");
				filelist.add(newWp.getAbsolutePath());
			}
		}catch(Exception e){
			logger.error(e);
		}finally{
			IOUtils.closeQuietly(input, output);
		}
	}

	/**
	 * @Description: 添加 rule-reload.properties, env.properties和version.txt
	 */
	private void addMonitorConfigFiles(){
		File ruleReloadConfigFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
		if(ruleReloadConfigFile.isFile()){
			filelist.add(ruleReloadConfigFile.getAbsolutePath());
		}

		File envFile = new File(RuntimeUtil.getExtConfigFilePath(), "env.properties");
		if(envFile.isFile()){
			filelist.add(envFile.getAbsolutePath());
		}

		File versionFile = new File(RuntimeUtil.getWebAppRootPath(), "version.txt");
		if(versionFile.isFile()){
			filelist.add(versionFile.getAbsolutePath());
		}
	}

	/**
	 * @Description:  添加安全日志
	 */
	private void addSecurityLog() {
		String ecologyRootPath = (String)MonitorConfig.getProperty("ecologyRootDirectory");
		String securityLogPath = ecologyRootPath + File.separator + "WEB-INF" + File.separator + "securitylog";
		File securityLogDir = new File(securityLogPath);
		if (!securityLogDir.exists()) {
			return;
		}
		String tmpLogPath = ecologyRootPath + "log" + File.separatorChar + "templogs" + File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		List<String> collectFileNameList = new ArrayList<String>();
		// For today, live files are picked by name prefix: "systemSecurity" or "systemRunInfo"
		// directly followed by the startdate text.
		if (startdate.equals(TimeUtil.getCurrentDateString())) {
			File[] fileList = securityLogDir.listFiles();
			for (File f : fileList) {
				String fileName = f.getName();
				if (fileName.startsWith("systemSecurity" + startdate)) {
					collectFileNameList.add(f.getAbsolutePath());
				} else if (fileName.startsWith("systemRunInfo" + startdate)) {
					collectFileNameList.add(f.getAbsolutePath());
				}
			}
		}
		
		// Archived days are read from systemSecurity/yyyy/MM/dd/ and systemRunInfo/yyyy/MM/dd/
		// under securitylog; every file in both folders is taken.
		String[] timeArr = startdate.split("-");
		String subDir = "";
		for (String dir : timeArr) {
				subDir += dir + File.separator;
		}
		File securityLogBackupDir = new File(securityLogPath + File.separator + "systemSecurity" + File.separator + subDir);
		File runInfoLogBackupDir = new File(securityLogPath + File.separator + "systemRunInfo" + File.separator + subDir);
		if (securityLogBackupDir.exists()) {
			File[] fileList = securityLogBackupDir.listFiles();
			for (File f : fileList) {
				collectFileNameList.add(f.getAbsolutePath());
			}
		}
		if (runInfoLogBackupDir.exists()) {
			File[] fileList = runInfoLogBackupDir.listFiles();
			for (File f : fileList) {
				collectFileNameList.add(f.getAbsolutePath());
			}
		}
		
		String targetFileName = MonitorLogMan.getCollectClusterLogPath() + File.separator + "systemSecurity" + startdate + ".zip";
		monitorLogPack.execute(collectFileNameList, new HashMap<String, String>(), targetFileName);
		filelist.add(targetFileName);
	}
	
	/**
	 * 添加 ecology 日志
	 * 日志文件大于20MB，读取 ecology 文件的最后两万行
	 */
	private void addEcologyLog() {
		// ecologyRootDirectory is joined to "log" without a separator, so it is expected to end
		// with one.
		String ecologyRootPath = "" + MonitorConfig.getProperty("ecologyRootDirectory");
		
		String filename	="ecology";
		// Today's log is the live file named just "ecology" with no extension; past days use
		// ecology_yyyyMMdd.log.
		if(!startdate.equals(TimeUtil.getCurrentDateString())){
			filename = "ecology_"+startdate.replace("-", "")+".log";
		}
		
		File ecologyLog  = new File(ecologyRootPath + "log" + File.separatorChar + filename);
		String tmpLogPath = ecologyRootPath + "log" + File.separatorChar + "templogs" + File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(ecologyLog.exists()) {
			// Above 20 MB the last 20,000 lines are kept, twice the line count used for the server
			// logs.
			if(ecologyLog.length() > 1024*1024*20) {
				try{
					fw = new FileWriter(tmpLogPath+filename);
					AppFileUtils.readLastLines(ecologyLog, 20000, fw, fileEncoding);
					filelist.addAll(Arrays.asList(tmpLogPath+filename));
				} catch(Exception e){
					logger.error(e);
				} finally{
					try{
						if(fw != null){
							fw.close();
						}
					} catch(IOException ex) {
						logger.error(ex);
					}
				}
			} else {
				filelist.addAll(Arrays.asList(ecologyRootPath+"log"+File.separatorChar+filename));
			}
		}
	}
	
	/**
	 * Returns absolute paths of regular files in dir, not in subfolders, whose modification time
	 * falls within startdate's day, optionally limited to names ending in suffix. A null or
	 * non-directory dir, or a startdate that doesn't parse, gives an empty list (the parse error
	 * is logged).
	 */
	private List<String> getFilePathsInStartDate(File dir, final String suffix) {
		List<String> paths = new ArrayList<String>();
		if(dir == null || !dir.isDirectory()){
			return paths;
		}
		try{
			if(startDateTime == null) {
				// Parsed in the JVM's default time zone, so the day starts at local midnight.
				startDateTime = new SimpleDateFormat("yyyy'-'MM'-'dd").parse(startdate);
			}
			final long start = startDateTime.getTime();
			// The window is 86,400,000 ms wide and inclusive at both ends, so a file stamped
			// exactly at the next midnight also matches.
			final long end = startDateTime.getTime() + 24*60*60*1000;
			FileFilter filter = new FileFilter(){
				@Override
				public boolean accept(File candidate) {
					if(suffix == null){
						return candidate.isFile() && candidate.lastModified() >= start && candidate.lastModified() <= end;
					}else{
						return candidate.isFile() && candidate.getName().endsWith(suffix) && candidate.lastModified() >= start && candidate.lastModified() <= end;
					}
				}
			};
			File[] fs = dir.listFiles(filter);
			if(fs != null){
				for(File f : fs){
					paths.add(f.getAbsolutePath());
				}
			}
			
		}catch(Exception e){
			logger.error(e);
		}
		return paths;
	}
	/**
	 * Collects server logs in one pass. When stdout.log exists, stdout and stderr are handled with
	 * the same rules as addStdoutLog and addStderrLog; otherwise it falls back to jvm-default.log.
	 * In both cases watchdog-manager.log is then added, cut to its last 10,000 lines above 20 MB,
	 * and modify.log is added whole.
	 */
	private void getJVMLogFiles(){
		String resinHomePath = ""+MonitorConfig.getProperty("oriServerHome")+File.separatorChar;
		String stdoutname	="stdout.log";
		String stderrname	="stderr.log";
		File jvmDefault  = new File(resinHomePath+"log"+File.separatorChar+"jvm-default.log");
		File stdout  = new File(resinHomePath+"log"+File.separatorChar+"stdout.log");
		File stderr  = new File(resinHomePath+"log"+File.separatorChar+"stderr.log");
		String tmpLogPath = resinHomePath+"log"+File.separatorChar+"templogs"+File.separatorChar;
		FileWriter fw = null;
		try {
			FileUtils.mkdir(new File(tmpLogPath), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		logger.info("stdout.log path is "+resinHomePath+"log"+File.separatorChar+"stdout.log");
		if(stdout.exists()){
			// Both rotated .gz names are chosen together, from the same jvm-default and past-day
			// test.
			if(jvmDefault.exists() && !startdate.equals(TimeUtil.getCurrentDateString())){
				stdoutname = "stdout-"+startdate.replace("-", "")+".log.gz";
				stderrname = "stderr-"+startdate.replace("-", "")+".log.gz";
			}
			stdout  = new File(resinHomePath+"log"+File.separatorChar+stdoutname);
			stderr  = new File(resinHomePath+"log"+File.separatorChar+stderrname);
			
			if (!stdoutname.endsWith(".log.gz")) {	
				if(stdout.length() > 1024*1024*20){
					try{
						fw = new FileWriter(tmpLogPath+stdoutname);
						AppFileUtils.readLastLines(stdout, 10000, fw, fileEncoding);
						filelist.addAll(Arrays.asList(tmpLogPath+stdoutname));
					}catch(Exception e){
						logger.error(e);
					}finally{
						try{
							if(fw != null){
								fw.close();
							}
						}catch(IOException ex){
							logger.error(ex);
						}
					}
				} else{
					filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar + stdoutname));
				}
			} else {
				if(stdout.length() > 1024*1024*2) {
					filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+stdoutname));
				}else {
					filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+stdoutname));
				}
							
			}			
			if(stderr.exists()) {
				if(!stderrname.endsWith(".log.gz")) {
					if(stderr.length() > 1024*1024*20){
					try{
						fw = new FileWriter(tmpLogPath+stderrname);
						AppFileUtils.readLastLines(stderr, 10000, fw, fileEncoding);
						filelist.addAll(Arrays.asList(tmpLogPath+stderrname));
					}catch(Exception e){
						logger.error(e);
					}finally{
						try{
							if(fw != null){
								fw.close();
							}
						}catch(IOException ex){
							logger.error(ex);
						}
					}
				} else{
					filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+stderrname));
				}
				} else {
					if(stderr.length() <= 1024*1024*2) {
						filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+stderrname));
					}
				}			
			}
		}else{
			logger.info("jvm-default.log path is "+resinHomePath+"log"+File.separatorChar+"jvm-default.log");
			if(jvmDefault.exists()){
				if(jvmDefault.length() > 1024*1024*20){
					try{
						fw = new FileWriter(tmpLogPath+"jvm-default.log");
						AppFileUtils.readLastLines(jvmDefault, 10000, fw, fileEncoding);
						filelist.addAll(Arrays.asList(tmpLogPath+"jvm-default.log"));
					}catch(Exception e){
						logger.error(e);
					}finally{
						try{
							if(fw != null){
								fw.close();
							}
						}catch(IOException ex){
							logger.error(ex);
						}
					}
				}else{
					filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+"jvm-default.log"));
				}
			}
		}
		// The same FileWriter variable is reused; each branch closes its own writer in its finally
		// block before the next one is opened.
		File watchdogManager  = new File(resinHomePath+"log"+File.separatorChar+"watchdog-manager.log");
		logger.info("watchdog-manager.log path is "+resinHomePath+"log"+File.separatorChar+"watchdog-manager.log");
		if(watchdogManager.exists()){
			if(watchdogManager.length() > 1024*1024*20){
				try{
					fw = new FileWriter(tmpLogPath+"watchdog-manager.log");
					AppFileUtils.readLastLines(watchdogManager, 10000, fw, fileEncoding);
					filelist.addAll(Arrays.asList(tmpLogPath+"watchdog-manager.log"));
				}catch(Exception e){
					logger.error(e);
				}finally{
					try{
						if(fw != null){
							fw.close();
						}
					}catch(IOException ex){
						logger.error(ex);
					}
				}
			}else{
				filelist.addAll(Arrays.asList(resinHomePath+"log"+File.separatorChar+"watchdog-manager.log"));
			}
		}
		File modifyLog  = new File(resinHomePath+"log"+File.separatorChar+"modify.log");
		if(modifyLog.exists()){
			filelist.add(modifyLog.getAbsolutePath());
		}
	}

	/**
	 * Rebuilds fileMap on each call; an unrecognised type leaves it empty rather than keeping
	 * earlier results. For "sql", both sqlcount and sqltime files go into the one map.
	 */
	public void getLogs(String filename) {
		// 按类型收集当天修改的日志文件名及大小
		fileMap = new TreeMap();
		if (filename.equals("sql")) {
			this.getLastLogFile(sqlPath, "sqlcount");
			this.getLastLogFile(sqlPath, "sqltime");
		} else if (filename.equals("thread")) {
			this.getLastLogFile(threadPath, "thread");
		} else if (filename.equals("warning")) {
			this.getLastLogFile(warningPath, "warning");
		} else if (filename.equals("conn")) {
			this.getLastLogFile(connPath, "conn");
		}
	}

	/**
	 * 递归收集目录下以 filename 开头且当天修改的日志文件
	 * 
	 * @param filepath
	 */
	private void getLastLogFile(String filepath, String filename) {
		// Walks filepath recursively and records files whose names start with filename and whose
		// modification date equals currentdate. Keys are bare file names, so a same-named file in
		// another subfolder overwrites the earlier size.
		File tempfile = null;
		File f = new File(filepath);
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					tempfile = null;
					tempfile = files[i];
					if (tempfile.isDirectory() && tempfile.exists()) {
						getLastLogFile(tempfile.getAbsolutePath(), filename);
					} else {
						if (tempfile.isFile() && tempfile.exists()
								&& tempfile.getName().indexOf(filename) == 0) {
							// 只获取当前日期的
							if (TimeUtil.getDateString(new Date(tempfile.lastModified()))
									.compareTo(currentdate) == 0) {
								fileMap.put(tempfile.getName(), ""+tempfile.length());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when filepath doesn't exist; otherwise delegates to getLogFileByConditions,
	 * which appends matches to filelist.
	 */
	private void getLogFiles(String filename, String filepath) {
		File f = new File(filepath);
		if (f.exists()) {
			getLogFileByConditions(f, filepath, filename);
		}
	}

	/**
	 * Recursively appends prefix-matching files by modification date: today's only when startdate
	 * is empty, or those within the startdate to enddate range when both are set. With startdate
	 * set and enddate empty, nothing is added.
	 */
	private void getLogFileByConditions(File f,String filepath,String filename) {
		File tempfile = null;
		if (null != f && f.isDirectory()) {
			File[] files = f.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					tempfile = null;
					tempfile = files[i];
					if (tempfile.isDirectory() && tempfile.exists()) {
						getLogFileByConditions(tempfile, tempfile.getAbsolutePath(), filename);// 递归处理文件目录
					} else {
						if (tempfile.isFile() && tempfile.exists() && tempfile.getName().indexOf(filename) == 0) {
							//没有指定区间，则只查找当天的
							if("".equals(startdate)) {
								if(TimeUtil.getDateString(new Date(tempfile.lastModified())).compareTo(currentdate) == 0) {
									filelist.add(filepath + File.separatorChar + tempfile.getName());
								}
							} else if(!"".equals(startdate) && !"".equals(enddate))
								//在指定的区间内，则收集
								if (TimeUtil.getDateString(new Date(tempfile.lastModified()))
									.compareTo(startdate) >= 0 && TimeUtil.getDateString(new Date(tempfile.lastModified()))
									.compareTo(enddate) <= 0 ) {
								filelist.add(filepath + File.separatorChar + tempfile.getName());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one named file from filepath if it exists; the name is not checked against any date.
	 */
	private void getOtherFiles(String filepath, String filename) {
		File f = new File(filepath, filename);
		if (f.exists())
			filelist.add(f.getAbsolutePath());
	}

	/**
	 * File.mkdir creates only the last folder, so web-root/static must already exist for the
	 * folder to be created; the path is returned, ending in a separator, either way.
	 */
	public static String getCollectClusterLogDownloadPath() {
		String logPath = RuntimeUtil.getWebAppRootPath() + "static" + File.separator + "collectClusterLog_downloadFile" + File.separator;
		File logDir = new File(logPath);
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		return logPath;
	}

	/**
	 * 收集集群日志文件存放于 collectClusterLog 文件夹中
	 * 
	 * @return
	 */
	public static String getCollectClusterLogPath() {
		String logPath = RuntimeUtil.getWebAppRootPath() + "data" + File.separator + "collectClusterLog" + File.separator;
		File logDir = new File(logPath);
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		return logPath;
	}

	/**
	 * @Description: 清空 collectClusterLog 文件夹
	 */
	public static void deleteCollectClusterLog() {
		String logPath = RuntimeUtil.getWebAppRootPath() + "data" + File.separator + "collectClusterLog";
		File file = new File(logPath);
		if(file.exists()){
			if(file.isDirectory()){
				try{
					org.apache.commons.io.FileUtils.deleteDirectory(file);
				}catch(IOException ex){
					logger.error(ex);
				}
			}else if(file.isFile()){
				file.delete(); 
			}
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getStartdate() {
		return this.startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getEnddate() {
		return this.enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public boolean isIsstatus() {
		return this.isstatus;
	}

	public void setIsstatus(boolean isstatus) {
		this.isstatus = isstatus;
	}

	public boolean isIsmem() {
		return this.ismem;
	}

	public void setIsmem(boolean ismem) {
		this.ismem = ismem;
	}

	public boolean isIssql() {
		return this.issql;
	}

	public void setIssql(boolean issql) {
		this.issql = issql;
	}

	public boolean isIsthread() {
		return this.isthread;
	}

	public void setIsthread(boolean isthread) {
		this.isthread = isthread;
	}

	public boolean isIsjavacore() {
		return this.isjavacore;
	}

	public void setIsjavacore(boolean isjavacore) {
		this.isjavacore = isjavacore;
	}

	public boolean isIsresinconf() {
		return this.isresinconf;
	}

	public void setIsresinconf(boolean isresinconf) {
		this.isresinconf = isresinconf;
	}

	/**
	 * Returned as float, so very large byte counts lose precision.
	 */
	public float getFilenamezipsize() {
		return this.filenamezipsize;
	}

	public void setFilenamezipsize(float filenamezipsize) {
		this.filenamezipsize = filenamezipsize;
	}

	/**
	 * Returns the live map, not a copy, or null before getLogs has run.
	 */
	public Map getFileMap() {
		return this.fileMap;
	}

	public boolean isIswarning() {
		return this.iswarning;
	}

	public void setIswarning(boolean iswarning) {
		this.iswarning = iswarning;
	}

	public boolean isIsconn() {
		return this.isconn;
	}

	public void setIsconn(boolean isconn) {
		this.isconn = isconn;
	}

}
