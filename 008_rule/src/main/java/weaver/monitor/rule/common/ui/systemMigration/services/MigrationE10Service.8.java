package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class MigrationE10Service {

	protected MigrationWsUtil wsUtil = null;

	public static Set<String> updateE10ServerMachineSet = new HashSet<String>();

	/**
	 * 功能描述:实现将压缩包解压到目标主节点，更新server_machine中的数据
	 */
	public boolean migrationServerToMasterNode(MigrationDistributeEntity entity, String migration_uuid) {
		String installPath = entity.getInstallPath();
		boolean imflag = false;
		if (entity.getServerName().equals("weaver-im")) {
			/** weaver-im 解压到原安装路径的上级目录 */
			imflag = true;
			installPath = new File(entity.getLastInstallPath()).getParent();
		}

		if (entity.getServerName().equals("weaver-im-leveldb") && entity.getLastInstallPath().contains("weaver-im-leveldb-install")) {
			installPath = entity.getLastInstallPath().substring(0, entity.getLastInstallPath().indexOf("weaver-im-leveldb-install"));
		}

		String sourceFileName = entity.getSourceFileName();
		String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
		File file = new File(sourceFileAbsPath);
		if (!file.exists()) {
			wsUtil.sendWsMessage("严重问题，找不到打包文件:" + sourceFileAbsPath, 0);
			SystemMigrationLogger.info("严重问题，找不到打包文件:" + sourceFileAbsPath);
			return false;
		}
		String lastInstallPath = entity.getLastInstallPath();

		String serverDirName = "";

		/** 判断子迁移程序是否windows迁移到linux */
		boolean isWindowsToLinux = false;
		String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
		if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()
				&& NacosService.isStandAlone()) {
			isWindowsToLinux = true;

			if (lastInstallPath.contains("weaver-secondev-")) {
				serverDirName = "weaver-secondev-service";
			} else if (lastInstallPath.contains("weaver-intunifyauth-backserver")) {
				serverDirName = "weaver-intunifyauth-backserver-service";
			} else if (lastInstallPath.contains("E10")) {
				serverDirName = "E10";
			}
		} else {

			if (null == lastInstallPath || lastInstallPath.length() < 1 || !lastInstallPath.contains(File.separator)) {
				wsUtil.sendWsMessage("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath, 0);
				SystemMigrationLogger.info("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath);
				return false;
			}
			/**按照路径分割，拿到最后一层文件夹名称*/
			if (lastInstallPath.endsWith(File.separator)) {
				lastInstallPath.substring(0, lastInstallPath.length() - 1);
			}

			String[] arr = lastInstallPath.split(File.separator);
			serverDirName = arr[arr.length - 1];

			if (entity.getServerName().contains("weaver-im-leveldb")) {
				serverDirName = "weaver-im-leveldb-install";
			}

		}

		/**部署路径下的文件夹名称 eg:E10 ,file/E10/bin*/
		String unzipServerPath = installPath + File.separator + serverDirName;

		SystemMigrationLogger.info("unzipServerPath:" + unzipServerPath);

		if (new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory()) {
			SystemMigrationLogger.info("该路径已存在，进行强制覆盖迁移:" + unzipServerPath);
		}
		if (!new File(unzipServerPath).exists()) {
			new File(unzipServerPath).mkdirs();
		}
		try {
			SystemMigrationLogger.info("开始解压迁移包:" + sourceFileAbsPath + "//到指定文件夹下:" + unzipServerPath);
			File unzipFile = new File(installPath);
			ZipUtils.unpack(new File(sourceFileAbsPath), unzipFile);

			/** weaver-gateway特殊处理,修改启动脚本 */
			if (entity.getServerName().contains("weaver-gateway")) {

				SystemMigrationLogger.info("开始处理weaver-gateway启动脚本");

				String lastNacosUrl = getNacosMap().get("lastNacosUrl");
				String nowNacosUrl = getNacosMap().get("nowNacosUrl");
				String lastport = entity.getLastPort();
				String nowPort = entity.getPort();
				//E10\weaver-gateway
				String startSh = installPath + File.separator + "weaver-gateway" + File.separator + "start.sh";
				String stopSh = installPath + File.separator + "weaver-gateway" + File.separator + "stop.sh";

				if (new File(startSh).exists() && new File(stopSh).exists()) {
					replaceFileStr(startSh, lastport, nowPort);
					replaceFileStr(stopSh, lastport, nowPort);
					SystemMigrationLogger.info("开始修改gateway的start.sh和stop.sh脚本中端口:" + lastport + "---->" + nowPort);

					replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
					SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本nacos地址:" + lastNacosUrl + "---->" + nowNacosUrl);

					String lastPath = new File(lastInstallPath).getParent();
					String nowPath = installPath;
					replaceFileStr(startSh, lastPath, nowPath);
					replaceFileStr(stopSh, lastPath, nowPath);
					SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本中安装路径:" + lastPath + "---->" + nowPath);
				} else {
					SystemMigrationLogger.info("找不到gateway的start.sh和stop.sh脚本:" + startSh + "//" + stopSh);
				}

				String register_sh = "";
				String servicePath = "";
				if (entity.getInstallPath().contains("weaver-gateway")) {
					register_sh = installPath + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-gateway_" + entity.getLastPort() + ".service";
				} else {
					register_sh = installPath + File.separator + "weaver-gateway" + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-gateway" + File.separator + "weaver-gateway_" + entity.getLastPort() + ".service";
				}

				String lastPath = new File(entity.getLastInstallPath()).getParent();
				String nowPath = entity.getInstallPath();
				if (null != lastPath && null != nowPath) {
					boolean flag_register = replaceFileStr(register_sh, lastPath, nowPath);
					boolean flag_service = replaceFileStr(servicePath, lastPath, nowPath);
					SystemMigrationLogger.info("flag_register：" + flag_register + "//flag_service:" + flag_service);
				}

				if (null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl
						&& nowNacosUrl.length() > 0) {
					boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(register_sh, entity.getLastIp(), entity.getIp());
					if (!nacosFlag) {
						wsUtil.sendWsMessage("waver-gateway修改sh文件失败,请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-gateway修改nacos配置是否成功:" + nacosFlag);
				} else {
					SystemMigrationLogger.info(
							"修改weaver-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:" + lastNacosUrl
									+ "//nowNacosUrl:" + nowNacosUrl);
				}

				String lastDubboIp = "dubbo.protocol.host=" + entity.getLastIp();
				String nowDubboIp = "dubbo.protocol.host=" + entity.getIp();
				boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
				if (!dubboFlag) {
					wsUtil.sendWsMessage("waver-gateway修改dubboFlag配置失败，请联系管理员", 0);
				}
				SystemMigrationLogger.info("waver-gateway修改dubbo配置是否成功:" + dubboFlag);

				String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getLastIp();
				String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getIp();
				boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix);
				SystemMigrationLogger.info("waver-gateway修改esFlag配置是否成功:" + esFlag);

				if (lastport.length() > 0 && nowPort.length() > 0) {

					boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
					if (!portFlag) {
						wsUtil.sendWsMessage("waver-gateway修改端口配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-gateway修改portFlag配置是否成功:" + portFlag);
				} else {
					SystemMigrationLogger.info("修改weaver-gateway/register.sh文件中port信息异常,lastport:" + lastport + "//nowPort:" + nowPort);
				}

				File lastServiceFile = new File(servicePath);
				if (!lastServiceFile.exists()) {
					SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:" + servicePath);
				}
				/**给安装目录赋权:chmod -R 755*/
				String command = "chmod -R 755 " + installPath;
				UtilShell.getInstance();

				UtilShell.doLinuxShellByJava(command, 0L, null, null);

				String newServicePath = "/lib/systemd/system" + File.separator + "weaver-gateway_" + entity.getPort()
						+ ".service";

				boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
				if (newFlag) {
					String systemctlShell = "systemctl  daemon-reload";
					UtilShell.getInstance();

					UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
				}
				wsUtil.sendWsMessage("weaver-gateway启动脚本处理完成", 0);
			}
			/** weaver-open-gateway启动脚本处理 */

			if (entity.getServerName().contains("weaver-open-gateway")) {
				String lastNacosUrl = getNacosMap().get("lastNacosUrl");
				String nowNacosUrl = getNacosMap().get("nowNacosUrl");
				String startSh = installPath + File.separator + "weaver-open-gateway" + File.separator + "start.sh";
				String stopSh = installPath + File.separator + "weaver-open-gateway" + File.separator + "stop.sh";

				if (new File(startSh).exists() && new File(stopSh).exists()) {
					String lastPort = entity.getLastPort();
					String nowPort = entity.getPort();

					replaceFileStr(startSh, lastPort, nowPort);
					replaceFileStr(stopSh, lastPort, nowPort);
					SystemMigrationLogger.info("开始修改open-gateway的start.sh和stop.sh脚本中端口:" + lastPort + "---->" + nowPort);

					replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
					SystemMigrationLogger
							.info("修改opengateway的start.sh和stop.sh脚本nacos地址:" + lastNacosUrl + "---->" + nowNacosUrl);

					String lastPath = new File(lastInstallPath).getParent();
					String nowPath = installPath;
					replaceFileStr(startSh, lastPath, nowPath);
					replaceFileStr(stopSh, lastPath, nowPath);
					SystemMigrationLogger.info("修改open-gateway的start.sh和stop.sh脚本中安装路径:" + lastPath + "---->" + nowPath);
				} else {
					SystemMigrationLogger.info("找不到open-gateway的start.sh和stop.sh脚本:" + startSh + "//" + stopSh);

				}

				String register_sh = "";
				String servicePath = "";
				if (entity.getInstallPath().contains("weaver-open-gateway")) {
					register_sh = installPath + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-open-gateway_" + entity.getLastPort()
							+ ".service";
				} else {
					register_sh = installPath + File.separator + "weaver-open-gateway" + File.separator + "regist.sh";
					servicePath = installPath + File.separator + "weaver-open-gateway" + File.separator
							+ "weaver-open-gateway_" + entity.getLastPort() + ".service";
				}
				String lastPath = new File(entity.getLastInstallPath()).getParent();
				String nowPath = entity.getInstallPath();
				if (null != lastPath && null != nowPath) {
					boolean flag_register = replaceFileStr(register_sh, lastPath, nowPath);
					boolean flag_service = replaceFileStr(servicePath, lastPath, nowPath);
					SystemMigrationLogger.info("flag_register：" + flag_register + "//flag_service:" + flag_service);
				}

				String lastport = entity.getLastPort();
				String nowPort = entity.getPort();
				if (null != lastNacosUrl && lastNacosUrl.length() > 0 && null != nowNacosUrl
						&& nowNacosUrl.length() > 0) {
					boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
					replaceFileStr(register_sh, entity.getLastIp(), entity.getIp());
					if (!nacosFlag) {
						wsUtil.sendWsMessage("waver-open-gateway修改nacos配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-open-gateway修改nacos配置是否成功:" + nacosFlag);
				} else {
					SystemMigrationLogger
							.info("修改weaver-open-gateway/register.sh文件中nacos信息异常,entity中找不到对应的地址信息lastNacosUrl:" + lastNacosUrl
									+ "//nowNacosUrl:" + nowNacosUrl);
				}

				String lastDubboIp = "dubbo.protocol.host=" + entity.getLastIp();
				String nowDubboIp = "dubbo.protocol.host=" + entity.getIp();
				boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
				if (!dubboFlag) {
					SystemMigrationLogger.info("waver-open-gateway修改dubboFlag配失败，请联系管理员");
				}
				SystemMigrationLogger.info("waver-open-gateway修改dubbo配置是否成功:" + dubboFlag);

				String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getLastIp();
				String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + entity.getIp();
				boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix);
				SystemMigrationLogger.info("waver-open-gateway修改esFlag配置是否成功:" + esFlag);

				if (lastport.length() > 0 && nowPort.length() > 0) {
					boolean portFlag = replaceFileStr(register_sh, lastport, nowPort);
					if (!portFlag) {
						wsUtil.sendWsMessage("waver-open-gateway修改端口配置失败，请联系管理员", 0);
					}
					SystemMigrationLogger.info("waver-open-gateway修改portFlag配置是否成功:" + portFlag);
				} else {
					SystemMigrationLogger.info(
							"修改weaver-open-gateway/register.sh文件中port信息异常,lastport:" + lastport + "//nowPort:" + nowPort);
				}

				File lastServiceFile = new File(servicePath);
				if (!lastServiceFile.exists()) {
					SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:" + servicePath);
				}
				/**给安装目录赋权:chmod -R 755*/
				String command = "chmod -R 755 " + installPath;
				UtilShell.getInstance();

				UtilShell.doLinuxShellByJava(command, 0L, null, null);

				String newServicePath = "/lib/systemd/system" + File.separator + "weaver-open-gateway_"
						+ entity.getPort() + ".service";

				boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);

				if (newFlag) {
					String systemctlShell = "systemctl  daemon-reload";
					UtilShell.getInstance();

					UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
				}

			}

			/** 确保logs目录存在 */
			if (!new File(installPath + File.separator + serverDirName + File.separator + "logs").exists()) {
				new File(installPath + File.separator + serverDirName + File.separator + "logs").mkdirs();
			}

			boolean modfiyFlag = true;

			if (imflag) {
				/****** 进入主节点 ****/
				String weaverImDir = installPath + File.separator + entity.getServerName();
				SystemMigrationLogger.info("weaverImDir：" + weaverImDir);

				boolean flag = weaverImAroundMsg(weaverImDir);
				SystemMigrationLogger.info("修改im信息:" + flag);

				if (NacosService.isStandAlone()) {
					flag = productProxyYmlAndReplaceSource(weaverImDir);
				}

				SystemMigrationLogger.info("主节点weaver-im，修改proxy.yml是否成功" + flag);

				flag = levelDbModify(weaverImDir, entity.getIp());

				SystemMigrationLogger.info("修改levledb信息:" + flag);

				/**修改imconfig.txt*/
				flag = modifyImConfig(migration_uuid, entity);
				SystemMigrationLogger.info("修改放入imconfig.txt信息:" + flag);

				/**将修改后的imconfig.txt文件放入主节点*/
				flag = tarnsportFileToMasterIM(migration_uuid);
				SystemMigrationLogger.info("主节点放入修改后的imconfig.txt信息:" + flag);
				/**处理gcc等相关的包*/
				flag = gccLibHandler(weaverImDir);
				if (!flag) {
					wsUtil.sendWsMessage(
							"im所需gcc包处理失败，请手动核查检查weaver-im/bin/libc/下是否有libstdc++.so.6"
							, 0);
				}
				SystemMigrationLogger.info("开始处理gcc的包返回结果:" + flag);

				String cmd = "chmod -R  755 " + weaverImDir;
				UtilShell.getInstance();

				String responese = UtilShell.doLinuxShellByJava(cmd, 0L, null, null);
				SystemMigrationLogger.info("给IM文件夹赋权:" + cmd + "//赋权返回结果:" + responese);
			}
			/** 主节点leveldb赋权 */

			else if (entity.getServerName().contains("weaver-im-leveldb")) {
				SystemMigrationLogger.info("主节点修改" + installPath + "启动脚本");
				String command = "chmod -R 755 " + installPath;
				UtilShell.getInstance();
				UtilShell.doLinuxShellByJava(command, 0L, null, null);
			}
			/**修改catalina.sh文件*/
			else if (!entity.getServerName().contains("weaver-im")) {
			
					if (!isWindowsToLinux) {
						modfiyFlag = modifyServerCatalinaSh(unzipServerPath, entity.getLastIp(), entity.getIp(),
								entity.getLastInstallPath());
						if (!modfiyFlag) {
							wsUtil.sendWsMessage("修改" + entity.getServerName() + "catalina.sh脚本失败，请联系管理员", 0);
						}
					}else {
						SystemMigrationLogger.info("Windows迁移linux处理暂不处理catalina.sh脚本，最后调用WinParsePackToLinuxService.fixCatalinaShForAllService()统一处理");
						String command = "chmod -R 755 " + installPath;
						UtilShell.getInstance();
						UtilShell.doLinuxShellByJava(command, 0L, null, null);
					}
				
			}

			if (!modfiyFlag) {
				SystemMigrationLogger.info("赋权，修改catalina.sh脚本失败");

			} else {
				SystemMigrationLogger.info("迁移" + serverDirName + "成功，修改server_machine值");

				String machineId = entity.getMachineId();
				String updateInstallPath = entity.getInstallPath() + File.separator + serverDirName;
				if (entity.getServerName().equals("weaver-im")) {
					updateInstallPath = entity.getLastInstallPath();
				}
				if (entity.getServerName().equals("weaver-im-leveldb")) {
					updateInstallPath = entity.getLastInstallPath();
				}

				String update_server_machineSql = " update server_machine set status =4 ,install_path='"
						+ updateInstallPath + "',enable=1 where task_Id='" + entity.getTaskId() + "' and server_name='"
						+ entity.getServerName() + "' and machine_id='" + machineId+"'";
				
				if (isWindowsToLinux) {
					
					update_server_machineSql = " update server_machine set status =4 ,install_path='"
							+ updateInstallPath + "',enable=1 where server_name='"
							+ entity.getServerName() + "' and machine_id='" + machineId+"'";
				}
				updateE10ServerMachineSet.add(update_server_machineSql);
				wsUtil.sendWsMessage("修改" + entity.getServerName() + "迁移配置完成", 0);
			}
			return modfiyFlag;
		} catch (Exception e) {
			SystemMigrationLogger.info("迁移抛出异常:" + e.toString());
			e.printStackTrace();
			return false;
		}
	}

}
