/*
 * Drives a full-system migration from a package unpacked under ZipFolderService.MIGRATION_DIR,
 * where uuidFile.txt names the per-run folder that every later step reads. migrationTotalEntry
 * repoints connection_db, installs the surrounding services through MigrationAroundService,
 * installs or moves the application services, then rewrites the nacosData property files and
 * pushes them through NacosBakProperties. Each finished phase is recorded in a MigrationResult,
 * which getMigrationStatus reports and migrationTotalEntryContinue reads to skip phases already
 * done. A separate group of static helpers backs up, empties and renames the base tables listed in
 * bakTableList.
 */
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
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import java.util.Properties;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.FileUtil;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import java.io.BufferedWriter;
import java.io.FileWriter;
import org.apache.commons.lang.StringUtils;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import cn.hutool.core.util.ArrayUtil;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.JdbcTemplateUtil;

/**
 * Shared migration steps, with state held in static fields that every instance sees. Only the
 * String constructor attaches a WebSocket sender; the no-arg one leaves wsUtil null.
 *
 * Resumes an interrupted full-system migration. The static fields are shared by every instance, so
 * only one migration run should use them at a time.
 *
 * Rewrites the exported service configuration under MIGRATION_DIR/<uuid>/nacosData so the migrated
 * system points at the target Elasticsearch.
 *
 * Rewrites the Nacos property files unpacked under ZipFolderService.MIGRATION_DIR/<migrationUUid>
 * so that Redis, IM and MongoDB settings fit the target environment.
 *
 * Steps run while migrating a system: rewriting environment property files, placing the front-end
 * package, repointing connection_db rows and installing the surrounding services. jdbcTemplate is
 * looked up once, when the class loads.
 */
public class StartMigrationService {
	/**
	 * Shared by the static table helpers (checkHastabl, bakBasicData, renameMigrationTable) and by
	 * every instance method; serverNameDBidHandler fetches its own local copy from the context
	 * instead.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * Methods that call wsUtil.sendWsMessage directly, such as migrationTotalEntry,
	 * checkAroundInstallSuccess or getUrlForStandAloneRedis, need an instance built here. showMsg
	 * is the only path that checks wsUtil for null, and it still logs when no page is attached.
	 */
	public StartMigrationService(String targetPage) {
		this.wsUtil = new MigrationWsUtil(targetPage);
	}

	public StartMigrationService() {
	}

	public MigrationWsUtil wsUtil = null;
	
	
	/**
	 * Base tables that bakBasicData copies into <name>_migration, that bakAndClearBasicData then
	 * empties, and that renameMigrationTable archives under a uuid suffix. The static block below
	 * fills the list once, and every helper walks it in this order.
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
	/**
	 * Each instance has its own mapper; it supplies the task id and the fallback migration uuid,
	 * and performs the logicDelete cleanup at the end of a run.
	 */
	private MigrationServerMpper migrationServerMpper =new MigrationServerMpper();

