package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.ZipUtils;

public class MigrationE10Service {

	/**
	 * 修改weaver-im中的前端地址及周边服务地址信息
	 */
	public boolean weaverImAroundMsg(String weaverImPath) {
		try {
			String weaverImBaseProperties = weaverImPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes"
					+ File.separator + "weaver" + File.separator + "config" + File.separator + "config-center" + File.separator + "weaver-im-base.properties";
			//获取当前环境的nginx信息，获取前端的地址信息
			String nowNginxUrl = "";
			List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
			if (null != mapList && mapList.size() >= 1) {
				// Each pass overwrites nowNginxUrl, so only the last nginx row is written. A
				// missing ip or port key turns into the text "null".
				for (Map<String, Object> map : mapList) {
					String ip = map.get("ip") + "";
					String port = map.get("port") + "";
					nowNginxUrl = "http://" + ip + ":" + port;
				}
				SystemMigrationLogger.info("开始修改weaver-im-base.properties文件中的前端地址信息:" + nowNginxUrl);
				File file = new File(weaverImBaseProperties);
				if (file.exists() && file.isFile()) {
					Properties properties = PropUtil.getProperties(file);
					properties.setProperty("HTTPS_WEAPP_ENV", nowNginxUrl);
					PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
					SystemMigrationLogger.info("weaver-im-base.properties文件中的前端地址信息修改成功");
				} else {
					SystemMigrationLogger.info("weaver-im-base.properties文件不存在，无法修改前端地址信息");
				}
			} else {
				SystemMigrationLogger.info("未查询到nginx信息，暂停修改weaver-im-base.properties文件中的前端地址信息");
			}
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("weaver-im-base.properties文件修改失败，请排查处理过程");
		}
		Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
		Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
		// Both the current and the pre-migration service maps must be non-empty, otherwise no yml
		// is touched and false is returned.
		if (null != aroundMap && aroundMap.size() >= 1 && null != migrationArondMap && migrationArondMap.size() >= 1) {
			//获取对应yml的路径地址
			String dbproxMysqlYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";//数据库配置yml
			String mongoYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mongodb.yml";//mongo配置yml
			String redisYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_redis.yml";//redis配置yml
			String redisYmlPath_state = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_state_redis.yml";//state-redis配置yml
			String mqUserYmlpath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "mq_user.yml";//rabbitmq配置yml
			String imCommYml = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "im_comm.yml";//im通用配置yml
			File redisStateFile = new File(redisYmlPath_state);//state-redis配置yml文件
			if (redisStateFile.exists() && redisStateFile.isFile()) {
				Map<String, String> redisMap = aroundMap.get("redis");
				String ip = redisMap.get("ip");
				String url = "";
				String port = redisMap.get("port");
				if (ip.contains(",")) {
					String[] ips = ip.split(",");
					for (String strIp : ips) {
						url += "," + strIp + ":" + port;
					}
					url = url.replaceFirst(",", "");
				} else {
					url = ip + ":" + port;
				}
				String targetStr = "addrs: [" + url + "]";
				SystemMigrationLogger.info("目标redis信息:" + targetStr);
				String fileStr = ZookeeperService.readFileToString(redisYmlPath_state);
				// The lazy match runs from "addrs" to the first "]" on the same line, because "."
				// does not cross newlines. Each match found is rewritten to the same target list.
				Pattern pattern = Pattern.compile("(addrs).*?(\\])");
				Matcher m = pattern.matcher(fileStr);
				while (m.find()) {
					String sourceStr = m.group();
					if (null != sourceStr) {
						SystemMigrationLogger.info("源redis需要被替换的信息:" + sourceStr);
						boolean replaceFlag = replaceFileStr(redisYmlPath_state, sourceStr, targetStr);
						SystemMigrationLogger.info("文件修改结束:" + redisYmlPath_state + "//replaceFlag:" + replaceFlag);
					}
				}
			} else {
				SystemMigrationLogger.info("需要修改的文件不存在:" + redisYmlPath_state);
			}
			File redisYmlFile = new File(redisYmlPath);//redis配置yml文件
			if (redisYmlFile.exists() && redisYmlFile.isFile()) {
				Map<String, String> redisMap = aroundMap.get("redis");
				String ip = redisMap.get("ip");
				String url = "";
				String port = redisMap.get("port");
				if (ip.contains(",")) {
					String[] ips = ip.split(",");
					for (String strIp : ips) {
						url += "," + strIp + ":" + port;
					}
					url = url.replaceFirst(",", "");
				} else {
					url = ip + ":" + port;
				}
				String targetStr = "addrs: [" + url + "]";
				SystemMigrationLogger.info("目标redis信息:" + targetStr);
				String fileStr = ZookeeperService.readFileToString(redisYmlPath);
				Pattern pattern = Pattern.compile("(addrs).*?(\\])");
				Matcher m = pattern.matcher(fileStr);
				while (m.find()) {
					String sourceStr = m.group();
					if (null != sourceStr) {
						SystemMigrationLogger.info("源redis需要被替换的信息:" + sourceStr);
						replaceFileStr(redisYmlPath, sourceStr, targetStr);
						SystemMigrationLogger.info("文件修改结束:" + redisYmlPath);
					}
				}
			} else {
				SystemMigrationLogger.info("需要修改的文件不存在:" + redisYmlPath);
			}
			File imCommFile = new File(imCommYml);//配置文件
			if (imCommFile.exists() && imCommFile.isFile()) {
				Map<String, String> nginxMap = aroundMap.get("nginx");
				Map<String, String> nginxMigrationMap = migrationArondMap.get("nginx");
				if (null != nginxMap && nginxMap.size() >= 1 && null != nginxMigrationMap && nginxMigrationMap.size() >= 1) {
					String lastIp = nginxMigrationMap.get("ip");
					String lastPort = nginxMigrationMap.get("port");
					String ip = nginxMap.get("ip");
					String port = nginxMap.get("port");
					if (null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")) {
						SystemMigrationLogger.info("replaceFileStr入参:" + lastIp + ":" + lastPort + "///////" + ip + ":" + port);
						if (null != port && port.length() > 0 && !port.contains("80")) {
							replaceFileStr(imCommYml, lastIp + ":" + lastPort, ip + ":" + port);
						} else {
							replaceFileStr(imCommYml, lastIp + ":" + lastPort, ip);
						}
					} else {
						// The bare old IP is replaced, so any port text after it stays unchanged.
						replaceFileStr(imCommYml, lastIp, ip);
					}
					SystemMigrationLogger.info(imCommYml + "文件修改完成");
				} else {
					SystemMigrationLogger.info("nginx信息读取不到，请检查数据库表数据");
					// Returning here leaves the redis and earlier files already rewritten.
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + imCommYml);
			}
			File mongoFile = new File(mongoYmlPath);//mongo配置yml文件
			if (mongoFile.exists() && mongoFile.isFile()) {
				Map<String, String> mongoMap = aroundMap.get("mongodb");
				Map<String, String> migrationMongoMap = migrationArondMap.get("mongodb");
				if (null != mongoMap && mongoMap.size() >= 1 && null != migrationMongoMap && migrationMongoMap.size() >= 1) {
					String lastIp = migrationMongoMap.get("ip");
					String ip = mongoMap.get("ip");
					// Only the IP is swapped. Mongo ports in the file stay unchanged.
					replaceFileStr(mongoYmlPath, lastIp, ip);
					SystemMigrationLogger.info(mongoYmlPath + "文件修改完成");
				} else {
					SystemMigrationLogger.info("mongo信息读取不到，请检查数据库表数据");
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + mongoYmlPath);
			}
			File mqUserFile = new File(mqUserYmlpath);//mq配置文件
			if (mqUserFile.exists() && mqUserFile.isFile()) {
				Map<String, String> mqMap = aroundMap.get("rabbitmq");
				Map<String, String> mqMigratioMap = migrationArondMap.get("rabbitmq");
				if (null != mqMap && mqMap.size() >= 1 && null != mqMigratioMap && mqMigratioMap.size() >= 1) {
					String ip = mqMap.get("ip");
					String lastIp = mqMigratioMap.get("ip");
					// Only the IP is swapped. Rabbitmq ports in the file stay unchanged.
					replaceFileStr(mqUserYmlpath, lastIp, ip);
					SystemMigrationLogger.info(mqUserYmlpath + "文件修改完成");
				} else {
					SystemMigrationLogger.info("rabbitmq信息读不到，请检查数据库表数据");
					return false;
				}
			} else {
				SystemMigrationLogger.info("该文件不存在,请检查文件打包过程或者源weaver-im文件信息" + mqUserYmlpath);
			}
		} else {
			SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
			return false;
		}
		return true;
	}

