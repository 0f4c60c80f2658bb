/*
 * Works out, from the JVM's system properties, which driver archive fits this host's OS and CPU
 * architecture and where its jar and native-library files belong. It then either unpacks and
 * distributes those files, or streams the archive to an HTTP response. getOSInfo builds the
 * SapDriverSysInfo that both install and download read. install hands it to unzipAndUpload, which
 * unpacks the archive, picks out files by name, and sends them to every server registered under
 * two ESB service names. Servers whose machine is the master monitor get the files by local copy;
 * all others get them by HTTP upload.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.response.SapDriverSysInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * SAP 驱动安装
 *
 */
public class SapDriverService {

	protected final Logger log =Logger.getLogger(SapDriverService.class);
	
	/**
	 * The name lists are single strings joined by "、", and unzipAndUpload tests them with
	 * String.contains. A file therefore counts when its name is a substring of the list:
	 * "sapjco3.jar" matches, "sapjco4.jar" does not.
	 */
	public static final String SAPJCO_JAR_SAPJCO_3_JAR = "sapjco.jar、sapjco3.jar";
	public static final String WINDOWS = "windows";
	public static final String DLL_FILE_NAME = "librfc32.dll、sapjcorfc.dll、sapjco3.dll";
	public static final String WINDOWS_SYSTEM_32 = "C:\\Windows\\System32";
	public static final String SO_FILE_NAME = "librfccm.so、libsapjcorfc.so、libsapjco3.so";
	/**
	 * Both OS branches use this as the jar target and the delete path. It is appended to each
	 * server's install directory, so a server dir "/opt/app" gives
	 * "/opt/app/webapps/ROOT/WEB-INF/lib/".
	 */
	public static final String LINUX_JAR_LIB = "/webapps/ROOT/WEB-INF/lib/";
	
	//驱动文件压缩包路径
	public static String  INTEGRATION_SAP_LIB1 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"Linux amd64.zip"; 
	/**
	 * All archives sit in one sap-driver directory under the monitor root, and getOSInfo chooses
	 * exactly one of them as the download path.
	 */
	public static String  INTEGRATION_SAP_LIB2 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"Linux ia64.zip"; 
	public static String  INTEGRATION_SAP_LIB3 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"sapjco21P_10-20007302.zip";
	public static String  INTEGRATION_SAP_LIB4 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"Linux 32.zip"; 
	/**
	 * This RPM is only exposed as the libstdc path on Linux; unzipAndUpload unpacks the download
	 * path, never this file.
	 */
	public static String  INTEGRATION_SAP_LIB5 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"compat-libstdc++-33-3.2.3-69.el6.x86_64.rpm";
	public static String  INTEGRATION_SAP_LIB6 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"window amd64.zip"; 
	public static String  INTEGRATION_SAP_LIB7 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"sapjco21P_10-20007306.zip";
	public static String  INTEGRATION_SAP_LIB8 = AnsibleConfig.E_MONITOR_ROOT_PATH +File.separator +"sap-driver"+ File.separator +"windows 32bit.zip";
	
