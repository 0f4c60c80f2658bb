/*
 * Starts polling file-change monitoring of each local server's webapps/ROOT/WEB-INF tree on
 * non-Windows hosts. It first copies two native libraries into the JDK bin directory and checks
 * the watchFlag property. It then collects every subdirectory and attaches one observer with a
 * MyFileListener per directory to one 20-second FileAlterationMonitor per server. The shared
 * static state is the list of started monitors (runtimeAlterationList), the ids of the threads
 * their factory created (runtomeFileMonitorThreadList), and distinctWatchFlag. killThread tears
 * down all three so that watchFileChange can start again.
 */
package weaver.monitor.netty.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.ThreadUtils;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;

public  class WatchFileChangeUtil {
	
	private static Logger logger = LogManager.getLogger(WatchFileChangeUtil.class.getName());
	
	
	/**
	 * true 表示默认开启文件变动监控
	 */
	public static boolean watchFlag(){
		try {
			String watchFlag = (String)UtilProperties.getInstance().get("weaver.monitor.robot.watchFlag");
			// Only the exact, case-sensitive value "false" disables watching; "False", "no", a
			// missing key or an empty value all keep the default true.
			if(null != watchFlag && watchFlag.length()>0 && "false".equals(watchFlag)){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			// A failure while reading the properties also falls back to watching enabled.
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * 实时记录在跑的线程信息情况
	 */
	public static Set<Long> runtomeFileMonitorThreadList = new HashSet<>();
	/**
	 * Works in two passes: each recorded thread id goes to ThreadUtils.killThread, then each
	 * recorded monitor is stopped, and both collections are emptied.
	 */
	public static void killThread(){
		if(runtomeFileMonitorThreadList.size()>0){
			Iterator<Long> iLong = runtomeFileMonitorThreadList.iterator();
			while(iLong.hasNext()){
				long threadId = iLong.next();
				ThreadUtils.killThread(threadId);
			}
			runtomeFileMonitorThreadList.clear();
		}
		
		// stop() declares a checked Exception, so the loop sits in a try; if one stop throws, the
		// monitors after it are neither stopped nor removed from the list.
		try {
			if(runtimeAlterationList.size()>0){
				Iterator<FileAlterationMonitor> iAMonitor =  runtimeAlterationList.iterator();
				while(iAMonitor.hasNext()){
					FileAlterationMonitor monitor = iAMonitor.next();
					monitor.stop();
				}
				runtimeAlterationList.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("停止文件监控进程stop排除异常:"+e.toString());
		}
		// Reset even when the stop loop failed, so a later watchFileChange call is not blocked by
		// the early-return check on this flag.
		distinctWatchFlag = false;
	}
	
	/**
	 * Returns the start directory and every directory below it as absolute paths, depth-first in
	 * listFiles order; a missing path or a plain file gives an empty list.
	 */
	public static List<String> getDirPath(String dirPath){
		List<String> dirpathList = new ArrayList<String>();
		recursionGetDir(dirPath, dirpathList);
		return dirpathList;
	}
	
	private static void recursionGetDir(String dirPath,List<String> listPath){
		File fileEnter = new File(dirPath);
		if(null != fileEnter && fileEnter.exists()){
			if(fileEnter.isDirectory()){
				// A directory whose absolute path contains classes/commondb, classes/data or
				// sqlupgrade is left out. Its children carry the same segment, so they are left
				// out too, although they are still walked.
				if(!(fileEnter.getAbsolutePath().contains("classes"+File.separator+"commondb")
						|| fileEnter.getAbsolutePath().contains("classes"+File.separator+"data")
						|| fileEnter.getAbsolutePath().contains("sqlupgrade"))){
					listPath.add(fileEnter.getAbsolutePath());
				}
				File[] files = fileEnter.listFiles();
				if(null != files && files.length>0){
					for (File file : files) {
						recursionGetDir(file.getAbsolutePath(), listPath);
					}
				}
			}
		}
	}
	
	/**
	 * 记录实时监控信息
	 */
	public static List<FileAlterationMonitor> runtimeAlterationList = new ArrayList<FileAlterationMonitor>();
	private volatile static  boolean distinctWatchFlag = false;
	/**
	 * 因为需要移动到JDK目录，因此需要将jnotify.dll/jnotify_64bit.dll拷贝出来这两个文件
	 */
	public static boolean copyJNotifyDllLib(){
		try {
			// The home path is concatenated with no separator, so it must already end with one for
			// these paths to be valid.
			String jdkPath = HelperRobot.getInstance().getRobotResinHome()+"jdk"+File.separator+"bin";
			String JNotifyDll = HelperRobot.getInstance().getRobotResinHome()+"app"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"jnotify.dll";
			String JNotify64Dll = HelperRobot.getInstance().getRobotResinHome()+"app"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"jnotify_64bit.dll";
			String jdk_dllPath = jdkPath+File.separator+"jnotify.dll";
			String jdk_64bit_dllPath = jdkPath+File.separator+"jnotify_64bit.dll";
			
			// A library is copied with a shell cp only when the jdk/bin copy is absent and the
			// app/WEB-INF/lib source exists. The method returns true whenever nothing throws,
			// whether or not a copy happened.
			if(!new File(jdk_dllPath).exists()){
				logger.info(jdk_dllPath+"文件类库不存在");
				if(new File(JNotifyDll).exists()){
					String copyFileShell = " cp "+JNotifyDll+" "+jdkPath;
					logger.info("开始拷贝:"+copyFileShell);
					UtilShell.doLinuxShellByJava(copyFileShell);
				}
			}else{
				logger.info(jdk_dllPath+"文件类库已存在");
			}
			
			if(!new File(jdk_64bit_dllPath).exists()){
				logger.info(jdk_64bit_dllPath+"文件类库不存在");
				if(new File(JNotify64Dll).exists() ){
					String copyFileShell = " cp "+JNotify64Dll+" "+jdkPath;
					logger.info("开始拷贝:"+copyFileShell);
					UtilShell.doLinuxShellByJava(copyFileShell);
				}
			}else{
				logger.info(jdk_64bit_dllPath+"文件类库已存在");
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 监控实时的文件变动
	 */
	public synchronized static void watchFileChange(String ip){
		// Gates run in order: the host must not be Windows, the library copy must not throw, and
		// watchFlag must be on. Because the method is synchronized on the class, calls run one at
		// a time over the shared lists and flag.
		if(SystemUtils.IS_OS_WINDOWS){
			logger.info("WINDOWS系统不开启文件变动监控");
			return;
		}
		boolean copyFlag = copyJNotifyDllLib();
		if(!copyFlag){
			logger.info("JNotify拷贝类库失败");
			return;
		}
		
		if(!watchFlag()){
			logger.info("weaver.monitor.robot.watchFlag"+"要求不进行文件变动监控");
			return;
		}
		
		if(SystemUtils.IS_OS_WINDOWS){
			logger.info("开启WINDWOS环境的JNotify监控");
			List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);
			if(null != infoList && infoList.size()>=1){
				JNotifyCoreService.closeJNotify();
				for (ServerInfo serverInfo : infoList) {
					logger.info("开始调用了监控:"+ip+"//installPath:"+serverInfo.getInstallPath());
					JNotifyCoreService.addWatchMethod(serverInfo.getInstallPath());
				}
			}else{
				logger.info("获取到本机上的服务数量为空infoList.size:"+(null == infoList ? 0 : infoList.size()));
			}
		}else{
			if(distinctWatchFlag){
				logger.info("已经开始调用了监控:"+ip);
				return;
			}
			// A null or empty ip stops here, before any server lookup.
			if(null != ip && ip.length()>=1){
			}else{
				logger.info("未出入正确的入参ip:"+ip);
				return;
			}
			List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);
			if(null != infoList && infoList.size()>=1){
			}else{
				logger.info("获取到本机上的服务数量为空infoList.size:"+(null == infoList ? 0 : infoList.size()));
				return;
			}
			distinctWatchFlag = true;
			// If monitors and their thread ids are both still recorded from an earlier start, no
			// new monitors are created.
			if((null != runtimeAlterationList && runtimeAlterationList.size()>0) 
					&& (null != runtomeFileMonitorThreadList && runtomeFileMonitorThreadList.size()>0)){
				logger.info("上一次的监控线程还存活，不重复监控启用监控");
				return;
			}
			// Clears partial leftovers, such as monitors recorded without thread ids, before
			// starting. killThread also sets distinctWatchFlag back to false.
			killThread();
			for (ServerInfo serverInfo : infoList) {
				String install_path = serverInfo.getInstallPath();
				// A server whose install path or WEB-INF directory does not exist is skipped with
				// no log.
				if(!new File(install_path).exists()){
					continue;
				}
				String webInfoPath = install_path+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF";
				File webInfo = new File( webInfoPath);
				if(!webInfo.exists()){
					continue;
				}
				logger.info("文件变动监控开始服务名:"+serverInfo.getServerName()+"//监控路径为:"+webInfoPath);
				
				List<String> dirPathList = getDirPath(webInfoPath);
				// The list is empty only when the WEB-INF path itself contains an excluded
				// segment. In that case the whole method returns, and later servers in infoList
				// get no monitor.
				if(null != dirPathList && dirPathList.size()>=1){
				}else{
					return;
				}
				
				// There is one observer per directory, each with its own listener built from the
				// server's id, machine ip and server name.
				FileAlterationObserver[] observerArr = new FileAlterationObserver[dirPathList.size()];
				logger.info("需要监控的目录数量:"+observerArr.length);
				for(int i=0;i<dirPathList.size();i++){
					@SuppressWarnings("deprecation")
					FileAlterationObserver  observer = new FileAlterationObserver(dirPathList.get(i), new FileFilterImpl());
					observer.addListener(new MyFileListener(serverInfo.getId(),serverInfo.getMachineInfo().getIp(),serverInfo.getServerName()));
					observerArr[i] = observer;
				}
				//创建文件监听器，传入监听的观察者和频率（millis）
				FileAlterationMonitor monitor = new FileAlterationMonitor(1000 * 20,observerArr);
				// The monitor polls every 1000 * 20 = 20,000 ms, so a change may take up to about
				// 20 s to be seen. The thread factory is set before start(), because start() is
				// where the monitor creates its thread.
				try {
					//记录实时在跑的轮询线程信息
					monitor.setThreadFactory(r -> {
						// Each polling thread's id is recorded as it is created, so killThread can
						// find it later.
						Thread thread = new Thread(r);
						runtomeFileMonitorThreadList.add(thread.getId());
						return thread;
					});
					// Added before start(), so a monitor whose start throws still stays recorded
					// in the list.
					runtimeAlterationList.add(monitor);
					monitor.start();
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("实时文件变动监控抛出异常:"+e.toString());
				}
			}
		}
	}
}
