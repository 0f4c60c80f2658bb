/*
 * Runs a single-service migration as a sequence of steps that the front end calls one at a time,
 * pushing progress text to the page over websocket. handle records each step as an operation task
 * and then dispatches on the step name. The target-config step unpacks the migration scripts,
 * packs the source server, moves the package to the target and writes the target's install.conf.
 * The later steps run the env-check and install scripts on the target. Work on the monitor-master
 * machine runs as local shell commands. Work on any other machine goes through that machine's
 * robot service or agent client.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.constant.OperationTaskType;
import weaver.monitor.rule.common.constant.StepOfMigrationServer;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 迁移服务，按步骤执行单服务迁移，并通过 websocket 向前端推送进度
 *
 */
public class MigrationService extends RcBaseService {

	private static final Logger logger = Logger.getLogger(MigrationService.class);
	
	/**
	 * Local copy of the environment-check script under the monitor root. No method shown here
	 * reads it.
	 */
	private String serverEnvcheckLocalPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
			+ "script" + File.separator + "envCheck.sh";
	
	/**
	 * Read from the static Properties, which class initialization fills before any instance can
	 * exist. The value is null if the properties file failed to load.
	 */
	private String serverEnvcheckRemotePath = migrationConfProp.getProperty("serverEnvcheckRemotePath");
	
