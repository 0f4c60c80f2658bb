package weaver.monitor.rule.common.ui.services;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.StepOfMigrationMicroservice;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.MigrationTargetServicesEntity;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {

	/**
	 * 缓存migration目标节点安装目录、java路径
	 **/
	public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<String, MigationAutoDistributeEntiry>();

	WebSocketBody body = new WebSocketBody();

	//设置单节点nginx配置，复制本机的conf文件到目标
	public boolean standAloneNodeConfigNg(String targetPage){
		// Every outcome is reported to targetPage through the shared body field, so its content is
		// overwritten on each message.
		ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
		List<ServerInfo> infoList = serverInfoManager.getServerInfosByServerName("nginx");
		if (null == infoList || infoList.size()<1){
			ToolUpgradeLogger.info("获取不到nginx服务信息，无法修改ngixn配置，请知悉联系管理员处理");
			body.setContent("获取不到nginx服务信息，无法修改ngixn配置，请联系管理员处理");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		if (infoList.size()>1){
			body.setContent("检测到有多个nginx,非标准E10安装模式，联系管理员手动修改nginx配置");
			ToolUpgradeLogger.info("检测到有多个nginx,非标准E10安装模式，联系管理员手动修改nginx配置");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		// There must be exactly one nginx. Its three steps run in order: setAllConfig,
		// setNginxConfigByJava, then pushNginxConfAndReload. Each step runs only if the one before
		// it succeeded.
		if (infoList.size()==1){
			boolean nginxResult = false;
			//传入本机信息，取nginx.conf，配置adapter
			//传入标准E10路径，修改配置文件
			String taskId = ServerMachineManager.getInstance().getTidById(infoList.get(0).getId());
			ServerInfo serverInfo = infoList.get(0);
			String machine_id = serverInfo.getId();
			Map<String,Object> map = new HashMap<>();
			map.put("ip",serverInfo.getMachineInfo().getIp());
			map.put("install_path",serverInfo.getInstallPath());
			map.put("server_port",serverInfo.getServerport());
			map.put("machineId",machine_id);
			nginxResult =  new InstallAroundService().setAllConfig(map,taskId,"nginx");

			if (!nginxResult){
				body.setContent("自动配置nginx配置失败,失败步骤为setAllConfig，请联系管理员手动处理nginx配置");
				ToolUpgradeLogger.info("自动配置nginx配置失败，失败步骤为setAllConfig，请联系管理员手动处理nginx配置");
				new WebSocketSender().send(body, targetPage);
				return false;
			}
			boolean confSuccess = new InstallAroundService().setNginxConfigByJava(machine_id);

			if (confSuccess){
				boolean pushSuccess = new InstallAroundService().pushNginxConfAndReload(taskId, machine_id);

				if (pushSuccess){
					body.setContent("nginx配置修改完成");
					ToolUpgradeLogger.info("nginx配置修改完成");
					new WebSocketSender().send(body, targetPage);
					return true;
				}else {
					body.setContent("推送生成的配置文件到slb并重启失败，请联系管理员处理");
					ToolUpgradeLogger.info("推送生成的配置文件到slb并重启失败，请联系管理员处理");
					new WebSocketSender().send(body, targetPage);
					return false;
				}
			}else {
				body.setContent("自动配置nginx配置失败，请联系管理员手动处理nginx配置");
				ToolUpgradeLogger.info("自动配置nginx配置失败，请联系管理员手动处理nginx配置");
				new WebSocketSender().send(body, targetPage);
				return false;
			}
		}

		body.setContent("nginx配置修改失败，联系管理员手动处理");
		ToolUpgradeLogger.info("nginx配置修改失败，联系管理员手动处理");
		new WebSocketSender().send(body, targetPage);
		return false;
	}

	/**
	 * 自动迁移开始
	 **/
	public JSONObject migrationStart(Map<String, Object> requesBody){
		//固定参数taskId，websocket targetPage回传目标面板参数
		//接收参数
		String taskId = (String) requesBody.get("taskId");
		String targetPage = (String) requesBody.get("targetPage");
		// Both taskId and targetPage are required. targetPage is also where all progress messages
		// are sent.
		if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1){
			return failNew("未传入正确入参");
		}

		//1、 根据taskId获取map 获取serverName
		String confMachine = "";
		String confServer = "";
		try{
			MigrationTargetServicesEntity sourceEntity = (MigrationTargetServicesEntity) MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
			Map<String,String> migrationMap = sourceEntity.getMigrationMap();
			MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
			String installPath = distributeEntiry.getInstallPath();
			List<ServerMachine> machineList = distributeEntiry.getServerMachineList();
			if (null == migrationMap || migrationMap.size() < 1){
				ToolUpgradeLogger.info("无法获取需要迁移的服务信息");
				body.setContent("无法获取需要迁移的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("无法获取需要迁移的服务信息");
			}

			if (null == machineList || machineList.size() < 1){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息");
				body.setContent("未获取到迁移后的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息");
			}

			Set<String> serverNameSet = migrationMap.keySet();
			Map<String,String> serverName_serverId_Map = new HashMap<>();
			ServerInfo info;

			//2、 根据容器名取到serviecId
			for (String serverName : serverNameSet){
				List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
				if (null != list && list.size() > 0){
					for (int i = 0; i < list.size(); i++){
						info = list.get(i);
						ToolUpgradeLogger.info("serverName:"+serverName+"//migrationMap.get(serverName):"+migrationMap.get(serverName));
						// A server id is kept only when its host IP equals the IP stored for that
						// service name. If several servers match, the last one replaces the
						// earlier ones.
						if (info.getMachineInfo().getIp().equals(migrationMap.get(serverName))){
							serverName_serverId_Map.put(serverName, info.getId());
							ToolUpgradeLogger.info("serverName,info.getId:"+serverName+"//"+info.getIpPortServerName());
						}
					}
				}
			}

			//3、 循环组成的confString,
			for (ServerMachine machine : machineList){
				String machineId = machine.getMachineId();
				// Each entry is written with a leading comma, and the first comma is stripped
				// later. Machines m1 and m2 with path /opt give "m1<SEP>/opt,m2<SEP>/opt". Here
				// <SEP> is MIGRATION_CONF_SEPARATOR.
				confMachine = confMachine + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + installPath;
				String serverPort = machine.getServerPort();
				// If any target machine's service name has no resolved server id, the whole start
				// is aborted.
				if (serverName_serverId_Map.containsKey(machine.getServerName())){
					String serverId = serverName_serverId_Map.get(machine.getServerName());
					// A server entry is machineId, serverId and serverPort joined by the
					// separator, in that order.
					confServer = confServer + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverPort;
					ToolUpgradeLogger.info("confServer:" + confServer);
				}else {
					ToolUpgradeLogger.info("严重异常....无法获取需要迁移的服务信息");
					body.setContent("无法获取需要迁移的服务信息，请排查升级过程");
					new WebSocketSender().send(body, targetPage);
					return failNew("无法获取需要迁移的服务信息，请排查升级过程");
				}
			}
			// A length under 2 means no entry was appended.
			if (confMachine.length() < 2 ){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息");
				body.setContent("未获取到迁移后的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息");
			}
			confMachine =  confMachine.replaceFirst(",","");
			ToolUpgradeLogger.info("组装后的confMachine为:" + confMachine);

			if (confServer.length() < 2 ){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息confServer");
				body.setContent("未获取到迁移后的服务信息confServer");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息confServer");
			}
			confServer = confServer.replaceFirst(",","");
			ToolUpgradeLogger.info("组装后的confServer为:" + confServer);

		}catch (Exception e){
			ToolUpgradeLogger.info(e.toString());
			e.printStackTrace();
		}

		/** 开始自动迁移 **/
		WebSocketBody body = new WebSocketBody();
		body.setContent("开始自动迁移");
		new WebSocketSender().send(body, targetPage);
		try{
			boolean b = true;
			// microserviceMigration runs only on Tomcat. On other platforms b stays true, and the
			// flow goes straight to nginx setup and cleanup.
			if(PlatformConfigHelper.isTomcat()){
				b = this.microserviceMigration(confMachine,confServer,targetPage,"",taskId);
			}
			if (b){
				//配置nginx节点
				if (NacosService.isStandAlone()){
					boolean flag = this.standAloneNodeConfigNg(targetPage);
					// The nginx result is only logged and does not change the success returned
					// below.
					ToolUpgradeLogger.info("standAloneNodeConfigNg:"+flag);
				}
				Thread.sleep(2000);
				// The cache entry is removed only on the success path. After a failure it stays
				// until clearMigrationTask is called.
				migrationRemoveMapByTask(taskId);//移除本次升级缓存
				ToolUpgradeLogger.info("节点复制动作结束，返回完成状态");
				new MigrationE10Service().fixConfig();
				return successedNew("迁移动作完成");
			}else{
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			ToolUpgradeLogger.info("自动迁移报错:"+e.toString());
			e.printStackTrace();
			return failNew("自动迁移失败"+e.toString());
		}
		return failNew("自动迁移失败");
	}

	public void migrationRemoveMapByTask(String taskId){
		ToolUpgradeLogger.info("----移除本次升级内存中保存的数据taskId:"+taskId);
		distributeEntiryMap.remove(taskId);
	}

	/**
	 * 保存 推送工具页面传过来的安装路径 installPath 以及查找的安装路径 javaPath
	 **/
	public JSONObject saveTargetInstallPath(Map<String, Object> requesBody){
		//接收参数
		String taskId = (String) requesBody.get("taskId");
		String installPath = (String) requesBody.get("installPath");
		// jdk_dir is read from install.properties and checked before the request parameters.
		String javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
		if (null == javaPath || javaPath.length() < 1 ){
			return failNew("保存失败，找不到install.properties中配置的jdk_dir");
		}

		String step = StepOfMigrationMicroservice.SAVE_TARGET_INSTALLPATH;
		JSONObject objectParam = new JSONObject();
		objectParam.put("taskId",taskId);
		objectParam.put("step",step);
		objectParam.put("javaPath",javaPath);
		objectParam.put("installPath",installPath);

		if (null == taskId || taskId.length() < 1 || null == installPath || installPath.length() < 1 ){
			return failNew("保存失败，未传入正确入参");
		}
		// The step record is saved before the cache is updated. If the cache entry is missing, the
		// record stays saved while "保存失败" is returned.
		boolean success = new MigrationMicroservice().saveMigrationTask(step,taskId,objectParam.toJSONString());
		if (!success){
			ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
			return failNew("保存操作日志失败rc_migration_bind_machine_list");
		}
		try {
			MigationAutoDistributeEntiry entity = distributeEntiryMap.get(taskId);
			entity.setInstallPath(installPath);
			entity.setJavaPath(javaPath);
			return successedNew("保存完成");
		}catch (Exception e){
			e.printStackTrace();
			return failNew("保存失败");
		}

	}

	/**
	 * 获取port端口不冲突的port
	 **/
	public int avoidServerMachinePort(Integer serverPort){
		List<Map<String, Object>> usedPort =   ServerMachineManager.getInstance().getAllUsedPort();
		List<Integer> portList = new ArrayList<>();

		if (null != usedPort && usedPort.size() > 0){
			for (Map<String,Object> map : usedPort){
				String port = (String) map.get("server_port");
				// Every stored server_port must be a numeric string, or Integer.parseInt throws
				// NumberFormatException.
				portList.add(Integer.parseInt(port));
			}
		}

		if (null != portList && portList.contains(serverPort)) {
			//从大到小排序
			Collections.sort(portList, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o2.compareTo(o1);
				}
			});
			// Only a clashing port is moved: it becomes the highest used port plus 49. With used
			// ports 8080 and 9090 and a request for 8080, the result is 9139. A free port is
			// returned unchanged.
			serverPort = portList.get(0) + 49;
		}
		return serverPort;
	}

	public void clearMigrationTask(Map<String, Object> requesBody){
		try{
			String taskId = (String) requesBody.get("taskId");
			// Nothing happens for a blank taskId or one that has no cache entry.
			if (null != taskId && taskId.length() > 0) {
				if (null == distributeEntiryMap.get(taskId)){
					return;
				}
				distributeEntiryMap.remove(taskId);
			}
		}catch (Exception e){
			e.printStackTrace();
			SystemMigrationLogger.info("服务复制关闭，清理taskId对应的缓存");
		}
	}
}
