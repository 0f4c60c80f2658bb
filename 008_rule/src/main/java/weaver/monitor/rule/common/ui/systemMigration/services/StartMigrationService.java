package weaver.monitor.rule.common.ui.systemMigration.services;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Shared migration steps, with state held in static fields that every instance sees. Only the
 * String constructor attaches a WebSocket sender; the no-arg one leaves wsUtil null.
 */
public class StartMigrationService {
	private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

	public StartMigrationService(String targetPage) {
		this.wsUtil = new MigrationWsUtil(targetPage);
	}

	public StartMigrationService() {
	}

	public MigrationWsUtil wsUtil = null;
	
	
	/**
	 * Public and mutable, so any caller can change the tables listed here after class load.
	 */
	public static List<String> bakTableList=new ArrayList<>();
	static {
		//初始化，增加要备份的数据
		bakTableList.add("machine_info");
		bakTableList.add("server_machine");
		bakTableList.add("monitoragent");
		bakTableList.add("server_info");
		bakTableList.add("around_server");
		bakTableList.add("server_manager_log");
		bakTableList.add("dbSetting");
		bakTableList.add("mysqlSeting");
		bakTableList.add("redisSeting");
	}
	private MigrationServerMpper migrationServerMpper =new MigrationServerMpper();

	public void testImportData() {
		String migration_uuid = "20220424test";
		//执行mongo的import
		MongodbService.importMongoDbData(migration_uuid);
		//执行zookeeper的import
		ZookeeperService.importZookeeperData(migration_uuid);
	}
	public void aroundInstall() {
		String taskId = migrationServerMpper.getTaskId();
		//taskid不存在阻断安装
		if(null==taskId || taskId.length()<1) {
			SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
			return;
		}
		//基础数据落库处理
		MigrationAroundService aroundService = new MigrationAroundService();
		aroundService.inserIntoBasicDataByInstallAPI(taskId);
		// The uuid file is read only after the basic data has been inserted. The database is
		// consulted only when the file gives nothing.
		String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
		//获取迁移的uuid
		if (null == migration_uuid || migration_uuid.length() < 1) {
			//文件中没有时从数据库获取
			migration_uuid = migrationServerMpper.getMigrationUuid();
			if (null == migration_uuid || migration_uuid.length() < 1) {
				SystemMigrationLogger.info("无法获取migration_uuid");
				return;
			}
		}
	}
	
	public void showMsg(String msg) {
		showMsg(msg,0);
	}
	/**
	 * Messages are always logged, even when no WebSocket sender is attached; type 0 is what the
	 * one-argument form passes.
	 */
	public void showMsg(String msg,int type) {
		if(wsUtil!=null) {
			wsUtil.sendWsMessage(msg,type);
		}
		SystemMigrationLogger.info(msg);
		LogUtil.writeLog("xcMigation","",msg);
	}