	/**
	 * Properties file in the external config directory that supplies the remote script paths.
	 */
	private static File migrationServiceFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "migrationService.properties");
	
	/**
	 * Filled once by the static block below. The block must come after this declaration in source
	 * order so the object exists when load is called.
	 */
	private static Properties migrationConfProp = new Properties();
	
	static {
		//从migrationService.properties配置文件加载配置
		FileInputStream fileInputStream = null;
		// A missing or unreadable file is only printed. The Properties stays empty and every
		// getProperty on it returns null.
		try {
			fileInputStream = new FileInputStream(migrationServiceFile);
			migrationConfProp.load(fileInputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so the file handle is released even when load
			// throws.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Local copy of the migration script under the monitor root.
	 */
	private String serverMigrationLocalPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migrationServer.sh";
	
	/**
	 * Remote migration script path from migrationService.properties, or null if the file did not
	 * load.
	 */
	private String serverMigrationRemotePath = migrationConfProp.getProperty("serverMigrationRemotePath");
	
	/**
	 * Entry point for one migration step. The request carries the task id, step name and input for
	 * the log, plus the source server, target machine, target path and the page and data type that
	 * progress is pushed to. Unknown step names are rejected before anything is logged. Each
	 * accepted step is recorded through saveStepTask before it runs. The return value is the
	 * step's own success.
	 */
	public boolean handle(Map<String, Object> requestBody) {
		String taskId = (String) requestBody.get("taskId");
		String ip = (String) requestBody.get("ip");
		String step = (String) requestBody.get("step");
		String inParam = (String) requestBody.get("inParam");
		
		String serverInfoId = (String) requestBody.get("serverInfoId");
		String targetMachineId = (String) requestBody.get("targetMachineId");
		String targetPage = (String) requestBody.get("targetPage");
		String targetPath = (String) requestBody.get("targetPath");
		String dataType = (String) requestBody.get("dataType");
		
		// The step must be a key of StepOfMigrationServer.stepMap. Otherwise nothing is recorded
		// and false is returned.
		if (!StepOfMigrationServer.stepMap.containsKey(step)) {
			logger.error("步骤名非迁移服务步骤枚举类中所存在！step:{}", new Object[] {step});
			return false;
		}
		boolean success = super.saveStepTask(step, taskId, inParam, OperationTaskType.MIGRATION_SERVER.getName(), "单服务迁移", ip);
		// If the step cannot be logged, the page gets a failure message and the step body never
		// runs.
		if (!success) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "记录当前日志失败！");
			return false;
		}
		// A step that is in stepMap but matches none of these branches falls through and returns
		// true without doing any work.
		if (StepOfMigrationServer.START.equals(step)) {
			return start();
		} else if (StepOfMigrationServer.TARGET_CONFIG.equals(step)) {
			return targetConfig(targetPath, serverInfoId, targetMachineId, targetPage, dataType);
		} else if (StepOfMigrationServer.ENV_CHECK.equals(step)) {
			return serverEnvcheck(targetMachineId, targetPage, dataType);
		} else if (StepOfMigrationServer.AUTO_MIGRATION.equals(step)) {
			return serverMigration(targetMachineId, targetPage, dataType);
		} else if (StepOfMigrationServer.SUCCESS.equals(step)) {
			return success(taskId);
		}
		return true;
	}
	
	/**
	 * The start step needs no work beyond the task record that handle writes.
	 */
	public boolean start() {
		return true;
	}
	
	/**
	 * Prepares the target in four dependent stages, stopping at the first one that fails. First
	 * the migration zip goes to whichever sides are not the monitor master. Then the source is
	 * packed, the package is moved to the target, and the target's install.conf is written. Each
	 * stage pushes its own failure message, so this method only returns false. Only an
	 * IOException, which comes from writing conf files, is caught and logged here. Other
	 * exceptions, such as an empty server lookup on get(0), reach the caller.
	 */
	public boolean targetConfig(String targetPath, String serverInfoId, String targetMachineId, String targetPage, String dataType) {
		try {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "开始进行目标基础配置...");
			ServerInfo sourceServer = ServerInfoManager.getInstance(ActionType.OTHER).
					getServerInfosByID(serverInfoId).get(0);
			MachineInfo targetMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
			MachineInfo sourceMachineInfo = sourceServer.getMachineInfo();
			String machineId = sourceMachineInfo.getId();
			
			// Whether each side is the monitor master decides, in every stage below, between
			// running locally and calling that machine's robot service or agent client.
			boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
			boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
			
			// Agent client ids are used for file pushes. clientId belongs to the target and
			// sourceClientId to the source.
			String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
			String sourceClientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
			
			//下发迁移压缩包到源/目标服务器的客户端目录并解压赋权
			boolean success = transferUnzip(sourceIsMonitorMaster, targetIsMonitorMaster, sourceMachineInfo,
					targetMachineInfo, targetPage, dataType);
			if (!success) {
				return false;
			}
			
			//打包源服务器信息
			String packFullPath = pack(sourceIsMonitorMaster, sourceServer, sourceClientId, targetPage, dataType);
			if (StringUtil.isEmpty(packFullPath)) {
				return false;
			}
			
			//传输打包文件到目标服务
			String destPackagePath = transferPackzip(sourceIsMonitorMaster, targetIsMonitorMaster, targetPath,
					clientId, packFullPath, sourceServer, targetPage, dataType);
			if (StringUtil.isEmpty(destPackagePath)) {
				return false;
			}
			
			//修改目标服务基础配置
			success = buidConfig(targetPath, destPackagePath, sourceServer, targetMachineId, clientId, targetPage, dataType);
			if (success) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			logger.error("Unexpected error occur at targetConfig of MigrationService, cause: ", e);
		}
		
		return false;
	}
	
	/**
	 * Runs destscript/pre_check.sh on the target and passes the result to checkResp. It uses a 30
	 * minute script timeout (1800000 ms). A master target runs the script locally with the
	 * scroll-output shell helper. Any other target gets an EXEC_SCRIPT request through its robot
	 * service.
	 */
	public boolean serverEnvcheck(String targetMachineId, String targetPage, String dataType) {
		SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "开始进行目标服务器环境检查...");
		
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		long overTime = 1800000;
		String mark = "serverEnvcheck";
		if (isMonitorMaster) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在解压脚本文件...");
			String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator
					+ "destscript" + File.separator + "pre_check.sh";
			// The local shell response is handed straight to checkResp, which expects a JSON
			// object with status and reason.
			String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
			boolean success = checkResp(response, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "目标服务器环境不通过！");
				return false;
			}
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "目标服务器环境正常。");
			return true;
		} else {
			MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
			
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator
					+"destscript" + File.separator + "pre_check.sh");
			paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator
					+"destscript");
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
			// For a robot call, the script result sits in the "data" field of the HTTP response as
			// a JSON string. That inner string is what checkResp parses.
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
					"e-monitor-robot-server", targetMachine.getIp(), paramMap, 600000, 5000);
			JSONObject jsonObject = JSON.parseObject(response);
			String data = jsonObject.getString("data");
			
			// checkResp has already pushed the script's own reason on failure, so the page gets
			// two failure messages: that reason, then this summary.
			boolean success = checkResp(data, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "目标服务器环境不通过！");
				return false;
			}
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "目标服务器环境正常。");
			return true;
		}
	}
	
	/**
	 * Runs destscript/install.sh on the target, which performs the actual migration. It uses the
	 * same local-or-robot split and 30 minute timeout as serverEnvcheck. The script reads the
	 * install.conf that buidConfig wrote into the same destscript directory, so the target-config
	 * step must have run before this one.
	 */
	public boolean serverMigration(String targetMachineId, String targetPage, String dataType) {
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		//迁移脚本执行超时时间
		long overTime = 1800000;
		String mark = "serverMigration";
		if (isMonitorMaster) {
			String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator
					+ "destscript" + File.separator +"install.sh";
			String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
			boolean success = checkResp(response, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "迁移脚本执行失败！");
				return false;
			}
			return true;
		} else {
			// shellPath and execPath point into the remote migration directory that transferUnzip
			// unpacked on the target.
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript"
					+ File.separator +"install.sh");
			paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator
					+"destscript");
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
					"e-monitor-robot-server", targetMachine.getIp(), paramMap, 600000, 5000);
			JSONObject jsonObject = JSON.parseObject(response);
			String data = jsonObject.getString("data");
			boolean success = checkResp(data, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "迁移脚本执行失败！");
				return false;
			}
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "迁移脚本执行成功！");
			return true;
		}
	}
	
	/**
	 * Closes the operation task: it sets the end time to now and marks the result SUCCESS through
	 * OperationTaskUtil. Nothing is checked about earlier steps.
	 */
	public boolean success(String taskId) {
		OperationTask operationTask = new OperationTask();
		operationTask.setTaskId(taskId);
		operationTask.setEndTime(new Timestamp(System.currentTimeMillis()));
		operationTask.setResult(OperationTaskResult.SUCCESS.getName());
		OperationTaskUtil.getInstance().updateFinishTask(operationTask);
		return true;
	}
	
	/**
	 * For each side that is not the monitor master, it pushes the migration zip to that machine's
	 * agent, has the robot service unzip it, and makes everything under the remote path
	 * executable. The source side is handled before the target side. A side that is the master is
	 * skipped here, because later stages run its scripts from the local script path. If both sides
	 * are the master, nothing is sent and the method returns true.
	 */
	private boolean transferUnzip(boolean sourceIsMonitorMaster, boolean targetIsMonitorMaster, MachineInfo sourceMachineInfo,
			MachineInfo targetMachineInfo, String targetPage, String dataType) {
		String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineInfo.getId());
		String sourceClientId = MonitorAgentManager.getInstance().getClientIdByMachineId(sourceMachineInfo.getId());
		if (!sourceIsMonitorMaster) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在传输迁移压缩文件...");
			// The file push is given 300000 ms (5 minutes).
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(sourceClientId,
					MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH,
					300000L);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "迁移压缩文件传输失败！");
				return false;
			}
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在解压文件...");
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("overTime", 300000L);
			paramMap.put("mark", "unzipMigration");
			paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
			paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP",
					"e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 600000, 5000);
			JSONObject jsonObject = JSON.parseObject(unzipResponse);
			// The robot service signals failure with status 0. Any other value counts as success.
			Integer status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "解压文件失败！");
				return false;
			}
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在赋权...");
			paramMap = new HashMap<>();
			// This is a command line rather than a script file. It is run through EXEC_SCRIPT so
			// the unpacked .sh files can be executed, with a 15 second timeout.
			paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("overTime", 15000);
			paramMap.put("mark", "chmodMigration");
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			String chmodResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
					"e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 600000, 5000);
			jsonObject = JSON.parseObject(chmodResponse);
			status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "赋权失败！");
				return false;
			}
		}
		// This is the same sequence as above, run against the target machine and its agent client.
		if (!targetIsMonitorMaster) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在传输迁移压缩文件...");
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(clientId,
					MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH,
					300000L);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "迁移压缩文件传输失败！");
				return false;
			}
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在解压文件...");
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("overTime", 300000L);
			paramMap.put("mark", "unzipMigration");
			paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
			paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP",
					"e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 600000, 5000);
			JSONObject jsonObject = JSON.parseObject(unzipResponse);
			Integer status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "解压文件失败！");
				return false;
			}
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在赋权...");
			paramMap = new HashMap<>();
			paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
			paramMap.put("overTime", 15000);
			paramMap.put("mark", "chmodMigration");
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			String chmodResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
					"e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 600000, 5000);
			jsonObject = JSON.parseObject(chmodResponse);
			status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "赋权失败！");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Success requires a non-empty response that parses to a JSON object whose "status" is the
	 * string "true". On any other outcome it pushes the response's "reason" as a failure message.
	 * The reason is empty when there was nothing to parse.
	 */
	private boolean checkResp(String response, String targetPage, String dataType) {
		boolean success = false;
		String message = "";
		if (StringUtil.hasText(response)) {
			JSONObject jsonObject = JSON.parseObject(response);
			if (jsonObject != null) {
				String status = jsonObject.getString("status");
				// The reason is read whether or not the status succeeds, but it is only sent on
				// failure.
				message = (String) jsonObject.get("reason");
				if (StringUtil.hasText(status) && "true".equals(status)) {
					success = true;
				}
			}
		}
		if (!success) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, message);
		}
		return success;
	}
	
	/**
	 * Writes a source-side install.conf, then runs srcscript/packsrc.sh on the source with a 90
	 * minute timeout (5400000 ms). It returns the package path that the script reports, or an
	 * empty string on any failure. A master source writes the conf in place and runs the script
	 * locally. Any other source gets the conf pushed to its agent and runs the script through the
	 * robot service.
	 */
	private String pack(boolean sourceIsMonitorMaster, ServerInfo sourceServer, String sourceClientId, String targetPage, String dataType) throws IOException {
		String packFullPath = "";
		SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在打包中...");
		if (sourceIsMonitorMaster) {
			List<String> serverMigrationConfig = new ArrayList<>();
			serverMigrationConfig.add("# 基础配置");
			serverMigrationConfig.add("## 安装目录");
			// Values are wrapped by shellQuote so that a directory containing spaces or quotes
			// stays a single shell word.
			serverMigrationConfig.add("INSTALL_DIR=" + shellQuote(sourceServer.getServerDir()));
			serverMigrationConfig.add("# 需要迁移的服务,修改为以逗号分隔");
			serverMigrationConfig.add("Migrate_SVC=E10");
			File confFile = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "srcscript"
							+ File.separator + "install.conf");
			FileUtils.writeLines(confFile, serverMigrationConfig);
			
			long overTime = 5400000;
			String mark = "serverMigration_packsrc";
			
			String packPath = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "srcscript" + File.separator + "packsrc.sh";
			String response = UtilShell.getInstance().doLinuxShellScroll(packPath, null, overTime, mark, targetPage, dataType);

			// The script's JSON comes back wrapped, so it is parsed twice. The outer "data" holds
			// a JSON string with status and reason, and that inner object's own "data" is the
			// package path.
			JSONObject jsonObject = JSON.parseObject(response);
			String data = jsonObject.getString("data");
			boolean success = checkResp(data, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包失败！");
				return packFullPath;
			}
			jsonObject = JSON.parseObject(data);
			packFullPath = jsonObject.getString("data");
		}
		
		if (!sourceIsMonitorMaster) {
			List<String> serverMigrationConfig = new ArrayList<>();
			serverMigrationConfig.add("# 基础配置");
			serverMigrationConfig.add("## 安装目录");
			// The non-master source conf uses the key TOMCAT_BASE and sets no Migrate_SVC line,
			// unlike the master branch.
			serverMigrationConfig.add("TOMCAT_BASE=" + shellQuote(sourceServer.getServerDir()));
			
			// The conf is staged under tmpfile locally, then pushed into the source's srcscript
			// directory, where packsrc.sh looks for it.
			String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH
					+ File.separator + "tmpfile" + File.separator + "install.conf";
			File confFile = new File(tmpInstallConf);
			FileUtils.writeLines(confFile, serverMigrationConfig);
			
			String dest = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript";
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(sourceClientId, tmpInstallConf, dest, 30000);
			if (!success) {
				// A failed conf push returns the empty path without pushing a message, so the page
				// gets no failure text for this case.
				return packFullPath;
			}
			
			//脚本执行超时时间
			long overTime = 5400000;
			String mark = "serverMigration_packsrc";
			
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript"
					+ File.separator + "packsrc.sh");
			paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript");
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
					"e-monitor-robot-server", sourceServer.getMachineInfo().getIp(), paramMap, 600000, 5000);
			
			JSONObject jsonObject = JSON.parseObject(response);
			String data = jsonObject.getString("data");
			success = checkResp(data, targetPage, dataType);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包失败！");
				return packFullPath;
			}
			jsonObject = JSON.parseObject(data);
			packFullPath = jsonObject.getString("data");
		}
		return packFullPath;
	}
	
	/**
	 * Moves the package to the target and returns its full path there. The path is the destination
	 * directory plus the package file name: for example, a package named a.tar.gz sent into
	 * targetPath /opt/e10 gives /opt/e10/a.tar.gz. It returns null on failure. Which route the
	 * package takes depends on which side, if either, is the monitor master.
	 */
	private String transferPackzip(boolean sourceIsMonitorMaster, boolean targetIsMonitorMaster, String targetPath, String clientId,
			String packFullPath, ServerInfo sourceServer, String targetPage, String dataType) {
		//默认传输到新环境的安装目录
		String destPackagePath = targetPath;
		//源服务器为monitor-master时，直接下发到目标服务器客户端目录
		if (sourceIsMonitorMaster) {
			// The package is already local, so this monitor's netty sender pushes it into the
			// target's packzip directory. The returned path then uses packzip instead of
			// targetPath.
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "开始传输打包文件...");
			destPackagePath = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(clientId, packFullPath, destPackagePath, 60000);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包文件传输失败！");
				return null;
			}
		} else if (targetIsMonitorMaster) {
			long overTime = 5400000;
			String mark = "serverMigration_packsrc";
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", destPackagePath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "开始传输打包文件...");
			
			String response = HttpClient.doPostSecurityByIp("NETTY_SEND",
					"e-monitor-robot-server", sourceServer.getMachineInfo().getIp(), paramMap, 600000, 5000);
			
			JSONObject jsonObject = JSON.parseObject(response);
			Integer status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包文件传输失败！");
				return null;
			}
		} else {
			//源服务器和目标服务器都没有monitor-master
			String packTmpPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + sourceServer.getServerName() + sourceServer.getServerport();
			
			long overTime = 5400000;
			String mark = "serverMigration_packsrc";
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", packTmpPath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "开始传输打包文件...");
			
			// First hop: the source's robot service sends the package into the staging directory
			// on this monitor.
			String response = HttpClient.doPostSecurityByIp("NETTY_SEND",
					"e-monitor-robot-server", sourceServer.getMachineInfo().getIp(), paramMap, 600000, 5000);
			
			JSONObject jsonObject = JSON.parseObject(response);
			Integer status = jsonObject.getInteger("status");
			if (status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包文件传输失败！");
				return null;
			}
			
			// Second hop: this monitor pushes the staged file, which keeps its original file name,
			// to the target's agent at targetPath.
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(clientId,
					packTmpPath + File.separator + new File(packFullPath).getName(), destPackagePath, 15000);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "打包文件传输失败！");
				return null;
			}
		}
		return destPackagePath + File.separator + new File(packFullPath).getName();
	}
	
	/**
	 * Builds the target install.conf from the target path, the source server's port, the
	 * platform's Nacos settings and the package path. It then puts the file into the target's
	 * destscript directory, where install.sh reads it. A master target has the file written there
	 * directly. Any other target has it staged under tmpfile and pushed through its agent client.
	 * It returns false only if that push fails.
	 */
	private boolean buidConfig(String targetPath, String destPackagePath, ServerInfo sourceServer,
			String targetMachineId, String clientId, String targetPage, String dataType) throws IOException {
		List<String> targetInstallConfig = new ArrayList<>();
		targetInstallConfig.add("# 基础配置");
		targetInstallConfig.add("## 安装目录");
		targetInstallConfig.add("TOMCAT_BASE=" + shellQuote(targetPath));
		targetInstallConfig.add("## Service 端口");
		// The port is copied unquoted from the source server, so the migrated service listens on
		// the same port it used before.
		targetInstallConfig.add("TOMCAT_PORT=" + sourceServer.getServerport());
		targetInstallConfig.add("");
		// The Nacos settings are those of the platform's nacos around service (empty without one).
		List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
		// Only the first nacos entry is used. With no entry, the map is empty and each field below
		// takes its default.
		Map<String, Object> nacosServer = nacos == null || nacos.isEmpty() ? new HashMap<>() : nacos.get(0);
		targetInstallConfig.add("# Nacos Address");
		targetInstallConfig.add("Nacos_ADDRESS=" + shellQuote(Objects.toString(nacosServer.get("ip"), "")));
		targetInstallConfig.add("# Nacos Port");
		// The port defaults to 8848. The address, user and password default to empty strings,
		// which shellQuote turns into ''.
		targetInstallConfig.add("Nacos_Port=" + shellQuote(Objects.toString(nacosServer.get("port"), "8848")));
		targetInstallConfig.add("# Nacos 账号");
		targetInstallConfig.add("Nacos_User=" + shellQuote(Objects.toString(nacosServer.get("username"), "")));
		targetInstallConfig.add("# Nacos 密码");
		targetInstallConfig.add("Nacos_PASSWORD=" + shellQuote(Objects.toString(nacosServer.get("password"), "")));
		targetInstallConfig.add("");
		targetInstallConfig.add("# 打包文件路径");
		targetInstallConfig.add("PACKAGE_PATH=" + shellQuote(destPackagePath));
		
		File file = null;
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		if (isMonitorMaster) {
			file = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.conf");
			FileUtils.writeLines(file, targetInstallConfig);
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "目标基础配置已完成！");
		} else {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "参数配置中...");
			String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
			file = new File(tmpInstallConf);
			FileUtils.writeLines(file, targetInstallConfig);
			
			boolean success = SendMsgProcessor.getInstance().sendFileToClient(clientId, tmpInstallConf,
					MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript", 900000);
			if (!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "参数配置失败！");
				return false;
			}
			
			//通知目标环境基础配置完成
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "目标基础配置已完成！");
		}
		
		return true;
	}
	
	/**
	 * 将配置值包装为 shell 单引号字符串，供 install.conf 中的 shell 赋值使用
	 */
	private static String shellQuote(String value) {
		// It closes the quote, adds an escaped quote and reopens, so that the value it's becomes
		// 'it'\''s'. String.valueOf turns a null value into the text null rather than throwing.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * 调用目标服务器的 robot 服务运行环境检查 shell
	 */
	public boolean serverEnvcheckRemote(long overTime, String mark, String targetPage, String targetMachineId) {
		// The request passes the properties-file path to the target's robot service for an
		// EXEC_SCRIPT call. Unlike serverEnvcheck, it sets no execPath or dataType.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("shellPath", serverEnvcheckRemotePath);
		paramMap.put("overTime", overTime);
		paramMap.put("mark", mark);
		paramMap.put("targetPage", targetPage);
		MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
		HttpClient.doPostSecurityByIp("EXEC_SCRIPT",
				"e-monitor-robot-server", targetMachine.getIp(), paramMap, 600000, 5000);
		
		boolean success = false;
		if (!success) {
			// Failure text here goes through a new WebSocketSender addressed by the page alone,
			// not through SendWsProcessor.
			WebSocketSender sender = new WebSocketSender();
			sender.send("检查失败！", targetPage);
			return false;
		}
		return true;
	}
}
