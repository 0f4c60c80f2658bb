package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rsa.FileUtils;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 微服务迁移
 */
public class MigrationMicroservice extends RcBaseService {

	/**
	 * This one message object is shared by every step. Its content is replaced before each send,
	 * so the text sent is whatever was set last.
	 */
	WebSocketBody body = new WebSocketBody();

	/**
	 *
	 * @description  验证脚本文件
	 */
	private  boolean checkSourceShellAndChmod( ) {

		String destscriptPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate" + File.separator + "destscript";
		String srcscriptionPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate" + File.separator + "srcscript";
		String zipFilePath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator +"e10migrate.zip";

		// Unpacking happens only when a script folder is missing. The chmod runs only when both
		// folders already exist, so a call that unpacks returns true without setting permissions.
		// False only means the zip is absent.
		if (!new File(destscriptPath).exists() || !new File(srcscriptionPath).exists()) {
			//把脚本工具包解压
			if (new File(zipFilePath).exists()) {
				CloudUpgradeLogger.info("迁移-->解压主节点scription下的脚本工具包");
				MigrationConfig migrationConfig = new MigrationConfig();
				migrationConfig.microScript(new File(zipFilePath));
			} else {
				CloudUpgradeLogger.info("e10migrate.zip迁移工具包不存在，验证异常");
				return false;
			}
		} else {
			CloudUpgradeLogger.info("给dest  src下的脚本赋权");
			List<String> cmdParam = new ArrayList<String>();
			cmdParam.add("chmod");
			cmdParam.add("775");
			cmdParam.add(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate");
			cmdParam.add("-R");
			// 3 * 60 * 1000 is 180,000 ms (3 minutes). The -R flag applies mode 775 to the whole
			// e10migrate tree.
			UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 3 * 60 * 1000L, "chmodMigration");
		}
		return true;

	}


	/**
	 *
	 * @description 解析返回信息
	 * @param resp
	 */
	private boolean parseRs(String resp) {
		try {
			if(resp == null) {
				return false;
			}
			JSONObject obj =  JSON.parseObject(resp);
			// getInteger returns an Integer. A reply without "status" unboxes null and throws,
			// which the catch turns into false. Only status 1 counts as success.
			if(obj.getInteger("status") == 1) {
				return true;
			} else {
				return false;
			}
		}catch(Exception e) {
			return false;
		}
	}



	/**
	 *
	 * @description 解析json
	 * @param response
	 * @param targetPage
	 */
	private boolean checkResp(String response,String targetPage, String dataType) {
		boolean success = false;
		String message = "";
		if(StringUtil.hasText(response)){
			// A non-JSON response makes parseObject throw here rather than return false. On
			// failure, the "reason" text is pushed to the page, or an empty message if the
			// response was blank.
			JSONObject jsonObject = JSON.parseObject(response);
			if(null != jsonObject){
				String status = jsonObject.getString("status");//应该返回true和false
				message = (String) jsonObject.get("reason");
				if(StringUtil.hasText(status) && "true".equals(status)){//服务迁移为true
					success = true;
				}
			}
		}
		//失败，推送提示信息
		if(!success){
			body.setContent(message);
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);
		}

