/*
 * Drives a step-by-step migration of microservices from source machines to target machines and
 * reports progress to a web page over a websocket channel. handle validates the step name and
 * sends it to one of the step methods; the whole migration step packs each service on its source
 * machine, moves the package to the target machine, writes an install.conf there and runs
 * install.sh. Each remote action is either done locally, when a machine is the monitor master, or
 * sent to that machine's agent over HTTP as an upload, unzip, download or script run. Several
 * steps reuse the same local tmpfile/install.conf path, so each write must be uploaded or copied
 * before the next write replaces it. Failures are reported to the page with FAILURE status, and
 * the method returns false or an empty or null result.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rsa.Charsets;
import weaver.monitor.rsa.FileUtils;
import weaver.monitor.rule.common.base.scan.manager.MonitorInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.constant.StepOfMigrationMicroservice;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 业务服务处理类：微服务简单迁移
 * 
 */
public class MigrationSimpleService extends RcBaseService {
	
	private static final Logger logger = Logger.getLogger(MigrationSimpleService.class); 
	
	
	/**
	 * Entry point for one migration step: reads the request fields, rejects unknown steps and
	 * returns whatever the chosen step method returns.
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	public boolean handle(Map<String, Object> requestBody) {
		// Each value is cast to String, so a non-String value in the request map throws
		// ClassCastException here.
		String taskId = (String)requestBody.get("taskId");//任务编号
        String ip = (String)requestBody.get("ip");//IP
        String step = (String)requestBody.get("step");//步骤
        String inParam = (String)requestBody.get("inParam");//入参
        String targetMachineId = (String)requestBody.get("targetMachineId");//机器ID
		String targetPage = (String)requestBody.get("targetPage");
		String dataType = (String)requestBody.get("dataType");	
		
		String confMachines = (String)requestBody.get("confMachines");//机器配置目录
		String confServers = (String)requestBody.get("confServers");	
		
		// The step must be a key of the step map; an unknown step is logged and returns false
		// before any work or websocket message is sent.
		if(!StepOfMigrationMicroservice.stepMap.containsKey(step)) {
			logger.error("\u6b65\u9aa4\u540d\u975e\u8fc1\u79fb\u5fae\u670d\u52a1\u6b65\u9aa4\u679a\u4e3e\u7c7b\u4e2d\u6240\u5b58\u5728\uff01step:{}", step);
			return false;
		}
		
		boolean success = true;
		
		if(!success) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8bb0\u5f55\u5f53\u524d\u65e5\u5fd7\u5931\u8d25\uff01");
			return false;
		}
		
		// Steps that pass the key check but match none of these five branches fall through and
		// return true without doing anything.
		if(StepOfMigrationMicroservice.START.equals(step)) {//开始
			return start();
		} else if(StepOfMigrationMicroservice.TARGET_CONFIG.equals(step)) {//目标基础配置
			return targetConfig(confMachines,confServers,targetPage,dataType);
		} else if(StepOfMigrationMicroservice.ENV_CHECK.equals(step)) {//目标服务器环境检查
			return serverEnvcheck(targetMachineId,targetPage,dataType);
		} else if(StepOfMigrationMicroservice.AUTO_MIGRATION.equals(step)) {//微服务迁移
			return microserviceMigration(confMachines,confServers,targetPage,dataType);
		} else if(StepOfMigrationMicroservice.SUCCESS.equals(step)) {//成功
			return success(taskId);
		}
		
		return true;
	}

	/**
	 * 开始
	 * 
	 * @return
	 */
	public boolean start() {
		return true;
	}
	
	
	/**
	 * 目标基础配置
	 * 
	 * @return
	 */
	public boolean targetConfig(String confMachines,String confServers,String targetPage,String dataType) {
		// Uploads and unpacks the migration zip on each non-master machine, then writes each
		// target machine's list of services and ports into its destscript/install.conf; it stops
		// at the first failing service or machine.
		boolean success = true;
		try {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u5f00\u59cb\u8fdb\u884c\u57fa\u7840\u914d\u7f6e...");
			// confMachines holds comma-separated entries of target machine ID and target path
			// joined by the migration separator; confServers holds entries of target machine ID,
			// service ID and port. An entry with fewer fields throws
			// ArrayIndexOutOfBoundsException, which the catch block reports as a failure.
			String[] confMachineArr = confMachines.split(",");//控件传输机器配置
			String[] confServerArr = confServers.split(",");//控件传输服务配置
			
			// Keyed by target machine ID; if the same ID appears twice, the later path replaces
			// the earlier one.
			Map<String, String> targetMachineMap = new HashMap<String, String>();
			for(int i=0;i<confMachineArr.length;i++) {
				String confMachine = confMachineArr[i];	
				String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//目标机器
				String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];//目标目录
				targetMachineMap.put(targetMachineId, targetPath);
			}
			
			//上传源服务器压缩包
			int len = confServerArr.length;
			for(int i = 0;i<len;i++) {
				String confServer = confServerArr[i];	
				String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//机器ID
				String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];//服务ID
				String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];//服务器端口
				// Only the first ServerInfo returned for the ID is used; an empty result throws
				// IndexOutOfBoundsException, which the catch block handles.
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
				String targetPath = targetMachineMap.get(confMachineId);
				
				boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(confMachineId);				
                
                MachineInfo targetMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(confMachineId);//目标机器信息
                //传输和解压
                success = transferUnzip(sourceIsMonitorMaster,targetIsMonitorMaster,serverInfo.getMachineInfo(),targetMachineInfo,targetPage,dataType);	
                
                // The first service whose transfer or unzip fails ends the whole step;
                // transferUnzip has already sent its own failure message.
                if(!success) {
                	return false;
                }
			}	
			
			//生成配置文件
			for(int i=0;i<confMachineArr.length;i++) {
				// The second pass goes per target machine and gathers only the confServers entries
				// whose machine ID equals this machine's ID.
				String confMachine = confMachineArr[i];	
				String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//目标机器
				String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];//目标目录
				MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
				
				StringBuffer confServerTxt = new StringBuffer();
				int confLen = confServerArr.length;
				
				for(int j=0;j<confLen;j++) {
					String confServer = confServerArr[j];	
					String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//目标机器
					
					if(targetMachineId.equals(confMachineId)) {
						String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
						String serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0).getServerName();
						
						
						SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u751f\u6210\u670d\u52a1["+serverName+"]\u7684\u914d\u7f6e...");
						String serverPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
						
						// Each matching service adds "name SEP port," where SEP is the migration
						// separator; for example, services a on port 8080 and b on port 9090 give
						// "a SEP 8080,b SEP 9090," before the trim below.
						confServerTxt.append(serverName).append(ScriptConstant.MIGRATION_CONF_SEPARATOR).append(serverPort).append(",");
					}
				}
				
				
				// A target machine with no matching service entries gets no install.conf written
				// or sent.
				if(!"".equals(confServerTxt.toString())) {
					// Removes the single trailing comma left by the append loop, so "a SEP 8080,"
					// becomes "a SEP 8080".
					String finalConfServer = confServerTxt.toString().substring(0, confServerTxt.toString().length()-1);
					
					
					// The temporary file is rewritten for every target machine, so it must be
					// copied or uploaded inside this same iteration, before the next machine
					// overwrites it.
					String tmpInstallConf = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
					FileUtils.writeStringToFile(new File(tmpInstallConf), finalConfServer, Charsets.UTF_8);
					
					
					//监控端
					boolean targetIsMonitorMaster = MonitorInfoManager.getInstance().isMonitorMaster(targetMachineId);
					
					// Master-side check uses MonitorInfoManager, while the first pass used
					// MachineInfoManager; a local target only needs the file copied into its local
					// destscript directory.
					if(targetIsMonitorMaster) {
						String installConf = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.conf";
						
						FileUtil.copyFileUsingFileChannels(tmpInstallConf, installConf);
					} 
					
					// A remote target receives the temporary file through an upload to the remote
					// destscript directory; the upload must return status 1 or the step stops.
					if(!targetIsMonitorMaster) {
						List<String> files = new ArrayList<String>();
						files.add(tmpInstallConf);
						String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript", files);
						
						if(!parseRs(resp)) {
							SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6587\u4ef6\u4f20\u8f93\u5230\u76ee\u6807\u670d\u52a1\u5668\u5931\u8d25\uff01");
							return false;
						}
						
					}
				}
			}		
		} catch(Exception e) {
			// Any exception in the steps above, including failed splits or lookups, sends one
			// generic failure message and makes the method return false.
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u76ee\u6807\u57fa\u7840\u914d\u7f6e\u5931\u8d25\uff01");
			success = false;
			logger.error("error:", e);
		}
		// The success message is sent only when every service and machine went through without an
		// early return.
		if(success) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS ,"\u76ee\u6807\u57fa\u7840\u914d\u7f6e\u6210\u529f\uff01");
		}
		
		return success;
		
	}

	/**
	 * 服务器环境检查
	 * 
	 * @return
	 */
	public boolean serverEnvcheck(String confMachines,String targetPage,String dataType) {
		// Runs pre_check.sh on each listed target machine, locally for the monitor master or
		// through the agent otherwise, and stops at the first machine whose check fails.
		SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u5f00\u59cb\u8fdb\u884c\u76ee\u6807\u670d\u52a1\u5668\u73af\u5883\u68c0\u67e5...");
		// The argument is split on commas, and the first separator-delimited field of each piece
		// is taken as a machine ID, so a plain single ID also works.
		String[] confMachineArr = confMachines.split(",");//控件传输机器配置
		
		// 1800000 ms is 30 minutes, passed as the script time limit in both branches.
		long overTime = 1800000;//超时时间
		String mark = "serverEnvcheck";
		int len = confMachineArr.length;
		for(int i=0;i<len;i++) {
			String confMachine = confMachineArr[i];	
			String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//目标机器
			
			boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
			String targetMachineIp = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u68c0\u67e5\u670d\u52a1\u5668["+targetMachineIp+"]\u73af\u5883...");
			
			// The local branch passes the full shell output to checkResp, which must parse as JSON
			// with status "true".
			if(targetIsMonitorMaster) {
				String cmd = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript"+ File.separator + "pre_check.sh";
				String response = UtilShell.getInstance().doLinuxShellScroll(cmd,null,overTime,mark,targetPage,dataType);
				
				boolean success = checkResp(response,targetPage,dataType);
				if(!success) {
					SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u76ee\u6807\u670d\u52a1\u5668\u73af\u5883\u4e0d\u901a\u8fc7\uff01");
					return false;
				}
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS ,"\u76ee\u6807\u670d\u52a1\u5668\u73af\u5883\u6b63\u5e38\u3002");
			} else {
				MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
				Map<String,Object> paramMap = new HashMap<String, Object>();
				paramMap.put("shellPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript"+ File.separator + "pre_check.sh");
				paramMap.put("execPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript");
				paramMap.put("overTime", overTime);
				paramMap.put("mark", mark);
				paramMap.put("targetPage", targetPage);
				paramMap.put("dataType", dataType);
				
				MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
				// The remote branch asks the agent to run the same script from the remote
				// destscript directory, passing the 30-minute limit, the mark and the page and
				// data type so output can be streamed to the page.
				String response =HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", targetMachine.getIp(), paramMap,10*60*1000,5000);
				
				// The agent wraps the script result, so the JSON text to check sits in the "data"
				// field of the HTTP response.
				JSONObject jsonObject = JSON.parseObject(response);//请求监控端响应
				String data = jsonObject.getString("data");
				
				boolean success = checkResp(data,targetPage,dataType);
				if(!success) {
					SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u76ee\u6807\u670d\u52a1\u5668\u73af\u5883\u4e0d\u901a\u8fc7\uff01");
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * 微服务迁移
	 * 
	 * @return
	 */
	@SuppressWarnings("static-access")
	public boolean microserviceMigration(String confMachines,String confServers,String targetPage,String dataType) {
		// Runs the full migration one service at a time: pack on the source, move the package to
		// the target, write the target install.conf, then run install.sh. Any failing step ends
		// the method with false, leaving the services before it migrated and the ones after it
		// untouched.
		String[] confMachineArr = confMachines.split(",");//控件传输机器配置
		String[] confServerArr = confServers.split(",");//控件传输服务配置
		
		Map<String, String> targetMachineMap = new HashMap<String, String>();
		for(int i=0;i<confMachineArr.length;i++) {
			String confMachine = confMachineArr[i];	
			String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//目标机器
			String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];//目标目录
			targetMachineMap.put(targetMachineId, targetPath);
		}
		
		//上传源服务器压缩包
		int len = confServerArr.length;
		// Order matters inside each iteration: buidConfig needs the path returned by
		// transferPackzip, and serverMigration runs install.sh, which sits in the same destscript
		// directory that buidConfig just wrote install.conf into.
		for(int i = 0;i<len;i++) {
			String confServer = confServerArr[i];	
			String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];//机器ID
			String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];//服务ID
			String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];//服务器端口
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
			String targetPath = targetMachineMap.get(confMachineId);
			
			//打包
			String packFullPath = pack(targetPath,serverInfo,targetPage,dataType);
			// pack returns an empty string on every failure path, so an empty result means packing
			// failed and its message was already sent.
			if(StringUtil.isEmpty(packFullPath)) {
				return false;
			}
			
			// The package path may come back with one trailing comma, which is stripped; for
			// example "/data/pkg.zip," becomes "/data/pkg.zip".
			if(packFullPath.endsWith(",")) {
				packFullPath = packFullPath.substring(0, packFullPath.length()-1);
			}
			
			
			//传输打包文件
			String destPackagePath = transferPackzip(confMachineId,targetPath,packFullPath,serverInfo,targetPage,dataType);
			// transferPackzip returns null on failure, which isEmpty also treats as a failure.
			if(StringUtil.isEmpty(destPackagePath)) {
				return false;
			}
			
			//迁移:参数配置
			boolean success = buidConfig(confMachineId, targetPath, targetPort, destPackagePath, serverInfo,targetPage,dataType);
			// buidConfig returns false on an upload failure or on any exception.
			if(!success) {
				return false;
			}
			
			//迁移:开始迁移
			success = serverMigration(confMachineId,targetPage,dataType);
			if(!success) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 开始迁移
	 * 
	 * @return
	 */
	public boolean serverMigration(String targetMachineId,String targetPage,String dataType) {
		// Runs destscript/install.sh on the target machine, locally when it is the monitor master
		// and through the agent otherwise, and checks the JSON result with checkResp.
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		
		long overTime = 1800000;//超时时间
		String mark = "serverMigration";
		if(isMonitorMaster) {
			// The local run uses a 30-minute limit (1800000 ms) and sends no success message of
			// its own, unlike the remote branch.
			String cmd = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript"+ File.separator + "install.sh";
			String response = UtilShell.getInstance().doLinuxShellScroll(cmd,null,overTime,mark,targetPage,dataType);
			
			boolean success = checkResp(response,targetPage,dataType);
			if(!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8fc1\u79fb\u811a\u672c\u6267\u884c\u5931\u8d25\uff01");
				return false;
			}
			
		} else {
			
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("shellPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript"+ File.separator + "install.sh");
			paramMap.put("execPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript");
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
			// The remote result is the "data" field of the agent's response, which checkResp then
			// parses as JSON.
			String response =HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", targetMachine.getIp(), paramMap,10*60*1000,5000);
			
			
			JSONObject jsonObject = JSON.parseObject(response);//请求监控端响应
			String data = jsonObject.getString("data");
			
			boolean success = checkResp(data,targetPage,dataType);
			if(!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8fc1\u79fb\u811a\u672c\u6267\u884c\u5931\u8d25\uff01");
				return false;
			}
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS ,"\u8fc1\u79fb\u811a\u672c\u6267\u884c\u6210\u529f\uff01");
			
		}
		
		return true;
	}

	/**
	 * 成功
	 * 
	 * @return
	 */
	public boolean success(String taskId) {
		// Marks the operation task as finished: it sets the end time to now and the result to the
		// SUCCESS name, then stores it through updateFinishTask. It always returns true.
		OperationTask operationTask = new OperationTask();
		operationTask.setTaskId(taskId);
		operationTask.setEndTime(new Timestamp(System.currentTimeMillis()));
		operationTask.setResult(OperationTaskResult.SUCCESS.getName());
		OperationTaskUtil.getInstance().updateFinishTask(operationTask);
		
		return true;
	}
	

	/** 
	 * 传输和解压
	 * @param sourceIsMonitorMaster 源服务器是监控端
	 * @param targetIsMonitorMaster 目标服务器是监控端
	 * @param sourceMachineInfo 源机器信息
	 * @param targetMachineInfo 目标机器信息
	 */
	private boolean transferUnzip(boolean sourceIsMonitorMaster,boolean targetIsMonitorMaster,MachineInfo sourceMachineInfo,MachineInfo targetMachineInfo,String targetPage,String dataType) {
		//目标机器信息
		MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineInfo.getId());
		// Both machine records are loaded again by ID from MachineInfoManager, and their IPs are
		// used for the uploads. The source side and the target side are each handled only when
		// that machine is not the monitor master, in the same order: upload the zip, unzip it,
		// then make the files executable.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineInfo.getId());
		
		//源机器信息
		MonitorAgentManager.getInstance().getClientIdByMachineId(sourceMachineInfo.getId());
		MachineInfo srcMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(sourceMachineInfo.getId());
		
		// A source that is the monitor master needs nothing here, since the zip and scripts are
		// already local.
		if(!sourceIsMonitorMaster) {//源服务器不是监控端
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u4f20\u8f93\u8fc1\u79fb\u538b\u7f29\u6587\u4ef6...");
			
			List<String> files = new ArrayList<String>();
			files.add(MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_ZIP_PATH);
			
			// The local migration zip is uploaded into the remote migration directory, and the
			// response must have status 1 to go on.
			String resp =HttpClient.postUpdateSecurity(srcMachineInfo.getIp(), false, MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH, files);
			if(!parseRs(resp)) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8fc1\u79fb\u538b\u7f29\u6587\u4ef6\u4f20\u8f93\u5931\u8d25\uff01");
				return false;
			}
			
			// 向源机器发送解压命令
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u89e3\u538b\u6587\u4ef6...");
			
			Map<String,Object> paramMap = new HashMap<String, Object>();
			// 5*60*1000L is 300000 ms; the agent unzips the uploaded zip into the same remote
			// directory it was uploaded to.
			paramMap.put("overTime",  5*60*1000L);//超时时间:5分钟
			paramMap.put("mark", "unzipMigration");
			paramMap.put("srcPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10SimpleMigrateZip);
			paramMap.put("dest", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			String unzipResponse =HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap,10*60*1000,5000);			
			JSONObject jsonObject = JSON.parseObject(unzipResponse);//请求监控端响应
			Integer status = jsonObject.getInteger("status");
			// The unzip counts as failed only when status is exactly 0; any other value continues.
			if(status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u89e3\u538b\u6587\u4ef6\u5931\u8d25\uff01");
				return false;
			}
			
			// 向源机器发送赋权命令
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u8d4b\u6743...");
			paramMap = new HashMap<String, Object>();
			// The chmod command is sent as the shellPath, so the agent runs it directly with a
			// 15000 ms limit to make every unpacked script executable.
			paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("execPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("overTime", 15*1000);
			paramMap.put("mark", "chmodMigration");
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			unzipResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap,10*60*1000,5000);
			
			jsonObject = JSON.parseObject(unzipResponse);//请求监控端响应
			status = jsonObject.getInteger("status");
			if(status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8d4b\u6743\u5931\u8d25\uff01");
				return false;
			}	
		}
		
		
		// This mirrors the source-side block for the target machine, so when neither machine is
		// the master the zip is uploaded, unzipped and chmodded on both.
		if(!targetIsMonitorMaster) {//目标服务器不是监控端
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u4f20\u8f93\u8fc1\u79fb\u538b\u7f29\u6587\u4ef6...");
			
			List<String> files = new ArrayList<String>();
			files.add(MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_ZIP_PATH);
			
			String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH, files);
			if(!parseRs(resp)) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8fc1\u79fb\u538b\u7f29\u6587\u4ef6\u4f20\u8f93\u5931\u8d25\uff01");
				return false;
			}
			
			// 向目标机器发送解压命令
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u89e3\u538b\u6587\u4ef6...");
			
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("overTime", 5*60*1000L);//超时时间:5分钟
			paramMap.put("mark", "unzipMigration");
			paramMap.put("srcPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10SimpleMigrateZip);
			paramMap.put("dest", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			
			String unzipResponse =HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap,10*60*1000,5000);			
			JSONObject jsonObject = JSON.parseObject(unzipResponse);//请求监控端响应
			Integer status = jsonObject.getInteger("status");
			if(status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u89e3\u538b\u6587\u4ef6\u5931\u8d25\uff01");
				return false;
			}
			
			// 向目标机器发送赋权命令
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u6b63\u5728\u8d4b\u6743...");
			paramMap = new HashMap<String, Object>();
			paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("execPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH);
			paramMap.put("overTime", 15*1000);
			paramMap.put("mark", "chmodMigration");
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			unzipResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap,10*60*1000,5000);
			
			jsonObject = JSON.parseObject(unzipResponse);//请求监控端响应
			status = jsonObject.getInteger("status");
			if(status == 0) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u8d4b\u6743\u5931\u8d25\uff01");
				return false;
			}		
		}
		
		return true;
	}
	
	
	
	/**
	 * Reads an agent upload response: it returns true only when the JSON status is 1. A null
	 * response, unparsable text or a missing status (the unboxing throws) all give false.
	 */
	private boolean parseRs(String resp) {
		try {
			if(resp == null) {
				return false;
			}
			
			JSONObject obj = JSON.parseObject(resp);
			if(obj.getInteger("status") == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 响应结果校验
	 * @param response
	 * @return
	 */
	private boolean checkResp(String response,String targetPage,String dataType) {
		// Checks a script result: it passes only when the text parses to a JSON object whose
		// "status" field is the string "true". On any other outcome it sends a FAILURE message to
		// the page and returns false.
		boolean success = false;
		String message = "";
		if(StringUtil.hasText(response)) {
			JSONObject jsonObject = JSON.parseObject(response);	
			if(jsonObject !=null) {
				String status = jsonObject.getString("status");
				message = (String) jsonObject.get("reason");
				// The status is compared as text, so a boolean true in the JSON also passes,
				// because getString turns it into "true".
				if(StringUtil.hasText(status) && "true".equals(status)) {
					success = true;
				} 
			}
			
			
		} 
		// The failure message is the "reason" field; it is empty when the response is blank and
		// null when there is no reason field.
		if(!success) {
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,message);
		}
		
		return success;
	}
	
	@SuppressWarnings("unused")
	private String pack(String path,ServerInfo serverInfo,String targetPage,String dataType) {
		// Builds a package of the source service and returns the package path from the packing
		// script's result, or an empty string on any failure.
		String packFullPath = "";
		try {
			boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
			
			// For a local source, INSTALL_DIR is written straight into srcscript/install.conf and
			// packsrc.sh runs locally.
			if(sourceIsMonitorMaster) {//源服务器是监控端，先生成打包配置，然后本地打包
				List<String> serverMigrationConfig = new ArrayList<String>();
				serverMigrationConfig.add("# \u57fa\u7840\u914d\u7f6e");
				serverMigrationConfig.add("## \u5b89\u88c5\u76ee\u5f55");
				serverMigrationConfig.add("INSTALL_DIR=" + serverInfo.getServerDir());
				
				File confFile = new File(MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH+ File.separator + "srcscript" + File.separator + "install.conf");
			    org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);
				
			    
				// 90*60*1000 is 5400000 ms, the 90-minute limit for packing.
				long overTime = 90*60*1000;
				String mark = "serverMigration_packsrc";
				String packPath = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "srcscript"+ File.separator + "packsrc.sh";
				String response = UtilShell.getInstance().doLinuxShellScroll(packPath,null,overTime,mark,targetPage,dataType);
				
				boolean success = checkResp(response,targetPage,dataType);
				if(!success) {
					SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u5931\u8d25\uff01");
					return packFullPath;
				}
				
				// The packing script reports the package path in its JSON "data" field; this path
				// may carry a trailing comma, which microserviceMigration strips.
				JSONObject jsonObject = JSON.parseObject(response);
				jsonObject.getString("data");
				packFullPath =  jsonObject.getString("data");
			}
			
			// A monitor-master source returns here, so the remote steps below run only for a
			// source on another machine.
			if(sourceIsMonitorMaster) {
				return packFullPath;
			}
			
			
			List<String> serverMigrationConfig = new ArrayList<String>();
			serverMigrationConfig.add("# \u57fa\u7840\u914d\u7f6e");
			serverMigrationConfig.add("## \u5b89\u88c5\u76ee\u5f55");
			serverMigrationConfig.add("INSTALL_DIR=" + serverInfo.getServerDir());
			
			// The shared tmpfile/install.conf is overwritten here and uploaded below before
			// anything else writes to it again.
			String tmpInstallConf = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
			File confFile = new File(tmpInstallConf);
		    org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);
			
			// 源服务器传输打包配置文件
			String dest = MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "srcscript";
			MachineInfo machineInfo = serverInfo.getMachineInfo();
			
			//检查agent
			MonitorAgentManager.getInstance().getClientIdByMachineId(machineInfo.getId());
			
			List<String> files = new ArrayList<String>();
			files.add(tmpInstallConf);
			// The packing config goes to the remote srcscript directory, where the remote
			// packsrc.sh is then run.
			String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, dest, files);
			if(!parseRs(resp)) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u5931\u8d25\uff01");
				return packFullPath;
			}
			
			
			// 源服务器打包
			long overTime = 90*60*1000;
			String mark = "serverMigration_packsrc";
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("shellPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "srcscript"+ File.separator + "packsrc.sh");
			paramMap.put("execPath", MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "srcscript");
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			String httpResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", machineInfo.getIp(), paramMap,10*60*1000,5000);
			JSONObject httpJson = JSON.parseObject(httpResponse);//请求监控端响应
			// The remote result is nested: the agent's "data" holds the script's JSON, and that
			// JSON's own "data" holds the package path.
			String response = httpJson.getString("data");//http请求响应
			
			
			boolean success = checkResp(response,targetPage,dataType);
			if(!success) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u5931\u8d25\uff01");
				return packFullPath;
			}
			
			JSONObject jsonObject = JSON.parseObject(response);
			jsonObject.getString("data");
			packFullPath =  jsonObject.getString("data");
		} catch (Exception e) {
			// Any exception is printed, and the empty initial value is returned, which the caller
			// treats as a packing failure.
			e.printStackTrace();
		}
		
		return packFullPath;
	}
	
	
	/**
	 * 传输打包文件
	 * @param targetMachineId 目标机器
	 * @param targetPath 目录路径 
	 * @param packFullPath 源打包文件
	 * @param sourceServer 源机器
	 * @return 目标打包文件路径
	 */
	private String transferPackzip(String targetMachineId,String targetPath,String packFullPath,ServerInfo sourceServer,String targetPage,String dataType) {
		// Moves the package to the target machine and returns the package's full path there; there
		// are three cases, depending on which side is the monitor master.
		boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(sourceServer.getMachineInfo().getId());//源服务器是否监控端
		boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);//目标服务器是否监控端
		
		MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
		
		// Starts as the target path, but every branch below replaces it before the final return.
		String destPackagePath = targetPath;
		
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
		
		// Case 1: the source is local, so the package is uploaded straight into the remote packzip
		// directory; for example "/x/pkg.zip" ends up as REMOTE/packzip/pkg.zip.
		if(sourceIsMonitorMaster) {//源服务器是监控端
			// 开始传输迁移打包文件
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u5f00\u59cb\u4f20\u8f93\u6253\u5305\u6587\u4ef6...");
			
			destPackagePath =  MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			List<String> files = new ArrayList<String>();
			files.add(packFullPath);
			String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, destPackagePath, files);
			if(!parseRs(resp)) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6587\u4ef6\u4f20\u8f93\u5230\u76ee\u6807\u670d\u52a1\u5668\u5931\u8d25\uff01");
				return null;
			}
		} else if(targetIsMonitorMaster){//源不是监控端，目标是监控端
			// 目标机器下载源打包文件
			destPackagePath = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator+  "tmpfile" + File.separator + sourceServer.getIpPortServerName();
			// Case 2: the source is remote and the target is local, so the package is downloaded
			// from the source into a local tmpfile directory named after the source's IP-port-name
			// value. The download time limit is 30*60*1000 ms (30 minutes).
			long overTime = 90*60*1000;
			String mark = "serverMigration_packsrc";
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", destPackagePath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			// 开始下载源打包文件
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u5f00\u59cb\u4f20\u8f93\u6253\u5305\u6587\u4ef6...");
			
			
			String fileName = new File(packFullPath).getName();
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, destPackagePath + File.separator + fileName,30*60*1000,5000);
			if(!status) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u6587\u4ef6\u4f20\u8f93\u5931\u8d25\uff01");
				return null;
			}
			
			
		} else {//源服务器不是监控端，目标服务器不是监控端
			
			// Case 3: neither side is local, so the package is first downloaded into a local
			// tmpfile directory named from the service name followed by its port, then uploaded to
			// the target's remote packzip directory.
			String packTmpPath = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator+  "tmpfile" + File.separator + sourceServer.getServerName()+sourceServer.getServerport();
			long overTime = 90*60*1000;
			String mark = "serverMigration_packsrc";
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", packTmpPath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			
			// 开始下载源打包文件
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u5f00\u59cb\u4f20\u8f93\u6253\u5305\u6587\u4ef6...");
			
			
			String filename = new File(packFullPath).getName();
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, packTmpPath + File.separator + filename,30*60*1000,5000);
			if(!status) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u6587\u4ef6\u4f20\u8f93\u5931\u8d25\uff01");
				return null;
			}
			
			// 将目标机器传输打包文件
			destPackagePath =  MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			// The relay upload sends the local copy just downloaded, not the source path.
			List<String> files = new ArrayList<String>();
			files.add(packTmpPath + File.separator + filename);
			String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, destPackagePath, files);
			if(!parseRs(resp)) {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u6253\u5305\u6587\u4ef6\u4f20\u8f93\u5931\u8d25\uff01");
				return null;
			}
		}
		
		// The result joins the chosen directory with the package's file name; in case 2 that is
		// tmpfile/<ipPortServerName>/pkg.zip, the same place the download wrote to.
		return destPackagePath + File.separator + new File(packFullPath).getName();
	}
	
	
	/**
	 * 构建配置
	 * @param targetMachineId
	 * @param targetPath
	 * @param targetPort
	 * @param destPackagePath
	 * @return
	 */
	private boolean buidConfig(String targetMachineId,String targetPath,String targetPort,String destPackagePath,ServerInfo sourceServer,String targetPage,String dataType) {
		// Writes the target's install.conf with install dir, port, JAVA_HOME, the Nacos settings
		// and the package path. For a local target it writes into destscript; for a remote target
		// it writes to the shared tmpfile and uploads that file to the remote destscript
		// directory.
		boolean success = false;
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		try {

			// 构建配置--------------
			String javahome = null;
			// JAVA_HOME comes from the first local ServerInfo's Java path, when the local list is
			// non-empty.
			if (ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos() != null
					&& ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos().size() > 0) {
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos().get(0);
				javahome = serverInfo.getJavaPath();
			}
			// A null or empty Java path falls back to "/usr/local/jdk"; unlike the other values,
			// this one is written in double quotes without escaping.
			if(javahome == null || "".equals(javahome)) {
				javahome = "/usr/local/jdk";
			}
			List<String> targetInstallConfig = new ArrayList<String>();
			targetInstallConfig.add("# \u57fa\u7840\u914d\u7f6e");
			targetInstallConfig.add("## \u5b89\u88c5\u76ee\u5f55");
			// Values go through quoteConfValue so that quotes, backslashes, $ and backticks in
			// paths or credentials stay literal inside double quotes.
			targetInstallConfig.add("INSTALL_DIR=" + quoteConfValue(targetPath));
			targetInstallConfig.add("## Service \u7aef\u53e3");
			targetInstallConfig.add("INSTALL_PORT=" + quoteConfValue(targetPort));
			targetInstallConfig.add("# JAVA_HOME");
			targetInstallConfig.add("JAVA_HOME=\"" + javahome + "\"");
			
			targetInstallConfig.add("");
			// The Nacos settings are those of the platform's nacos around service (empty without one).
			List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
			// Only the first Nacos entry is used; with none, the map is empty and the defaults
			// below apply.
			Map<String, Object> nacosServer = nacos == null || nacos.isEmpty() ? new HashMap<>() : nacos.get(0);
			targetInstallConfig.add("# Nacos Address");
			targetInstallConfig.add("Nacos_ADDRESS=" + quoteConfValue(Objects.toString(nacosServer.get("ip"), "")));
			targetInstallConfig.add("# Nacos Port");
			// A missing Nacos port becomes "8848", while missing address, user and password become
			// empty strings, written as "".
			targetInstallConfig.add("Nacos_Port=" + quoteConfValue(Objects.toString(nacosServer.get("port"), "8848")));
			targetInstallConfig.add("# Nacos \u8d26\u53f7");
			targetInstallConfig.add("Nacos_User=" + quoteConfValue(Objects.toString(nacosServer.get("username"), "")));
			targetInstallConfig.add("# Nacos \u5bc6\u7801");
			targetInstallConfig.add("Nacos_PASSWORD=" + quoteConfValue(Objects.toString(nacosServer.get("password"), "")));
			
			targetInstallConfig.add("");
			targetInstallConfig.add("# \u6253\u5305\u6587\u4ef6\u8def\u5f84");
			// PACKAGE_PATH is the path returned by transferPackzip, so this method must run after
			// the package has reached the target.
			targetInstallConfig.add("PACKAGE_PATH=" + quoteConfValue(destPackagePath));
			
			File file = null;
			// A local target needs only the file written; the method returns true right after
			// sending the completion message.
			if(isMonitorMaster) {
				file = new File(MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator+ "destscript"+ File.separator + "install.conf");
				
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);

				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS ,"\u76ee\u6807\u57fa\u7840\u914d\u7f6e\u5df2\u5b8c\u6210\uff01");
				success = true;
				return success;
			} else {
				SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING ,"\u53c2\u6570\u914d\u7f6e\u4e2d...");
				
				// The shared tmpfile/install.conf is written and then uploaded within this call,
				// so no other writer can replace it in between.
				String tmpInstallConf = MigrationConfig.SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH + File.separator+ "tmpfile"+ File.separator + "install.conf";
				file = new File(tmpInstallConf);
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);
				
				
				MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
				List<String> files = new ArrayList<String>();
				files.add(tmpInstallConf);
				
				String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_SIMP_MIGRATION_REMOTE_PATH + File.separator+ "destscript", files);
				if(!parseRs(resp)) {
					SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE ,"\u53c2\u6570\u914d\u7f6e\u5931\u8d25\uff01");
					return false;
				}
			}
			
			SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS ,"\u76ee\u6807\u57fa\u7840\u914d\u7f6e\u5df2\u5b8c\u6210\uff01");
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 将配置值写成双引号形式，转义 \ " $ `
	 */
	private static String quoteConfValue(String value) {
		// Wraps a value in double quotes and puts a backslash before each backslash, double quote,
		// $ and backtick; for example a$b"c becomes "a\$b\"c". A null value becomes the text
		// "null" in quotes.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// These are the characters that still have a special meaning inside a double-quoted
			// shell string.
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}

}
