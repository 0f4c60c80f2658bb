/*
 * Routes resource-center POST operations by their operation name to service objects and returns
 * each result, usually wrapped with HttpResponse.createInstance, though many migration calls
 * return the service's JSONObject as is and one returns a raw string. Machine and server
 * registration goes to CreateServerService, CreateServerWindowsService and CreateMachineCheck, and
 * several calls that create, report or log out servers refresh the ResourceCenterServiceBase
 * singleton afterwards. Migration steps mostly come in pairs: the plain name mostly goes to
 * NodeCopyMigrtaionService, while each _new name picks NodeMigrationService when
 * PlatformConfigHelper.isTomcat() is true and MigrationMicroservice otherwise. An unknown
 * operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.CreateMachineCheck;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.CreateServerWindowsService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.services.secondev.SecondevAdmittanceService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.vo.input.ServerConfigIptVO;

public class ResourceCenterControl extends BaseControl{
	private static Logger logger = Logger.getLogger(ResourceCenterControl.class);

	/**
	 * Builds a reply with status 1 and the given value under data; used by the migration clear and
	 * auto-distribute branches.
	 */
	public  synchronized static JSONObject successedNew(Object data) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("data",data);
		return resObj;
	}

	/**
	 * Counterpart with status 0, used when auto distribution fails and when a migration start
	 * throws.
	 */
	public  synchronized static JSONObject failNew(Object data) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("data",data);
		return resObj;
	}


	/**
	 * Compares operation against each known name in turn and runs the first match. requestBody is
	 * the parsed body and is read with unchecked casts, so a key holding another type throws
	 * ClassCastException.
	 */
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		
		if ("rc_init.json".equals(operation)) {
			// Waits 500 ms before the install messages and the local machine lookup; an
			// interruption only prints the stack trace and setup continues.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SendInstallMsg.sendAllMsg();
			// The returned machine is discarded; only the call itself happens before init reads
			// requestBody.
			MachineInfoManager.getInstance().getLocalMachine();
			return HttpResponse.createInstance(ResourceCenterServiceBase.getInstance().init(requestBody));
		}
		else if ("rc_serverCount.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().serverCount(requestBody));
		}
		else if ("rc_searchMachine.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().searchMachine(requestBody));
		}
		else if ("rc_list.json".equals(operation)) {
			return HttpResponse.createInstance(new ResourceCenterService().getMahcineList(requestBody));
		}
		else if("rc_searchDb.json".equals(operation)) {

			return HttpResponse.createInstance(new ResourceCenterService().searchDb(requestBody));
		}
		else if("rc_searchServer.json".equals(operation)) {

			return HttpResponse.createInstance(new ResourceCenterService().searchServer(requestBody));
		}
		else if ("rc_uploadBatchServer.json".equals(operation)) {
			CreateServerService createServerService = new CreateServerService();
			createServerService.clearBatchFile();
			Object o = createServerService.uploadBatchServer(request);
			// A null result is wrapped as is. A non-null result is cast to String and passes only
			// when it is a suffix of the fixed success text, the full text included; otherwise it
			// is returned through failed.
			if(o!=null){
				String result = (String) o;
				if (!"上传成功".endsWith(result)) {
					return failed(result);
				}
			}
			return HttpResponse.createInstance(o);
		}
		else if ("rc_deleteBatchServer.json".equals(operation)) {
			return HttpResponse.createInstance(new CreateServerService().deleteBatchServer(requestBody));
		}
		else if ("rc_createBatchServer.json".equals(operation)) {

			return HttpResponse.createInstance(new CreateServerService().createBatchServer(requestBody));
		}
		else if ("rc_batchReportServer.json".equals(operation)) {
			CreateServerService createServerService = new CreateServerService();
			CreateServerWindowsService createServerWindowsService=new CreateServerWindowsService();
			// The report result is cast unchecked to a String map, and the flush runs only after
			// reporting finishes; the map obtained before the flush is what gets returned.
			Map<String,String> batchReportRs = (Map)createServerService.batchReportServer(requestBody,request.getHeader("token"));
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(batchReportRs);
		}
		else if ("rc_testCreateWindowsServer.json".equals(operation)) {
			// ips must be a list of strings; each becomes a MachineCheckInfo holding only its IP,
			// so a list of two IPs gives two entries. The call passes null as its first argument
			// along with the token header.
			List<String> ips= (List<String>) requestBody.get("ips");
			List<MachineCheckInfo> machineCheckInfos=new ArrayList<>();
			for(String ip:ips){
				MachineCheckInfo machineCheckInfo=new MachineCheckInfo();
				machineCheckInfo.setIp(ip);
				machineCheckInfos.add(machineCheckInfo);
			}
			return HttpResponse.createInstance(new CreateServerWindowsService().windowsBatchReportServer(null,machineCheckInfos,request.getHeader("token")));
		}
		else if ("rc_xc.json".equals(operation)) {
			// Reports the XC platform flag as 1 or 0 rather than a boolean.
			return HttpResponse.createInstance(PlatformConfigHelper.isXC() ? 1 : 0);
		}
		else if ("rc_checkSystemEnv.json".equals(operation)) {
			// Any OS that is not Windows is reported as Linux.
			return HttpResponse.createInstance(SystemUtils.IS_OS_WINDOWS?"Windows":"Linux");
		}
		else if ("rc_createServer.json".equals(operation)) {
			// The token header is passed on; the flush follows creation, and the creation result
			// is what gets returned.
			Object rs = new CreateServerService().rcCreateServer(requestBody,request.getHeader("token"));
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(rs);
		}
		else if ("rc_checkNeedPreInstall.json".equals(operation)) {
			String account= (String) requestBody.get("account");
			String machineType= (String) requestBody.get("type");
			// True only when this host runs Linux, the target type equals linux ignoring case and
			// the account is not root. account is read only when the first two hold, e.g. a Linux
			// host, type LINUX and account deploy give true.
			return HttpResponse.createInstance(SystemUtils.IS_OS_LINUX &&
					StringUtils.equalsIgnoreCase("linux", machineType) &&
					!account.equals("root"));
		}
		else if ("rc_createWindowsServer.json".equals(operation)) {

			return HttpResponse.createInstance(new CreateServerWindowsService().rcCreateServer(requestBody,request.getHeader("token")));
		}
		else if ("rc_checkRobotRegistered.json".equals(operation)) {

			// Checks robot registration, then flushes the resource center before replying.
			Object object = new CreateServerWindowsService().checkRobotRegistered(requestBody);
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(object);
		}
		else if ("rc_createServerCheck.json".equals(operation)) {
			Object object = new CreateMachineCheck().CreateSingleMachineCheck(requestBody,request.getHeader("token"));
			return HttpResponse.createInstance(object);
		}
		else if ("rc_createDb.json".equals(operation)) {
			
			return HttpResponse.createInstance(new CreateDBService().rcCreateDB(requestBody));
		}
		else if ("rc_migrationServer.json".equals(operation)) {
			// files is copied into a new list and sent with ip and dir to
			// HttpClient.postUpdateSecurity, with false as the second argument; the reply string
			// is logged and returned unwrapped.
			List<String> files = new ArrayList<>();
			files.addAll((List<String>) requestBody.get("files"));
			String resp = HttpClient.postUpdateSecurity((String) requestBody.get("ip"),
					false, (String) requestBody.get("dir"), files);
			logger.info("rc_migrationServer.json: " + resp);
			return resp;
		}
		else if ("rc_migrationMicroServer.json".equals(operation)) {
			// The handler's result goes through finished from BaseControl rather than
			// HttpResponse.
			return finished(new MigrationMicroservice().handle(requestBody));
		}
		else if ("rc_migrationCreateTask.json".equals(operation)) {
			return new NodeCopyMigrtaionService().migrationCreateTask(requestBody);
		}
		else if ("rc_migrationCreateTask_new.json".equals(operation)) {
			// Tomcat deployments use NodeMigrationService and others use MigrationMicroservice,
			// the same split as every other _new operation.
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().migrationCreateTask(requestBody);
			}else{
				return new MigrationMicroservice().migrationCreateTask(requestBody);
			}
		}
		else if ("rc_migration_clearTask_new.json".equals(operation)) {
			// Both branches return the same status 1 reply; only the non-Tomcat branch passes
			// requestBody on.
			if(PlatformConfigHelper.isTomcat()){
				new NodeMigrationService().cleanTask();
				return successedNew("节点迁移任务关闭");
			}else{
				new MigrationMicroservice().clearMigrationTask(requestBody);
				return successedNew("节点迁移任务关闭");
			}
		}
		else if ("rc_migrationgetAllServices_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().getAllServiceObj(requestBody);
			}else{
				return new MigrationMicroservice().getAllServiceObj(requestBody);
			}
		}
		else if ("rc_migrationgetAllServices.json".equals(operation)) {
			return new NodeCopyMigrtaionService().getAllServiceObj(requestBody);
		}
		else if ("rc_migrationNodeNext.json".equals(operation)) {
			return new NodeCopyMigrtaionService().saveMigrationSourceObj(requestBody);
		}
		else if ("rc_migrationNodeNext_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().saveMigrationSourceObj(requestBody);
			}else{
				return new MigrationMicroservice().saveMigrationSourceObj(requestBody);
			}
		}
		else if ("rc_migrationModifyConfigByPage.json".equals(operation)) {
			// id, serverPort and taskId must all be non-empty strings; otherwise false is returned
			// without calling any service.
			String id = (String) requestBody.get("id");
			String port = (String) requestBody.get("serverPort");
			String taskId = (String) requestBody.get("taskId");
			if (null != id && id.length() >=1 &&
					null != port && port.length() >=1 &&
					null != taskId && taskId.length() >=1){
				SystemMigrationLogger.info("是否有节点复制进程:"+NodeCopyMigrtaionService.copyFlag+"//是否有节点迁移进程:"+NodeMigrationService.copyFlag);
				// The static copyFlag fields pick the handler: a running node copy wins, then a
				// running node migration, and MigrationMicroservice handles the change when
				// neither flag is set. Each branch turns the boolean from modifyPort into a
				// wrapped true or false.
				if(NodeCopyMigrtaionService.copyFlag){
					if(new NodeCopyMigrtaionService().modifyPort(id,port,taskId)){
						return HttpResponse.createInstance(true);
					}else{
						return HttpResponse.createInstance(false);
					}
				}else if(NodeMigrationService.copyFlag){
					if(new NodeMigrationService().modifyPort(id,port,taskId)){
						return HttpResponse.createInstance(true);
					}else{
						return HttpResponse.createInstance(false);
					}
				}else{
					if(new MigrationMicroservice().modifyPort(id,port,taskId)){
						return HttpResponse.createInstance(true);
					}else{
						return HttpResponse.createInstance(false);
					}
				}
			}else{
				return HttpResponse.createInstance(false);
			}
		}
		else if ("rc_migration_bind_machine_list.json".equals(operation)) {
			return new NodeCopyMigrtaionService().getAllBindListObj(requestBody);
		}
		else if ("rc_migration_bind_machine_list_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().getAllBindListObj(requestBody);
			}else{
				return new MigrationMicroservice().getAllBindListObj(requestBody);
			}
		}
		else if ("rc_migration_saveInstallPath.json".equals(operation)) {
			return new NodeCopyMigrtaionService().saveTargetInstallPath(requestBody);
		}
		else if ("rc_migration_saveInstallPath_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().saveTargetInstallPath(requestBody);
			}else{
				return new MigrationMicroservice().saveTargetInstallPath(requestBody);
			}
		}
		else if ("rc_migration_distributeMachine.json".equals(operation)) {
			return new NodeCopyMigrtaionService().distributeMachine(requestBody);
		}
		else if ("rc_migration_distributeMachine_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().distributeMachine(requestBody);
			}else{
				return new MigrationMicroservice().distributeMachine(requestBody);
			}
		}
		else if ("rc_migration_clearTask.json".equals(operation)) {
			// On Tomcat this closes the node copy task and ignores requestBody; elsewhere it
			// clears the microservice migration task and replies with a different text.
			if(PlatformConfigHelper.isTomcat()){
				new NodeCopyMigrtaionService().cleanTask();
				return successedNew("节点复制关闭");
			}else{
				new MigrationMicroservice().clearMigrationTask(requestBody);
				return successedNew("服务复制关闭");
			}
		}
		else if ("rc_migration_autoDistribute_next.json".equals(operation)) {
			// The boolean from saveAutoDistribute picks a status 1 or a status 0 reply.
			if(new NodeCopyMigrtaionService().saveAutoDistribute(requestBody)){
				return successedNew("成功");
			}else{
				return failNew("操作异常,请检查是否分配");
			}

		}
		else if ("rc_migration_autoDistribute_next_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				if(new NodeMigrationService().saveAutoDistribute(requestBody)){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}else{
				if(new MigrationMicroservice().saveAutoDistribute(requestBody)){
					return successedNew("成功");
				}else{
					return failNew("操作异常,请检查是否分配");
				}
			}

		}
		else if ("getServerNode.json".equals(operation)) {
			// Takes no input from the request.
			return new MigrationMicroservice().getServerNode();
		}
		else if ("batchConfigAdd.json".equals(operation)) {
			// The body map is written as JSON and parsed back as ServerConfigIptVO, so fields are
			// filled from keys matching the VO's property names.
			ServerConfigIptVO serverConfigIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), ServerConfigIptVO.class);
			return HttpResponse.createInstance(new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO));
		}
		else if ("rc_migration_envCheck.json".equals(operation)) {
			return new NodeCopyMigrtaionService().checkEnvMethod(requestBody);
		}
		else if ("rc_migration_envCheck_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				return new NodeMigrationService().checkEnvMethod(requestBody);
			}else{
				return new MigrationMicroservice().checkEnvMethod(requestBody);
			}

		}
		else if ("rc_migration_start.json".equals(operation)) {
			// The finally block pushes the security service host list whether or not the start
			// succeeds. After an exception, a failNew reply carrying the error is returned.
			if(PlatformConfigHelper.isTomcat()){
				// Tomcat uses migrationStart; the other branch calls migrationStartXc on the same
				// service.
				try {
					JSONObject jsonObject = new NodeCopyMigrtaionService().migrationStart(requestBody);
					return HttpResponse.createInstance(jsonObject);
				}catch (Exception e){
					e.printStackTrace();
					ToolUpgradeLogger.info("节点复制功能报错，请排查:"+e.toString());
					return failNew("节点复制功能报错:"+e.toString());
				}finally {
					ToolUpgradeLogger.info("节点复制功能结束，调用一次推送安全服务白名单接口,张三要求的");
					OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
				}
			}else{
				try {
					JSONObject jsonObject = new NodeCopyMigrtaionService().migrationStartXc(requestBody);
					return HttpResponse.createInstance(jsonObject);
				}catch (Exception e){
					e.printStackTrace();
					ToolUpgradeLogger.info("信创节点复制功能报错，请排查:"+e.toString());
					return failNew("信创节点复制功能报错:"+e.toString());
				}finally {
					ToolUpgradeLogger.info("信创节点复制功能结束，调用一次推送安全服务白名单接口,张三要求的");
					OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
				}

			}
		}
		else if ("rc_migration_start_new.json".equals(operation)) {
			if(PlatformConfigHelper.isTomcat()){
				// Here the host list is pushed before the migration starts rather than after it,
				// and exceptions from migrationStart are not caught in this branch.
				ToolUpgradeLogger.info("节点迁移功能结束，调用一次推送安全服务白名单接口,张三要求的");
				OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
				return HttpResponse.createInstance(new NodeMigrationService().migrationStart(requestBody));
			}else{
				return HttpResponse.createInstance(new MigrationMicroservice().migrationStartNew(requestBody));
			}
		}
		else if ("rc_logoutServer.json".equals(operation)) {
			// Logs out the server, then flushes the resource center before replying.
			Object rs = new CreateServerService().rcLogoutServer(requestBody);
			ResourceCenterServiceBase.getInstance().flushResourceCenter();
			return HttpResponse.createInstance(rs);
		}
		else if ("rc_startApp.json".equals(operation)) {
			// The single serverId is copied under the key serverIds in the same map, which changes
			// requestBody in place, so the batch start call serves one server.
			requestBody.put("serverIds",requestBody.get("serverId"));
			return HttpResponse.createInstance(ServerAction.getInstance().batchStartserver(requestBody));
		}
		else if ("rc_stopApp.json".equals(operation)) {
			
			return HttpResponse.createInstance(ServerAction.getInstance().batchStopserver(requestBody));
		}
		else if ("rc_checkAppStatus.json".equals(operation)) {
			// serverIds is a comma-separated string, e.g. "3,7" is split into {"3","7"}. The check
			// result is discarded, and a fixed completion text is returned once
			// batchCheckServerStatus returns.
			String serverIds = (String) requestBody.get("serverIds");
			String targetPage =(String) requestBody.get("targetPage");
			String[] servers = serverIds.split(",");
			
			ServerAction.getInstance().batchCheckServerStatus(targetPage,servers);
			
			return HttpResponse.createInstance("检查服务状态完成");
		}
		else if ("uploadAdmittanceFile.json".equals(operation)) {
			// Returns the service's result directly, reading the upload from request rather than
			// requestBody.
			return SecondevAdmittanceService.uploadAdmittance(request);
		}
		
		return null;
	}
	
}
