/*
 * Packs service install folders into zip archives for system migration and rewrites port settings
 * in service config files before transfer. zipFileByIp works out which services on a host need
 * packing and calls zipMethod once per install path; zipMethod, like the nginx, nacos, jdk17 and
 * config-backup helpers, names an archive under MIGRATION_DIR and hands off to zipForMigration.
 * zipForMigration can switch the source folder for zookeeper and front-end services, then walks
 * the tree with compressFolder, skipping paths that match the prefixes from getExcludePath. The
 * static alreadyPackServer set is shared by all instances, so services packed on one host are
 * skipped on later hosts until setAlreadyPackServer resets it. Archive paths depend on
 * mkdirMigrationDir having created the per-migration folder first, because FileOutputStream does
 * not create parent folders.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 系统迁移zip压缩工具类
 * 
 */
public class ZipFolderService {
	/**
	 * 需要排除的文件夹路径 
	 * @return
	 */
	public String[] getExcludePath(String installPath) {
		// 移除多余的分隔符
		if (installPath.endsWith(File.separator)) {
			// Only one trailing separator is removed, so "/opt/e10/" becomes "/opt/e10" and the
			// prefixes below do not get a doubled separator.
			installPath = installPath.substring(0,installPath.length() - 1);
		}
		// The entries are matched by plain startsWith against absolute paths in contains, so a
		// prefix without a trailing separator also hides siblings that share its start; for
		// example "/opt/e10/ecology" excludes both "ecology202" and "ecologyX".
		String[] arrResult = new String[] { 
				installPath + File.separator + "logs", 
				installPath + File.separator + "bin"+File.separator+ "runtime"+File.separator,
				installPath + File.separator + "bin"+File.separator+ "weaver-editor-service",
				installPath + File.separator + "temp" + File.separator, 
				installPath + File.separator + "data" + File.separator , 
				installPath + File.separator + "docker",
				installPath + File.separator + "mydata",
				installPath + File.separator + "mysql/",
				installPath + File.separator + "mylog",
				installPath + File.separator + "ecology202",
				installPath + File.separator + "ecology",
				installPath + File.separator + "package"+File.separator+ "ansible-e10-front",
				installPath + File.separator + "package"+File.separator+ "ansible-elasticsearch",
				installPath + File.separator + "package"+File.separator+ "ansible-kafka",
				installPath + File.separator + "package"+File.separator+ "ansible-kibana",
				installPath + File.separator + "package"+File.separator+ "ansible-logstash",
				installPath + File.separator + "package"+File.separator+ "ansible-mongodb",
				installPath + File.separator + "package"+File.separator+ "ansible-nacos",
				installPath + File.separator + "package"+File.separator+ "ansible-nginx",
				installPath + File.separator + "package"+File.separator+ "ansible-rabbitmq",
				installPath + File.separator + "package"+File.separator+ "ansible-redis",
				installPath + File.separator + "package"+File.separator+ "ansible-zookeeper",
				installPath + File.separator + "webapps_bak",
				installPath + File.separator + "versionupgrade",
				installPath + File.separator + "weaver-open-gateway.log",
				installPath + File.separator + "weaver-gateway.log",
				installPath + File.separator + "app"+File.separator+ "download",
				installPath + File.separator + "app"+File.separator+ "update",
		};
		// A new array is built on every call, so callers may change the result without affecting
		// later calls.
		return arrResult;
	}
	
	/**
	 * 需要排除的文件夹路径 
	 * @return
	 */
	public static String[] getE10ServerExcludePath(String installPath) {
		// Builds the same prefixes as getExcludePath but is static and does not trim a trailing
		// separator, so installPath is used exactly as given.
		String[] arrResult = new String[] { 
				installPath + File.separator + "logs", 
				installPath + File.separator + "bin"+File.separator+ "runtime"+File.separator,
				installPath + File.separator + "bin"+File.separator+ "weaver-editor-service",
				installPath + File.separator + "temp" + File.separator, 
				installPath + File.separator + "data" + File.separator , 
				installPath + File.separator + "docker",
				installPath + File.separator + "mydata",
				installPath + File.separator + "mysql/",
				installPath + File.separator + "mylog",
				installPath + File.separator + "ecology202",
				installPath + File.separator + "ecology",
				installPath + File.separator + "package"+File.separator+ "ansible-e10-front",
				installPath + File.separator + "package"+File.separator+ "ansible-elasticsearch",
				installPath + File.separator + "package"+File.separator+ "ansible-kafka",
				installPath + File.separator + "package"+File.separator+ "ansible-kibana",
				installPath + File.separator + "package"+File.separator+ "ansible-logstash",
				installPath + File.separator + "package"+File.separator+ "ansible-mongodb",
				installPath + File.separator + "package"+File.separator+ "ansible-nacos",
				installPath + File.separator + "package"+File.separator+ "ansible-nginx",
				installPath + File.separator + "package"+File.separator+ "ansible-rabbitmq",
				installPath + File.separator + "package"+File.separator+ "ansible-redis",
				installPath + File.separator + "package"+File.separator+ "ansible-zookeeper",
				installPath + File.separator + "webapps_bak",
				installPath + File.separator + "versionupgrade",
				installPath + File.separator + "weaver-open-gateway.log",
				installPath + File.separator + "weaver-gateway.log",
				installPath + File.separator + "app"+File.separator+ "download",
				installPath + File.separator + "app"+File.separator+ "update",
		};
		return arrResult;
	}
	