		return success;
	}



	/**
	 *
	 * @description 打包需要迁移的服务
	 * @param path
	 * @param sourceServer
	 * @param targetPage
	 */
	private  String pack(String path, ServerInfo sourceServer, String targetPage, String dataType) {
		// An empty string tells the caller that packing failed. Any exception inside is printed
		// and also ends up returning "".
		String packFullPath="";
		try {
			boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(sourceServer.getMachineInfo().getId());
			//  3.1 源节点为主节点
			if (sourceIsMonitorMaster) {
				body.setContent("开始对迁移的服务打包...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);

				//删除服务包下已有的打包文件
				File dir =new File(sourceServer.getInstallPath());
				if(dir.exists() && dir.isDirectory()){
					File[] fils = dir.listFiles();
					if(null != fils && fils.length > 0){
						for (File file : fils) {
							if (file.getName().endsWith("-PreMigrate.tar.gz") && file.isFile()) {
								file.delete();
							}
						}
					}
				}

				//写入需要迁移的服务配置到install.conf
				List<String> serverMigrationConfig = new ArrayList<String>();
				serverMigrationConfig.add("# 基础配置");
				serverMigrationConfig.add("## 安装目录");
				// Both entries come from the server directory. For example, "/opt/weaver/svcA"
				// gives INSTALL_DIR=/opt/weaver and Migrate_SVC=svcA.
				serverMigrationConfig.add("INSTALL_DIR="+new File(sourceServer.getServerDir()).getParent());
				serverMigrationConfig.add("# 需要迁移的服务,修改为以逗号分隔");
				serverMigrationConfig.add("Migrate_SVC="+new File(sourceServer.getServerDir()).getName());
				File confFile = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"srcscript"+File.separator+"install.conf");
				org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);

				//拷贝网关文件
				if(sourceServer.getServerName().contains("weaver-gateway")){
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_"+sourceServer.getServerport()+".service";
					String newServicePath = sourceServer.getInstallPath() + File.separator + "weaver-gateway_"+sourceServer.getServerport()+".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath,newServicePath);
					body.setContent("weaver-gateway服务将"+servicePath+"文件打到迁移包中:"+newFlag);
					webSocketSender.send(body ,targetPage);
				}
				if(sourceServer.getServerName().contains("weaver-open-gateway")){
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_"+sourceServer.getServerport()+".service";
					String newServicePath = sourceServer.getInstallPath() + File.separator + "weaver-open-gateway_"+sourceServer.getServerport()+".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath,newServicePath);
					body.setContent("weaver-open-gateway服务将"+servicePath+"文件打到迁移包中:"+newFlag);
					webSocketSender.send(body ,targetPage);
				}

				//执行打包脚本
				long overTime = 90L * 60 * 1000;
				String mark = "serverMigration_packsrc";

				String packPath = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"srcscript"+File.separator+"packsrc.sh";
				String response = UtilShell.getInstance().doLinuxShellScroll(packPath,null,overTime,mark,targetPage,dataType);
				boolean success = this.checkResp(response, targetPage, dataType);
				//失败直接返回
				if(!success){
					body.setContent("打包失败!");
					webSocketSender.send(body ,targetPage);
					return packFullPath;
				}
				//成功获取打包文件的路径
				JSONObject jsonObject = JSON.parseObject(response);

				// The "data" field of the script's JSON result holds the full path of the created
				// package.
				packFullPath = jsonObject.getString("data");
			}
			//  3.2 源节点为从节点
			if (!sourceIsMonitorMaster) {
				body.setContent("开始对迁移的服务打包...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);
				//写入需要迁移的服务配置到install.conf
				List<String> serverMigrationConfig = new ArrayList<String>();
				serverMigrationConfig.add("# 基础配置");
				serverMigrationConfig.add("## 安装目录");
				serverMigrationConfig.add("INSTALL_DIR="+new File(sourceServer.getServerDir()).getParent());
				serverMigrationConfig.add("# 需要迁移的服务,修改为以逗号分隔");
				serverMigrationConfig.add("Migrate_SVC="+new File(sourceServer.getServerDir()).getName());
				//每次在临时文件夹生成安装配置文件

				String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
				File confFile = new File(tmpInstallConf);
				org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);
				String dest = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript";
				MachineInfo machineInfo = sourceServer.getMachineInfo();
				MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
				monitorAgentManager.getClientIdByMachineId(machineInfo.getId());
				List<String> files = new ArrayList<String>();
				files.add(tmpInstallConf);
				HttpClient.postUpdateSecurity(machineInfo.getIp(), false, dest, files);
				long overTime = 90L * 60 * 1000;
				String mark = "serverMigration_packsrc";
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript" + File.separator + "packsrc.sh");
				paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript");
				paramMap.put("overTime", overTime);
				paramMap.put("serverName", sourceServer.getServerName());
				paramMap.put("installPath", sourceServer.getInstallPath());
				paramMap.put("port", sourceServer.getServerport());
				paramMap.put("mark", mark);
				paramMap.put("targetPage", targetPage);
				paramMap.put("dataType", dataType);
				String response = null;
				boolean success = false;
				try {
					// 6000 * 1000 is 6,000,000 ms (100 minutes), which is longer than the
					// 90-minute overTime passed to the script.
					String httpResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", machineInfo.getIp(), paramMap,6000 * 1000,5000);
					ToolUpgradeLogger.info("调用打包服务接口返回值:" + httpResponse);
					JSONObject httpJson = JSON.parseObject(httpResponse);
					// The agent wraps the script output in its own "data" field. That inner text
					// is itself JSON with "status", "reason" and a nested "data" holding the
					// package path.
					response = httpJson.getString("data");
					success = this.checkResp(response, targetPage, dataType);
				} catch (Exception e) {
					e.printStackTrace();
					ToolUpgradeLogger.info("服务节点复制调用张三接口抛出异常:" + e.toString());
				}
				if (success) {
					JSONObject jsonObject = JSON.parseObject(response);
					jsonObject.getString("data");
					packFullPath = jsonObject.getString("data");
				} else {
					body.setContent("打包失败!");
					webSocketSender.send(body ,targetPage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packFullPath;
	}

	/**
	 *
	 * @description 传输文件
	 */
	private  String transferPackzip(String targetMachineId,String targetPath, String packFullPath, ServerInfo sourceServer, String targetPage, String dataType) {
		boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(sourceServer.getMachineInfo().getId());
		boolean targetIsMonitorMaster =  MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
		monitorAgentManager.getClientIdByMachineId(targetMachineId);
		String destPackagePath = targetPath;
		MachineInfo machineInfo =MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
		// 4.1 源节点为主节点
		if (sourceIsMonitorMaster) {
			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);
			destPackagePath = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			List<String> files = new ArrayList<String>();
			files.add(packFullPath);
			String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(),false, destPackagePath, files);
			boolean flag = parseRs(resp);
			if(!flag){
				body.setContent("传输文件失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}
		//  4.2  从-主
		else if (targetIsMonitorMaster) {
			destPackagePath = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+sourceServer.getIpPortServerName();
			long overTime = 90L * 60 * 1000;
			String mark = "serverMigration_packsrc";

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", destPackagePath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);

			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);

			String fileName = new File(packFullPath).getName();
			// 5000 * 3600 is 18,000,000 ms (5 hours), which still fits in an int.
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, destPackagePath+File.separator+fileName, 5000 * 3600, 5000);
			if(!status){
				body.setContent("打包文件传输失败!");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}
		//  4.3  从-从的情况
		else {
			//先从源节点下载打包文件到主节点临时目录，再上传到目标节点
			String packTmpPath =MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+sourceServer.getServerName()+sourceServer.getServerport();
			long overTime = 90L * 60 * 1000;
			String mark = "serverMigration_packsrc";

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", packTmpPath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);

			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);

			String filename = new File(packFullPath).getName();
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, packTmpPath+File.separator+filename, 5000 * 3600, 5000);
			if(!status){
				body.setContent("打包文件传输失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
			//上传打包文件到目标节点的数据包文件夹
			destPackagePath =MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			List<String> files = new ArrayList<String>();
			files.add(packTmpPath+File.separator+filename);
			String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, destPackagePath, files);
			boolean flag = parseRs(resp);
			if(!flag){
				body.setContent("打包文件传输失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}

		// In the slave-to-master case destPackagePath is the master's local tmpfile folder. In the
		// other two cases it is the remote packzip folder on the target.
		return destPackagePath + File.separator + new File(packFullPath).getName() ;
	}

	/**
	 * Returns the last non-blank path segment. If the path is null, empty or has no separator, it
	 * returns "".
	 */
	public static String getInstallDirName(String installPath){
		if(null != installPath && installPath.length() >0 && installPath.contains(File.separator)){
			// Example: "/opt/weaver/svc/" splits to ["", "opt", "weaver", "svc"] because trailing
			// empty parts are dropped, so "svc" is returned. A bare "/" splits to an empty array
			// and yields "".
			String[] arr = installPath.split(File.separator);
			if(null != arr && arr.length > 0){
				String last = arr[arr.length-1];
				String lastSecond = arr[arr.length-2];
				if(null != last && last.length() > 0 && last.trim().length() >0){
					return last;
				}
				if(null != lastSecond && lastSecond.length() > 0 && lastSecond.trim().length() >0){
					return lastSecond;
				}
			}
		}
		return "";
	}


	/**
	 *
	 * @description 生成目标节点的安装配置
	 */
	private boolean buidConfig(String targetMachineId, String targetPath, String targetPort, String destPackagePath, ServerInfo sourceServer, String targetPage, String dataType, String javaPath) {

		boolean success = false;
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		try {
			String javahome = javaPath;
			List<String> targetInstallConfig = new ArrayList<String>();
			targetInstallConfig.add("# 基础配置");
			targetInstallConfig.add("## 安装目录");
			targetInstallConfig.add("INSTALL_DIR="+targetPath);
			targetInstallConfig.add("## Service 端口");

			String path = getInstallDirName(sourceServer.getInstallPath());
			// When no directory name can be derived, the service name is used instead.
			if(path.length() < 1){
				path = sourceServer.getServerName();
			}
			// The directory name, target port and package path are joined with
			// MIGRATION_CONF_SEPARATOR into a single quoted SVC_Port value.
			targetInstallConfig.add("SVC_Port=\""+path+ ScriptConstant.MIGRATION_CONF_SEPARATOR+targetPort+ ScriptConstant.MIGRATION_CONF_SEPARATOR+destPackagePath+"\"");

			targetInstallConfig.add("# JAVA_HOME");
			targetInstallConfig.add("JAVA_HOME=\""+javahome+"\"");

			targetInstallConfig.add("");
			targetInstallConfig.add("# Nacos Address");
			targetInstallConfig.add("Nacos_ADDRESS=\"10.12.105.40\"");
			targetInstallConfig.add("# Nacos Port");
			targetInstallConfig.add("Nacos_Port=\"20000\"");
			targetInstallConfig.add("# Nacos 账号");
			targetInstallConfig.add("Nacos_User=\"nacos\"");
			targetInstallConfig.add("# Nacos 密码");
			targetInstallConfig.add("Nacos_PASSWORD=\"nacos\"");
			File file = null;
			// 2.1 目标节点为主节点
			if (isMonitorMaster) {
				file = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"destscript"+File.separator+"install.conf");
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);

				body.setContent("目标基础配置已完成!");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);
				success = true;
				Thread.sleep(2 * 1000);
			}
			// 2.2 目标节点为从节点
			else {
				//每次在临时文件夹生成安装配置文件
				body.setContent("参数配置中...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);

				// This is the same tmpfile/install.conf path that pack writes for a slave source,
				// so it is overwritten between the pack and config steps.
				String tmpInstallConf=  MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+"install.conf";
				file = new File(tmpInstallConf);
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);

				MachineInfo machineInfo =  MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
				List<String> files = new ArrayList<String>();
				files.add(tmpInstallConf);

				String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false,MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript", files);
				boolean flag = parseRs(resp);
				if(!flag){
					body.setContent("参数配置失败...");
					webSocketSender.send(body ,targetPage);
					return false;
				}
				else{
					success = true;
					body.setContent("目标基础配置已完成...");
					webSocketSender.send(body ,targetPage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// In the master branch success is set before the sleep, so an interruption during the
		// sleep still returns true. Any exception thrown earlier returns false.
		return success;
	}

}
