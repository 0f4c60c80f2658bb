/*
 * Serves the operations console's POST requests by dispatching on the operation name. Each branch
 * reads its inputs from the parsed request body, calls a manager, service or action singleton, and
 * usually wraps the result in an HttpResponse. The log-setting branches differ: they build the
 * service's own base URL from its ServerInfo and call that service's emonitor endpoints over HTTP.
 * Several list branches first call RobotServerAction to refresh the server list and then read it
 * through OperatorService, and one branch adds version data from ToolUpgradeServices to that list.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.helper.ContainerServerInfoHelper;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.DataBaseServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.MonitorIp;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.container.ContainerEnvService;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.vo.ServerLibraries;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.vo.input.GetMonitorIpIptVO;
import weaver.monitor.vo.input.GetNodeServerIptVO;
import weaver.monitor.websocket.WebSocketSender;

public class ServiceOPControl extends BaseControl{
	/**
	 * Each controller instance builds its own OperatorService, while the cluster config, logger
	 * and ToolUpgradeServices below are static and shared by all instances.
	 */
	private OperatorService operatorService = new OperatorService();
	private static AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
	private static Logger logger = Logger.getLogger(ServiceOPControl.class);
	/**
	 * Used only by the getServerInfoList.json branch to fetch version data for the ecology
	 * servers.
	 */
	public static ToolUpgradeServices services = new ToolUpgradeServices();

	private static OutputStream outputStream = null;


	/**
	 * A long if/else chain picks one branch per operation string. The first two branches match
	 * case-insensitively and all others match exactly. An unknown operation returns null, and so
	 * does any branch that falls out of its block without returning.
	 */
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {

		if ("getServiceLogStatus.json".equalsIgnoreCase(operation)) {
			try {
				// Concatenating with "" turns a missing appId into the text "null" rather than a
				// null reference.
				String appId = requestBody.get("appId")+"";
				// If no server matches the id, get(0) throws on the empty list, and the catch
				// below turns that into an empty-string response.
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);

				String serviceIp=serverInfo.getMachineInfo().getIp();
				String servicePort=serverInfo.getServerport();
				String serverUrl=serverInfo.getServerUrl();
				String	resultJson = "";
				if(null==serverUrl||serverUrl.length()<2){
					serverUrl="http://"+serviceIp+":"+servicePort;
				}
				String httpUrl = serverUrl+"/remote/emonitor/getSetting";

				// The returned map carries the HTTP status under "code" and the raw body under
				// "content", and both layers are checked in turn below.
				Map<String,Object> map = HttpClient.doGetAndCode(httpUrl, new HashMap<>(), "utf-8");
				if (map!=null&&map.size()>0) {
					String codeObj = map.get("code").toString();
					if ("200".equalsIgnoreCase(codeObj)) {
						Object contentObj = map.get("content");
						JSONObject jsonObject = new JSONObject(contentObj.toString());
						String code = jsonObject.get("code").toString();
						// The outer "code" is the HTTP status, while this inner "code" comes from
						// the service's JSON body. Only when both are "200" is the body's "data"
						// returned.
						if (code != null&&code.length() > 0) {
							if ("200".equals(code)) {
								String data = jsonObject.get("data").toString();
								// The data string must be at least two characters long. "{}"
								// passes, but a one-character value falls through to the empty
								// resultJson response.
								if(null!=data&&data.length()>1){
									return HttpResponse.createInstance(data);
								}
							}

						}
					}
				}else{
					logger.info("--------------");
				}
				return HttpResponse.createInstance(resultJson);

			} catch (Exception e) {
				logger.error("运维平台日志管理获取服务日志状态失败----"+e.getMessage());
				return "";
			}
		}else if ("getServiceLogSave.json".equalsIgnoreCase(operation)) {
			try {
				String appId = requestBody.get("appId")+"";
				// Each value is URL-encoded because it is appended straight into a query string. A
				// missing key is sent as the encoded text "null".
				String type=URLEncoder.encode(requestBody.get("type")+"", "utf-8");

				String status=URLEncoder.encode(requestBody.get("status")+"", "utf-8");
				String period=URLEncoder.encode(requestBody.get("period")+"", "utf-8");
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);

				String serviceIp=serverInfo.getMachineInfo().getIp();
				String servicePort=serverInfo.getServerport();
				String serverUrl=serverInfo.getServerUrl();
				String	resultJson = "";
				if(null==serverUrl||serverUrl.length()<2){
					serverUrl="http://"+serviceIp+":"+servicePort;
				}
				String httpUrl = serverUrl+"/remote/emonitor/getSetting?type="+type+"&status="+status+"&period="+period;
				String resultResponse =HttpClient.doPost( serverUrl+"/remote/emonitor/setting?type="+type+"&status="+status+"&period="+period,null);
				// Success is judged by the raw response text containing both "200" and the word
				// for "success" (成功). Any other reply returns an empty-string response.
				if (resultResponse.contains("200")&&resultResponse.contains("成功")) {

					return HttpResponse.createInstance("200");
				}
				return HttpResponse.createInstance(resultJson);

			} catch (Exception e) {
				logger.error("运维平台日志管理修改日志状态失败----"+e.getMessage());
				return "";
			}
		}
		else if ("getServerList.json".equals(operation)) {
			String type = "ecology";
			// The refresh runs before reading so that the list reflects current servers. The type
			// is fixed to ecology, and the two false flags are passed unchanged to getServerList.
			RobotServerAction.getInstance().getServerlist();//刷新服务列表
			Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getServerList(requestBody, type,false,false);

			return HttpResponse.createInstance(serviceRs);
		}
		else if ("getServerListForAI.json".equals(operation)) {

			HashMap<String, String> map = operatorService.serverAIResult();

			return HttpResponse.createInstance(map);
		}
		else if ("getAroundServerListForAI.json".equals(operation)) {
			return HttpResponse.createInstance(operatorService.aroundAIResult());
		}else if ("getContainerDeploymentList.json".equals(operation)) {
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getContainerDeploymentList());
		}else if ("getAroundServerDeployList.json".equals(operation)) {
			String serverType = (String)requestBody.get("serverType");
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getAroundServerDeploymentList(serverType));
		}
		else if ("getOperationVmServerList.json".equals(operation)) {
			String serverName = (String)requestBody.get("serverName");
			String op = (String)requestBody.get("operation");
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getOperationVmServerList(serverName,op));
		}
		else if ("restartPods.json".equals(operation)) {
			String targetPage = (String)requestBody.get("targetPage");
			// The serverIds list is cast without checking its element type, so the entries are
			// only assumed to be strings.
			List<String> serverList = (List<String>)requestBody.get("serverIds");
			return HttpResponse.createInstance(ContainerEnvService.getInstance().restartPods(targetPage,serverList));
		}
		else if ("startDeployment.json".equals(operation)) {
			String targetPage = (String)requestBody.get("targetPage");
			// The raw list of maps is serialized back to JSON and parsed into typed
			// OperationDeploymentVO objects. The stop and change branches below use the same round
			// trip on "stops" and "changes".
			List<OperationDeploymentVO> startDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("starts")),OperationDeploymentVO.class);
			return HttpResponse.createInstance(ContainerEnvService.getInstance().batchStartDeployments(targetPage,startDeploymentVOList));
		}else if ("stopDeployment.json".equals(operation)) {
			String targetPage = (String)requestBody.get("targetPage");
			List<OperationDeploymentVO> stopDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("stops")),OperationDeploymentVO.class);
			return HttpResponse.createInstance(ContainerEnvService.getInstance().batchStopDeployments(targetPage,stopDeploymentVOList));
		}else if ("changeDeployment.json".equals(operation)) {
			String targetPage = (String)requestBody.get("targetPage");
			List<OperationDeploymentVO> stopDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("changes")),OperationDeploymentVO.class);
			return HttpResponse.createInstance(ContainerEnvService.getInstance().batchChangeDeployments(targetPage,stopDeploymentVOList));
		}else if ("deploymentDetail.json".equals(operation)) {
			String serverName= (String)requestBody.get("serverName");
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getDeploymentDetail(serverName));
		}else if ("getDeployYaml.json".equals(operation)) {
			String serverName= (String)requestBody.get("serverName");
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getDeployYaml(serverName));
		}else if ("getPodYaml.json".equals(operation)) {
			String serverId= (String)requestBody.get("serverId");
			List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
			// An empty lookup means the node list has changed since the page loaded, so the branch
			// throws a 500 BaseException asking the user to refresh and retry.
			if(serverInfos.size()==0){
				throw new BaseException("500","容器节点发生变化，请刷新页面重试");
			}
			// The pod YAML is looked up by the machine name of the first matching server.
			return HttpResponse.createInstance(ContainerEnvService.getInstance().getPodYaml(serverInfos.get(0).getMachineInfo().getMachineName()));
		}else if ("batchCheckDeploymentHealth.json".equals(operation)) {
			List<String> serverNames= (List<String>) requestBody.get("serverNames");
			String targetPage= String.valueOf(requestBody.get("targetPage"));
			// Both the deployment and the VM health checks run over the same names and page. The
			// response carries no data, so any results are not returned in this reply.
			ContainerEnvService.getInstance().batchCheckDeploymentHealth(targetPage,serverNames);
			ContainerEnvService.getInstance().batchCheckVmHealth(targetPage,serverNames);
			return HttpResponse.createInstance(null);
		}else if("isContainerEnv.json".equals(operation)) {
			return HttpResponse.createInstance(ContainerUtil.isNewContainerDeploy());
		}else if("getNodeNum.json".equals(operation)){
			return HttpResponse.createInstance(ServerAction.getInstance().getContainerNodeNum((String) requestBody.get("serverName")));
		}else if("getServerDetailById.json".equals(operation)){
			Map<String,Object> rs = new HashMap<>();
			ServerInfo serverInfo = operatorService.getServerDetailById((String) requestBody.get("serverId"));
			List<ServerLibraries> libraries = operatorService.getServerLibrariesById((String) requestBody.get("serverId"));
			rs.put("serverInfo",serverInfo);
			rs.put("libraries",libraries);
			return HttpResponse.createInstance(rs);
		}
		else if ("getAllServerList.json".equals(operation)) {
			RobotServerAction.getInstance().getServerlist();//刷新服务列表
			Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getAllServerList(requestBody);

			// The service map's "code" value is turned into a string and passed as the second
			// argument, alongside its "data" value.
			return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code")+"");
		} else if ("getAroundServerList.json".equals(operation)) {
			String type = (String) requestBody.get("serverType");
			Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getServerList(requestBody, type,false,false);

			return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code")+"");
		} else if ("stopserver.json".equals(operation)) {
			// Single start and stop return a ResultDto with an empty message, while the batch
			// variants are wrapped in HttpResponse.
			return new MonitorAgentService.ResultDto(ServerAction.getInstance().stopServer(requestBody), "");
		} else if ("batchStopserver.json".equals(operation)) {
			return HttpResponse.createInstance(ServerAction.getInstance().batchStopserver(requestBody));
		}
		else if ("startserver.json".equals(operation)) {
			return new MonitorAgentService.ResultDto(ServerAction.getInstance().startServer(requestBody), "");
		}
		else if ("batchStartserver.json".equals(operation)) {
			return HttpResponse.createInstance(ServerAction.getInstance().batchStartserver(requestBody));
		}
		else if ("batchReStartserver.json".equals(operation)) {
			return HttpResponse.createInstance(ServerAction.getInstance().batchReStartserver(requestBody));
		}
		else if ("checkServerStatus.json".equals(operation)) {
			String targetPage=requestBody.get("targetPage")+"";
			ServerInfo serverInfo = ServerAction.getInstance().getStatus(requestBody);
			// This container check uses the rule-level ContainerUtil, which is a different class
			// from the imported weaver.monitor.util.ContainerUtil used elsewhere.
			if (weaver.monitor.rule.common.util.ContainerUtil.isContainerDeploy()) {
				if (serverInfo.getServertype().equals("E10_MICRO")) {
					//容器化，机器名称这里假设为deployName
					MachineInfo machineInfo = serverInfo.getMachineInfo();
					// For E10_MICRO servers in a container deployment, the deployment name stands
					// in for the IP. The MachineInfo object is changed in place before it is set
					// back.
					machineInfo.setIp(serverInfo.getServerName());
					serverInfo.setMachineInfo(machineInfo);
					//容器化，端口设置为deploy对应端口
					serverInfo.setServerport(KubectlTools.getPort(serverInfo.getServerName()));
				}
			}
			// The display-name swap must come after the container block, because that block needs
			// the raw server name both as the IP and for the kubectl port lookup.
			serverInfo.setServerName(ServerShowNameManager.getServerShowName(serverInfo.getId(),serverInfo.getServerName()));
			// The status is pushed over the WebSocket to the given page and also returned in the
			// HTTP response.
			new WebSocketSender().send(serverInfo,targetPage);
			return HttpResponse.createInstance(serverInfo);
		}else if("checkE10ServerStatus.json".equals(operation)){
			try{
				String targetPage = String.valueOf(requestBody.get("targetPage"));
				return HttpResponse.createInstance(ServerAction.checkOneE10Started(targetPage));
			}catch (Throwable e){
				// Any Throwable, including Errors, is wrapped in HttpInternalServerErrorException,
				// and the branches below that use this pattern behave the same way.
				throw new HttpInternalServerErrorException("检查E10服务状态异常",e);
			}
		}else if ("batchCheckServerStatus.json".equals(operation)) {
			String appIds= requestBody.get("appIds")+"";
			String targetPage = requestBody.get("targetPage")+"";
			// For example, "3,7" becomes ["3","7"]. A missing appIds value becomes the single id
			// "null".
			String[] arrAppId = appIds.split(",");
			ServerAction.getInstance().batchCheckServerStatus(targetPage,arrAppId);
			return HttpResponse.createInstance(null);
		}
		else if ("checkAccess.json".equals(operation)) {
			boolean accessStatus = false;
			// Access is polled up to 30 times with a 3-second sleep after each failed check, so
			// the wait is at most about 90 seconds. The first success stops the loop early.
			for (int i = 0; i < 30; i++) {
				accessStatus = ServerAction.getInstance().getAccess(requestBody);
				if (accessStatus) {
					break;
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and polling stops, and the last status read
					// is returned.
					Thread.currentThread().interrupt();
					break;
				}
			}
			return new MonitorAgentService.ResultDto(accessStatus, "");
		} else if ("showDBList.json".equals(operation)) {
			return HttpResponse.createInstance(DatabaseServerInfoManager.getInstance().showDBList());
		}else if("getDatabaseServerList.json".equals(operation)){
			List<DatabaseServerInfo> rs = DatabaseServerInfoManager.getInstance().allDatabaseServerInfos();
			String targetPage = (String)requestBody.get("targetPage");
			// Each known database server is mapped to its current status by id, with targetPage
			// passed along, and the results are returned in the same order as the list.
			return HttpResponse.createInstance(  rs.stream().map(db -> DataBaseServerAction.getInstance().getStatus(db.getId(),targetPage)).collect(Collectors.toList()));
		}else if("startDataBase.json".equals(operation)){
			String targetPage = (String)requestBody.get("targetPage");
			// String.valueOf accepts numeric ids as well as strings, and a missing id becomes
			// "null".
			String id = String.valueOf(requestBody.get("id"));
			return HttpResponse.createInstance( DataBaseServerAction.getInstance().startDbServer(id,targetPage));
		}else if("stopDataBase.json".equals(operation)){
			String targetPage = (String)requestBody.get("targetPage");
			String id = String.valueOf(requestBody.get("id"));
			return HttpResponse.createInstance( DataBaseServerAction.getInstance().stopDbServer(id, targetPage));
		} else if ("getServerT.json".equals(operation)) {
			try{
				// Linux returns "l" and Windows returns "w". Any other OS falls out of the block
				// to the final return null.
				if(SystemUtils.IS_OS_LINUX){
					return HttpResponse.createInstance("l");
				}else if(SystemUtils.IS_OS_WINDOWS){
					return HttpResponse.createInstance("w");
				}
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("检查服务状态异常",e);
			}
		}
		else if ("getServerMessage.json".equals(operation)) {
			try{
				if(SystemUtils.IS_OS_LINUX){
					// On Linux the message says creating server resources is expected to take
					// about five minutes. Windows gets a null payload, and other systems reach the
					// final return null.
					return HttpResponse.createInstance("本次创建服务器资源预计5分钟，请稍等");
				}else if(SystemUtils.IS_OS_WINDOWS){
					return HttpResponse.createInstance(null);
				}
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("检查服务状态异常",e);
			}
		}
		else if ("getLn.json".equals(operation)) {
			try{
			// The customer name is read from the monitor config property ecologyCompanyName.
			return HttpResponse.createInstance(MonitorConfig.getProperty("ecologyCompanyName"));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("检查客户名称异常",e);
			}
		}
		else if("getMonitorIp.json".equals(operation)){
			try{
			// The body map is serialized and parsed into the typed input VO, and the other
			// MonitorIp branches repeat this round trip.
			GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
			return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIp(getMonitorIpIptVO));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取服务组件数据异常",e);
			}
		}
		else if("getNodeServer.json".equals(operation)){
			try{
				GetNodeServerIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetNodeServerIptVO.class);
				return HttpResponse.createInstance(MonitorIp.getInstance().getNodeServer(getMonitorIpIptVO));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取服务组件数据异常",e);
			}
		}
		else if("getMonitorIpForThread.json".equals(operation)){
			try{
				GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
				return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIpForThread(getMonitorIpIptVO));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取服务组件数据异常",e);
			}
		}
		else if("getMonitorIpPort.json".equals(operation)){
			// Unlike its neighbours, this branch has no try block, so a parse or lookup error
			// escapes unwrapped.
			GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
			return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIpPort(getMonitorIpIptVO));
		}
		else if("getMonitorList.json".equals(operation)){
			try{
			GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
			return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorList(getMonitorIpIptVO));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取服务组件数据异常",e);
			}
		}
		else if ("searchServer.json".equals(operation)) {
			try{
			return HttpResponse.createInstance(MonitorIp.getInstance().searchServer(requestBody));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取服务组件数据异常",e);
			}
		} else if ("deleteServer.json".equals(operation)) {
			String serverId= (String)requestBody.get("serverId");
			return HttpResponse.createInstance(ServerAction.getInstance().deleteServer(serverId));
		} else if ("getDeletedServerList.json".equals(operation)) {
			try{
				// The casts need Integer values. A Long, a string or a missing value throws, and
				// the catch below wraps that error.
				int currentPage = (int)requestBody.get("currentPage");
				int pageSize = (int)requestBody.get("pageSize");
				String searchInput = (String)requestBody.get("searchInput");
				return HttpResponse.createInstance(ServerAction.getInstance().selectDeleteServer(currentPage,pageSize,searchInput));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("获取删除服务数据异常",e);
			}
		} else if ("cancelDeleteServer.json".equals(operation)) {
			try{
				String serverId=(String)requestBody.get("serverId");
				return HttpResponse.createInstance(ServerAction.getInstance().cancelDeleteServer(serverId));
			}catch (Throwable e){
				throw new HttpInternalServerErrorException("取消删除服务异常",e);
			}
		}
		else if ("getServerInfoList.json".equals(operation)) {
			RobotServerAction.getInstance().getServerlist();//刷新服务列表
			Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getServerList(requestBody, "ecology",true,false);
			// The data map is keyed by server type, and this branch reads only its "ecology" list.
			HashMap<String, List<ServerInfo>> code = (HashMap<String, List<ServerInfo>>)serviceRs.get("data");
			List<ServerInfo> ecology = code.get("ecology");
			// The version lookup uses fixed arguments, and its "data" list drives the merge below.
			com.alibaba.fastjson.JSONObject jsonObject = services.fuzzyServerVersion("1000", "1", "");
			List<com.alibaba.fastjson.JSONObject> data = (List<com.alibaba.fastjson.JSONObject>) jsonObject.get("data");
			HashMap<String, ServerInfo> map = new HashMap<>();
			// A lookup keyed by serverName is built from the version data. When assemblageFlag is
			// "1", the cluster list from assemblageData is kept, otherwise updateTime is kept. A
			// repeated serverName lets the later entry win.
			if (data!=null&&data.size()>0){
				for (int i = 0; i < data.size(); i++) {
					ServerInfo serverInfo = new ServerInfo();
					serverInfo.setVersion(data.get(i).getString("version"));
					serverInfo.setAssemblageFlag(data.get(i).getString("assemblageFlag"));
					if ("1".equals(serverInfo.getAssemblageFlag())){
						serverInfo.setColonyServer(data.get(i).getObject("assemblageData", List.class));
					}else {
						serverInfo.setUpdateTime(data.get(i).getString("updateTime"));
					}
					map.put(data.get(i).getString("serverName"),serverInfo);
				}
			}
			// Every ecology server gets the four fields copied from the lookup, or null when its
			// name is absent. Because these objects sit inside serviceRs, the returned data
			// already contains the merged fields.
			for (ServerInfo serverInfo : ecology) {
				serverInfo.setVersion(map.get(serverInfo.getServerName())!=null?map.get(serverInfo.getServerName()).getVersion():null);
				serverInfo.setAssemblageFlag(map.get(serverInfo.getServerName())!=null?map.get(serverInfo.getServerName()).getAssemblageFlag():null);
				serverInfo.setColonyServer(map.get(serverInfo.getServerName())!=null?map.get(serverInfo.getServerName()).getColonyServer():null);
				serverInfo.setUpdateTime(map.get(serverInfo.getServerName())!=null?map.get(serverInfo.getServerName()).getUpdateTime():null);
			}
			return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code")+"");
		} else if ("getAroundServerInfoList.json".equals(operation)) {
			Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getServerList(requestBody, (String) requestBody.get("serverType"),true,false);
			// The second argument here is serverInfoSize, not the code value that the other list
			// branches pass.
			return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("serverInfoSize")+"");
		} else if ("getWeaverImLeveldbNodes.json".equals(operation)) {
			String serverId = (String) requestBody.get("serverId");
			return HttpResponse.createInstance(ImLevelDBServerAction.getInstance().getLeveldbServersByServerId(serverId));
		}else if("getSystemOut.json".equals(operation)){
			return HttpResponse.createInstance(operatorService.getSystemOut());
		}else if("getDockerStatus.json".equals(operation)){
			return HttpResponse.createInstance(ServiceUtil.isContainer());
		}else if ("temporaryUpDown.json".equals(operation)){
			TemporaryReq temporaryReq = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), TemporaryReq.class);
			return HttpResponse.createInstance(ServerAction.getInstance().temporaryUpDown(temporaryReq));
		}else if("testContainerServerInfoHelper.json".equals(operation)){
			Map<String,Object> rq = new HashMap<>();
			// A fixed service-name-to-path map is formatted. The result is not returned, so
			// execution reaches the final return null.
			rq.put("weaver-hrm-salary","/opt/e10/e10-server0/weaver-hrm-salary-service11111/");
			ContainerServerInfoHelper.getInstance().formatServerData(rq);
		}else {
			// Any operation not matched above returns null.
			return null;
		}

		return null;
	}

}
