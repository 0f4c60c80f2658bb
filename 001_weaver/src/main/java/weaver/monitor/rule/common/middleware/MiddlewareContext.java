/*
 * Static facade that resolves three middleware implementations from the configured types in
 * PlatformConfigHelper: one main, one for services and one for the robot. Nearly every method
 * forwards to one of the three. Some methods also clean up the returned path, and the license
 * check adds a fallback copy of a default license file. The class also probes a remote host's CPU
 * architecture and OS release through shell commands, retrying and then falling back to local
 * values.
 */
package weaver.monitor.rule.common.middleware;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.MidType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.middleware.impl.AASV9;
import weaver.monitor.rule.common.middleware.impl.Apusic;
import weaver.monitor.rule.common.middleware.impl.ApusicCloud;
import weaver.monitor.rule.common.middleware.impl.Bes;
import weaver.monitor.rule.common.middleware.impl.Bes955;
import weaver.monitor.rule.common.middleware.impl.Bes955Cloud;
import weaver.monitor.rule.common.middleware.impl.InforSuiteV10;
import weaver.monitor.rule.common.middleware.impl.InforSuiteV10Cloud;
import weaver.monitor.rule.common.middleware.impl.PAS;
import weaver.monitor.rule.common.middleware.impl.TAS;
import weaver.monitor.rule.common.middleware.impl.Tomcat;
import weaver.monitor.rule.common.middleware.impl.TongWeb7;
import weaver.monitor.rule.common.middleware.impl.TongWeb7Cloud;
import weaver.monitor.rule.common.middleware.impl.TongWeb8;
import weaver.monitor.rule.common.middleware.impl.TongWeb8Cloud;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class MiddlewareContext {
	/**
	 * All three instances are chosen once, when this class initializes, so later changes to the
	 * configured types are not seen by this class.
	 */
	static Middleware middleware = getMiddlewarebymidtype(PlatformConfigHelper.midTypeEnum);
	static Middleware Servicesmiddleware = getMiddlewarebymidtype(PlatformConfigHelper.ServicesMidTypeEnum);
	static Middleware robotmiddleware = getMiddlewarebymidtype(PlatformConfigHelper.robotmidTypeEnum);

	/**
	 * Builds a new implementation for each call. Any type without its own case falls back to
	 * Tomcat, and a null midType throws NullPointerException at the switch.
	 */
	public static Middleware getMiddlewarebymidtype(MidType midType) {
		Middleware instance;
		
		switch (midType) {
		case TONGWEB:
			instance = new TongWeb7();
			break;
		case TONGWEB8:
			instance = new TongWeb8();
			break;
		case APUSIC:
			instance = new Apusic();
			break;
		case BES:
			instance = new Bes();
			break;
		case BES955:
			instance = new Bes955();
			break;
		case InforSuiteV10:
			instance = new InforSuiteV10();
			break;
		case TONGWEBCloud:
			instance = new TongWeb7Cloud();
			break;
		case BES955Cloud:
			instance = new Bes955Cloud();
			break;
		case APUSICCloud:
			instance= new ApusicCloud();
			break;
		case InforSuiteV10Cloud:
			instance = new InforSuiteV10Cloud();
			break;
		case TONGWEB8Cloud:
			instance = new TongWeb8Cloud();
			break;
		case PAS:
			instance = new PAS();
			break;
		case AAS:
			instance = new AASV9();
			break;
		case TAS:
			instance = new TAS();
			break;
		default:
			instance = new Tomcat();
			break;
		}
		return instance;
	}
	
	public static Boolean sendServiceFile(String ip) {
		return middleware.sendServiceFile(ip);
	}
	
	/**
	 * The returned value is always the services implementation's original check result. The
	 * fallback copy only runs when that result is blank and the services middleware is not Tomcat.
	 * It copies the first entry listed in the license file's directory over the license path, and
	 * that first entry depends on the file system's listing order.
	 */
	public static String checkLicense(String ip, String path) {
		// 检查授权
		String s = Servicesmiddleware.checkLicense(ip, path);

		try {
			// 授权不正确、且不是tomcat
			if (StringUtils.isBlank(s) && !PlatformConfigHelper.isServicesTomcat()) {
				// 获取授权文件路径
				String licensePath = getLicensePath();
				// For a bare file name, getParent() returns null and this throws. The catch below
				// logs the exception.
				String licDir = Paths.get(licensePath).getParent().toString();
				File file = new File(licDir);
				// listFiles returns null when the path is not a readable directory, so null and
				// empty both lead to the "no file found" log.
				File[] excelFiles = file.listFiles();
				if ( excelFiles != null && excelFiles.length !=0) {
					//拷贝并重命名授权文件
					XcUtils.copyFileAndRename(excelFiles[0].getAbsolutePath(), licensePath);
				}else {
					LogUtil.writeLog("pushLicense","","中间件默认授权拷贝异常，没有找到文件");
				}
			}
		}catch (Exception e){
			LogUtil.writeLog("pushLicense","","中间件默认授权拷贝异常"+XcUtils.getExceptionString(e));
		}
		return s;
	}

	public static void SaveServiceFile(String path, MachineInfo machineInfo, String servicename) {
		middleware.SaveServiceFile(path, machineInfo, servicename);
	}
	
	public static void SaveServiceFile(MachineInfo machineInfo, String Content, String servicename) {
		middleware.SaveServiceFile(machineInfo, Content, servicename);
	}
	
	public static String getRobotPkgName() {
		return robotmiddleware.getRobotPkgName();
	}
	
	/**
	 * Protected, so only this package and subclasses can start, stop or restart through the main
	 * instance.
	 */
	protected static String startByService(String ip) {
		
		return middleware.startByService(ip);
	}

	protected static String stopByService(String ip) {
		
		return middleware.stopByService(ip);
	}

	public static String getServerJvm(String ip, String serverName, String key) {
		return Servicesmiddleware.getServerJvm(ip, serverName, key);
	}

	public static List<String> getServerJvms(String ip, String serverName) {
		return Servicesmiddleware.getServerJvms(ip, serverName);
	}

	protected static String restartByService(String ip) {
		
		return middleware.restartByService(ip);
	}
	
	public static String getRobotDomainPath(String midPath) {
		return robotmiddleware.getRobotDomainPath(midPath);
	}
	
	public static String getLicensePath() {
		return Servicesmiddleware.getLicensePath();
	}

	/**
	 * A remote date command runs first. Its output is discarded and any failure is only logged.
	 * Any expiry value other than the four sentinel strings is reformatted, and a blank result
	 * becomes "err". The code assumes the implementation returns a non-null LicenseInfo.
	 */
	public static LicenseInfo getMidLicenseInfo(String ip) {
		try {
			XcShellUtils.doLinuxShellRemote(ip, "date");
		}catch (Exception e){
			LogUtil.writeLog("midLicense","","getMidLicenseInfo "+XcUtils.getExceptionString(e));
		}
		LicenseInfo midLicenseInfo = middleware.getMidLicenseInfo(ip);
		String expiryDate = midLicenseInfo.getExpiryDate();
		if(StringUtils.equals(expiryDate,"永久")||StringUtils.equals(expiryDate,"-1")
				||StringUtils.equals(expiryDate,"never")||StringUtils.equals(expiryDate,"err")){
			return midLicenseInfo;
		}else {
			midLicenseInfo.setExpiryDate(XcUtils.formatDate(midLicenseInfo.getExpiryDate()));
			if(StringUtils.isBlank(midLicenseInfo.getExpiryDate())){
				midLicenseInfo.setExpiryDate("err");
			}
			return midLicenseInfo;
		}
	}

	/**
	 * Tries the patterns in order, and the first successful parse is returned as yyyy-MM-dd. A
	 * date-time string fails the first two patterns and is cut to its date by the third. If
	 * nothing parses, the input comes back unchanged. A null input throws inside each parse, is
	 * logged three times and is returned as null.
	 */
	public static String formatDate(String dateStr){
		//循环格式
		List<String> possibleFormats = Arrays.asList("yyyyMMdd", "yyyy-MM-dd","yyyy-MM-dd HH:mm:ss");

		for (String format : possibleFormats) {
			try {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
				LocalDate localDate;
				// The time-bearing pattern must be parsed as LocalDateTime, because
				// LocalDate.parse fails on text with extra time fields.
				if (format.contains("HH:mm:ss")) {
					LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
					localDate = localDateTime.toLocalDate();
				} else {
					localDate = LocalDate.parse(dateStr, formatter);
				}
				// 成功解析，输出标准日期格式 yyyy-MM-dd
				DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
				return localDate.format(outputFormatter);
			}catch (Exception e){
				LogUtil.writeLog("midLicense","","formatDate "+XcUtils.getExceptionString(e));
			}
		}
		return dateStr;
	}

	/**
	 * Runs the same discarded date warm-up as the single-license lookup, but returns the list
	 * without any date reformatting.
	 */
	public static List<LicenseInfo> getMidLicenseInfoList(String ip) {
		try {
			XcShellUtils.doLinuxShellRemote(ip, "date");
		}catch (Exception e){
			LogUtil.writeLog("midLicense","","getMidLicenseInfo "+XcUtils.getExceptionString(e));
		}
		return middleware.getMidLicenseInfoList(ip);
	}
	
	public static String getLicensePathByIp(String ip) {
		return middleware.getLicensePathByIp(ip);
	}

	public static String getrobotLicensePathByIp(String ip) {
		return robotmiddleware.getLicensePathByIp(ip);
	}
	
	public static Map<String,Object>  startRobot(String ip, String monitorDir) {
		return robotmiddleware.startRobot(ip, monitorDir);
	}
	
	public static String getDomainConfPath(String domainPath) {
		return Servicesmiddleware.getDomainConfPath(domainPath);
	}
		
	public static String getJvmConfPath(String domainPath) {
		String jvmConfPath = Servicesmiddleware.getJvmConfPath(domainPath);
		// The result is cleaned by beautyPath, so a null from the implementation throws here.
		return beautyPath(jvmConfPath);
	}
	
	public static String getLicensePathInMiddleware(String midPath) {
		String licensePathInMiddleware = middleware.getLicensePathInMiddleware(midPath);
		return beautyPath(licensePathInMiddleware);
	}

	public static String getrobotLicensePathInMiddleware(String midPath) {
		String licensePathInMiddleware = robotmiddleware.getLicensePathInMiddleware(midPath);
		return beautyPath(licensePathInMiddleware);
	}

	public static String getDomainDirFragment() {
		return middleware.getDomainDirFragment();
	}

	public static String getMiddlewarePkgName() {
		return Servicesmiddleware.getMiddlewarePkgName();
	}

	public static String getMiddlewarePkgPath() {
		return Servicesmiddleware.getMiddlewarePkgPath();
	}
	
	public static String getInstallSh(String ip) {
		return Servicesmiddleware.getInstallSh(ip);
	}
	
	public static String getMemUpdateSh(String E10InstallPath, Long memorySize, String packageName) {
		return Servicesmiddleware.getMemUpdateSh(E10InstallPath, memorySize, packageName);
	}

	public static String getMemUpdateSh(String E10InstallPath, Integer xmx, Integer xms,
			String packageName) {
		return Servicesmiddleware.getMemUpdateSh(E10InstallPath, xmx, xms, packageName);
	}

	public static int getAdminPort(String serverPath) {
		return Servicesmiddleware.getAdminPort(serverPath);
	}

	public static String getServerUpdatePortSh(String E10InstallPath, String serverName, Integer port) {
		return Servicesmiddleware.getServerUpdatePortSh(E10InstallPath, serverName, port);
	}

	/**
	 * Synchronized on the class, so concurrent package preparations run one at a time.
	 */
	public static synchronized boolean prepareInstallPacket() {
		return Servicesmiddleware.prepareInstallPacket();
	}

	public static boolean restartRobot(String ip) {
		return middleware.restartRobot(ip);
	}

	public static void restartEmonitor() {
		middleware.restartEmonitor();
	}

	public static String getDockerE10MicroTemplate(String serverName) {
		return Servicesmiddleware.getDockerE10MicroTemplate( serverName);
	}

	public static String getDockerRunShTemplate(String serverName) {
		return Servicesmiddleware.getDockerRunShTemplate(serverName);
	}

	public static String getDockerFileTemplate(String serverName, List<String> specialImage) {
		return Servicesmiddleware.getDockerFileTemplate(serverName, specialImage);
	}

	public static String getDockerE10MicroPath(String serverName) {
		return Servicesmiddleware.getDockerE10MicroPath(serverName);
	}

	public static String getDockerRunShPath(String serverName) {
		return Servicesmiddleware.getDockerRunShPath(serverName);
	}

	public static String getDockerFilePath(String serverName) {
		return Servicesmiddleware.getDockerFilePath(serverName);
	}
	
	/**
	 * On Tomcat or the robot-fwcn setup, monitorDir is used as it is. Otherwise the robot
	 * implementation maps it to its domain path.
	 */
	public static String transToRobotDomainsPath(String monitorDir) {
		String realRobotPath = monitorDir;
		if(PlatformConfigHelper.isTomcat()||PlatformConfigHelper.isRobotFwcn()) {
			realRobotPath=monitorDir;
		}else {
			realRobotPath = getRobotDomainPath(monitorDir);
		}
		return beautyPath(realRobotPath);
	}


	/**
	 * Paths.get parses with the default file system. This collapses repeated separators, drops a
	 * trailing one, and on Windows turns forward slashes into backslashes. A ".." segment is not
	 * resolved, and a null path throws.
	 */
	protected static String beautyPath(String path) {
		
		return Paths.get(path).toString();
	}

	public static String getMonitorLogPath() {
		return beautyPath(middleware.getMonitorLogPath());
	}

	public static String getRobotLogPath(String machineId) {
		return beautyPath(robotmiddleware.getRobotLogPath(machineId));
	}

	public static String getCmdSignal() {
		// Taken from the configured services type itself rather than from the implementation
		// instance.
		return PlatformConfigHelper.ServicesMidTypeEnum.getCmdSignal();
	}

	/**
	 * Static on Middleware, so the result does not depend on which implementation is configured.
	 */
	public static String getRobotStartSh() {
		return Middleware.getRobotStartSh();
	}

	public static String getRobotStopSh() {
		return Middleware.getRobotStopSh();
	}

	public static String getServerStartSh() {
		return Middleware.getServerStartSh();
	}

	public static String getServerCreateJvmSh(String E10InstallPath, String serverName, String jvm) {
		return Servicesmiddleware.getServerCreateJvmSh(E10InstallPath, serverName, jvm);
	}

	public static String  getServerDelJvmSh(String E10InstallPath, String serverName, String jvm) {
		return Servicesmiddleware.getServerDelJvmSh(E10InstallPath, serverName, jvm);
	}

	/**
	 * Up to three rounds with no pause between them. Each round concatenates the root and non-root
	 * output of the remote arch command, then checks aarch64 before x86_64 and loongarch64. The
	 * first recognized name wins.
	 */
	public static String getArch(String ip) {
		for(int i=0;i<3;i++) {
			String arch = XcShellUtils.doLinuxShellRemote_Root(ip, "arch");
			arch = arch + XcShellUtils.doLinuxShellRemote(ip, "arch");
			if(StringUtils.isNotEmpty(arch)&&(arch.contains("aarch64")||arch.contains("x86_64")||arch.contains("loongarch64"))) {
				if (arch.contains("aarch64")) { // 检测到 aarch64，判定为 ARM 架构
					return "aarch64";
				}else if (arch.contains("x86_64")) { // 检测到 x86_64，判定为 x86 架构
					return "x86_64";
				}else if (arch.contains("loongarch64")){
					return "loongarch64";
				}
			}
		}
		// 获取当前系统的架构
		String architecture = System.getProperty("os.arch");
		// 判断是否是 ARM 架构
		if (architecture.equals("aarch64")) {
			return "aarch64";
		}
		// 判断是否是loongarch架构
		else if (architecture.equals("loongarch64")) {
			return "loongarch64";
		}
		else {
			return "x86_64";
		}
	}
	
	/**
	 * Up to three remote attempts, sleeping one second after each empty result, then one final
	 * local root command. An interruption is printed and the loop goes on.
	 */
	public static String getOsRelease(String ip) {
		for(int i=0;i<3;i++) {
			String osrelease = XcShellUtils.doLinuxShellRemote_Root(ip, "cat /etc/os-release"); 
			if(StringUtils.isNotEmpty(osrelease)) return osrelease;
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return XcShellUtils.doLinuxShellLocal_Root(ip, "cat /etc/os-release");
	}

	/**
	 * Each check calls getArch again, which can mean up to six remote commands per call.
	 */
	public static boolean isLoongarch64(String ip) {
		String arch = getArch(ip);
		return arch.contains("loongarch64");
	}

	public static boolean isArm(String ip) {
		String arch = getArch(ip);
		return arch.contains("aarch64");
	}

	public static boolean isX86(String ip) {
		String arch = getArch(ip);
		return arch.contains("x86_64");
	}

	/**
	 * The OS release is read once without retry and is assumed non-null. isX86 runs first, so the
	 * architecture probe happens even on hosts that are not Kylin.
	 */
	public static boolean isKylin_x86_64(String ip) {
		String os_release = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release");
		return isX86(ip) && os_release.toLowerCase().contains("kylin");
	}

	public static boolean isKylin_arm(String ip) {
		String os_release = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release");
		return isArm(ip) && os_release.toLowerCase().contains("kylin");
	}

	/**
	 * The match is a case-insensitive search for "kylin" anywhere in the os-release text.
	 */
	public static boolean isKylin(String ip) {
		String os_release = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release");
		return os_release.toLowerCase().contains("kylin");
	}
}