	/**
	 * Zips sourceFolder into zipFilePath using the E10 server exclusion list built from
	 * installPath, and creates the zip's parent folder first; unlike zipForMigration it has no
	 * zookeeper or front-end source switching. It returns false when packing throws, but a failure
	 * while closing the streams escapes as a RuntimeException instead of a boolean.
	 */
	public boolean zipForMigrationByMoveDir(String sourceFolder, String zipFilePath, String installPath) {
		File absFile = new File(zipFilePath);
		// 判断路径是否存在，不存在创建
		try {
			// A failure to create the parent folder is only logged, and the FileOutputStream below
			// then fails and makes the method return false.
			if (!new File(absFile.getParent()).exists()) {
				new File(absFile.getParent()).mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("需要更换的路径不存在，创建路径抛出异常" + e.toString());
		}

		
		SystemMigrationLogger.info("zipForMigrationByMoveDir开始备份:"+installPath+"路径下文件");
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			// 压缩所有文件到zip文件
			fos = new FileOutputStream(zipFilePath);
			zos = new ZipOutputStream(fos);
			File sourceFile = new File(sourceFolder);
			SystemMigrationLogger.info("开始打包："+sourceFolder+"//打包后的文件名:");
			// Entry names start with the source folder's own name, so zipping "/opt/e10/app"
			// produces entries such as "app/conf/x.properties".
			compressFolder(sourceFile, sourceFile.getName(), zos ,getE10ServerExcludePath(installPath));
			// 将所有文件打包到zip文件
			return true;
		} catch (Exception e) {
			SystemMigrationLogger.info("sourceFolder:"+sourceFolder+"//installPath:"+installPath+"e.Exception:"+e.toString());
			e.printStackTrace();
			return false;
		} finally {
			try {
				// 关闭ZipOutputStream资源
				if (zos != null) {
					zos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				// 关闭FileOutputStream资源
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * 获取当前时间字符串 yyyyMMddHHmmss
	 * @return
	 */
	public static String getCurrentTimeString() {
		// A new SimpleDateFormat is built on every call and it uses the JVM's default time zone;
		// for example, 5 March 2024 at 14:07:09 local time formats as "20240305140709".
		String timestrformart = "yyyyMMddHHmmss";
		SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
		Calendar calendar = Calendar.getInstance(); // 获得当前时间
		return SDF.format(calendar.getTime());
	}
	/**
	 * nginx服务备份复制迁移逻辑
	 * @param installPath
	 * @return
	 */
	public String nginxPackageLogic(String installPath,String migration_uuid,String nginxZipName) {
		try {
			// The zip path is returned only when packing succeeded; otherwise "" is returned.
			String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + nginxZipName;
			// The per-migration folder must exist before zipForMigration opens the output stream.
			mkdirMigrationDir(migration_uuid);
			// 源master服务打包文件
			boolean flag = zipForMigration(installPath,zipName,installPath);
			SystemMigrationLogger.info("nginx服务备份打包:"+flag+",服务:"+zipName);
			// installPath is passed both as the source and as the exclusion base, so the nginx
			// tree is filtered with getExcludePath's list.
			return flag ? zipName : "";
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("nginx服务备份打包出现异常:"+nginxZipName);
			return "";
		}
	}
	
	/**
	 * 记录当前主机已经打包过的服务名字,每次结束换主机时清空一下
	 */
	public static Set<String> alreadyPackServer = new HashSet<>();
	/**
	 * set集合赋值
	 * @param alreadyPackServerStr
	 */
	public static void setAlreadyPackServer(String alreadyPackServerStr) {
		// Only a value that is longer than one character and begins with a comma is parsed; for
		// example, ",nginx,weaver-im" strips the first comma, splits to ["nginx","weaver-im"] and
		// adds both to the existing set without clearing it.
		if(alreadyPackServerStr.length() > 1 && alreadyPackServerStr.startsWith(",")) {
			// For ",," the single remaining comma splits into an empty array, because split drops
			// trailing empty strings, so nothing is added.
			String[] arr = alreadyPackServerStr.replaceFirst(",", "").split(",");
			if(arr.length > 0) {
				for (String serverName : arr) {
					alreadyPackServer.add(serverName);
				}
			}
		}else {
			// Any other input, including an empty string, swaps in a new empty set, which forgets
			// every service recorded so far.
			alreadyPackServer = new HashSet<>();
		}
	}
	
	
	/**
	 * Replaces every literal occurrence of sourceStr with targetStr across the whole file,
	 * rewriting it in place; any read or write exception gives false.
	 */
	public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr) {
		try {
			StringBuilder sb = new StringBuilder();
			// FileReader and FileWriter use the platform default charset, so reading and rewriting
			// keep the same encoding only when the file is stored in that charset.
			try (FileReader fis = new FileReader(filePath)) {
				// 记录每次读取的字符串长度（注意此数字包含的中文）
				int rn = 0;
				char[] data = new char[1024];// 缓存读取的内容
				while ((rn = fis.read(data)) > 0) {
					String str = String.valueOf(data, 0, rn);
					sb.append(str);
				}
			}
			String str = sb.toString();
			
			// String.replace is literal, not a regex, and replaces every occurrence, not only the
			// first.
			str = str.replace(sourceStr, targetStr);
			
			
			// 写出到原文件中，此处FileWriter中的构造方法的另外一个默认参数为是否追加，默认为false，即为默认覆盖原文件。
			try (FileWriter out = new FileWriter(filePath)) {
				// FileWriter opens without append, so the file is truncated and replaced by the
				// edited text.
				out.write(str.toCharArray());// 覆盖源文件内容，
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**
	 * Rewrites the dubbo and registry-centre rpc ports in a start-up file so both use the given
	 * port; a missing file gives false before any read.
	 */
	public static boolean replaceRpc(int port, String filePath) {
		if(!new File(filePath).exists()) {
			SystemMigrationLogger.info("修改rpc端口失败，该文件不存在："+filePath);
			return false;
		}
		String sourceStr = "";
		String targetStr = "";
		try {
			String fileStr = ZookeeperService.readFileToString(filePath);
			// The dots in the pattern are unescaped and match any character, and without DOTALL
			// the lazy ".*?" does not cross line breaks, so the three markers must sit on one
			// line; the match runs from the first marker through the nearest following
			// "-Dweaver.deploy=private".
			Pattern pattern = Pattern.compile("(Ddubbo.protocol.port=).*?(weaver.framework.registrycenter.rpcport=).*?(-Dweaver.deploy=private)");
            Matcher m = pattern.matcher(fileStr);
            // Each match rewrites the whole file through replaceFileStr. The method returns true
            // even when nothing matched, and false when a rewrite failed.
            while (m.find()) {
            	sourceStr = m.group();
            	if (null != sourceStr) {
            		// For port 8080 the text becomes "Ddubbo.protocol.port=8080
            		// -Dweaver.framework.registrycenter.rpcport=8080 -Dweaver.deploy=private"; the
            		// '-' before "Ddubbo" lies outside the match and stays in the file.
            		targetStr = "Ddubbo.protocol.port="+port+" -Dweaver.framework.registrycenter.rpcport="+port+" -Dweaver.deploy=private";
            		SystemMigrationLogger.info("开始替换rpc端口:"+filePath);
            		SystemMigrationLogger.info("sourceStr:"+sourceStr);
            		SystemMigrationLogger.info("targetStr:"+targetStr);
            		if (!replaceFileStr(filePath,sourceStr,targetStr)) {
            			return false;
            		}
            	}
            }
            return true;
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
			return false;
		}
	}
	
	/**
	 * Rewrites a Server element's port and shutdown attributes in a config file; a missing file
	 * gives false.
	 */
	public static boolean replaceShutDown(int port, String filePath) {
		if(!new File(filePath).exists()) {
			SystemMigrationLogger.info("修改rpc端口失败，该文件不存在："+filePath);
			return false;
		}
		String sourceStr = "";
		String targetStr = "";
		try {
			String fileStr = ZookeeperService.readFileToString(filePath);
			// The lazy match spans from "Server port=" to the nearest "shutdown=\"SHUTDOWN\"" on
			// the same line, so only elements whose shutdown value is exactly SHUTDOWN are
			// changed.
			Pattern pattern = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN\")");
            Matcher m = pattern.matcher(fileStr);
            while (m.find()) {
            	sourceStr = m.group();
            	if (null != sourceStr) {
            		// For port 8005 the matched text becomes Server port="8005" shutdown="-1".
            		targetStr = "Server port=\""+port+"\" shutdown=\"-1\"";
            		SystemMigrationLogger.info("开始替换rpc端口:"+filePath);
            		SystemMigrationLogger.info("sourceStr:"+sourceStr);
            		SystemMigrationLogger.info("targetStr:"+targetStr);
            		// The matcher scans the text read before the loop, while each call rereads and
            		// rewrites the file from disk; the result of each rewrite is not checked, so
            		// true comes back once the scan ends unless an exception is thrown.
            		replaceFileStr(filePath,sourceStr,targetStr);
            	}
            }
            return true;
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
			return false;
		}
	}
	
	/**
	 * 机器人上压缩包路径
	 */
	public String zip_robot_path = null;
	
	/**
	 * zip整个系统打包指定ip下服务的文件
	 * @param ip 需要打包的ip
	 * @param migration_uuid 系统迁移记录标识
	 * @param xc_robot_serverInstallStr 信创环境的服务信息，格式为 服务信息&安装路径，多个以逗号分隔
	 * @param IMMigraitonFlag 为false时不打包IM
	 * @return 是否打包成功
	 */
	public boolean zipFileByIp(String ip, String migration_uuid , String xc_robot_serverInstallStr , String IMMigraitonFlag) {
		// 信创
		Map<String, String> xcPackageMap = new HashMap<>();
		// Stays true unless a zipMethod call fails, and decides whether zip_robot_path is set at
		// the end.
		boolean zipServerFlag = true;
		// In the XC branch the services and paths come only from xc_robot_serverInstallStr; the
		// other branch looks them up by ip.
		if (PlatformConfigHelper.isXC()) {
			// 检查打包服务的字符串是否有效
			if (!xc_robot_serverInstallStr.contains("&")) {
				SystemMigrationLogger.info("信创环境迁移,打包文件失败，未传入xc_robot_serverInstallStr参数");
				return false;
			}
			// 获取每一个服务的服务信息&安装路径
			String[] arrServer = xc_robot_serverInstallStr.split(",");
			// Every comma-separated item must be "serviceInfo&installPath" with exactly one '&';
			// the first bad item aborts the whole call with false.
			if (arrServer.length < 1) {
				SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:"+xc_robot_serverInstallStr);
				return false;
			}
			for (String serverMsg : arrServer) {
				// 判断每一条服务是否有效
				if (null == serverMsg || serverMsg.length() < 1 || !serverMsg.contains("&")) {
					SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:"+xc_robot_serverInstallStr);
					return false;
				}
				// 分割服务信息以及安装路径
				String[] serviceIpPortArr = serverMsg.split("&");
				// Splitting "a&b&c" gives three parts, and a trailing '&' gives one part, because
				// split drops the trailing empty string, so both are rejected.
				if(serviceIpPortArr.length != 2) {
					SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:"+xc_robot_serverInstallStr);
					return false;
				}
				String handleInstall = serviceIpPortArr[1];
				String ipportService = serviceIpPortArr[0];
				// 通过&分割的第二个字符串为安装路径，同一安装路径的服务信息用_拼接
				if (null != xcPackageMap && xcPackageMap.size() > 0) {
					// Services that share an install path are joined with '_' into one key; for
					// example "s1&/opt/x,s2&/opt/x,s3&/opt/y" yields {/opt/x: "s1_s2", /opt/y:
					// "s3"}, which gives one archive for each path, such as s1_s2.zip.
					if (xcPackageMap.containsKey(handleInstall)) {
						String value = xcPackageMap.get(handleInstall)+"_"+ipportService;
						xcPackageMap.put(handleInstall, value);
					}else {
						xcPackageMap.put(handleInstall, ipportService);
					}
				}else {
					xcPackageMap.put(handleInstall, ipportService);
				}
			}
			if (xcPackageMap.size() < 1) {
				SystemMigrationLogger.info("信创环境主节点获取不到需要打包的服务信息");
				return false;
			}
			Set<String> installSet = xcPackageMap.keySet();
			// HashMap key order is not defined, so the order in which install paths are packed can
			// vary, and the first failure stops any later paths.
			for (String installPath : installSet) {
				String ipPortServerName = xcPackageMap.get(installPath);
				// 执行打包逻辑
				boolean flag = zipMethod(installPath,migration_uuid,ipPortServerName);
				if(!flag) {
					SystemMigrationLogger.info("打包服务失败:"+ipPortServerName+"//停止对其他服务进行打包");
					zipServerFlag = false;
					return false;
				}
			}
		}else {
			// 根据ip获取Server_info表的信息
			List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);
			// Tracks service names packed in this call only, so a service running on several nodes
			// of this host list is packed once.
			Set<String> distinctSetInfo = new HashSet<>();
			if (null != infoList && infoList.size() > 0) {
				// 打包文件
				for (ServerInfo info : infoList) {
					// The serverType and serverName checks below run in a fixed order: ELK is
					// skipped, then other around_server entries unless their name holds
					// "e10-front" (any case) or "nginx", then weaver-im when IMMigraitonFlag is
					// exactly "false", then duplicates.
					String serverType = info.getServertype();
					// 不打包elk服务
					if (serverType.equalsIgnoreCase("E10_ELK")) {
						SystemMigrationLogger.info("elk不参与迁移");
						continue;
					}
					if(serverType.equalsIgnoreCase("around_server")) {
						if (info.getServerName().toLowerCase().contains("e10-front") || info.getServerName().contains("nginx")) {
							
						}else {
							continue;
						}
					}
					// 如果不支持打包IM则跳出
					if("false".equals(IMMigraitonFlag) && info.getServerName().equals("weaver-im")) {
						SystemMigrationLogger.info("当前环境IM不支持迁移,参考文档手动迁移IMMigraitonFlag:"+IMMigraitonFlag);
						continue;
					}
					// 多台服务器可能服务名相同，不重复获取打包同一服务不同节点
					if(distinctSetInfo.size() > 0 && distinctSetInfo.contains(info.getServerName())) {
						// The skip is logged, and the gateway unit-file copy below is not run for
						// the duplicate.
						SystemMigrationLogger.info("已经打包该服务，不重复打包同一个服务不同节点");
						continue;
					}
					// The gateway unit file is looked up by port, for example port 8080 gives
					// /usr/lib/systemd/system/weaver-gateway_8080.service, and is copied into the
					// install path so the archive carries it; a copy failure is only logged.
					if(info.getServerName().equals("weaver-gateway")) {
						// 判断端口获取系统文件
						String port = info.getServerport();
						String fileName = "weaver-gateway_"+port+".service";
						String filePath = "/usr/lib/systemd/system/"+fileName;
						if(new File(filePath).exists()) {
							// 复制到服务安装路径下
							String destFilePath = info.getInstallPath() + File.separator + fileName;
							boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath );
							SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:"+copyFlag);
						}
					}else if(info.getServerName().equals("weaver-open-gateway")) {
						// 判断端口获取系统文件
						String port = info.getServerport();
						String fileName = "weaver-open-gateway_"+port+".service";
						String filePath = "/usr/lib/systemd/system/"+fileName;
						if(new File(filePath).exists()) {
							// 复制到服务安装路径下
							String destFilePath = info.getInstallPath() + File.separator + fileName;
							boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath );
							SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:"+copyFlag);
						}
					}

					
					// 只对集群模式的微服务打包一次即可，不对每一个实例节点进行打包
					if(null != alreadyPackServer && alreadyPackServer.size() > 0 && alreadyPackServer.contains(info.getServerName())) {
						SystemMigrationLogger.info("已经打包过该服务，不重新打包"+info.getServerName());
						continue;
					}

					// This point is reached only for services not yet in the static
					// alreadyPackServer set; the unit-file copy above still runs for services
					// already packed on another host.
					String installPath = info.getInstallPath();
					String ipPortServerName = info.getIpPortServerName();
					// weaver-im的安装路径
					if(installPath.contains("weaver-im-leveldb-install")) {
						// 25 is the length of "weaver-im-leveldb-install", so the path is cut
						// right after that folder name; for example
						// "/opt/weaver-im-leveldb-install/bin" becomes
						// "/opt/weaver-im-leveldb-install".
						installPath = installPath.substring(0,installPath.indexOf("weaver-im-leveldb-install")+25);
					}
					// Appending "build" makes zipMethod name this archive build.zip instead of
					// using the ip-port-service name.
					if(info.getServerName().equals("nginx")) {
						installPath = installPath+ File.separator+"build";
					}
					// The name is marked before zipping, and on failure the loop stops, so no
					// later service on this host is packed.
					distinctSetInfo.add(info.getServerName());
					boolean flag = zipMethod(installPath,migration_uuid,ipPortServerName);
					if(!flag) {
						SystemMigrationLogger.info("打包服务失败:"+info.getIpPortServerName()+"//停止对其他服务进行打包");
						zipServerFlag = false;
						break;
					}
					// A service is recorded in the shared set only after its archive was written
					// successfully.
					alreadyPackServer.add(info.getServerName());
				}
			}else {
				// An empty or missing server list is only logged; zipServerFlag stays true, so the
				// method still reports success.
				SystemMigrationLogger.info("无法根据IP:"+ip+"获取到ServerInfo信息");
			}
		}
		// On success zip_robot_path points at the migration folder that holds every archive of
		// this call.
		if(zipServerFlag) {
			zip_robot_path = MIGRATION_DIR + File.separator + migration_uuid;
			return true;
		}
		return false;
	}
	
	/**
	 * Computed once when the class loads, from the robot root path.
	 */
	public static String BAK_DB_IP_BAK = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" +File.separator+ "BakDBSouce";
	/**
	 * 打包备份原始的配置文件
	 * @param installPath
	 * @param serverName
	 * @return
	 */
	public boolean bakupReplaceConfig(String installPath,String serverName,String dataStr) {
		// 每次进入打包先创建根目录再拷贝原始配置文件
		String parentPath =  BAK_DB_IP_BAK+ File.separator + dataStr;
		// 判断路径是否存在，不存在创建
		String dir = parentPath +File.separator+ "source";
		// Layout: BAK_DB_IP_BAK/dataStr/source/serverName holds the copied files, and
		// BAK_DB_IP_BAK/dataStr/source/serverName.zip is the packed result.
		if(new File(dir) .exists() && new File(dir).isDirectory()) {
			SystemMigrationLogger.info("该路径下已经存在，不需要重新创建");
		}else {
			boolean createDir = new File(dir).mkdirs();
			if(!createDir) {
				SystemMigrationLogger.info("备份失败，原因是创建文件夹异常:"+dir);
				return false;
			}
		}
		// Points to the config-center folder under the service webapp; it is only used by the
		// non-auth branch.
		String configPath = installPath + File.separator + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"weaver"+File.separator+"config"+File.separator+"config-center";
		String bakPath = dir+File.separator+serverName;
		new File(bakPath).mkdirs();
		// 统一认证服务单独备份application.properties
		if(serverName.contains("intunifyauth-backserver")) {
			// Services whose name contains "intunifyauth-backserver" back up only
			// application.properties, and a missing file fails the backup.
			String applicationPath = installPath + File.separator + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"application.properties";
			if(!new File(applicationPath).isFile()) {
				SystemMigrationLogger.info("找不到该文件:"+applicationPath);
				return false;
			}
			boolean flag = FileUtil.copyFileUsingFileChannels(applicationPath, bakPath+File.separator+"application.properties");
			if(!flag) {
				SystemMigrationLogger.info("拷贝文件失败："+applicationPath);
				return flag;
			}
		}else {
			// 读取
			File dirConfig = new File(configPath);
			// Every entry of config-center is passed to the copy helper; a missing or empty
			// folder, or any failed copy, aborts with false.
			if(dirConfig.isDirectory() && dirConfig.listFiles().length >= 1) {
				for (File file : dirConfig.listFiles()) {
					boolean flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), bakPath+File.separator+file.getName());
					if(!flag) {
						SystemMigrationLogger.info("拷贝文件失败："+file.getAbsolutePath());
						return false;
					}
				}
			}else {
				SystemMigrationLogger.info("备份文件失败，该路径下文件信息异常:"+configPath);
				return false;
			}
		}
		
		// bakPath is passed as the install path, so the exclusion list is built under bakPath, and
		// a serverName containing "zookeeper" sends zipForMigration into its master-node check.
		if(new File(bakPath).isDirectory() && new File(bakPath).listFiles().length > 0) {
			// 打包
			String zipName = dir +File.separator+serverName+".zip";
			// Success needs both a true result and the zip existing as a file afterwards.
			boolean flag = zipForMigration(bakPath,zipName,bakPath);
			if(flag && new File(zipName).isFile()) {
				return true;
			}else {
				SystemMigrationLogger.info("打包文件夹失败:"+bakPath);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Packs a standalone nacos folder into the migration folder; the source path must exist
	 * beforehand.
	 */
	public boolean zipStandAloneMethod(String sourceNacosPath,String migration_uuid,String servername) {

			if(!new File(sourceNacosPath).exists()) {
				SystemMigrationLogger.info("单体环境备份nacos失败，路径异常:"+sourceNacosPath);
				return false;
			}
			try {
				// zip包名
				String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData.zip";
				// Server name "E10" gives nacosData.zip; any other, for example "em", gives
				// nacosData_em.zip.
				if(!servername.equals("E10")) {
					zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_"+servername+".zip";
				}
				mkdirMigrationDir(migration_uuid);
				// 执行打包逻辑
				SystemMigrationLogger.info("代理节点开始调用打包sourceNacosPath："+sourceNacosPath+"//zipName:"+zipName);
				boolean flag = zipForMigration(sourceNacosPath,zipName,sourceNacosPath);
				SystemMigrationLogger.info("打包文件:"+sourceNacosPath);
				return flag;
			} catch (Exception e) {
				e.printStackTrace();
				SystemMigrationLogger.info("备份单体Nacos失败："+e.getMessage());
				return false;
			}
	}

	/**
	 * Returns the zip path, or an empty string when the source is not a non-empty folder or
	 * packing fails.
	 */
	public String collectNacosConfigStandAnlone(String sourcePath) {
		// 判断目录是否存在为文件夹打包
		File dirFile = new File(sourcePath);
		// listFiles is only reached after isDirectory is true, so its result is not null here.
		if(!dirFile.exists() || !dirFile.isDirectory() || dirFile.listFiles().length < 1) {
			SystemMigrationLogger.info("该路径不存在或者不是一个文件夹或者这个文件夹下面没有文件，不进行收集打包动作");
			return "";
		}
		// 将文件夹打包放入迁移目录下的nacosCoolectForIp.zip
		String zipName = MIGRATION_DIR + File.separator + "nacosCoolectForIp.zip";
		try {
			// The archive sits directly in MIGRATION_DIR, not under a migration id, so each call
			// overwrites the previous one, and it is only written if MIGRATION_DIR already exists,
			// since no folder is created here.
			boolean flag = zipForMigration(sourcePath,zipName,sourcePath);
			if(flag) {
				return zipName;
			}else {
				SystemMigrationLogger.info("collectNacosConfigStandAnlone打包文件失败sourcePath:"+sourcePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("打包文件出现异常:"+e.toString());
		}
		return "";
	}

	/**
	 * 全系统迁移打包逻辑
	 * @param installPath
	 * @return
	 */
	public boolean zipMethod(String installPath,String migration_uuid, String ipPortServerName) {
		try {
			// zip包名
			String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + ipPortServerName+".zip";
			// 处理nginx的zip包名
			if(installPath.contains("nginx") && installPath.contains("build")) {
				// Both "nginx" and "build" must appear in the path, which matches the path
				// zipFileByIp builds for nginx.
				zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "build.zip";
			}
			
			// Creates the migration folders before the output stream opens.
			mkdirMigrationDir(migration_uuid);
			// 执行打包逻辑
			boolean flag = zipForMigration(installPath,zipName,installPath);
			SystemMigrationLogger.info("全系统迁移打包文件:"+flag+",打包后文件名:"+zipName);
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("全系统迁移打包文件出现异常:"+ipPortServerName);
			SystemMigrationLogger.info("全系统迁移打包文件失败服务:"+ipPortServerName);
			return false;
		}
	}
	
	/**
	 * Static and not final, so any code that reassigns it changes where all archives are written.
	 */
	public static String MIGRATION_DIR = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration";
	
	/**
	 * 创建存放迁移备份文件的文件夹 
	 */
	public static synchronized String mkdirMigrationDir(String systemMigrationId) {
		// The method is synchronized on the class, so concurrent callers do not race on creating
		// the same folders; if MIGRATION_DIR exists but is a regular file, nothing is created.
		if (!new File(MIGRATION_DIR).exists()) {
			new File(MIGRATION_DIR).mkdirs();
			new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
		} else if (new File(MIGRATION_DIR).isDirectory()) {
			//增加多次构建判断是否存在目录存在直接使用
			if(!new File(MIGRATION_DIR + File.separator + systemMigrationId).exists()) {
				new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
			}			
		}
		// The id is returned unchanged whether or not the folders were created.
		return systemMigrationId;
	}
	
	/**
	 * 打包jdk17，失败返回空字符串
	 */
	public String packageJDK17(String jdk17Path,String migration_uuid) {
		// The migration folder is not created here, so it must already exist, or packing fails and
		// an empty string is returned.
		String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
		boolean flag = zipForMigration(jdk17Path,zipName,jdk17Path);
		if(flag) {
			return zipName;
		}
		return "";
	}
	

	/**
	 * 打包nginx配置文件目录，失败返回空字符串
	 */
	public String packageNginxConfigDir(String nginxConfigDir ,String migration_uuid) {
		// The migration folder must already exist, as for packageJDK17.
		String zipName =  MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
		boolean flag = zipForMigration(nginxConfigDir,zipName,nginxConfigDir);
		if(flag) {
			return zipName;
		}
		return "";
	}
	
	/**
	 * zip压缩指定文件夹下的文件
	 * 
	 * @param sourceFolder 压缩文件夹
	 * @param zipFilePath 生成的zip路径
	 * @param installPath 服务路径
	 */
	public boolean zipForMigration(String sourceFolder, String zipFilePath, String installPath) {
		// zookeeper只备份主节点的data数据
		if (installPath.contains("zookeeper")) {
			// For zookeeper paths only the master node is archived; on other nodes true is
			// returned and no zip file is written, so callers count it as success.
			if(!ZookeeperService.checkMasterNode(installPath)) {
				SystemMigrationLogger.info("当前zk并非主节点，不做数据备份");
				return true;
			}else {
				SystemMigrationLogger.info("当前zk为主节点，正常开始备份data数据");
				sourceFolder = installPath + File.separator + "data";
			}
		}
		
		// 前端服务处理，如果nginx目录下面有build目录则只打包这个目录
		if(zipFilePath.contains("front")) {
			// Applies when the zip path contains "front"; if installPath/nginx/build exists, only
			// that folder is archived and its entries start with "build/".
			if(new File(installPath + File.separator + "nginx"+File.separator+ "build").exists()) {
				sourceFolder = installPath + File.separator + "nginx"+File.separator+ "build";
			}
		}
		
		
		
		SystemMigrationLogger.info("开始备份:"+installPath+"路径下文件");
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			// 压缩所有文件到zip文件
			fos = new FileOutputStream(zipFilePath);
			zos = new ZipOutputStream(fos);
			File sourceFile = new File(sourceFolder);
			// Exclusions are always built from installPath, even when sourceFolder was switched
			// above.
			compressFolder(sourceFile, sourceFile.getName(), zos ,getExcludePath(installPath));
			// 将所有文件打包到zip文件
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// 关闭ZipOutputStream资源
				if (zos != null) {
					zos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				// 关闭FileOutputStream资源
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Writes one entry per regular file, with folderName as the entry path prefix; empty folders
	 * produce no entry, and "/" is used as the separator regardless of platform.
	 */
	public void compressFolder(File folder, String folderName, ZipOutputStream zos, String[] filesToExclude) throws IOException {
		// When the root is itself a file, folderName becomes the full entry name and no exclusion
		// or extension filter applies.
		if (folder.isFile()) {
			FileInputStream fis = new FileInputStream(folder);
			try {
				ZipEntry zipEntry = new ZipEntry(folderName);
				zos.putNextEntry(zipEntry);
				byte[] bytes = new byte[1024];
				int length;
				while ((length = fis.read(bytes)) >= 0) {
					zos.write(bytes, 0, length);
				}
				zos.closeEntry();
			} finally {
				fis.close();
			}
		} else {
			// listFiles returns null for unreadable folders, and that case is skipped without
			// error.
			File[] files = folder.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// Exclusion is checked against absolute paths, so the prefixes from
					// getExcludePath only match when the source tree is reached through the same
					// absolute installPath.
					if (contains(filesToExclude, file.getAbsolutePath())) {
						// 指定的目录不压缩
						continue;
					}
					// 普通文件写入压缩包，PreMigrate.tar.gz、.bin、.dump、hprof文件跳过，目录递归压缩
					if (file.isFile() && !file.getName().contains("PreMigrate.tar.gz") && !file.getName().contains(".bin") && !file.getName().contains(".dump") && !file.getName().contains("hprof")) {
						// The name checks above are substring matches, so a file such as
						// "data.binary" or "x.hprof.gz" is also skipped.
						FileInputStream fis = new FileInputStream(file);
						try {
							// The entry name is the parent's entry path plus this file's name, for
							// example "app/conf/a.xml".
							ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
							zos.putNextEntry(zipEntry);
							byte[] bytes = new byte[1024];
							int length;
							while ((length = fis.read(bytes)) >= 0) {
								zos.write(bytes, 0, length);
							}
							zos.closeEntry();
						} finally {
							fis.close();
						}
					} else if (!file.isFile()) {
						// Recursion keeps the same exclusion list and extends the entry path by
						// one folder level.
						compressFolder(file, folderName + "/" + file.getName(), zos, filesToExclude);
					}
				}
			}
		}
	}

	/**
	 * Returns true when str starts with any prefix in arr, or when str ends with "gateway.log"; an
	 * empty or null array returns false before that suffix check.
	 */
	private boolean contains(String[] arr, String str) {
		if (null == arr || arr.length < 1) {
			return false;
		}
		for (String s : arr) {
			// This is a prefix test, so "/opt/e10/logs" also matches "/opt/e10/logs2/a.txt".
			if (str.startsWith(s)) {
				return true;
			}
			// Sits inside the loop, so any path ending in "gateway.log", such as
			// "/x/my-gateway.log", is excluded as soon as the array has an entry.
			if(str.endsWith("gateway.log")) {
				return true;
			}
		}
		return false;
	}
}