	/**
	 * 处理weaver-im所需的gcc库，已存在bin/libc目录时直接返回true
	 */
	public boolean gccLibHandler(String imInstallPath) {
		String libcPath = imInstallPath + File.separator + "bin" + File.separator + "libc";
		File libcFile = new File(libcPath);
		if (null != libcFile && libcFile.exists() && libcFile.isDirectory()) {
			SystemMigrationLogger.info("新版本im迁移时已不再需要处理gcc问题");
			return true;
		} else {
			// The directory is created before gcc.zip is checked. A later call then finds it and
			// returns true even when this run did not finish.
			libcFile.mkdirs();
			String gccLibPath = ZipFolderService.MIGRATION_DIR + File.separator + "gcc.zip";
			SystemMigrationLogger.info("开始处理weaver-im所需的gcc的包:" + gccLibPath);
			File gccFile = new File(gccLibPath);
			if (gccFile.exists() && gccFile.isFile()) {
				// The zip is unpacked next to itself and must yield a "gcc" folder beside it.
				ZipUtils.unpack(new File(gccLibPath), new File(gccFile.getParent()));
				SystemMigrationLogger.info("解压gcc.zip结束，开始给gcc文件夹赋权");
				File gccDir = new File(gccFile.getParent() + File.separator + "gcc");
				if (gccDir.exists() && gccDir.isDirectory()) {
					File libstdcFile = new File(gccDir.getAbsoluteFile() + File.separator + "lib" + File.separator + "libstdc++.so.6.0.20");
					if (null != libstdcFile && libstdcFile.exists() && libstdcFile.isFile()) {
						// The library is copied under the soname libstdc++.so.6, which is the name
						// the loader searches for in bin/libc.
						boolean cpoyFlag = FileUtil.copyFileUsingFileChannels(libstdcFile.getAbsolutePath(), libcPath + File.separator + "libstdc++.so.6");
						if (cpoyFlag) {
							SystemMigrationLogger.info("拷贝libstdc++.so.6完成，开始修改start-all.sh脚本");
							File startAllSh = new File(imInstallPath + File.separator + "bin" + File.separator + "start-all.sh");
							if (null != startAllSh && startAllSh.exists() && startAllSh.isFile()) {
								String content = ZookeeperService.readFileToString(startAllSh.getAbsolutePath());
								//在启动提示之后加入LD_LIBRARY_PATH的导出
								Pattern pattern = Pattern.compile("(正在启动IM服务).*?(\\\")");
								String target = "正在启动IM服务...\"\n\n" +
										"export LD_LIBRARY_PATH=" + imInstallPath + "/bin/libc/:$LD_LIBRARY_PATH\n";
								Matcher m = pattern.matcher(content);
								while (m.find()) {
									String sourceStr = m.group();
									if (null != sourceStr) {
										boolean flag = replaceFileStr(startAllSh.getAbsolutePath(), sourceStr, target + "\n");
										SystemMigrationLogger.info("gccLibHandler--->flag:" + flag);
										// Only the first match is handled. When the message is
										// absent, the loop ends and false is returned.
										return flag;
									}
								}
							} else {
								SystemMigrationLogger.info("拷贝libstdc++.so.6失败libstdcFile:" + libstdcFile.getAbsolutePath());
								return false;
							}
						}
					}
				}
			}
		}
		// Every failed check above without its own return ends here with false.
		return false;
	}