	/**
	 * Runs only the data-import half of a migration against a fixed uuid folder: MongoDB first,
	 * then ZooKeeper, each reading its export from MIGRATION_DIR/<uuid>. Neither result is
	 * checked.
	 */
	public void testImportData() {
		String migration_uuid = "20220424test";
		//执行mongo的import
		MongodbService.importMongoDbData(migration_uuid);
		//执行zookeeper的import
		ZookeeperService.importZookeeperData(migration_uuid);
	}
	public void aroundInstall() {
		// Without a task id nothing is installed. With one, the surrounding services are installed
		// first, and only afterwards is the migration uuid resolved, from the file first and from
		// the database second; an empty result from both ends the method with a log line only.
		String taskId = migrationServerMpper.getTaskId();
		//taskid不存在阻断安装
		if(null==taskId || taskId.length()<1) {
			SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
			return;
		}
		//基础数据落库处理
		MigrationAroundService aroundService = new MigrationAroundService();
		aroundService.inserIntoBasicDataByInstallAPI(taskId);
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
	 * Every message reaches two logs, the migration logger and LogUtil under the xcMigation key,
	 * even when no page is attached; the page receives it only when wsUtil was set by the String
	 * constructor. Within this class, type 2 goes with completion messages and type 4 with
	 * messages about a stopped or blocked step.
	 */
	public void showMsg(String msg,int type) {
		if(wsUtil!=null) {
			wsUtil.sendWsMessage(msg,type);
		}
		SystemMigrationLogger.info(msg);
		LogUtil.writeLog("xcMigation","",msg);
	}

	/**
	 * Writes the planned install list once per migration folder. The plan is logged on every call,
	 * but installPlanList.info is created only if it is absent, so a resumed run keeps the first
	 * plan. An empty or null MigrationService.distributeEntities writes nothing, and an
	 * IOException is reported through showMsg instead of being thrown.
	 */
	private void savePlan() {
		String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
		List<MigrationDistributeEntity> distributeEntities =MigrationService.distributeEntities;
		if(!CollectionUtils.isEmpty(distributeEntities)) {
			LogUtil.writeLog("xcMigation","","计划安装任务");
			String msg =JSONUtil.toJsonPrettyStr(distributeEntities);
			LogUtil.writeLog("xcMigation","",msg);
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
		// Only rows whose server type is around_server are touched. Each gets 'sh
		// <installPath>/uninstall.sh'. Redis uses uninstall_redis.sh and, when its recorded path
		// is gone, the sibling folder redis20100; for example, a missing /opt/svc/redis gives
		// /opt/svc/redis20100. The result is true whenever no exception escapes, whatever the
		// scripts print.
		try{
			List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
			if(null!= list && list.size()>0){
				for(ServerInfo info:list){
					String type = info.getServertype();
					if(type.equals("around_server")){
						String machineId = info.getMachineInfo().getId();
						String installPath = info.getInstallPath();
						String shellName = "uninstall.sh";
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
						// Rows on the fixed machine id run the script through the local shell.
						// Every other row sends the same command line to the agent at the
						// machine's IP under the unInstallAround action.
						if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
							SystemMigrationLogger.info("开始执行卸载脚本:" + uninstallShell);
							String shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
							SystemMigrationLogger.info("执行卸载脚本返回结果:" + shellExecuteStr);

							// A local Redis uninstall that used redis20100 is followed by a second
							// run in the sibling redis20101 when that folder exists; if it does
							// not exist, the same redis20100 script runs again. The remote branch
							// has no second run.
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
							// 3600000*6 evaluates to 21,600,000, the same value
							// handlerBackServerApplication passes as a literal. The response is
							// only logged, so a failed remote uninstall does not change the return
							// value.
							String respon =HttpClient.doPostSecurity("unInstallAround", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 3600000*6,15000);
							SystemMigrationLogger.info("周边安装失败调用卸载逻辑返回值:" + respon);
						}
					}
				}
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
			SystemMigrationLogger.info("卸载周边服务抛出异常");
			return false;
		}
	}

	/**
	 * Accessors for the two static auth flags; a setter call made through any instance changes the
	 * value that every other instance and caller sees.
	 */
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

	/**
	 * Holds '0' outside a run. Both entry points set it to '1' when es.txt sits in the migration
	 * folder and to '2' when it does not, then reset it to '0' near the end. Because it is static,
	 * other classes calling getEsAuthCheck see the current state while a run is in progress.
	 */
	public static String esAuthCheck = "0" ;

	/**
	 * Uses the same three-state scheme as esAuthCheck, keyed on nacos.txt. The presence of that
	 * file also decides whether closeNacosAuth runs at the end of a migration.
	 */
	public static String nacosAuthCheck = "0";
	/**
	 * Returns the newest mongodb row first. dockerMongoData reads only row 0, so an older row for
	 * the same service is ignored.
	 */
	private String queryMongoPath ="select install_path,machine_id from server_machine where server_name ='mongodb' order by create_time desc";
	/**
     * 迁移流程执行期间为 true，结束后置回 false
     */
	public static boolean migrationInstallArund = false;

	//解析代理返回结果,status为1表示成功
	private boolean parseRs(String resp) {
		try {
			if(resp==null) {
				return false;
			}
			// A null response, text that is not JSON, and a body without a status key all end as
			// false; the last case throws on intValue and is caught below.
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
		// Nothing runs unless mongodb.zip is in the migration folder. Every path that does not
		// succeed returns the same advisory text instead of throwing, and the caller only forwards
		// that text to the page, so a failure here never stops the migration.
		String fileName =ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "mongodb.zip";
		File mongoZip =new File(fileName);
		if(mongoZip.exists() && mongoZip.isFile()) {
			try {
				List<Map<String, Object>> maps =jdbcTemplate.queryForList(queryMongoPath);
				if(null==maps || maps.size()<=0) {
					return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
				}
				// install_path comes from the newest mongodb row. The folder is created here
				// because both the local unpack and the agent upload target it.
				String installPath =maps.get(0).get("install_path").toString();
				if(!new File(installPath).exists()) {
					new File(installPath).mkdirs();
				}
				String machine_id =maps.get(0).get("machine_id").toString();
				// The machine record matters only in the remote branch, where its IP addresses
				// both the upload and the unzip call.
				MachineInfo machineInfo =MachineInfoManager.getInstance().getMachineInfoById(machine_id);
				if(machine_id.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
					ZipUtils.unpack(new File(fileName), new File(installPath));
					return "mongodb数据处理完成";
				}
				List<String> uploadList =new ArrayList<>();
				uploadList.add(fileName);
				SystemMigrationLogger.info("开始向代理节点传输迁移包：" + fileName + "//installPath:" + installPath);
				// The upload goes first, and its status must be 1. Only then is the agent asked to
				// unzip at the same path, and the agent's data field becomes the returned message.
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
				// An empty or missing data field counts as failure even when the request itself
				// returned.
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
		// Reads only the task's finished surrounding rows (status 4). The required set is the five
		// fixed names, plus nacos outside standalone mode, plus e10-front when that is not a
		// container service.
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
		// Five or fewer finished names fail at once with the general message; each required name
		// is checked only when more than five are finished. Example: elasticsearch, nginx, redis,
		// rabbitmq and mongodb finished in a cluster setup gives a size of 5, which passes the
		// gate, and then the check fails on nacos with a message that names it.
		SystemMigrationLogger.info("已安装好的周边如下:"+installStrInputLog);
		//已安装数量超过4个时,逐个核对需要的周边是否都已安装
		if(installSet.size()>4){
			for(String aroundName:serverNameList) {
				if(!installSet.contains(aroundName)) {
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
	/**
	 * handlerConnectionDBAuto fills these from newDatabaseIpMsg.txt only while they are blank, and
	 * they are read later when autoReplaceDbMsg rewrites the database address. Because they are
	 * static, a value once set survives later runs in the same JVM and is not re-read from the
	 * file.
	 */
	public static String newDbIp ="";
	public static String newDbPort ="";
	
	/**
	 * Both paths hang off AnsibleConfig.E_MONITOR_ROOT_PATH and are edited only by
	 * fixAnsibleConfig. fixUserJdk builds its own install.properties path from
	 * EnvCheck.emonitorRootPath.
	 */
	private static String appProperties =AnsibleConfig.E_MONITOR_ROOT_PATH+File.separator+"app.properties";
	private static String installProperties=AnsibleConfig.E_MONITOR_ROOT_PATH
			+File.separator+"package"+File.separator+"config"+File.separator+"install.properties";
	
	/**
	 * Selects the distinct task ids that own at least one finished surrounding service.
	 * fixAroundAfterInstallForMongoIndex uses whichever id the database returns first.
	 */
	private static String taskIdSql="select distinct task_id from server_machine where server_type ='around_server' and status =4 and deleted =0 ";

    /**
     * 继续迁移是否正在处理中
     */
    public static volatile boolean migrationTotalEntryContinueLoading = false;
    /**
     * migrationTotalEntryContinue takes this lock with tryLock, so a second caller does not wait;
     * it skips the migration body.
     */
    private static Lock lock = new ReentrantLock();
	/**
	 * count(1) never returns a negative number, so checkHaveMigrationTable comes out true whenever
	 * this query runs and false when the query throws, for example because the table does not
	 * exist.
	 */
	private static String check_migration_table_sql =" select count(1) as totalNum from server_info_migration";

    /**
     * 恢复上次中断的全系统迁移：重新安装周边服务后继续执行迁移流程
     */
    public boolean retryMigrationTotalEntry(String taskId) {
        String migration_uuid = "";

        migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        // The resume message is sent before any check, so this method needs an instance built with
        // a target page.
        wsUtil.sendWsMessage("正在恢复上次迁移任务进度，请稍等...",0);
        boolean conndb_flag = false;

        // Only cluster mode repairs connection_db here. conndbFix returns true on failure, and
        // that return happens before the try block below, so no ClusterChangeMsg row is written
        // for it.
        if (!NacosService.isStandAlone()){
            conndb_flag = conndbFix(migration_uuid);
            if (conndb_flag){
                return false;
            }
        }

        // 将状态为5的周边记录重置为0，再重新安装周边服务
        String updateServerMachine_sql = "update server_machine set status = 0 where task_id = ? and status = 5";
        jdbcTemplate.update(updateServerMachine_sql, taskId);
        SystemMigrationLogger.info("updateServerMachine_sql:update server_machine set status = 0 where task_id ='"
                + taskId + "' and status = 5");
        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待.....",0);
        MigrationAroundService migrationAroundService = new MigrationAroundService();
        // flagRetry decides both whether the run goes on and, in the finally block, whether the
        // migration record is cleaned up. A false value returns before the try, so none of that
        // cleanup runs.
        boolean flagRetry = migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

        if (flagRetry) {
            wsUtil.sendWsMessage("周边服务安装完成",0);
            SystemMigrationLogger.info("周边失败的情况已经处理掉了，周边数据入库成功，继续往下迁移操作");
            wsUtil.sendWsMessage("周边处理完成，继续迁移操作...", 0);
        } else {
            wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四处理周边安装失败的问题后继续", 4);
            return false;
        }

        migrationInstallArund = true;
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);

        try {

            result.setMigrationUuid(migration_uuid);
            // On XC platforms the install plan is stored and db_id values are copied from the
            // server-name map before any later step reads those rows.
            if (PlatformConfigHelper.isXC()) {
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:" + suc);
            }

            // 处理该环境是否开启es鉴权
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";
            // The flag follows the package contents: es.txt present gives '1', absent gives '2'.
            // It returns to '0' after the end handlers, or in the finally block for Tomcat
            // targets.
            if (new File(esFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            } else {
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }

            // 处理该环境是否开启nacos鉴权
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";
            if (new File(nacosFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            } else {
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }


            migrationInstallArund = true;
            if (null == taskId || taskId.length() < 1) {
                wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段", 1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            // An empty uuid falls back to the one stored by the mapper. If both are empty the run
            // returns false, and the finally block still records the attempt and clears
            // migrationInstallArund.
            if (null == migration_uuid || migration_uuid.length() < 1) {
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if (null == migration_uuid || migration_uuid.length() < 1) {
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return false;
                }
            }
            // flagRetry is true whenever execution reaches this point, because the false case
            // returned above, so this branch always runs in the retry flow.
            if (EnvCheck.continueWhenAroundFaildFlag() || flagRetry) {

                SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
                try {
                    // A failed MongoDB import is logged and the migration goes on; its result is
                    // not stored in MigrationResult.
                    boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                    SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
                }

                boolean succ = false;
                // The platform decides how services are installed. XC without Tomcat installs
                // micro services, and a failure there ends the run. Any other platform moves the
                // services through MigrationE10Service, whose result is not checked.
                if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isTomcat()) {
                    MigrationInstallService migrationInstallService = new MigrationInstallService(wsUtil);
                    succ = migrationInstallService.install(taskId);
                    result.setServer(succ);

                    if (!succ) {
                        showMsg("微服务安装失败，请先处理");
                        return false;
                    }
                } else {
                    wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
                    new MigrationE10Service(wsUtil).migrationE10Server(taskId);
                }

                // Property handling needs a reachable configuration store unless the target is
                // services-Tomcat or standalone. If none of the three holds, the run stops and the
                // config phase is marked as failed.
                if (PlatformConfigHelper.isServicesTomcat() || NacosService.isStandAlone() || isNacosAlive()) {
                    showMsg("开始处理nacos信息");

                    try {
                        // Cluster mode loads the source settings, rewrites nacosData, and clears
                        // the loaded settings again. A failed rewrite is reported and followed by
                        // a one-minute pause (1000*60 ms) before the run continues.
                        if (!NacosService.isStandAlone()) {
                            NacosBakProperties.handlerNacosMessage(taskId);

                            succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                            if(!succ){
                                wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复",0);
                                Thread.sleep(1000*60);
                            }
                            result.setConfig(succ);
                            NacosBakProperties.clearNacosMessage();

                            showMsg("nacos信息处理完毕");
                        }else {
                            // Standalone mode rewrites the config-center files directly, and a
                            // failure there is only reported.
                            SystemMigrationLogger.info("单体环境单独处理naocs文件");
                            boolean flag = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                            if (!flag){
                                wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理",0);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+ex);
                    }
                    try {
                        // ELK settings and the env file share one try, so an exception from
                        // handleELKConfig also skips handleWeaverEnvProperties.
                        NacosBakProperties.handleELKConfig(migration_uuid);
                        this.handleWeaverEnvProperties(migration_uuid);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + ex);
                    }

                    MigrationServerMpper.updateMigrationServerMachineDbId();

                    // Port clash checks run only on Tomcat here; migrationTotalEntry runs them on
                    // services-Tomcat instead.
                    if (PlatformConfigHelper.isTomcat()) {
                        CheckPortDistinctService cpds = new CheckPortDistinctService(wsUtil);
                        cpds.checkPortDistinct();
                    }

                    try {
                        // Authentication on the configuration store is switched off only for
                        // non-services-Tomcat cluster targets, and only when the source package
                        // had no nacos.txt.
                        if (!PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone()){
                            if (new File(nacosFile).exists()) {
                                SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                            }else {
                                SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                                closeNacosAuth();
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemMigrationLogger.info("关闭nacos鉴权异常:"+e.toString());
                    }

                    new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);

                    // Both flags go back to '0' once the end handler has run.
                    SystemMigrationLogger.info("迁移结束设置参数0");
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    // 安装client插件
                    try {
                        // The three client plugin installers run one after another. Their results
                        // are only logged, and one that throws skips the ones after it.
                        LibreofficeInstallHelper libre = new LibreofficeInstallHelper();
                        boolean libreofficeInstalled = libre.install();

                        GoogleChromeInstallHelper googleChrome = new GoogleChromeInstallHelper();
                        boolean chromeInstalled = googleChrome.install();

                        WkhtmltopdfInstallHelper wk = new WkhtmltopdfInstallHelper();
                        boolean wkhtmltopdfInstalled = wk.install();

                        SystemMigrationLogger.info("安装libreoffice:" + libreofficeInstalled + ",安装google-chrome:" + chromeInstalled + ",安装wkhtmltopdf:" + wkhtmltopdfInstalled);

                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理插件抛出异常:" + e.toString());
                    }
                    // A jdk17.zip in the package only triggers a page message; nothing here
                    // installs it.
                    if (new File(EnvCheck.emonitorRootPath + File.separator + "migration" +
                            File.separator + migration_uuid + File.separator + "jdk17.zip").exists()) {
                        wsUtil.sendWsMessage("JDK17安装包已存在，请联系王五处理JDK17问题",0);
                    }

                    if (PlatformConfigHelper.isTomcat()
                            && null!=migrationSourceIpMsg(migration_uuid)) {
                        SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:"+newDbIp+":"+newDbPort);
                        String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp,newDbPort,migration_uuid);
                        SystemMigrationLogger.info("自动替换数据库地址结果:"+mesRes);
                        wsUtil.sendWsMessage(mesRes,0);
                    }else {
                        SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                    }

                    if (PlatformConfigHelper.isTomcat()){
                        try{
                            // Tomcat targets also get the packaged source nginx configuration
                            // delivered to each registered nginx service; the returned text is
                            // discarded.
                            sendNginxCongfigZip(migration_uuid);
                        }catch (Exception e){
                            e.printStackTrace();
                            SystemMigrationLogger.info("分发nginx配置文件异常:"+e.toString());
                        }
                    }

                    try{
                        handlerRedisConfig(migration_uuid);
                        SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                        String sourceRedisIp = "127.0.0.1";
                        String sourceEsAddr = "127.0.0.1";
                        NacosBakProperties.updateNacosDbMsg(migration_uuid, sourceRedisIp, sourceEsAddr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);

                    // A non-success text means no task id was found. The text is shown, and the
                    // run pauses two minutes (1000*60*2 ms) before the closing message.
                    String resultMsg = fixAroundAfterInstallForMongoIndex();
                    if (!"success".equals(resultMsg)){
                        wsUtil.sendWsMessage(resultMsg,0);
                        Thread.sleep(1000*60*2);
                    }

                    wsUtil.sendWsMessage("全系统迁移逻辑结束",2);
                } else {
                    showMsg("nacos安装失败，请先处理nacos，迁移已中断");
                    result.setConfig(false);
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showMsg("迁移出现异常:" + e.toString());
        } finally {
            // The finally block runs for every return inside the try, including the early false
            // returns: it records the migration action and clears migrationInstallArund. The
            // migration record and in-memory data are cleaned up only when flagRetry is true.
            // Non-Tomcat targets also need result.isSuccess and then push the micro-service
            // license. Tomcat targets reset both auth flags and clean up regardless of the result.
            ClusterChangeMsgMapper.insert("0",
                    "进行了全系统迁移动作");
            migrationInstallArund = false;
            if (flagRetry) {
                if (!PlatformConfigHelper.isTomcat()) {
                    if (result.isSuccess()) {
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        MidLicenseService midLicenseService = new MidLicenseService();
                        midLicenseService.pushMicroLicense(taskId,"");

                    }

                } else {
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    SystemMigrationLogger.info("迁移结束---ES--设置参数0");
                    migrationServerMpper.logicDelete();
                    MigrationService.clearMemoryData();

                }

            }

        }
        // This line is also reached after an exception was caught and shown, so true means the
        // flow finished its try/finally, not that every step worked.
        return true;
    }

    /**
     * 处理ES以及工作流的配置文件
     *
     * @param migrationUUid 迁移记录的uuid
     * @throws IOException 处理过程中读文件异常
     */
    public boolean hadleEsearchNeedModify(String migrationUUid) throws IOException {
        // All five service files live in nacosData under the run's uuid. Each is rewritten only if
        // it exists, and a missing one is skipped without a message.
        String esFileFirst = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-search-service.properties";
        String esFileSecond = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-data-service.properties";
        String esFileThird = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-analysis-service.properties";
        File esFileFirstFile = new File(esFileFirst);
        File esFileSecondFile = new File(esFileSecond);
        File esFileThirdFile = new File(esFileThird);
        //开始对这些文件进行处理
        if (esFileFirstFile.exists() && esFileFirstFile.isFile()) {
            // handleEsearchFile gives the three esearch files placeholders, and handleWorkflowFile
            // gives the workflow and elog files the spring.elasticsearch.rest placeholders. Both
            // helpers return true even on their own errors, so their return values are not
            // checked.
            this.handleEsearchFile(esFileFirstFile);
        }
        if (esFileSecondFile.exists() && esFileSecondFile.isFile()) {
            this.handleEsearchFile(esFileSecondFile);
        }
        if (esFileThirdFile.exists() && esFileThirdFile.isFile()) {
            this.handleEsearchFile(esFileThirdFile);
        }
        String workflowFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-workflow-core-service.properties";
        String elogFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-elog-service.properties";
        File workflowFileFile = new File(workflowFile);
        File elogFileFile = new File(elogFile);
        if (workflowFileFile.exists() && workflowFileFile.isFile()) {
            this.handleWorkflowFile(workflowFileFile);
        }
        if (elogFileFile.exists() && elogFileFile.isFile()) {
            this.handleWorkflowFile(elogFileFile);
        }
        SystemMigrationLogger.info("处理elasticsearch配置文件完成,开始处理weaver-env.properties文件");
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File envFile = new File(envPath);
        if (!envFile.exists() || !envFile.isFile()) {
            // An absent env file is created empty so that the three concrete ES values below have
            // a file to land in; the placeholders written into the service files refer to these
            // keys.
            envFile.createNewFile();
        }
        Properties envPro = PropUtil.getProperties(envFile);
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", this.getUrlForCluster("elasticsearch"));
        SystemMigrationLogger.info("env.weaver.common.esearch.client.elasticsearch.hosts的值修改为${env.weaver.common.esearch.client.elasticsearch.hosts}" + this.getUrlForCluster("elasticsearch"));
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.account", "elastic");
        SystemMigrationLogger.info("ES的密码" + "******");
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.password", this.getESAccountPassword());
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));
        SystemMigrationLogger.info("weaver-env.properties文件处理完成");
        wsUtil.sendWsMessage("weaver-env.properties文件中ES信息处理完成", 0);
        return true;
    }

    /**
     * 处理Redis配置
     */
    public boolean handlerRedisConfig(String migrationUUid) throws IOException {
        String installType = "0"; //0主从  1哨兵  2集群
        String redisUrl = getUrlForCluster("redis");
        SystemMigrationLogger.info("handlerRedisConfig--->redisUrl:" + redisUrl);
        if (redisUrl.contains(",")) {
            installType = "1";
        }
        // The ES, back-server and weaver.properties steps each sit in their own try, so a failure
        // in one is reported and the Redis handling still runs.
        try {
            hadleEsearchNeedModify(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理elasticsearch配置文件失败");
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系李明处理", 0);
        }
        try {
            handlerBackServerApplication();
        } catch (Exception e) {
            SystemMigrationLogger.info("处理backServerApplication配置文件失败");
            e.printStackTrace();
        }
        try {
            handlerWeaverProperties(migrationUUid);
        } catch (Exception e) {
            SystemMigrationLogger.info("处理weaver.im.driver.url和spring.rabbitmq.host配置问题");
            e.printStackTrace();
        }
        String cachePath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-cache.properties";
        File cacheFile = new File(cachePath);
        // Everything after this point needs the cache properties file. Without it, the method
        // reports the path and returns false.
        if (cacheFile.exists() && cacheFile.isFile()) {
            SystemMigrationLogger.info("开始处理weaver-cache.properties文件");
            Properties cachePro = PropUtil.getProperties(cacheFile);
            // Cache keys point at env placeholders, so only the env file carries concrete Redis
            // values. Sentinel keys are added only for type '1'.
            cachePro.setProperty("weaver.cache.layering-cache.redis.deploy", "${env.weaver.cache.layering-cache.redis.deploy}");
            cachePro.setProperty("weaver.standalone.redis.addr", "${env.weaver.standalone.redis.addr}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.cluster", "${env.weaver.cache.layering-cache.redis.cluster}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.database", "${env.weaver.cache.layering-cache.redis.database}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.host", "${env.weaver.cache.layering-cache.redis.host}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.port", "${env.weaver.cache.layering-cache.redis.port}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.password", "${env.weaver.cache.layering-cache.redis.password}");
            if ("1".equals(installType)) {
                cachePro.setProperty("weaver.cache.redis.sentinel.nodes", "${env.weaver.cache.redis.sentinel.nodes}");
                cachePro.setProperty("weaver.cache.redis.sentinel.master", "${env.weaver.cache.redis.sentinel.master}");
            }
            SystemMigrationLogger.info("installType:===" + installType);
            // For standalone, stale sentinel keys are removed both from the loaded copy and,
            // through PropUtil.remove, from the file itself before the full write below.
            if ("0".equals(installType)) {
                if (cachePro.containsKey("weaver.cache.redis.sentinel.nodes")) {
                    cachePro.remove("weaver.cache.redis.sentinel.nodes");
                    PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.nodes");
                }
                if (cachePro.containsKey("weaver.cache.redis.sentinel.master")) {
                    cachePro.remove("weaver.cache.redis.sentinel.master");
                    PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.master");
                }
            }
            PropUtil.putSafeObjectProperties(cacheFile.getAbsolutePath(), new HashMap<>(cachePro));

            SystemMigrationLogger.info("weaver-cache.properties文件处理完成,开始处理weaver-env.properties文件");
            wsUtil.sendWsMessage("weaver-cache.properties文件中Redis信息处理完成", 0);
            String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
            File envFile = new File(envPath);
            if (!envFile.exists() || !envFile.isFile()) {
                envFile.createNewFile();
            }
            Properties envPro = PropUtil.getProperties(envFile);

            String redisPassword = getRedistPassword();
            SystemMigrationLogger.info("redisUrl:" + redisUrl);
            SystemMigrationLogger.info("redisPassword:" + (redisPassword == null || redisPassword.isEmpty() ? "" : "******"));
            SystemMigrationLogger.info("env.weaver.cache.layering-cache.redis.cluster的值修改为" + redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.cluster", redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.database", "0");

            String redisHost = "";
            if (redisUrl.contains(",")) {
                String[] redisUrls = redisUrl.split(",");
                for (String url : redisUrls) {
                    redisHost = redisHost + "," + url.split(":")[0];
                }
                redisHost = redisHost.replaceFirst(",", "");
            } else {
                redisHost = redisUrl.split(":")[0];
            }
            SystemMigrationLogger.info("redisHost:" + redisHost);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.host", redisHost);
            // The port is the first redis row's port, or '20100' when around_server has none. The
            // password is the first row's password, or an empty string when there is no row.
            envPro.setProperty("env.weaver.cache.layering-cache.redis.port", getRedisPort());
            envPro.setProperty("env.weaver.cache.layering-cache.redis.password", redisPassword);

            // Sentinel writes the fixed master name mymaster and uses the whole comma list as the
            // node list.
            if ("1".equals(installType)) {
                envPro.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
                //如果是哨兵 需要设置env.weaver.cache.redis.sentinel.nodes的值
                envPro.setProperty("env.weaver.cache.redis.sentinel.nodes", redisUrl);
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");
            }

            // Standalone stores the full host:port URL as the standalone address and drops any
            // sentinel keys from both memory and file.
            if ("0".equals(installType)) {
                //如果是主从 需要设置env.weaver.standalone.redis.addr的值
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "standalone");
                envPro.setProperty("env.weaver.standalone.redis.addr", redisUrl);
                if (envPro.containsKey("env.weaver.cache.redis.sentinel.nodes")) {
                    envPro.remove("env.weaver.cache.redis.sentinel.nodes");
                    PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.nodes");
                    SystemMigrationLogger.info("删除了env.weaver.cache.redis.sentinel.nodes");
                }

                if (envPro.containsKey("env.weaver.cache.redis.sentinel.master")) {
                    PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.master");
                    envPro.remove("env.weaver.cache.redis.sentinel.master");
                }
            }

            if ("2".equals(installType)) {
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "cluster");
            }
            PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));

            SystemMigrationLogger.info("weaver-env.properties文件处理完成,开始处理weaver-im文件");
            wsUtil.sendWsMessage("weaver-env.properties文件中Redis信息处理完成", 0);

            String imPath = "";
            // The env file gets the MongoDB loopback rewrite first; that helper acts only for a
            // Windows-to-Linux standalone migration.
            handlerLessIMForMongoConfig(envFile.getAbsolutePath(), migrationUUid);
            String imDirPath;
            // Standalone keeps IM settings in the nacosData_weaver-im folder. Without that folder,
            // the env and cache files are still copied into nacosData_weaver-secondev-service when
            // it exists, and the method ends with true.
            if (NacosService.isStandAlone()) {
                imDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
                if (!new File(imDirPath).exists()) {
                    SystemMigrationLogger.info("没有" + imDirPath + "目录，不需要进行IM相关配置处理");
                    String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                    if (new File(secondEnvPath).exists()) {
                        String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                        boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                        String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                        boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                        SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                        SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                    }
                    return true;
                }
                imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im.properties";
                File imFile = new File(imPath);
                if (!imFile.exists() || !imFile.isFile()) {
                    SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                    wsUtil.sendWsMessage("存在" + imDirPath + "目录，但没有weaver-im.properties文件，请联系李明检查", 0);
                    return true;
                }
            } else {
                // Cluster mode reads the IM file from nacosData itself. If the file is absent, the
                // method ends with true, and the env and cache changes already written stay in
                // place.
                imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
                File imFile = new File(imPath);
                if (!imFile.exists() || !imFile.isFile()) {
                    SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                    return true;
                }
            }

            SystemMigrationLogger.info("开始处理weaver-im.properties文件");
            Properties imPro = PropUtil.getProperties(new File(imPath));
            // The IM file follows the same type. Standalone points the dbproxy and state
            // connections at the standalone address with type '1' and drops the state senmaster
            // key. Sentinel points them at the sentinel nodes with type '0' and master mymaster.
            if ("0".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.standalone.redis.addr}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "1");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.standalone.redis.addr}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "1");
                if (imPro.containsKey("weaver.state.redis.senmaster")) {
                    PropUtil.remove(imPath, "weaver.state.redis.senmaster");
                    imPro.remove("weaver.state.redis.senmaster");
                }
            }
            if ("1".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.redis.sentinel.nodes}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "0");
                imPro.setProperty("weaver.dbproxy.redis.senmaster", "mymaster");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.redis.sentinel.nodes}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "0");
                imPro.setProperty("weaver.state.redis.senmaster", "mymaster");
            }
            if ("2".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.layering-cache.redis.cluster}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "0");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.layering-cache.redis.cluster}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "0");
            }
            SystemMigrationLogger.info("weaver-im.properties文件处理完成,开始拷贝env和cache以及weaver-im文件到对应目录");

            PropUtil.putSafeObjectProperties(imPath, new HashMap<>(imPro));

            wsUtil.sendWsMessage("weaver-im.properties文件中Redis信息处理完成", 0);
            // The IM file gets the MongoDB loopback check after the Redis values are written,
            // because that helper re-reads the file from disk.
            handlerLessIMForMongoConfig(imPath, migrationUUid);

            // Standalone copies the finished IM file into nacosData and spreads the env and cache
            // files into the secondev and IM folders when those folders exist. Copy results are
            // logged, and only a failed IM copy is shown on the page.
            if (NacosService.isStandAlone()) {
                String imDestPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
                if (!imPath.equals(imDestPath)) {
                    boolean transferFlag = FileUtil.copyFileUsingFileChannels(imPath, imDestPath);
                    SystemMigrationLogger.info("复制weaver-im.properties文件到" + imDestPath + "目录成功:" + transferFlag);
                    if (!transferFlag) {
                        wsUtil.sendWsMessage("复制weaver-im.properties文件到" + imDestPath + "目录失败，请联系李明处理", 0);
                    }
                }
                String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                if (new File(secondEnvPath).exists()) {
                    String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }

                String imDestDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
                if (new File(imDestDirPath).exists()) {
                    String destEnvPath = imDestDirPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = imDestDirPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }
                SystemMigrationLogger.info("处理E10单体环境Redishe配置完成");
                wsUtil.sendWsMessage("elasticsearch和Redis配置处理完成,正在推送到各个节点服务上请等待...", 0);
            } else {
                SystemMigrationLogger.info("微服务环境Redis配置处理完成");
                wsUtil.sendWsMessage("elasticsearch和Redis配置处理完成,正在推送到nacos上请等待...", 0);
            }
            return true;
        } else {
            wsUtil.sendWsMessage("找不到" + cachePath + "文件，请联系李明处理", 0);
        }
        return false;
    }

    public boolean handlerLessIMForMongoConfig(String fileAbsPath, String migrationUUid) {
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "uuidFileWindowsToLinux.txt";
        // This runs only when the marker path exists as a regular file, and the
        // environment is standalone.
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()) { //说明是windows迁移linux环境
            try {
                // 先获取windows节点中是否存在im服务，如果存在则不需要进行此配置处理
                List<ServerInfo> infoList = ServerInfoManager.getInstance(
                        ActionType.OTHER).getServerInfosByServerName("weaver-im");
                if (null != infoList && infoList.size() > 0) {
                    SystemMigrationLogger.info("存在IM服务，不需要进行mongodb配置处理");
                    return true;
                }
                Properties fileProp = PropUtil.getProperties(new File(fileAbsPath));
                Set<String> keySet = fileProp.stringPropertyNames();
                for (String key : keySet) {
                    if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("host")) {
                        SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                        fileProp.setProperty(key, "127.0.0.1:20500");
                    }
                    if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("addrs")) {
                        SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                        fileProp.setProperty(key, "127.0.0.1:20500");
                    }
                }
                PropUtil.putSafeObjectProperties(fileAbsPath, new HashMap<>(fileProp));
                SystemMigrationLogger.info("windwos迁移Linux，并且不存在IM的情况，进行mongodb配置处理完成：" + fileAbsPath);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("handlerLessIMForMongoConfig处理异常，请联系管理员:" + e.toString());
            }
            return true;
        } else {
            SystemMigrationLogger.info("非windows迁移linux环境，不进行IM的mongdob配置检测处理");
            return true;
        }
    }

    public boolean handlerWeaverProperties(String migrationUUid) {
        String weaverPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver.properties";
        String rabbitmqUrl = getUrlForCluster("rabbitmq");
        // spring.rabbitmq.host is replaced only when present and its value lacks the text 'env'. A
        // placeholder such as ${env.spring.rabbitmq.host} is kept, while a literal address is
        // overwritten with getUrlForCluster's RabbitMQ address.
        if(new File(weaverPath).exists()){
            Properties properties = PropUtil.getProperties(new File(weaverPath));
            if(properties.containsKey("spring.rabbitmq.host")){
                String value = properties.getProperty("spring.rabbitmq.host");
                if(null != value && !value.contains("env")){
                    SystemMigrationLogger.info("把weaver.properties文件中spring.rabbitmq.host的值从" + value + ",修改为" + rabbitmqUrl);
                    properties.setProperty("spring.rabbitmq.host",rabbitmqUrl);
                    PropUtil.putSafeObjectProperties(weaverPath, new HashMap(properties));
                }
            }
        }

        /** weaver-im.properties 文件中的mongodb配置项问题 **/
        String imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
        String mongodbUrl = getUrlForCluster("mongodb");
        Properties properties;
        // weaver.im.mongodb.addrs follows the same rule with the MongoDB address. Both files are
        // optional, and the method returns true in every case.
        if(new File(imPath).exists()){
            properties = PropUtil.getProperties(new File(imPath));
            if(properties.containsKey("weaver.im.mongodb.addrs")){
                String value = properties.getProperty("weaver.im.mongodb.addrs");
                if(null != value && !value.contains("env")){
                    SystemMigrationLogger.info("把weaver-im.properties文件中weaver.im.mongodb.addrs的值从" + value + ",修改为" + mongodbUrl);
                    properties.setProperty("weaver.im.mongodb.addrs",mongodbUrl);
                    PropUtil.putSafeObjectProperties(imPath, new HashMap(properties));
                }
            }
        }
        return true;
    }

    public boolean handlerBackServerApplication() {
        // The host list and port are derived as in handlerRedisConfig, and they end up in the
        // cas.ticket.registry.redis host and port keys of the registered
        // weaver-intunifyauth-backserver.
        String redisUrl = getUrlForCluster("redis");
        String redisHost = "";
        String redisPort = getRedisPort();
        SystemMigrationLogger.info("redisUrl:" + redisUrl + " redisHost:" + redisHost + " redisPort:" + redisPort);
        //处理集群的情况
        if(redisUrl.contains(",")){
            //集群返回的格式  10.2.160.201:6379,10.2.160.202:6379,10.2.160.203:6379
            String[] redisUrls = redisUrl.split(",");
            for (String url : redisUrls) {
                redisHost += "," + url.split(":")[0];
            }
            redisHost = redisHost.replaceFirst(",", "");
        }else{
            redisHost = redisUrl.split(":")[0];
        }

        //找到单点登录服务的节点，只处理第一个
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        // With no registered service the method returns false, and handlerRedisConfig ignores that
        // result.
        if(infoList.size() > 0){
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator +
                        "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";

                //单点登录服务在指定机器上，直接修改本地文件
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                    File file = new File(appProFilePath);
                    // A missing application.properties counts as done and returns true.
                    if(!file.exists()){
                        SystemMigrationLogger.info("找不到application.properties文件，不需要处理");
                        return true;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("cas.ticket.registry.redis.host", redisHost);
                    properties.setProperty("cas.ticket.registry.redis.port", redisPort);
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                    SystemMigrationLogger.info("处理" + appProFilePath + "文件中redis地址和端口完成");
                    return true;
                }else{
                    //单点登录服务在其它节点，调用代理节点处理
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    map.put("redisHost", redisHost);
                    map.put("redisPort", redisPort);
                    //调用接口
                    String respon = HttpClient.doPostSecurity("handlerBackServerApplication", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    return true;
                }

            }
        }
        return false;

    }

    /**
     * Always returns true; a write failure is only reported to the page. The placeholders resolve
     * against the ES keys that hadleEsearchNeedModify writes into the env file.
     */
    public boolean handleWorkflowFile(File file) {
        //修改workflow.properties文件中spring.elasticsearch.rest.uris、spring.elasticsearch.rest.username和spring.elasticsearch.rest.password三个配置项
        Properties workflowPro = PropUtil.getProperties(file);
        try {
            //以防配置文件中没有这些配置项，不在判断key的情况下直接put
            workflowPro.setProperty("spring.elasticsearch.rest.uris", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            workflowPro.setProperty("spring.elasticsearch.rest.username", "${env.weaver.common.esearch.client.elasticsearch.account}");
            workflowPro.setProperty("spring.elasticsearch.rest.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(workflowPro));
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理workflow配置文件失败，请联系李明检查" + file.getAbsolutePath(), 0);
        }
        return true;
    }


    /**
     * Besides the three ES placeholders, a weaver.eteams.internal.url holding the text 'null' is
     * replaced with an nginx address. With no nginx row the method returns false before the write,
     * so the placeholders set above are not saved either. Otherwise the result is true, errors
     * included.
     */
    public boolean handleEsearchFile(File file) {
        //修改esearch.properties文件中的三个配置项
        Properties esPro = PropUtil.getProperties(file);
        try {
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.hosts", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.account", "${env.weaver.common.esearch.client.elasticsearch.account}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            //处理weaver.eteams.internal.url的值含有null的问题
            if (esPro.containsKey("weaver.eteams.internal.url")) {
                //先判断是否包含null,如果包含则需要从around_server表查询nginx地址然后赋值
                String value = esPro.getProperty("weaver.eteams.internal.url");
                if (value.contains("null")) {
                    //获取nginx地址
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
                    if (null == mapList || mapList.size() < 1) {
                        SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
                        return false;
                    }
                    String nowNginxUrl = "";
                    for (Map<String, Object> map : mapList) {
                        String ip = map.get("ip") + "";
                        String port = map.get("port") + "";
                        nowNginxUrl = ip + ":" + port;
                    }
                    esPro.setProperty("weaver.eteams.internal.url", nowNginxUrl);

                }
            }

            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(esPro));
            SystemMigrationLogger.info("处理" + file.getAbsolutePath() + "文件中ES地址完成");
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系李明检查" + file.getAbsolutePath(), 0);
        }
        return true;
    }

    public String getRedistPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("redis");
        if (null != esList && esList.size() > 0) {
            // Concatenating with an empty string turns a missing password column into the text
            // 'null'. No redis row at all gives an empty string.
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }

    public String getESAccountPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != esList && esList.size() > 0) {
            // Follows the same rule as getRedistPassword, applied to the first elasticsearch row.
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }

    public String getRedisPort() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            // Returns the first row's port on the first pass. '20100' is the fallback only when
            // around_server has no redis row.
            for (Map<String, Object> mapObj : mapList) {
                String port = mapObj.get("port") + "";
                SystemMigrationLogger.info("getRedisPort获取到redis端口:" + port);
                return port;
            }
        } else {
            SystemMigrationLogger.info("getRedisPort获取不到redis端口，请检查around_server表");
        }
        return "20100";
    }

    public String getUrlForCluster(String type) {
        String url = "";
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(type);
        if (null != mapList && mapList.size() > 0) {
            //  10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                if (null != ip && ip.length() > 0 && ip.contains(",")) {
                    String[] ips = ip.split(",");
                    for (String strIp : ips) {
                        url += "," + strIp + ":" + port;
                    }
                    url = url.replaceFirst(",", "");
                } else {
                    url = ip + ":" + port;
                }
            }
        }
        // Missing columns appear as the text 'null' and are stripped, so an absent ip with port
        // 9200 gives ':9200'.
        if (url.contains("null")) {
            url = url.replaceAll("null", "");
        }
        SystemMigrationLogger.info("getUrlForCluster获取到" + type + "集群地址:" + url);
        return url;
    }

    /**
     * True only for a regular file at nacosData/weaver-env.properties under the run's folder.
     */
    public boolean hasEnvFile(String migrationUUid) {
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    public boolean isCluster() {
        List<Map<String, Object>> mapListRedis = AroundServerManager.getInstance().queryByType("redis");
        List<Map<String, Object>> mapListEs = AroundServerManager.getInstance().queryByType("elasticsearch");
        // Cluster means the first redis row and the first elasticsearch row both list several IPs.
        // When only one of them does, the mismatch is logged and the result is false; a missing
        // row for either also gives false.
        if (null != mapListRedis && mapListRedis.size() > 0 && null != mapListEs && mapListEs.size() > 0) {
            //先判断的是Redis的ip
            String redisIp = mapListRedis.get(0).get("ip") + "";
            //然后判断es的ip地址
            String esIp = mapListEs.get(0).get("ip") + "";
            if (redisIp.contains(",") && esIp.contains(",")) {
                return true;
            } else if (redisIp.contains(",") || esIp.contains(",")) {
                SystemMigrationLogger.info("redis和es配置是否是集群不一致，请检查around_server表");
                return false;
            }
        } else {
            SystemMigrationLogger.info("检测不到ES和REDIS的配置，请检查around_server表");
        }
        return false;
    }

    public String getUrlForStandAloneRedis() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        // Returns the first redis row as ip:port. With no row, the page is told and an empty
        // string comes back, so this method needs an instance with wsUtil set.
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                return ip + ":" + port;
            }
        }
        SystemMigrationLogger.info("周边单机环境，获取不到redis地址，请联系李明检查");
        wsUtil.sendWsMessage("周边单机环境，获取不到redis地址，请联系李明检查", 0);
        return "";
    }

    public String getRedisHostsFromUrl(String url) {
        String hosts = "";
        if (url.contains(",") && url.contains(":")) {
            String[] arr = url.split(",");
            for (String s : arr) {
                String[] ipPort = s.split(":");
                if (ipPort.length == 2) {
                    hosts += "," + ipPort[0];
                }
            }
        }
        if (hosts.contains(",")) {
            return hosts.replaceFirst(",", "");
        }
        return "";
    }

    /**
     * 处理weaver-env.properties文件，并分发到二开和IM目录下
     *
     * @return 始终返回true
     */
    public boolean handleWeaverEnvProperties(String migrationUUid) {
        SystemMigrationLogger.info("开始weaver-env.properties文件");
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        // RabbitMQ runs before MongoDB, and each helper reloads the file from disk, so the MongoDB
        // pass sees and keeps the RabbitMQ changes.
        if (file.exists() && file.isFile()) {
            try {
                handleEnvFileRabbitMq(file);
                handleEnvFileMomgo(file);
                SystemMigrationLogger.info("调用FixClusterOrSentinelRedis方法，处理env和cache里的redis配置文件处理完成");
                SystemMigrationLogger.info("weaver-env.properties文件处理完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理weaver-env.properties文件异常:" + e.toString());
            }
            SystemMigrationLogger.info("将处理完的weaver-env.properties文件分发到二开和IM目录下");
            /**
             * 分发到二开配置项中
             */
            boolean flag = false;
            // The finished env file overwrites the copies in the secondev and IM folders only
            // where such a copy already exists, whereas handlerRedisConfig copies whenever the
            // folder exists.
            File secondevPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
            if (secondevPath.exists() && secondevPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
                SystemMigrationLogger.info("weaver-env.properties文件分发secondev完成:" + flag);
            }

            /**
             * 分发IM配置项中
             */
            File imPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
            if (imPath.exists() && imPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
                SystemMigrationLogger.info("weaver-env.properties文件分发weaver-im完成:" + flag);

                // When the IM folder has an env file, its weaver-im-fix.properties is also copied
                // into nacosData; the result of that copy is not checked.
                String weaverImFix = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im-fix.properties";
                FileUtil.copyFileUsingFileChannels(weaverImFix, ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im-fix.properties");
            }
            return true;
        } else {
            SystemMigrationLogger.info("weaver-env.properties文件不存在，无需处理");
            return true;
        }

    }

    /**
     * Only keys already present are changed. Account and password are replaced whenever present.
     * The two host keys change only when their value lacks 'null', with a comma IP list expanded
     * per IP as in getUrlForCluster. The passed properties are written to filePath after each row,
     * so the caller must load them from that same file, and the last row's values end up saved.
     */
    public void handleEnvFileES(File filePath, Properties properties) {
        //从around_server表查询ES的地址
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                //修改env.weaver.common.esearch.client.elasticsearch.account
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.account")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.account", username);
                }
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.password")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.password", password);
                }

                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts") && !properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts").contains("null")) {
                    //ip格式需要处理成 10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571 这种格式
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
                    } else {
                        SystemMigrationLogger.info("单机环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + ip + ":" + port);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", ip + ":" + port);
                    }
                }
                if (null != properties.getProperty("env.spring.elasticsearch.rest.uris") && !properties.getProperty("env.spring.elasticsearch.rest.uris").contains("null")) {
                    //ip格式需要处理成 10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571 这种格式
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:" + url);
                        properties.setProperty("env.spring.elasticsearch.rest.uris", url);
                    } else {
                        properties.setProperty("env.spring.elasticsearch.rest.uris", ip + ":" + port);
                    }
                }
                SystemMigrationLogger.info("处理es配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap(properties));
            }
        }
    }	
	
	public void handleEnvFileRabbitMq(File filePath) {
		// Each key is replaced only when it exists and its value lacks 'null'. Hosts get the bare
		// IP, while passwords and ports get the row's values. The file is saved after each row, so
		// with several rows the last one's values remain.
		Properties properties = PropUtil.getProperties(filePath);
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("rabbitmq");
		if(null != mapList && mapList.size()>0) {
			for(Map<String, Object> mapObj:mapList) {
				String ip = mapObj.get("ip")+"";
				String port = mapObj.get("port")+"";
				String username = mapObj.get("username")+"";
				String password = mapObj.get("password")+"";
				if(null != properties.getProperty("env.spring.rabbitmq.host") && !properties.getProperty("env.spring.rabbitmq.host").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.host", ip);
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.host") && !properties.getProperty("env.weaver.rabbitmq.host").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.host", ip);	
				}
				
				if(null != properties.getProperty("env.spring.rabbitmq.password") && !properties.getProperty("env.spring.rabbitmq.password").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.password", password);
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.pwd") && !properties.getProperty("env.weaver.rabbitmq.pwd").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.pwd", password);
				}
				
				if(null != properties.getProperty("env.spring.rabbitmq.port") && !properties.getProperty("env.spring.rabbitmq.port").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.port", port);	
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.port") && !properties.getProperty("env.weaver.rabbitmq.port").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.port", port);
				}
				SystemMigrationLogger.info("处理rrabbitmq配置文件完成，保存文件");
				PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<Object, Object>(properties));
			}
		}
	}
	
	public void handleEnvFileMomgo(File filePath) {
		// Follows the same rules as the RabbitMQ pass: addrs gets ip:port, while the host and ip
		// keys get the bare IP.
		Properties properties = PropUtil.getProperties(filePath);
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("mongodb");
		if(null != mapList && mapList.size()>0) {
			for(Map<String, Object> mapObj:mapList) {
				String ip = mapObj.get("ip")+"";
				String port = mapObj.get("port")+"";
				String username = mapObj.get("username")+"";
				String password = mapObj.get("password")+"";
				
				if(null != properties.getProperty("env.weaver.im.mongodb.pwd") && !properties.getProperty("env.weaver.im.mongodb.pwd").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.pwd", password);
				}
				if(null != properties.getProperty("env.weaver.im.mongodb.ip") && !properties.getProperty("env.weaver.im.mongodb.ip").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.ip", ip);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.host") && !properties.getProperty("env.spring.data.mongodb.host").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.host", ip);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.addrs") && !properties.getProperty("env.spring.data.mongodb.addrs").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.addrs", ip+":"+port);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.password") && !properties.getProperty("env.spring.data.mongodb.password").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.password", password);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.port") && !properties.getProperty("env.spring.data.mongodb.port").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.port", port);
				}
				if(null != properties.getProperty("env.weaver.im.mongodb.port") && !properties.getProperty("env.weaver.im.mongodb.port").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.port", port);
				}
				SystemMigrationLogger.info("处理mongodb配置文件完成，保存文件");
				PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<Object, Object>(properties));
			}
		}
	}
	
	public boolean moveE10frontToBuild(String migrationPath) {
	    // Copies the first entry in the listing whose name contains e10-front, or is exactly
	    // build.zip, to <emonitorRootPath>/ecology/project/build.zip and returns the copy result.
	    // listFiles gives no fixed order, so when both exist either may be picked. A missing or
	    // empty folder, or no match, returns false.
	    File[] files = new File(migrationPath).listFiles();	    
    	if(null != files && files.length>0) {
    		for(File fi : files) {
    			if(fi.getName().contains("e10-front")) {
    				String dir = EnvCheck.emonitorRootPath+File.separator+"ecology";
    				String projectPath = dir+File.separator+"project";  				
    				if(!new File(dir).exists() || !new File(dir).isDirectory()) {
    					new File(dir).mkdirs();
    					new File(projectPath).mkdirs();
    				}
    				if(!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
    					new File(projectPath).mkdirs();
    				}
    				boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath+File.separator+"build.zip");
    				SystemMigrationLogger.info("拷贝前端包到王刚容器路径下ecology/project下结果:"+flag);
    				return flag;
    			}else if(fi.getName().equals("build.zip")) {
    				String dir = EnvCheck.emonitorRootPath+File.separator+"ecology";
    				String projectPath = dir+File.separator+"project";  				
    				if(!new File(dir).exists() || !new File(dir).isDirectory()) {
    					new File(dir).mkdirs();
    					new File(projectPath).mkdirs();
    				}
    				if(!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
    					new File(projectPath).mkdirs();
    				}
    				boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath+File.separator+"build.zip");
    				SystemMigrationLogger.info("拷贝前端包到王刚容器路径下ecology/project下结果:"+flag);
    				return flag;
    			}
    		}
    	}
		return false;
	}
	
	public String handlerConnectionDBAuto(String migration_uuid) {
		String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"sourceDatabaseIpMsg.txt";
		File file = new File(sourceDatabaseIpMsg);
		if(!file.exists() || !file.isFile()) {
			SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
			writeStringToFile("127.0.0.1:3306",sourceDatabaseIpMsg);			
			SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
		}
		String sourceDBIpMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
		if(null !=sourceDBIpMsg && sourceDBIpMsg.length()>=1) {
			// The new address is read from newDatabaseIpMsg.txt only while the static fields are
			// blank; after that, the stored values are reused.
			if(StringUtils.isBlank(newDbIp) || StringUtils.isBlank(newDbPort)) {
				Map<String, String> newIpPortMap = migrationNewIpMsg(migration_uuid);
				if(newIpPortMap != null) {
					String ip = newIpPortMap.get("ip");
					String port = newIpPortMap.get("port");
					newDbIp = ip;
					newDbPort = port;					
				}				
			}
			if(newDbIp !=null && newDbIp.length()>=1 && newDbPort !=null && newDbPort.length()>=1) {						
				String sourceIp = sourceDBIpMsg.split(":")[0];
				String updateSql = "update connection_db set ip = ?,port = ? where ip = ?";
				jdbcTemplate.update(updateSql, newDbIp, newDbPort, sourceIp);
				return "success";
			}else {
				SystemMigrationLogger.info("获取不到新数据库地址，无法自动完成connection_db数据更新");
				return "获取不到新数据库地址，无法自动完成connection_db数据更新";
			}				
		}else {
			SystemMigrationLogger.info("获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新");
			return "获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新";
		}						
	}
	
	private static void writeStringToFile(String messageDb,String sourceIpFilePath) {
		// The file is deleted and written again with FileWriter, which uses the platform default
		// charset; failures are only logged.
		if(new File(sourceIpFilePath).exists()) {
			new File(sourceIpFilePath).delete();
		}
        try {
        	File file = new File(sourceIpFilePath);
        	FileWriter fw = new FileWriter(file);
        	BufferedWriter bw = new BufferedWriter(fw);             
            bw.write(messageDb);
            bw.close();
            SystemMigrationLogger.info("持久化"+messageDb+"成功");
        } catch (Exception e) {
        	e.printStackTrace();
        	SystemMigrationLogger.info("持久化"+messageDb+"到"+sourceIpFilePath+"文件失败："+e.toString());
        }
	}
	
	
	public void fixUserJdk() {
		// Replaces every userJdk in install.properties with usejdk as plain text and rewrites the
		// whole file. A missing file is reported with type 4, but nothing is thrown, so
		// migrationTotalEntry continues.
		String installProperties = EnvCheck.emonitorRootPath+File.separator+"package"+File.separator+"config"+File.separator+"install.properties";
		File file = new File(installProperties);
		if(file.exists() && file.isFile()) {
			String content = ZookeeperService.readFileToString(installProperties);
			if(content.contains("userJdk")) {
				content = content.replaceAll("userJdk", "usejdk");
				writeStringToFile(content,installProperties);
				SystemMigrationLogger.info("install.properties文件userJdk替换为usejdk成功");
			}
		}else {
			SystemMigrationLogger.info("install.properties文件不存在，无法进行userJdk替换");
			showMsg("核心文件e-monitor/package/config/install.properties文件不存在,暂停迁移", 4);
		}
	}
	
	/**
	 * 开始安装docker版e-monitor的周边
	 */
	public boolean dockerMonitorMigrationInstallAround(String taskId) {
		// Surrounding services install through MigrationAroundService. The outcome reaches the
		// page as type 2 or type 4, and the method returns false on every path.
		try {			
			wsUtil.sendWsMessage("开始安装周边服务", 0);									
			SystemMigrationLogger.info("调用周边安装时传入的taskId:"+taskId);
			Thread.sleep(2000);
			wsUtil.sendWsMessage("正在安装周边服务请等待，大约需要5-30分钟....", 0);													
			boolean aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);													
			
			if(aroundFlag) {				
				wsUtil.sendWsMessage("周边服务安装完成", 2);
			}else {
				wsUtil.sendWsMessage("周边服务安装失败，请联系李明，王刚处理周边安装失败的问题后继续", 4);
			}
		}catch(Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("dockerMonitorMigrationInstallAround异常:"+e.toString());
		}
		return false;
	}
	
	/**
	 * 周边安装失败时，修改ansible和周边容器配置后重试安装周边
	 */
	public boolean retryDockerMonitorMigrationInstallAround(String taskId) {
		// A failed config change is shown with type 4, yet the reset and reinstall still run. Rows
		// of the task in status 5 go back to 0 before the install call; the logged SQL embeds the
		// task id for reading, while the executed statement binds it. The return value is false on
		// every path.
		String res = fixAnsibleConfig();
		if(!res.equals("success")) {
			wsUtil.sendWsMessage(res, 4);
		}
		String updateServerMachine_sql = "update server_machine set status = 0 where task_id ='"+taskId+"' and status = 5";
		jdbcTemplate.update("update server_machine set status = 0 where task_id = ? and status = 5", taskId);
		SystemMigrationLogger.info("updateServerMachine_sql:"+updateServerMachine_sql);
		wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待，大约需要5-30分钟.....", 0);
		boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
		if(flagRetry) {
			wsUtil.sendWsMessage("周边服务安装完成", 2);
		}else {
			wsUtil.sendWsMessage("周边服务安装失败，请联系李明，王刚处理周边安装失败的问题后继续", 4);
		}	
		return false;
	}
	/**
	 * Turns off withAnsible in app.properties, then sets aroundContainer in install.properties. A
	 * missing app.properties returns before install.properties is touched, and 'success' comes
	 * back only when both files were written.
	 */
	public static String fixAnsibleConfig() {
			File appPropertiesFile = new File(appProperties);
			if(appPropertiesFile.exists() && appPropertiesFile.isFile()) {
				Properties appProperties = PropUtil.getProperties(appPropertiesFile);
				appProperties.setProperty("withAnsible", "0");
				PropUtil.putSafeObjectProperties(appPropertiesFile.getAbsolutePath(), new HashMap<Object, Object>(appProperties));
				SystemMigrationLogger.info("app.properties文件ansbile配置修改成功");
			}else {
				SystemMigrationLogger.info("app.properties文件不存在，无法进行ansbile配置修改，请联系管理员");
				return "app.properties文件不存在，无法进行ansbile配置修改，请联系管理员";
			}
			
			File installFile = new File(installProperties);
			if(installFile.exists() && installFile.isFile()) {
				Properties installProperties = PropUtil.getProperties(installFile);
				installProperties.setProperty("aroundContainer", "1");
				PropUtil.putSafeObjectProperties(installFile.getAbsolutePath(), new HashMap<Object, Object>(installProperties));
				SystemMigrationLogger.info("install.properties文件aroundContainer配置修改成功");
			}else {
				SystemMigrationLogger.info("install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员");
				return "install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员";
			}
			return "success";
	}
	public String fixAroundAfterInstallForMongoIndex() {
		// The first task id goes to InstallBaseService.afterAroundInstall, whose result is only
		// logged, so 'success' means a task id was found, not that the index work succeeded. No
		// row, or an empty id, returns the error text, which callers show before a two-minute
		// pause.
		List<Map<String, Object>> taskIdList = jdbcTemplate.queryForList(taskIdSql);
		if(taskIdList.size()<1) {
			SystemMigrationLogger.info("获取不到task_id信息,无法进行mongodb索引修复，请联系周平");
			return "获取不到task_id信息,无法进行mongodb索引修复，请联系周平";
		}
		String taskId =  (String)taskIdList.get(0).get("task_id");
		if(null != taskId && taskId.length()>=1) {
			boolean flag = new InstallBaseService().afterAroundInstall(taskId);
			SystemMigrationLogger.info("调用安装接口，处理20600端口问题以及mongodb索引创建是否成功:"+flag);
			return "success";
		}else {			
			SystemMigrationLogger.info("获取不到task_id信息taskId:"+taskId);
			return "获取不到task_id信息,无法进行mongodb索引修复，请联系周平";
		}		
	}

    public boolean migrationTotalEntry(String taskId){
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);
        String migration_uuid="";
        boolean aroundFlag = false;
        try {
            // A non-empty encoding report is shown and followed by a 30-second pause (30000 ms),
            // after which the migration continues.
            List<String> lines = ScanForSystemIssues.detectServerEncoding();
            if (!CollectionUtils.isEmpty(lines)) {
                String errorRes = ArrayUtil.join(lines.toArray(),"，").trim();
                SystemMigrationLogger.info("环境字符集检测:"+errorRes);
                wsUtil.sendWsMessage( "服务器字符集缺失，异常信息："+errorRes+"，请反馈给李明，王芳处理。", 0);
                Thread.sleep(30000);
            }
            //0.处理用户和jdk相关
            fixUserJdk();
            //0.1 获取迁移的uuid主要是为了区分不同的迁移包，后续相关文件都以此uuid来区分
            migration_uuid =  ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator +"uuidFile.txt");

            result.setMigrationUuid(migration_uuid);
            //若是星创环境，需要保存相关参数
            if(PlatformConfigHelper.isXC()){
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:"+suc);
            }
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";// 压缩包传输的位置
            //若esFile存在，设置es鉴权
            if( new File(esFile).exists()){
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";// 压缩包传输的位置
            if( new File(nacosFile).exists()){
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }
            migrationInstallArund = true;
            // This check comes after the es.txt and nacos.txt reads, and a false return here still
            // passes through the finally block below.
            if((null == taskId || taskId.length() < 1)){
                wsUtil.sendWsMessage( "无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段", 1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            // 1.处理conndbConnDb
            if(conndbFix(migration_uuid)) return false;
            // checkConnDb only warns when connection_db still holds an address found in the
            // packaged datasource URLs; the run goes on either way. Before it, a true from
            // conndbFix has already ended the run.
            checkConnDb(migration_uuid);
            wsUtil.sendWsMessage( "开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);
            //容器化周边时处理mongodb数据
            if(ServiceUtil.isContainerServer("mongodb")){
                // Container MongoDB gets the packaged data unpacked before the surrounding
                // install, and the returned text is shown whatever it says.
                SystemMigrationLogger.info("容器化周边，处理mongo数据开始");
                String res  = dockerMongoData(migration_uuid);
                wsUtil.sendWsMessage( "容器化周边"+res,0);
            }
            try {
                // Placing the front-end package is best effort: its result is ignored, and an
                // exception is only logged.
                moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid );
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("向ecology/project/下放置build.zip异常"+e.toString());
            }
            //3.安装周边服务
            wsUtil.sendWsMessage("开始安装周边服务",0);
            SystemMigrationLogger.info("调用周边安装时传入的taskId:"+taskId);
            Thread.sleep(2000);
            wsUtil.sendWsMessage("正在安装周边服务请等待....",0);
            // aroundFlag is the install API's own answer, while result.setAround uses
            // installAroundSucc, which checks that no surrounding row of the task is left
            // unfinished; the two can differ.
            aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);//调用周边安装接口
            result.setAround(installAroundSucc(taskId));
            if (aroundFlag) {
                wsUtil.sendWsMessage("周边服务安装完成", 0);
            }else {
                wsUtil.sendWsMessage("周边服务安装失败，请联系张伟，刘洋处理周边安装失败的问题后继续", 4);
            }
            if((null == migration_uuid || migration_uuid.length() < 1)){
                // The database uuid is used only when uuidFile.txt was empty.
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if((null == migration_uuid || migration_uuid.length() < 1)){
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return false;
                }
            }
            // The data and service phases run when the surrounding services succeeded, or when
            // EnvCheck.continueWhenAroundFaildFlag allows going on after a failure. Otherwise the
            // try ends here and only the finally block runs.
            if( EnvCheck.continueWhenAroundFaildFlag() || aroundFlag){//允许周边失败后继续，或周边安装成功时执行
                //4.判断周边是否安装成功：成功-导入周边mongo数据、失败- 退出
                SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
                //周边安装成功-导入周边mongo数据
                try {
                    boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                    SystemMigrationLogger.info("mongo数据导入结果:"+importMongoFlag);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("mongo数据导入处理抛出异常:"+e.toString());
                }
                //5. 判断是云原生，还是tomcat，使用不同的安装方式：tomcat-安装微服务，云原生-迁移E10相关数据
                boolean succ = false;
                // Micro services are installed on XC unless the target is services-Tomcat, or when
                // migrationTarget is 'tomcat', and a failed install ends the run. Other platforms
                // move the services through MigrationE10Service.
                if(PlatformConfigHelper.isXC()
                        && ( !PlatformConfigHelper.isServicesTomcat()
                        || StringUtils.equals("tomcat",PlatformConfigHelper.migrationTarget))){
                    //5.1 安装微服务
                    succ = new MigrationInstallService(wsUtil).install(taskId);
                    result.setServer(succ);
                    if (!succ) {
                        showMsg("微服务安装失败，请先处理");
                        return false;
                    }
                }else {
                    //5.2 迁移E10服务
                    wsUtil.sendWsMessage( "开始迁移E10服务，请等待...", 0);
                    new MigrationE10Service(wsUtil).migrationE10Server(taskId);//E10部分
                }
                //6. 处理nacos的相关配置文件
                showMsg("开始处理nacos信息");
                // Unlike the retry flow, property handling here runs without first checking that
                // the configuration store is reachable.
                try {
                    if(!NacosService.isStandAlone()){
                        NacosBakProperties.handlerNacosMessage(taskId);//获取源环境的配置信息
                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                        if(!succ){
                            wsUtil.sendWsMessage( "nacos中周边信息替换失败，请联系管理员人工介入修复",0);
                            Thread.sleep(1000 * 60);
                        }
                        result.setConfig(succ);
                        NacosBakProperties.clearNacosMessage();//清除源环境的配置信息
                        showMsg("nacos信息处理完毕");
                    }else{
                        SystemMigrationLogger.info("单体环境单独处理naocs文件");
                        boolean flag =  NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                        if(!flag){ wsUtil.sendWsMessage( "单体处理config-center下的配置文件异常，联系管理员处理",0);}
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+e);
                }
                //7. 处理ELK配置和weaver环境配置
                try {
                    NacosBakProperties.handleELKConfig(migration_uuid);
                    handleWeaverEnvProperties(migration_uuid);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+e);
                }
                //处理基础数据--数据库相关内容
                fixDbConfig(taskId);
                //处理build.zip
                fixBuild();
                // 更新迁移服务器的machine_id和db_id
                MigrationServerMpper.updateMigrationServerMachineDbId();
                //验证端口是否重复
                if(PlatformConfigHelper.isServicesTomcat()){
                    // Port clash checks run only on services-Tomcat targets.
                    new CheckPortDistinctService(wsUtil).checkPortDistinct();
                }
                // Authentication on the configuration store is switched off only for
                // non-services-Tomcat cluster targets whose source had no nacos.txt.
                if( !PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone() ){//容器化的环境才会走下面的逻辑
                    //若源环境没有nacos鉴权，则进行关闭
                    if( new File(nacosFile).exists()){
                        SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                    }else{
                        SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                        closeNacosAuth();
                    }
                }
                new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);

                SystemMigrationLogger.info("迁移结束设置参数0");
                setEsAuthCheck("0");

                setNacosAuthCheck("0");
                try{
                    //安装插件
                    boolean libreofficeInstalled = new LibreofficeInstallHelper().install();
                    boolean chromeInstalled = new GoogleChromeInstallHelper().install();
                    boolean wkhtmltopdfInstalled = new WkhtmltopdfInstallHelper().install();
                    SystemMigrationLogger.info("安装libreoffice:"+libreofficeInstalled+",安装google-chrome:"+chromeInstalled +
                            ",安装wkhtmltopdf:"+wkhtmltopdfInstalled);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理插件抛出异常:"+e.toString());
                }

                //tomcat环境且源环境有数据库地址时自动替换
                if(PlatformConfigHelper.isTomcat() && null != migrationSourceIpMsg(migration_uuid)){
                    SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:"+newDbIp+":"+newDbPort);
                    String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp, newDbPort,migration_uuid);
                    SystemMigrationLogger.info("自动替换数据库地址结果:"+mesRes);
                    wsUtil.sendWsMessage(mesRes, 0);
                }else {
                    SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                }
                //tomcat环境分发nginx配置文件
                if(PlatformConfigHelper.isTomcat()){
                    try {
                        sendNginxCongfigZip(migration_uuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("分发nginx配置文件异常:"+e.toString());
                    }
                }
                try {
                    //比对ES、Redis配置文件,进行相关替换
                    handlerRedisConfig(migration_uuid);
                    //处理完ES和Redis配置后调用推送逻辑把nacos中修改后的配置推送到对应机器上
                    SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                    NacosBakProperties.updateNacosDbMsg(migration_uuid,"127.0.0.1","127.0.0.1");
                }catch (Exception e){
                    e.printStackTrace();
                }
                //检查源环境ip是否存在于当前环境
            if(PlatformConfigHelper.isServicesTomcat()){
                // The source-IP check runs only on services-Tomcat here, while the retry flow
                // always runs it.
                new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
            }

                String resultMsg = fixAroundAfterInstallForMongoIndex();
                if(!"success".equals(resultMsg) ){
                    wsUtil.sendWsMessage(resultMsg, 0);
                    Thread.sleep(1000 * 120);
                }
                wsUtil.sendWsMessage( "全系统迁移逻辑结束",2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("迁移出现异常:"+e.toString() );
        }finally {
            // Runs for every return inside the try, so the migration action is always recorded and
            // migrationInstallArund cleared. The record and in-memory data are cleaned up only
            // when aroundFlag is true. Non-services-Tomcat targets also need result.isSuccess and
            // then push the micro-service license. Services-Tomcat targets reset both auth flags
            // and clean up regardless of the result.
            ClusterChangeMsgMapper.insert("0","进行了全系统迁移动作");
            migrationInstallArund = false;
            if(aroundFlag){//若周边安装成功
                if(!PlatformConfigHelper.isServicesTomcat()){//排除云原生
                    if( result.isSuccess() ){
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        new MidLicenseService().pushMicroLicense(taskId, "");
                    }
                }else if(aroundFlag){
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    SystemMigrationLogger.info("迁移结束---ES--设置参数0");
                    migrationServerMpper.logicDelete();
                    MigrationService.clearMemoryData();
                }
            }
        }
        // True even after a caught exception; the page messages carry the real outcome.
        return true;
    }

    private void checkConnDb(String migration_uuid) {
        try {
            // Standalone targets skip the check entirely.
            if (NacosService.isStandAlone()) {
                return;
            }

            String weaverkey = "commondb.spring.datasource.url";
            String weaverEnvKey = "env.commondb.spring.datasource.url";
            String weaverProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver.properties";
            String weaverEnvProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
            // A missing weaver.properties is reported with type 4, but the check carries on.
            File properties = new File(weaverProp);
            if (!properties.exists()) {
                SystemMigrationLogger.info("weaver.properties文件不存在，暂停迁移");
                wsUtil.sendWsMessage("weaver.properties文件不存在，暂停迁移", 4);
            }
            List<ConnectionDb> connectionDbs = ConnectionDbManager.getInstance().getAllConnectionInfo();

            // The env datasource URL is checked first: a connection_db IP found as a plain
            // substring of it sends the type-4 warning once. weaver.properties is then checked the
            // same way, and neither match stops the migration.
            if (new File(weaverEnvProp).exists() && null != connectionDbs && connectionDbs.size() > 0) {
                Properties prop = PropUtil.getProperties(new File(weaverEnvProp));
                if (prop.containsKey(weaverEnvKey) && prop.getProperty(weaverEnvKey).length() > 1) {
                    String value = prop.getProperty(weaverEnvKey);
                    for (ConnectionDb connectionDb : connectionDbs) {
                        String ip = connectionDb.getIp();
                        if (value.contains(ip)) {
                            SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                            wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                            break;
                        }
                    }
                }
            }

            Properties properties1 = PropUtil.getProperties(properties);
            if (properties1.containsKey(weaverkey) && properties1.getProperty(weaverkey).length() > 1) {
                String value = properties1.getProperty(weaverkey);
                if (null != connectionDbs && connectionDbs.size() > 0) {
                    for (ConnectionDb connectionDb : connectionDbs) {
                        String ip = connectionDb.getIp();
                        if (value.contains(ip)) {
                            SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                            wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                            break;
                        }
                    }
                    SystemMigrationLogger.info("数据库信息校验通过");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测connection_db中的地址，是否和nacosData里的数据地址一直，如果一直，不给继续往下。抛出异常:" + e.toString());
        }
    }

    private boolean conndbFix(String migration_uuid) {
        // Returns true on failure, so callers read true as 'stop'; the page gets a type-4 message.
        if (!"success".equals(handlerConnectionDBAuto(migration_uuid))) {
            showMsg("自动更新connection_db失败，请联系管理员处理", 4);
            return true;
        }
        return false;
    }
    public void migrationTotalEntryContinue() {
        // The volatile flag turns away repeat requests. It is cleared on the early connection_db
        // failure and in the outer finally block.
        if (migrationTotalEntryContinueLoading) {
            showMsg("正在处理，请勿重复请求");
            return;
        }
        migrationTotalEntryContinueLoading = true;
        // Progress comes from MigrationResult.get(), and each phase whose flag is already true is
        // skipped below.
        MigrationResult result = MigrationResult.get();
        String migration_uuid = result.getMigrationUuid();
        if (this.conndbFix(migration_uuid)) {
            migrationTotalEntryContinueLoading = false;
            return;
        }
        this.checkConnDb(migration_uuid);
        wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10到60分钟....", 0);
        if (lock.tryLock()) {
            try {
                String taskId = result.getTaskId();
                boolean succ;

                try {
                    // The task's unfinished surrounding rows are reset to status 0 one by one and
                    // installed again. The phase counts as done only when no unfinished row
                    // remains; the collected names serve only the progress message.
                    if (!result.getAround()) {
                        //查询该任务下状态不为4的周边服务
                        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                        List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                        //将这些周边服务的状态重置为0
                        maps.stream().map(m -> m.get("id")).forEach(id -> jdbcTemplate.update("update server_machine set status =0 where id = ?", id));


                        showMsg("继续安装周边服务" + server_machine);
                        new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
                        boolean around = installAroundSucc(taskId);
                        result.setAround(around);
                        showMsg("周边服务安装结束");
                    }

                    // Failed surrounding services end the attempt with a message, and the finally
                    // block below still runs.
                    if (!result.getAround()) {
                        showMsg("周边服务安装失败,暂停迁移");
                    } else {

                        succ = false;
                        if (!result.getServer()) {
                            showMsg("开始安装微服务");
                            succ = (new MigrationInstallService(this.wsUtil)).install(taskId);
                            result.setServer(succ);
                        }

                        if (!result.getServer()) {
                            showMsg("微服务安装失败");
                        } else {
                            migration_uuid = result.getMigrationUuid();
                            showMsg("开始处理nacos信息");
                            // Cluster mode reruns the config phase only when the configuration
                            // store's port is in use, and a config phase that is still failed ends
                            // the attempt. Standalone reruns the config-center rewrite instead.
                            if (!NacosService.isStandAlone()) {
                                if (!result.getConfig()) {
                                    if (isNacosAlive()) {
                                        NacosBakProperties.handlerNacosMessage(taskId);
                                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                                        result.setConfig(succ);
                                        NacosBakProperties.clearNacosMessage();
                                        showMsg("nacos信息处理完毕");
                                    } else {
                                        showMsg("nacos不在线");
                                    }
                                }
                                if (!result.getConfig()) {
                                    showMsg("导入基础数据失败");
                                    return;
                                }
                            } else {
                                if (!result.getConfig()) {
                                    boolean b = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
                                    if (!b) {
                                        showMsg("单体配置处理出错，联系管理员处理");
                                    }
                                    result.setConfig(b);
                                }
                                if (!result.getConfig()) {
                                    showMsg("修改导入基础数据失败");
                                    return;
                                }
                                showMsg("nacos信息处理完毕");
                            }

                            try {
                                //处理elk配置文件
                                NacosBakProperties.handleELKConfig(migration_uuid);

                                handleWeaverEnvProperties(migration_uuid);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showMsg("操作naocs相关文件抛出异常:" + XcUtils.getExceptionString(ex));
                            }
                            // The remaining steps run in a fixed order: db_id update, end handler,
                            // Redis and ES rewrite with push, source-IP check, MongoDB index step
                            // with its pause, database config, nginx build restore, and finally
                            // container images.
                            MigrationServerMpper.updateMigrationServerMachineDbId();
                            (new MigrationE10Service(this.wsUtil)).migrationEndHandlerLevelDb(migration_uuid);
                            try {
                                handlerRedisConfig(migration_uuid);
                                SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                                NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            (new MigrationE10Service(this.wsUtil)).checkSourceIpExistNowEnv(migration_uuid);

                            String resultMsg = this.fixAroundAfterInstallForMongoIndex();
                            if (!"success".equals(resultMsg)) {
                                this.wsUtil.sendWsMessage(resultMsg, 0);
                                Thread.sleep(120000L);
                            }
                            fixDbConfig(taskId);

                            fixBuild();

                            makeImages(taskId);
                            showMsg("全系统迁移逻辑完成,请查看服务信息是否正常，并在页面启动服务", 2);

                            //记录下迁移日志
                            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMsg("迁移出现异常" + XcUtils.getExceptionString(e));
                    return;
                } finally {
                    // Tomcat环境下无论结果如何都清理；否则仅在迁移成功时清理并推送授权
                    if (!PlatformConfigHelper.isServicesTomcat()) {
                        if (result.isSuccess()) {
                            this.migrationServerMpper.logicDelete();
                            MigrationService.clearMemoryData();
                            (new MidLicenseService()).pushMicroLicense(taskId, "");
                        }
                    } else {
                        this.migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                    }
                }
                return;
            } catch (Exception e) {
                showMsg("执行异常" + XcUtils.getExceptionString(e));
            } finally {
                // Clears the running flag and releases the lock once the body has ended, whether
                // by return or by exception.
                migrationTotalEntryContinueLoading = false;
                lock.unlock();
            }
        }
    }

    /**
     * 把源环境对应的nginx配置文件分发给当前的nginx服务
     */
    public String sendNginxCongfigZip(String migration_uuid) {
        // The source nginx configuration zip is placed next to each registered nginx service: a
        // plain copy on the fixed machine id, an agent upload elsewhere. The first failure returns
        // its error text, and the remaining services are not tried. With no registered nginx, the
        // completion text still comes back.
        String nginxConfZip = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
        if (!new File(nginxConfZip).exists()) {
            SystemMigrationLogger.info("源环境打包出来的nginx配置文件不存在，无法分发");
            return "源环境打包出来的nginx配置文件不存在，无法分发";
        } else {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        boolean flag = FileUtil.copyFileUsingFileChannels(nginxConfZip, installPath + File.separator + "sourceNnginxConfig.zip");
                        SystemMigrationLogger.info("sendNginxCongfigZip--->复制文件到nginx目录:" + flag);
                        if (!flag) {
                            return "复制文件到nginx目录失败，请联系管理员处理";
                        }
                    } else {
                        List<String> uploadList = new ArrayList<>();
                        uploadList.add(nginxConfZip);
                        SystemMigrationLogger.info("开始向代理节点传输迁移包：" + nginxConfZip + "//installPath:" + installPath);
                        String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
                        SystemMigrationLogger.info("sendNginxCongfigZip--->传输sendNginxCongfigZip包结果resp:" + resp);
                        boolean result = this.parseRs(resp);
                        SystemMigrationLogger.info("传输补丁包返回值:" + result);
                        if (!result) {
                            SystemMigrationLogger.info("传输文件失败，请联系管理员处理：" + nginxConfZip);
                            return "传输文件失败，请联系管理员处理：" + nginxConfZip;
                        }
                    }
                    SystemMigrationLogger.info("源环境打包出来的nginx配置文件分发成功");
                }
            }

            return "分发完成";
        }
    }

    public boolean closeNacosAuth(){
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        if(infoList.size()>0) {
            // only the first nacos instance is handled
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "conf" + File.separator + "application.properties";
                // On the fixed machine id, the two auth keys are set to false directly in
                // conf/application.properties; elsewhere the agent edits the same path. The
                // service is then stopped by id and started again. True means the file change went
                // through even if the stop or start failed. False means the file was missing, the
                // agent status was not '1', or no service is registered.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    File file = new File(appProFilePath);
                    if(!file.exists()){
                        SystemMigrationLogger.info("nacos配置文件不存在，无法关闭nacos的鉴权");
                        return false;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("nacos.core.auth.caching.enabled","false");
                    properties.setProperty("nacos.core.auth.enabled","false");
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                    boolean closeFlag = closeServer(info);
                    if(closeFlag){
                        SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                        boolean flag = new ZipFolderService().startServer(info);
                        if(flag){
                            SystemMigrationLogger.info("启动nacos服务成功");
                            return true;
                        }else{
                            SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                            wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理" ,0);
                        };
                        SystemMigrationLogger.info("关闭nacos的鉴权成功");
                    }else{
                        SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                        wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理" ,0);
                    }
                    return true;
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    // 1000*60*60*6 is 21,600,000 and 1000*15 is 15000, the same pair the other
                    // agent calls in this class use.
                    String respon = HttpClient.doPostSecurity("closeNacosAuthByMigration", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 1000 * 60 *60 * 6, 1000 * 15);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("关闭nacos的鉴权成功，开始重启nacos服务");
                        boolean closeFlag = closeServer(info);
                        if(closeFlag){
                            SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                            boolean flag = new ZipFolderService().startServer(info);
                            if(flag){
                                SystemMigrationLogger.info("启动nacos服务成功");
                                return true;
                            }else{
                                SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                                wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理" ,0);
                            };
                            SystemMigrationLogger.info("关闭nacos的鉴权成功");
                        }else{
                            SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                            wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理" ,0);
                        }
                        return true;
                    }else{
                        SystemMigrationLogger.info("关闭nacos的鉴权失败，原因:"+(null == jsonObject ? null : jsonObject.getString("message")));
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops the service by id through ServerAction, and an exception counts as failure.
     */
    public boolean closeServer(ServerInfo info){
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try{
            restartRes = ServerAction.getInstance().stopServer(requestBody);

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:"+e.toString());
        }
        return restartRes;
    }

    private boolean serverNameDBidHandler() {
        // Without the server-name to db_id map file, nothing changes and the method returns false.
        if (!new File(ZipFolderService.SERVERNAME_DBID_MAP).exists()) {
            return false;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            String s = XcUtils.readContent2String(ZipFolderService.SERVERNAME_DBID_MAP);
            // For each in-use server_machine row whose name is a key of the map, db_id is set to
            // that key's value, and names missing from the map keep their db_id. Only IOException
            // is caught here, so a JSON parse error reaches the caller's try.
            HashMap serverNameDbidMap = JSONUtil.toBean(s, HashMap.class);
            List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
            for (ServerMachine serverMachine : allInUse) {
                String serverName = serverMachine.getServerName();
                Object dbid = serverNameDbidMap.get(serverName);
                if (dbid == null) {
                    continue;
                }
                jdbcTemplate.update("update server_machine set db_id = ? where id = ?", dbid, serverMachine.getId());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "db_id替换异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    public String getMigrationStatus(){
        MigrationResult result = MigrationResult.get();

        // Phases are checked in install order (surrounding services, micro services, config), and
        // the first unfinished one sets the text. For surrounding services, the names of the
        // task's unfinished rows are listed.
        if (!result.isSuccess()) {
            if (!result.getAround()) {
                String taskId = result.getTaskId();
                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                return "继续安装周边服务" + server_machine;
            }else if (!result.getServer()){
                return "微服务迁移失败，继续迁移安装";
            }else  if (!result.getConfig()){
                return  "nacos配置导入失败，继续导入";
            }
        }
        return "迁移成功";
    }

    private boolean fixDbConfig(String taskId) {
        // Non-XC platforms skip this step and report true. Otherwise
        // InstallMicroService.updatenacos decides the result, and the closing message appears on
        // every path.
        if (PlatformConfigHelper.isNotXC()) {
            return true;
        }
        try {
            showMsg("开始处理数据库连接串信息");
            InstallMicroService installMicroService = new InstallMicroService();
            boolean updatenacos = installMicroService.updatenacos(taskId);
            if (updatenacos) {
                return true;
            }
            showMsg("迁移数据库配置失败");
            return false;
        } catch (Exception e) {
            showMsg("跳过 迁移数据库配置失败" + e.getMessage());
            return false;
        } finally {
            showMsg("处理数据库连接串信息结束");
        }
    }

    private boolean fixBuild() {
        try {
            // Runs only for container surrounding services on XC when the target is not
            // services-Tomcat. The first file in InstallConstant.TRANSFER_DIR whose name contains
            // build_for_migration_only is sent to the nginx host and unzipped with -o, overwriting
            // files in the install path, and the unzip result is the return value.
            if (!EnvHelper.isAroundContainer() || !PlatformConfigHelper.isXC() || PlatformConfigHelper.isServicesTomcat()) {
                return false;
            }
            showMsg("开始恢复容器周边nginx的build文件");
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
            if (serverMapByName == null) {
                showMsg("未查询到容器周边nginx");
                return false;
            }
            String installPath = (String) serverMapByName.get("installPath");
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ip = (String)serverMapByName.get("ip");
            if (StringUtils.isBlank(installPath)) {
                showMsg("容器周边nginx安装目录为空");
                return false;
            }
            File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles((f) -> f.getName().contains("build_for_migration_only"));
            if (files == null || files.length == 0) {
                showMsg(InstallConstant.TRANSFER_DIR + "未找到build文件");
                return false;
            }
            File build = files[0];
            String zipName = build.getName();
            String remoteFilePath = installPath + "/" + zipName;
            XcShellUtils.sendFileRemote(ip, build.getAbsolutePath(), installPath);
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " +zipName);
            showMsg("容器周边nginx解压build文件结果" + result.isSuccess());
            return result.isSuccess();
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            showMsg("fixBuild 异常 " + e.getMessage());
        }
        return false;
    }

    private boolean makeImages(String taskId) {
        boolean succ = false;
        try {
            // Only all-container setups mark the task container=1 before docker is installed;
            // anything else returns false.
            if (EnvHelper.isAllContainer()) {
                updatecontainer(taskId);
                showMsg("开始安装docker");
                succ = new InstallContainerService().installDocker(taskId);
                showMsg("安装docker结果" + succ);
            }
        } catch (Exception e) {
            showMsg("执行makeImages异常" + XcUtils.getExceptionString(e));
        }
        return succ;
    }

    public void updatecontainer(String taskId){
        String sql = "update server_install_task  set container=1  where deleted = 0 and task_id = ?";
        // Marks every non-deleted row of the task in server_install_task as a container install.
        jdbcTemplate.update(sql,taskId);
    }

    private boolean installAroundSucc(String taskId) {
        // True when the task has no surrounding row in a state other than 4, which includes a task
        // with no surrounding rows at all.
        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return CollectionUtils.isEmpty(maps);
    }


    private boolean isNacosAlive() {
        // Uses only the first nacos row. ip must be a String and port a number, or the cast or the
        // parse throws to the caller. 'Alive' means the port is in use.
        List<Map<String, Object>> list = AroundServerManager.getInstance().queryByType("nacos");
        if (CollectionUtils.isEmpty(list)) {
            showMsg("around_server表中未查询到数据");
            return false;
        }
        Map<String, Object> dataMap = list.get(0);
        Object ip = dataMap.get("ip");
        Object port = dataMap.get("port");
        return  XcUtils.isPortUsing((String) ip, Integer.parseInt(port.toString()));
    }
    public static boolean checkHaveMigrationTable(){
        try {
            List<Map<String,Object>> list = jdbcTemplate.queryForList(check_migration_table_sql);
            if(null!=list && list.size()>0){
                int totalNum = Integer.parseInt(""+list.get(0).get("totalNum"));
                if(totalNum<0){
                    return false;
                }
                return true;
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean checkHastabl(String tableName){
        try {
            // The table name is joined into the SQL as is, and callers build it from bakTableList.
            // As in checkHaveMigrationTable, the count test can only fail through the query
            // throwing, so this tests whether the table exists.
            String checkSql = "select count(1) as totalNum from "+tableName;
            List<Map<String,Object>> list = jdbcTemplate.queryForList(checkSql);
            if(null!=list && list.size()>0){
                int totalNum = Integer.parseInt(""+list.get(0).get("totalNum"));
                if(totalNum<0){
                    return false;
                }
                return true;
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void renameMigrationTable(String migrationUuid){
        try {
            // Each existing <table>_migration is renamed to <table>_migration_<uuid>; for uuid
            // abc, server_info_migration becomes server_info_migration_abc. rename table is MySQL
            // syntax. One try wraps the whole loop, so an exception leaves the remaining tables
            // unrenamed.
            for(String table : bakTableList){
                String bakTableName = table+"_migration";
                if(checkHastabl(bakTableName)){
                    SystemMigrationLogger.info("已有该表，重命名"+bakTableName);
                    String renmaeSql = "rename table "+bakTableName+" to "+bakTableName+"_"+migrationUuid;
                    jdbcTemplate.execute(renmaeSql);
                    SystemMigrationLogger.info("重命名语句执行成功:"+renmaeSql);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移打包服务renameMigrationTable抛出异常:"+e.toString());
        }
    }

    public synchronized void bakAndClearBasicData(){
        // Base tables are emptied only after every backup succeeded. Each delete has its own try,
        // but the four extra deletes share one, so a failure among them skips those after it.
        if(bakBasicData()){
            SystemMigrationLogger.info("数据表备份成功，开始清理基础数据");
            for(String table : bakTableList){
                String deleteSql = " delete from "+table+" where 1=1";
                try {
                    jdbcTemplate.execute(deleteSql);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("删除基础表语句抛出异常:"+e.toString());
                }
            }
            String sql = " delete from server_install where server_name = 'weaver-serverless' ";
            try{
                jdbcTemplate.execute(sql);
                sql = "delete from server_log_length where 1=1 ";
                jdbcTemplate.execute(sql);
                sql = " delete from warning_message where 1=1";
                jdbcTemplate.execute(sql);
                sql = " delete from event_info where 1=1 ";
                jdbcTemplate.execute(sql);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("删除基础表语句抛出异常:"+e.toString()+"?/sql:"+sql);
            }
        }

        // Runs whether or not the backup worked. preInstall 1 becomes 0, and an XC platform not
        // yet on the new deploy type gets newDeployType set to true in both app.properties and the
        // static field.
        String preInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall");
        if (StringUtils.equals(preInstall,"1")) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall", "0");
        }

        if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isNewDeployType()) {
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            PropUtil.putSafeProperties(appProperties, "newDeployType", "true");
            PlatformConfigHelper.newDeployType = true;
        }
    }
    /**
     * An existing _migration table holding rows is kept, not replaced, so a rerun keeps the first
     * snapshot; an empty one (around_server_migration ships empty) is made again. An empty list
     * returns false, which also blocks the cleanup in bakAndClearBasicData.
     */
    public synchronized boolean bakBasicData() {
        if (bakTableList.size() > 0) {
            boolean bakFlag = true ;
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                String bakSql = "";
                boolean exists = checkHastabl(bakTableName);
                if (exists && jdbcTemplate.queryForObject("select count(1) from " + bakTableName, Integer.class) > 0) {
                    SystemMigrationLogger.info("已有该表，不重复命名" + bakTableName);
                    continue;
                } else {
                    if (exists) {
                        jdbcTemplate.execute("drop table " + bakTableName);
                    }
                    // H2 needs AS in CREATE TABLE ... SELECT; other databases get the form without
                    // it.
                    if (JdbcTemplateUtil.DataBaseName.isH2()) {
                        bakSql = "create table " + bakTableName + " AS select * from " + table;
                    } else {
                        bakSql = "create table " + bakTableName + " select * from " + table;
                    }
                }

                try {
                    jdbcTemplate.execute(bakSql);
                    SystemMigrationLogger.info("备份表" + table + "成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("备份基础数据出现异常:" + e.toString() + "//尝试删除表重试备份");
                    // A failed copy is retried once after the backup table is dropped. A second
                    // failure marks the whole backup as failed, but the remaining tables are still
                    // copied.
                    String dropSql = " drop table " + bakTableName;
                    try {
                        jdbcTemplate.execute(dropSql);
                        jdbcTemplate.execute(bakSql);
                        SystemMigrationLogger.info("重试备份表成功:" + table);
                    } catch (Exception es) {
                        es.printStackTrace();
                        SystemMigrationLogger.info("二次尝试备份表失败:" + es.toString());
                        bakFlag = false;
                    }
                }
            }
            SystemMigrationLogger.info("备份表动作结束");
            return bakFlag;
        }
        return false;
    }

    /**
     * 获取数据库源信息
     */
    public static Map<String, String> migrationSourceIpMsg(String migration_uuid) {
        String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file = new File(sourceDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
            writeStringToFile("127.0.0.1:3306", sourceDatabaseIpMsg);
            SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
        }
        String dbMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        }
        return null;// 文件存在，但是格式不对
    }

    /**
     * 获取新数据库信息
     */
    public static Map<String, String> migrationNewIpMsg(String migration_uuid) {
        // Unlike migrationSourceIpMsg, a missing file gives null and nothing is written.
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "newDatabaseIpMsg.txt";
        File file = new File(newDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        String dbMsg = ZookeeperService.readFileToString(newDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        }
        return null;// 文件存在，但是格式不对
    }

    /**
     * 保存新数据库ip和端口
     */
    public static boolean migrationNewIpMsgSave(String newDbIp, String newDbPort) {
        // Writes ip:port only when the file does not exist yet; an existing file is kept and true
        // is returned, so a second call with other values changes nothing. The parameters shadow
        // the static newDbIp and newDbPort, which this method leaves unchanged.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "newDatabaseIpMsg.txt";
        File file = new File(newDatabaseIpMsg);
        if (!file.exists()) {
            try {
                file.createNewFile();
                XcUtils.writeContent2File(newDatabaseIpMsg, newDbIp + ":" + newDbPort);
                return true;
            } catch (Exception e) {
                LogUtil.writeLog("xcMigation", "", newDatabaseIpMsg + "保存失败" + XcUtils.getExceptionString(e));
                return false;
            }
        } else return true;
    }

	
}