	private void savePlan() {
		String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
		List<MigrationDistributeEntity> distributeEntities =MigrationService.distributeEntities;
		if(!CollectionUtils.isEmpty(distributeEntities)) {
			LogUtil.writeLog("xcMigation","","计划安装任务");
			String msg =JSONUtil.toJsonPrettyStr(distributeEntities);
			LogUtil.writeLog("xcMigation","",msg);
			// The uuid comes from the same uuidFile.txt the other steps read. If it is null, the
			// string "null" becomes part of the path.
			String installPlanList =ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
					+File.separator +"installPlanList.info";
			//判断文件不存在时,才记录,否则,不记录,保留上一次的计划
			if(!new File(installPlanList).exists()) {
				try {
					XcUtils.writeContent2File(installPlanList,msg);
				} catch (IOException e) {
					showMsg("写出安装计划出错:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 卸载周边服务
	 */
	public boolean uninstallAround() {
		try{
			List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
			if(null!= list && list.size()>0){
				for(ServerInfo info:list){
					String type = info.getServertype();
					if(type.equals("around_server")){
						String machineId = info.getMachineInfo().getId();
						String installPath = info.getInstallPath();
						String shellName = "uninstall.sh";
						// When the recorded path is missing, a sibling redis20100 directory is
						// used if it exists. The uninstall_redis.sh script is chosen either way.
						if(info.getServerName().contains("redis")){
							if(!new File(installPath).exists()){
								String str = new File(installPath).getParent()+File.separator+"redis20100";
								if(new File(str).exists()){
									installPath = str;
								}
							}
							shellName = "uninstall_redis.sh";

						}
						String uninstallShell = "sh  "+installPath+File.separator+shellName;
						SystemMigrationLogger.info("开始卸载:" + info.getMachineInfo().getIp() +"服务器上的："+info.getInstallPath());
						// Only this fixed machine id gets the script run through UtilShell from
						// this process. Every other machine is sent the same command string over
						// HTTP, and the redis second pass below never happens for them.
						if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
							SystemMigrationLogger.info("开始执行卸载脚本:" + uninstallShell);
							String shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
							SystemMigrationLogger.info("执行卸载脚本返回结果:" + shellExecuteStr);

							// Redis installs that resolved to redis20100 get a second run for
							// redis20101. If that sibling is absent, installPath is unchanged and
							// the same script runs twice.
							if(installPath.contains("redis20100")){
								//遇到redis的服务器需要卸载两次
								String str = new File(installPath).getParent()+File.separator+"redis20101";
								if(new File(str).exists()){
									installPath = str;
								}

								uninstallShell = "sh  "+installPath+File.separator+shellName;
								SystemMigrationLogger.info("开始执行卸载脚本:" + uninstallShell);
								shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
								SystemMigrationLogger.info("执行卸载脚本返回结果:" + shellExecuteStr);

							}
						}else{
							Map<String, Object> map = new HashMap<>();
							map.put("uninstallShell",uninstallShell);
							SystemMigrationLogger.info("uninstallShell:" + uninstallShell+"//" +info.getMachineInfo().getIp());
							// 3600000*6 is 21,600,000, which fits in an int.
							String respon =HttpClient.doPostSecurity("unInstallAround", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 3600000*6,15000);
							SystemMigrationLogger.info("周边安装失败调用卸载逻辑返回值:" + respon);
						}
					}
				}
			}
			// Remote responses are only logged, so true means no exception was thrown, not that
			// every uninstall succeeded. A null server type or machine info throws, stops the loop
			// and returns false.
			return true;
		}catch (Exception e){
			e.printStackTrace();
			SystemMigrationLogger.info("卸载周边服务抛出异常");
			return false;
		}
	}

	public static String getEsAuthCheck() {
		return esAuthCheck;
	}
	public static void setEsAuthCheck(String esAuthCheck) {
		StartMigrationService.esAuthCheck = esAuthCheck;
	}
	public static String getNacosAuthCheck() {
		return nacosAuthCheck;
	}
	public static void setNacosAuthCheck(String nacosAuthCheck) {
		StartMigrationService.nacosAuthCheck = nacosAuthCheck;
	}

	public static String esAuthCheck = "0" ;

	public static String nacosAuthCheck = "0";
	private String queryMongoPath ="select install_path,machine_id from server_machine where server_name ='mongodb' order by create_time desc";
	public static boolean migrationInstallArund = false;

	//解析代理返回结果,status为1表示成功
	private boolean parseRs(String resp) {
		try {
			if(resp==null) {
				return false;
			}
			JSONObject obj =JSON.parseObject(resp);
			if(obj.getInteger("status").intValue()==1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 处理迁移包中的mongodb数据,本机直接解压,其他节点上传后调用代理解压
	 */
	public String dockerMongoData(String migrationUuid) {
		String fileName =ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "mongodb.zip";
		File mongoZip =new File(fileName);
		if(mongoZip.exists() && mongoZip.isFile()) {
			try {
				// Only the first row is used, which is the newest mongodb install by create_time.
				List<Map<String, Object>> maps =jdbcTemplate.queryForList(queryMongoPath);
				if(null==maps || maps.size()<=0) {
					return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
				}
				String installPath =maps.get(0).get("install_path").toString();
				// The directory is created on this host before the machine id check, including
				// when the data goes to another machine.
				if(!new File(installPath).exists()) {
					new File(installPath).mkdirs();
				}
				String machine_id =maps.get(0).get("machine_id").toString();
				MachineInfo machineInfo =MachineInfoManager.getInstance().getMachineInfoById(machine_id);
				if(machine_id.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
					ZipUtils.unpack(new File(fileName), new File(installPath));
					return "mongodb数据处理完成";
				}
				List<String> uploadList =new ArrayList<>();
				uploadList.add(fileName);
				SystemMigrationLogger.info("开始向代理节点传输迁移包：" + fileName + "//installPath:" + installPath);
				// The zip is uploaded first and the unzip request is sent only after parseRs
				// confirms the upload.
				String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, installPath, uploadList);
				SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果resp:" + resp);
				boolean result =parseRs(resp);
				SystemMigrationLogger.info("传输补丁包返回值:" + result);
				if(!result) {
					SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果：" + fileName);
					return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
				}
				SystemMigrationLogger.info("开始调用代理处理mongo数据");
				Map<String, Object> map =new HashMap<>();
				map.put("installPath",installPath);
				String respon =HttpClient.doPostSecurity("dockerMongoUnzip", "e-monitor-robot-e10", machineInfo.getIp(), map, 3600000*6,15000);
				SystemMigrationLogger.info("dockerMongoUnzip调用文件覆盖返回值:" + respon);
				SystemMigrationLogger.info("调用文件打包返回值:" + respon);
				JSONObject jsonObject =JSON.parseObject(respon);
				// An empty or missing data field falls back to the manual-handling message, so
				// callers always get a non-null string.
				if(null==jsonObject || null==jsonObject.getString("data") || jsonObject.getString("data").length()<=0) {
					return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
				}
				return jsonObject.getString("data");
			} catch (Exception e) {
				e.printStackTrace();
				SystemMigrationLogger.info("处理mongo数据抛出异常，容器周边，请排查:" + e.toString());
				return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
			}
		}
		return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
	}

	public boolean checkAroundInstallSuccess(String taskId) {
		String sql ="select server_name,status from server_machine where server_type ='around_server' "
				+"and task_id =? and enable =1 and deleted = 0 and status =4";
		List<String> serverNameList =new ArrayList<>();
		serverNameList.add("elasticsearch");
		serverNameList.add("nginx");
		serverNameList.add("redis");
		serverNameList.add("rabbitmq");
		serverNameList.add("mongodb");
		if(!NacosService.isStandAlone()){
			serverNameList.add("nacos");
		}
		if(!ServiceUtil.isContainerServer("e10-front")){
			serverNameList.add("e10-front");
		}
		Set<String> installSet =new HashSet<>();
		List<Map<String, Object>> mapList =jdbcTemplate.queryForList(sql, taskId);
		String installStrInputLog ="";
		if(null!=mapList&& mapList.size()>0) {
			for(Map<String, Object> map:mapList) {
				String serverName =map.get("server_name").toString();
				installSet.add(serverName);
				installStrInputLog=installStrInputLog+serverName+",";
			}
		}
		SystemMigrationLogger.info("已安装好的周边如下:"+installStrInputLog);
		//已安装数量超过4个时,逐个核对需要的周边是否都已安装
		if(installSet.size()>4){
			for(String aroundName:serverNameList) {
				if(!installSet.contains(aroundName)) {
					// wsUtil is called here without the null check that showMsg uses.
					wsUtil.sendWsMessage("周边" +aroundName+",没有手动处理完成。",0);
					return false;
				}
			}
			SystemMigrationLogger.info("周边已手动处理完成");
			return true;
		}else {
			wsUtil.sendWsMessage("失败的周边没有全部处理好，请联系管理员手动安装好失败的周边，并处理around_server，server_mchine中数据",0);
			return false;
		}
	}



	
	
	private static boolean flag =false;
	public static String newDbIp ="";
	public static String newDbPort ="";
	
	private static String appProperties =AnsibleConfig.E_MONITOR_ROOT_PATH+File.separator+"app.properties";
	private static String installProperties=AnsibleConfig.E_MONITOR_ROOT_PATH
			+File.separator+"package"+File.separator+"config"+File.separator+"install.properties";
	
	private static String taskIdSql="select distinct task_id from server_machine where server_type ='around_server' and status =4 and deleted =0 ";

    /**
     * Volatile so that a change made on one thread is seen by threads polling it.
     */
    public static volatile boolean migrationTotalEntryContinueLoading = false;
    private static Lock lock = new ReentrantLock();
	private static String check_migration_table_sql =" select count(1) as totalNum from server_info_migration";

	
}