	/**
	 * 获取当前服务器 系统信息
	 */
	public SapDriverSysInfo getOSInfo() {
		// The values come from the JVM running this monitor process, so the chosen archive and
		// paths describe this host, not the servers that later receive the files.
		Properties props = System.getProperties();
		String arch = props.getProperty("os.arch");//操作系统框架

		String name = props.getProperty("os.name");//操作系统的名称
		String osVersion = props.getProperty("os.version");//操作系统的版本
		String javapath = props.getProperty("java.home");//jdk的路径
		String version = props.getProperty("java.version");//jdk的版本
		String jdkBit = props.getProperty("sun.arch.data.model");
		SapDriverSysInfo bean = null;
		// 文件初始值定义
		String   dllPath		=	"";			//dll文件存放路径
		String 	 oaJarPath		=	"";			//jar包存放路径
		String 	 dllFileName	= 	"";			//dll文件名称
		String   jarName		=	"";			//jar包名称
		String   delJarName		=	"";		    //指定删除的 jar名称
		String   delJarPath		=	"";			//指定删除的 文件路径
		String 	 downloadFileName = "";		//下载文件名称
		String 	 downloadFileUrl = "";			//下载文件URL
		String   libstdcFilePath = "";
		String   libstdcFileCMD = "";
				
		jarName = SAPJCO_JAR_SAPJCO_3_JAR;
		delJarName = SAPJCO_JAR_SAPJCO_3_JAR;
		
		//windows
		if (name.toLowerCase().startsWith(WINDOWS)) {
			
			dllFileName = DLL_FILE_NAME;
			dllPath = WINDOWS_SYSTEM_32;
			
			oaJarPath = LINUX_JAR_LIB;
			delJarPath = LINUX_JAR_LIB;
			
			// The architecture checks run in order: "amd64" gets the 64-bit archive, "ia64" the
			// IA-64 one, and anything else, such as "x86", falls to the 32-bit archive.
			if(arch.toLowerCase().contains("amd64")){
				downloadFileName = "Windows 64bit sapjco-ntamd64";
				downloadFileUrl = INTEGRATION_SAP_LIB6;
			}else if(arch.toLowerCase().contains("ia64")){
				downloadFileName = "Windows 64bit sapjco-ntia64";
				downloadFileUrl = INTEGRATION_SAP_LIB7;
			}else{
				downloadFileName = "Windows 32bit";
				downloadFileUrl = INTEGRATION_SAP_LIB8;
			}
			
		}else if(name.toLowerCase().startsWith("linux")){
			dllFileName = SO_FILE_NAME;
			oaJarPath = LINUX_JAR_LIB;
			delJarPath = LINUX_JAR_LIB;
			
			// linux 系统
			if(version.contains("1.6")){
				if(arch.toLowerCase().contains("ppc64"))
					dllPath = javapath + "/lib/ppc64";
				else 
					dllPath = javapath + "/lib/amd64";
			}else if(version.contains("1.7") || version.contains("1.8")){
				dllPath = "/usr/lib64";
			}
			

			// A 64-bit x86 Linux JVM reports os.arch as "amd64", so it lands here. ppc64 is tested
			// only after amd64 and ia64, and any remaining value, such as "i386", falls to the
			// 32-bit archive.
			if(arch.toLowerCase().contains("amd64")){
				downloadFileName = "Linux on x86_64 64bit";
				downloadFileUrl = INTEGRATION_SAP_LIB1;
 
			}else if(arch.toLowerCase().contains("ia64")){
				downloadFileName = "Linux on IA-64 64bit";
				downloadFileUrl = INTEGRATION_SAP_LIB2; 
			}else if(arch.toLowerCase().contains("ppc64")){
				downloadFileName = "Linux on PPC-64 64bit";
				downloadFileUrl = INTEGRATION_SAP_LIB3;  
			}else{
				downloadFileName = "Linux on IA32 32bit";
				downloadFileUrl = INTEGRATION_SAP_LIB4;
			} 

			//new compat-libstdc++ RPM package
			libstdcFilePath = INTEGRATION_SAP_LIB5;
			// This is HTML text meant to be returned, not run: nothing in this class executes it.
			// With dllPath "/usr/lib64" it reads "cd /usr/lib64", then a line break, then the rpm
			// -ivh command.
			libstdcFileCMD = "<div>cd " + dllPath +"<br/>";
			libstdcFileCMD +="rpm -ivh "+ "compat-libstdc++-33-3.2.3-69.el6.x86_64.rpm</div>";
			
		}

		// For example, "Linux 3.10.0 amd64" for the OS and "jdk1.8.0_202 64" for the JDK, the last
		// part being the data model bit count.
		String osInfo = name +" "+osVersion+" "+arch;
		String jdkInfo = "jdk"+version+" "+jdkBit;
 
		bean = new SapDriverSysInfo();
		bean.setName(name);
		bean.setOsinfo(osInfo);
		bean.setJdkInfo(jdkInfo);
		bean.setJarPath(oaJarPath);
		bean.setDllFileName(dllFileName);
		bean.setDllPath(dllPath);
		bean.setJarName(jarName);
		bean.setDelFileName(delJarName);
		bean.setDelFilePath(delJarPath);
		bean.setDownloadFileName(downloadFileName);
		bean.setDownloadFilePath(downloadFileUrl);
		bean.setLibstdcFilePath(libstdcFilePath);
		bean.setLibstdcFileCMD(libstdcFileCMD);
		
		return bean;
	}