	/**
	 * 向代理节点传输im配置文件
	 */
	public boolean tarnsportFileToRobotIM(String migrationUUid, String ip) {
		// On XC platforms the transfer goes through the shell helper instead of HTTP.
		if (PlatformConfigHelper.isXC()) {
			return tarnsportFileToRobotIMXc(migrationUUid, ip);
		}
		// The machine must be registered for this IP, because its monitor dir builds both target
		// paths.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		String robotImConfigPath = machineInfo.getMonitorDir() + File.separator + "app" + File.separator + "importantConfig";
		String robotImConfigPath2 = machineInfo.getMonitorDir() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config";
		boolean result;
		String resp;
		String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
		String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "fileConfig.properties";
		// When either file is missing, nothing is sent and the method still returns true.
		if (new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
			List<String> uploadList = new ArrayList<>();
			uploadList.add(imConfigPath);
			uploadList.add(fileConfigPath);
			SystemMigrationLogger.info("开始向代理节点传输迁移包：" + imConfigPath);
			resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath, uploadList);
			result = parseRs(resp);
			// A failure for the first target is only logged. Only the second upload's result
			// decides the return value.
			if (!result) {
				SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
			}
			resp = HttpClient.postUpdateSecurity(ip, false, robotImConfigPath2, uploadList);
			SystemMigrationLogger.info("传输imConfig.txt--->resp：" + resp);
			result = parseRs(resp);
			if (!result) {
				SystemMigrationLogger.info("传输迁移包失败：" + imConfigPath);
				return false;
			}
		}
		return true;
	}

	/**
	 * 信创环境下向代理节点传输im配置文件
	 */
	public boolean tarnsportFileToRobotIMXc(String migrationUUid, String ip) {
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		// Only this target path goes through transToDomainsPath. The second one uses the monitor
		// dir as stored.
		String robotImConfigPath = XcUtils.transToDomainsPath(machineInfo.getMonitorDir()) + File.separator + "app" + File.separator + "importantConfig";
		String robotImConfigPath2 = machineInfo.getMonitorDir() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config";
		String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
		String fileConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "fileConfig.properties";
		if (new File(imConfigPath).exists() && new File(fileConfigPath).exists()) {
			List<String> uploadList = new ArrayList<>();
			uploadList.add(imConfigPath);
			uploadList.add(fileConfigPath);
			// Each file is sent to both directories. The results are only shown, and the method
			// returns true regardless of them.
			for (String conf : uploadList) {
				XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath);
				showMsg(String.format("向%s位置%s传输%s结果%s", ip, robotImConfigPath, conf, result.isSuccess()));
				XcShellResult result1 = XcShellUtils.sendFileRemoteWithResult(ip, conf, robotImConfigPath2);
				showMsg(String.format("向%s位置%s传输%s结果%s", ip, robotImConfigPath2, conf, result1.isSuccess()));
			}
		}
		return true;
	}
}