	/**
	 * 安装 sap jar , dll
	 *
	 * 安装
	 *   1. 获取当前系统 相关信息 ( 操作系统，jdk)
	 *   2. 解压 sap 驱动文件
	 *   3. 驱动 文件安装（本机复制，远程上传）
	 */
	public Boolean install() {

		// unzipAndUpload logs its own exceptions and rethrows them, so a failed unzip, missing
		// directory or failed copy also gives a false result.
		try{
			// 1.获取系统信息
			SapDriverSysInfo osInfo = this.getOSInfo();

			log.info("current os info : {}",osInfo);

			this.unzipAndUpload(osInfo);

		}catch (Exception e){
			log.error(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 解压 zip , 分发 jar, dll
	 * @param sysInfo 系统信息
	 */
	private void unzipAndUpload(SapDriverSysInfo sysInfo){
		try{
			// 1. 解压 指定文件到 指定目录
			String sourceFilePath = sysInfo.getDownloadFilePath();
			File sourceFile = new File(sourceFilePath);
			String localTempPath = UtilFile.subDirPath(sourceFilePath) + File.separator +"sapDriver" ;

			log.info("try to unzip sap driver source: {} , target : {}",sourceFilePath,localTempPath);

			File destDir = new File(localTempPath);
			ZipUtils.unpack(sourceFile,destDir);

			// The unpacked tree is opened up recursively through UtilShell with a 180000 ms (three
			// minute) timeout. The reply is only logged, and the flow continues whatever it says.
			List<String> cmdParam = new ArrayList<>();
			cmdParam.add("chmod");
			cmdParam.add("777");
			cmdParam.add(localTempPath);
			cmdParam.add("-R");

			String response = UtilShell.getInstance().doLinuxShell(cmdParam, null,
					System.lineSeparator(), 180000L,
					"chmodSap");

			log.info("sap driver unzip done , response : {}",response);

			// The exception thrown here is caught by the outer catch, logged and rethrown.
			if(!destDir.exists()){
				log.info("指定目录下，不存在驱动文件");
				throw new Exception(localTempPath +"所指文件不存在");
			}

			List<String> jarFiles = new ArrayList<>();
			List<String> dllFiles = new ArrayList<>();
			// The flag lets every server be tried after one copy fails; the failure is raised only
			// once both service lists have been processed.
			boolean copyFailed = false;
			// 2. 解析 sap 驱动
			List<File> fileList = FileUtil.loopFiles(localTempPath);
			for(File file : fileList){
				if(file.isFile()){
					// 2.1. 获取 文件完整路径  或者  文件名称
					String fileName = file.getName();
					String absolutePath = file.getAbsolutePath();
					// 2.2. 判断文件名称是在 jar名称列表中，或者 dll 名称列表中
					boolean jarFile = sysInfo.getJarName().contains(fileName);
					if(jarFile){
						jarFiles.add(absolutePath);
					}

					boolean dllFile = sysInfo.getDllFileName().contains(fileName);
					if(dllFile){
						dllFiles.add(absolutePath);
					}
				}

			}

			// 3. 进行 远程 上传安装
			//3.1 获取weaver-esb-server-service相关的服务器信息
			String esbServerService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-server-service");
			List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbServerService);
			// An empty server list is only logged, so install can return true even though nothing
			// was copied or uploaded.
			if(CollectionUtils.isNotEmpty(serverInfoList)){
				for(ServerInfo serverInfo : serverInfoList){
					log.info("current weaver-esb-server-service server info : {}",serverInfo);
					String serverPath = serverInfo.getServerDir();
					try{
						//判断是否为 主 monitor
						boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
						if(masterMonitor){
							for(String jarFile:jarFiles) {
								// Jars go under the server's own install directory, while native
								// libraries go to the absolute dllPath from getOSInfo. The false
								// argument is Hutool's override flag, so an existing file at the
								// target is not replaced.
								FileUtil.copy(jarFile,serverPath+sysInfo.getJarPath(),false);
								log.info("sap copy jar: {} to : {}, result : {}",jarFile,serverPath+sysInfo.getJarPath());
							}
							for(String dllFile:dllFiles){
								FileUtil.copy(dllFile,sysInfo.getDllPath(),false);
								log.info("sap copy dll: {} to : {}, result : {}",dllFile,sysInfo.getDllPath());
							}
						}else{
							// The target directory and local file paths go to
							// HttpClient.postUpdateSecurity. Its result string is only logged, and
							// both uploads are sent even when a list is empty.
							String jarUploadResult = HttpClient.postUpdateSecurity(
									serverInfo.getMachineInfo().getIp(),
									false,
									serverPath + sysInfo.getJarPath(),
									jarFiles);
							log.info("sap jars : {} upload : {}, result : {}",jarFiles, serverPath + sysInfo.getJarPath(),jarUploadResult);

							String driverUploadResult = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(),
									false,
									sysInfo.getDllPath(), dllFiles);
							log.info("sap drivers : {} upload : {}, result : {}",dllFiles, sysInfo.getDllPath(),driverUploadResult);

						}
					}catch (IORuntimeException e){
						log.error(e.getMessage(),e);
						copyFailed = true;
					}
				}
			}else  {
				log.info("get weaver-esb-server-service server info is empty");
			}


			//3.2 获取weaver-esb-setting-service相关的服务器信息
			String esbSettingService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-setting-service");
			List<ServerInfo> settingServerInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbSettingService);
			if(CollectionUtils.isNotEmpty(settingServerInfoList)){
				for(ServerInfo serverInfo : settingServerInfoList){
					String serverPath = serverInfo.getServerDir();
					log.info("current weaver-esb-setting-service server info : {}",serverInfo);
					try{
						//判断是否为 主 monitor
						boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
						if(masterMonitor){
							for(String jarFile:jarFiles) {
								FileUtil.copy(jarFile,serverPath+sysInfo.getJarPath(),false);
								log.info("sap copy jar: {} to : {}, result : {}",jarFile,serverPath+sysInfo.getJarPath());
							}
							for(String dllFile:dllFiles){
								FileUtil.copy(dllFile,sysInfo.getDllPath(),false);
								log.info("sap copy dll: {} to : {}, result : {}",dllFile,sysInfo.getDllPath());
							}
						}else{
							String jarUploadResult = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(),
									false,
									serverPath + sysInfo.getJarPath(), jarFiles);
							log.info("sap jars : {} upload : {}, result : {}",jarFiles, serverPath + sysInfo.getJarPath(),jarUploadResult);

							String driverUploadResult = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(),
									false,
									sysInfo.getDllPath(), dllFiles);
							log.info("sap drivers : {} upload : {}, result : {}",dllFiles, sysInfo.getDllPath(),driverUploadResult);

						}
					}catch (IORuntimeException e){
						log.error(e.getMessage(),e);
						copyFailed = true;
					}
				}
			}else  {
				log.info("get weaver-esb-setting-service server info is empty");
			}


			if(copyFailed){
				throw new Exception("sap driver copy or upload failed");
			}
		}catch (Exception e){
			log.error(e.getMessage(),e);
			// Wrapping the exception lets install catch it and turn it into a false result.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * sap 驱动文件 下载
	 */
	public Boolean download(HttpServletResponse response) {
		// 根据系统 信息 获取下载 文件路径,  调用  weaver.monitor.rule.common.util.FileUtil 方法下载文件
		SapDriverSysInfo osInfo = this.getOSInfo();
		// The archive path comes from the same OS detection as install, so it is empty on an OS
		// that neither branch of getOSInfo recognises. The method returns true whatever the
		// download does.
		String downloadFilePath = osInfo.getDownloadFilePath();

		log.info("sap driver download path : {}",downloadFilePath);

		weaver.monitor.rule.common.util.FileUtil.download(downloadFilePath,response);
		return true;
	}

}
