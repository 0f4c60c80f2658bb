/*
 * Handles named POST operations for a monitoring console: Redis and database monitor records, TOTP
 * two-factor setup and checks, network-segment IP lists, system settings, and maintenance tools
 * such as JVM agent attachment, disk checks and AI chat calls. Most branches compare the operation
 * string, read fields from the request body, call a service or manager singleton, and wrap the
 * result in HttpResponse. Several bodies are turned into JSON and parsed back so fastjson can fill
 * a VO. Settings are shared through SystemSetting, JVM system properties and
 * MonitorSettingManager, so the update and get operations work on the same keys.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import sun.tools.attach.HotSpotVirtualMachine;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.common.ai.AIChat;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.base.helper.GenDirDiskCheckHelper;
import weaver.monitor.rule.common.base.helper.ServerStartScriptOpHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult;
import weaver.monitor.rule.common.container.service.ContainerAfterInstallOpService;
import weaver.monitor.rule.common.entity.MonitorIpReq;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dto.SecretDTO;
import weaver.monitor.rule.common.ui.services.InterceptSqlService;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.RedisService;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerService;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerUpgradeService;
import weaver.monitor.rule.common.warn.ai.util.LargeDirectoryFinder;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.TotpUtils;
import weaver.monitor.vo.input.DBIptVO;
import weaver.monitor.vo.input.DataSourceNumIptVO;
import weaver.monitor.vo.input.MysqlDataIptVO;
import weaver.monitor.vo.input.NetWorkReq;

/**
 * The service fields are built when the instance is created, and the mapper and template are
 * looked up in the Spring context, so that context must already be running.
 */
public class ToolControl extends BaseControl {

	private static Logger logger = Logger.getLogger(ToolControl.class);

	private OperatorService operatorService = new OperatorService();

	private RedisService redisService = RedisService.getInstance();

	private MysqlService mysqlService = MysqlService.getInstance();

	private InterceptSqlService interceptSqlService = InterceptSqlService.getInstance();


	/**
	 * Looked up once, when the class is first initialized, and shared by every instance.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * Backs the network operations: rows with status "0" feed getMonitorReqIp.json, and rows with
	 * status "1" feed getMonitorNetworkList.json and the open check in setNetworkSegment.json.
	 */
	private MonitorIpReqMapper monitorIpReqMapper =  SpringContextUtil.getBean(MonitorIpReqMapper.class);

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		if("getRedisMonitorList.json".equals(operation)){
			Object obj = redisService.getRedisMonitor();
			return HttpResponse.createInstance(obj);
		}
		if("addRedisMonitor.json".equals(operation)){
			// Returns -2 when check gives any count above zero for this ip and port, and -3 when
			// the connection test returns 0. Otherwise it returns whatever addRedisMonitor
			// returns.
			int status = redisService.check(requestBody.get("ip")+"", requestBody.get("port")+"");
			if(status>0){
				return HttpResponse.createInstance(-2);
			}
			int status1 = redisService.testRedisConnection(requestBody.get("ip")+"", requestBody.get("port")+"", requestBody.get("paw") + "");
			if(status1==0){
				return HttpResponse.createInstance(-3);
			}
			int result = redisService.addRedisMonitor(requestBody.get("redidName")+"", requestBody.get("ip")+"", requestBody.get("port")+"", requestBody.get("paw")+"", 1);
			return HttpResponse.createInstance(result);
		}

		if("testRedisConnection.json".equals(operation)) {
			// Only a positive test result gives 1; zero or a negative value gives failed(0).
			return redisService.testRedisConnection(requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("paw") + "") > 0
					? HttpResponse.createInstance(1)
					: failed(0);
		}
		if("delRedisMonitor.json".equals(operation)){
			// A positive delete count gives 1; zero gives failed(0).
			return redisService.delRedisMonitor(requestBody.get("id")+"",requestBody.get("redisName")+"")>0?HttpResponse.createInstance(1):failed(0);
		}

		if("getRedisNames.json".equals(operation)){
			Object obj = redisService.getRedisNames(requestBody);
			return HttpResponse.createInstance(obj);
		}

		if("getRedisData.json".equals(operation)){
			Object obj = redisService.getRedisdata(requestBody);
			return HttpResponse.createInstance(obj);
		}

		if ("getMysqlMonitorList.json".equals(operation)) {
			Object obj = mysqlService.getMysqlMonitor();
			return HttpResponse.createInstance(obj);
		}

		if ("getOracleMonitorList.json".equals(operation)) {
			Object obj = mysqlService.getOracleMonitor();
			return HttpResponse.createInstance(obj);
		}

		//根据数据源类型分类查询
		if ("getDBMonitorList.json".equals(operation)) {

			// Turns the map into JSON and parses it back so fastjson maps the body keys onto
			// DBIptVO fields by name.
			DBIptVO dbIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), DBIptVO.class);
			Object obj = mysqlService.getDBMonitorList(dbIptVO);
			return HttpResponse.createInstance(obj);
		}

		if ("queryMysqlSqlResult.json".equals(operation)){
			MysqlDataIptVO mysqlDataIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MysqlDataIptVO.class);
			return HttpResponse.createInstance(mysqlService.queryMysqlSqlResult(mysqlDataIptVO));
		}


		if("querySqlserverResult.json".equals(operation)){
			return  HttpResponse.createInstance(mysqlService.querySqlserverResult(requestBody));
		}

		if("queryPGResult.json".equals(operation)){
			return  HttpResponse.createInstance(mysqlService.queryPGResult(requestBody));
		}

		if("queryDMResult.json".equals(operation)){
			return  HttpResponse.createInstance(mysqlService.queryDMResult(requestBody));
		}

		if("querySTResult.json".equals(operation)){
			return  HttpResponse.createInstance(mysqlService.queryDMResult(requestBody));
		}


		if("delMysqlMonitor.json".equals(operation)){
			// Replies with the strings "1" and "0" here, not the integers used by the Redis
			// delete.
			return mysqlService.delMysqlMonitor(requestBody.get("id")+"",requestBody.get("mysqlName")+"")>0?HttpResponse.createInstance("1"):failed("0");
		}

		if("getMysqlData.json".equals(operation)){
			Object obj = mysqlService.getMysqlData(requestBody);
			return HttpResponse.createInstance(obj);
		}


		if("getOracleData.json".equals(operation)){
			Object obj = mysqlService.getOracleData(requestBody);
			return HttpResponse.createInstance(obj);
		}


		if("openSecret.json".equals(operation)){
			//打开
			SecretDTO secretDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SecretDTO.class);
			// Stores the submitted code as the global secretOpen value that getSecretStatus.json
			// returns.
			SystemSetting.setProperty("secretOpen",secretDTO.getCode());
			return HttpResponse.createInstance(true);
		}
		if("getSecret.json".equals(operation)){
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			String username = authentication.getName();
			String secretKey = TotpUtils.generateSecretKey();
			SystemSetting.setProperty("secret_"+username,secretKey);
			String format = "otpauth://totp/%s?secret=%s";
			String url = String.format(format, username, secretKey);
			return HttpResponse.createInstance(SecretDTO.builder().secretKey(secretKey).url(url).build());
		}
		if("secretVerify.json".equals(operation)){
			//查询秘钥是否匹配
			SecretDTO secretDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SecretDTO.class);
			// A non-empty username in the body picks which stored secret_<username> key the code
			// is checked against. The authenticated principal's name is used only when the body
			// has no username.
			String username = secretDTO.getUsername();
			if(!StringUtils.isEmpty(username)){
				boolean kk = TotpUtils.verify(SystemSetting.getProperty("secret_"+username),secretDTO.getCode());
				return HttpResponse.createInstance(kk);
			}
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			username = authentication.getName();
			boolean kk = TotpUtils.verify(SystemSetting.getProperty("secret_"+username),secretDTO.getCode());
			return HttpResponse.createInstance(kk);
		}
		if("getSecretStatus.json".equals(operation)){
			//获取二次验证码开关
			return HttpResponse.createInstance(SystemSetting.getProperty("secretOpen"));
		}
		if ("getDbData.json".equals(operation)) {
			// Matching is case-sensitive, so "PG", "DM" and "ST" must be upper case. An unknown
			// type leaves obj null and returns a response that wraps null, and a missing dbType
			// throws NullPointerException on equals.
			String dbType = (String)requestBody.get("dbType");
			Object obj = null;
			if(dbType.equals("mysql")){
				obj = mysqlService.getMysqlData(requestBody);
			}else if(dbType.equals("oracle")){
				obj = mysqlService.getOracleData(requestBody);
			}else if(dbType.equals("sqlserver")){
				obj = mysqlService.getSqlserverData(requestBody);
			}else if(dbType.equals("PG")){
				obj = mysqlService.getPGData(requestBody);
			}else if(dbType.equals("DM")){
				obj = mysqlService.getDMData(requestBody);
			}else if(dbType.equals("ST")){
				obj = mysqlService.getSTData(requestBody);
			}
			return HttpResponse.createInstance(obj);
		}
		if ("geMysqlServerList.json".equals(operation)) {
			// Passes mysql=1 as the only filter to getMysqlServerList.
			Map<String,Object> rq = new HashMap<>();
			rq.put("mysql",1);
			List<ServerInfo> mysqlServerList = mysqlService.getMysqlServerList(rq);
			return HttpResponse.createInstance(mysqlServerList);
		}



		//查询数据库
		if ("getMonitorReqIp.json".equals(operation)) {
			// selectList(null) loads every row with no condition, and then only the IPs with
			// status "0" are kept. The reply also carries the caller's remote address.
			List<MonitorIpReq> monitorIpReqs = monitorIpReqMapper.selectList(null);
			List<String> collect = monitorIpReqs.stream().filter(x -> {
				if ("0".equals(x.getStatus())) {
					return true;
				}
				return false;
			}).map(MonitorIpReq::getIp).collect(Collectors.toList());
			return HttpResponse.createInstance(NetWorkReq.builder().remoteAddr(request.getRemoteAddr()).ipList(collect).build());
		}


		if ("MonitorReqIpForNetWork.json".equals(operation)) {
			NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NetWorkReq.class);
			String input = (String) requestBody.get("input");
			Map<String,Object> dynamicContextParams = new HashMap<>();
			dynamicContextParams.put("ipvalue",netWorkReq.getIpList().toString());
			String json = new AIChat("YOUR_IPREQUEST_AI_ID", AIAppUniqueKey.SAAS_APPUNIQUEKEY_IPREQUEST).chatSync(input,dynamicContextParams);
			// 使用 Jackson 解析 JSON
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, List<String>> map =new HashMap<>();
			try {
				// The reply must be a JSON object mapping keys to string lists. If it isn't, the
				// stack trace is printed and an empty map is returned, not an error.
				map = objectMapper.readValue(json, new TypeReference<Map<String, List<String>>>() {});
			} catch (IOException e) {
				e.printStackTrace();
			}
			return HttpResponse.createInstance(map);
		}

		//查询数据库
		if ("getMonitorNetworkList.json".equals(operation)) {
			List<MonitorIpReq> monitorIpReqs = monitorIpReqMapper.selectList(null);
			// Keeps the status "1" rows. The open flag is true only when the persisted
			// NETWORK_OPEN setting is exactly "1".
			List<MonitorIpReq> collect = monitorIpReqs.stream().filter(x -> {
				if ("1".equals(x.getStatus())) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
			String setting = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN);
			return HttpResponse.createInstance(NetWorkReq.builder().monitorIpReqs(collect).open("1".equals(setting)).build());
		}

		if ("deleteMonitorNetwork.json".equals(operation)) {
			NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NetWorkReq.class);
			List<String> ipList = netWorkReq.getIpList();
			// Deletes rows by exact match on the ip column, one call per listed IP. Then it sets
			// the JVM system property networkFlush to "1", not the SystemSetting entry of the same
			// name.
			for (String ip : ipList) {
				Map<String,Object> map = new HashMap<>();
				map.put("ip",ip);
				monitorIpReqMapper.deleteByMap(map);
			}
			System.setProperty("networkFlush", "1");
			return HttpResponse.createInstance(true);
		}


		//设置网段 插入数据库
		if ("setNetworkSegment.json".equals(operation)) {
			NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NetWorkReq.class);
			List<String> ips = netWorkReq.getIpList();
			List<String> network = netWorkReq.getNetwork();

			// Writes networkFlush and networkOpen to SystemSetting first. The matching JVM system
			// properties and the persisted NETWORK_OPEN setting are written further down.
			if(netWorkReq.getOpen()){
				SystemSetting.setProperty("networkFlush", "1");
				SystemSetting.setProperty("networkOpen", "1");
			}else {
				SystemSetting.setProperty("networkFlush", "1");
				SystemSetting.setProperty("networkOpen", "0");
			}


			// 先更新
			for (String ip : ips) {
				UpdateWrapper<MonitorIpReq> updateWrapper = new UpdateWrapper<>();
				updateWrapper.eq("ip",ip);
				try {
					monitorIpReqMapper.update(MonitorIpReq.builder().status("1").build(), updateWrapper);
				}catch (Exception e){
					e.printStackTrace();
				}
				try {
					monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ip).status("1").build());
				}catch (DuplicateKeyException e){
					e.printStackTrace();
				}
			}

			// When opening, the check runs after the IPs above were saved. It throws BaseException
			// with code 500 only when no row has status "1" and the network list is empty. The
			// SystemSetting values and IP rows were already written by then.
			if(netWorkReq.getOpen()){
				List<MonitorIpReq> monitorIpReqs = monitorIpReqMapper.selectList(null);
				List<MonitorIpReq> collect = monitorIpReqs.stream().filter(x -> {
					if ("1".equals(x.getStatus())) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());

				if(CollectionUtils.isEmpty(collect) && CollectionUtils.isEmpty(network)){
					throw new BaseException("500","未设置网段ip请添加后再试");
				}else{
					System.setProperty("networkFlush", "1");
					System.setProperty("networkOpen", "1");
					MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN, "1");
				}
			}else {
				System.setProperty("networkFlush", "1");
				System.setProperty("networkOpen", "0");
				MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN, "0");
			}



			// Network entries go into the same ip column with status "1" through the same
			// update-then-insert steps, and their failures are swallowed without output. This loop
			// runs after the open state is saved, so the exception above skips it.
			for (String ip : network) {
				UpdateWrapper<MonitorIpReq> updateWrapper = new UpdateWrapper<>();
				updateWrapper.eq("ip",ip);
				try {
					monitorIpReqMapper.update(MonitorIpReq.builder().ip(ip).status("1").build(), updateWrapper);
				}catch (Exception e){

				}
				try {
					monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ip).status("1").build());
				}catch (DuplicateKeyException e){

				}
			}

			return HttpResponse.createInstance(true);
		}




		if ("updateSystemSetting.json".equals(operation)) {
			// datasourceNum and agentUpgrade are always written, and an absent value becomes the
			// string "null" through + "". The other fields are written only when present.
			// autoUpgrade false is stored as an empty string, which getSystemSetting.json reads
			// back as false.
			DataSourceNumIptVO dataSourceNumIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), DataSourceNumIptVO.class);
			SystemSetting.setProperty("datasourceNum", dataSourceNumIptVO.getDatasourceNum()+"");
			SystemSetting.setProperty("agentUpgrade", dataSourceNumIptVO.getAgentUpgrade()+"");
			if(dataSourceNumIptVO.getAutoUpgrade() != null){
				SystemSetting.setProperty("autoUpgrade", dataSourceNumIptVO.getAutoUpgrade() ? "1" : "");
			}
			if (dataSourceNumIptVO.getH2ConsoleEnable() != null){
				MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE, String.valueOf(dataSourceNumIptVO.getH2ConsoleEnable()));
			}

			if (dataSourceNumIptVO.getBatchStartServerNum() != null){
				MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, String.valueOf(dataSourceNumIptVO.getBatchStartServerNum()));
			}

			if (dataSourceNumIptVO.getHostOpen() != null){
				MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.HOST_STATUS, dataSourceNumIptVO.getHostOpen() ? "1" : "0");
			}

			if (dataSourceNumIptVO.getHostList() != null){
				// The host list is stored as JSON array text, which getSystemSetting.json parses
				// back into a List.
				MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.HOST_LIST, JSONObject.toJSONString(dataSourceNumIptVO.getHostList()));
			}
			return HttpResponse.createInstance(true);
		}
		if ("getSystemSetting.json".equals(operation)) {
			// Falls back to datasourceNum 1 and agentUpgrade "ansible" when the stored value is
			// empty or the literal "null" that the update may have written. autoUpgrade is true
			// for any other non-empty value.
			String datasourceNum = SystemSetting.getProperty("datasourceNum");
			if(StringUtils.isEmpty(datasourceNum) || "null".equals(datasourceNum)){
				datasourceNum = "1";
			}
			String agentUpgrade = SystemSetting.getProperty("agentUpgrade");
			if(StringUtils.isEmpty(agentUpgrade) || "null".equals(agentUpgrade)){
				agentUpgrade = "ansible";
			}
			Boolean autoUpgrade = false;
			String autoUpgradeValue = SystemSetting.getProperty("autoUpgrade");
			if(!StringUtils.isEmpty(autoUpgradeValue) && !"null".equals(autoUpgradeValue)){
				autoUpgrade = true;
			}

			// Trimmed here. The builder below turns it into true only when it equals "true"
			// ignoring case.
			String h2ConsoleEnable = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE).trim();

			// Stays 50 when the setting is missing (trim on null throws inside the try) or is not
			// an integer. The error is logged, not returned.
			int batchStartServerNum = 50;
			try {
				batchStartServerNum = Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM).trim());
			} catch (Exception e) {
				logger.error("parse batchStartServerNum error", e);
			}

			String hostOpen = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_STATUS);
			String hostList = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_LIST);
			// Raw list parsed from the JSON written by updateSystemSetting.json; it stays empty
			// when nothing is stored.
			List LIST = new ArrayList<>();
			if(!StringUtils.isEmpty(hostList)){
				 LIST = JSONObject.parseObject(hostList, List.class);
			}
			Boolean hostOPEN = false;
			// Only the exact value "1" turns host status on.
			if (!StringUtils.isEmpty(hostOpen)){
				if("1".equals(hostOpen)){
					hostOPEN = true;
				}
			}

			// Integer.parseInt throws if a stored datasourceNum is non-empty, not "null", and not
			// numeric.
			return HttpResponse.createInstance(DataSourceNumIptVO.builder().autoUpgrade(autoUpgrade).hostOpen(hostOPEN).hostList(LIST).datasourceNum(Integer.parseInt(datasourceNum)).agentUpgrade(agentUpgrade).h2ConsoleEnable(StringUtils.equalsIgnoreCase(h2ConsoleEnable, "true")).batchStartServerNum(batchStartServerNum).build());
		}

		if ("tools_attachAgent.json".equals(operation)) {
			String serverId = (String) requestBody.get("serverId");
			ServerInfo serverInfo = null;
			try {
				// Takes the first server with the given id. An empty result or a failed lookup is
				// rethrown as RuntimeException.
				serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// When isMasterMonitor is true for the server's machine, the agent is loaded locally
			// through the attach API. Otherwise an AttachApmAgentHandler message is sent to the
			// client that MonitorAgentManager maps to that machine.
			if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
				File weaverAgentTargetDir = new File(serverInfo.getServerDir(), "weaverAgent");
				Integer jvmPid = serverInfo.getPid();
				String jarName = "weaver-emonitor-runtime.jar";
				HotSpotVirtualMachine jvm = null;
				try {
					// Attaches by pid, loads the jar from the server's weaverAgent directory with
					// the option string "5000,180000", and detaches. Any attach or load failure is
					// rethrown as RuntimeException.
					jvm = (HotSpotVirtualMachine) VirtualMachine.attach (jvmPid+"");
					//启动agent
					jvm.loadAgent (new File(weaverAgentTargetDir, jarName).getAbsolutePath(),"5000,180000");
					jvm.detach();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				String machineId = serverInfo.getMachineInfo().getId();
				String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
				// The payload is a new ServerInfo holding only the id, turned into a map by
				// POJOUtil.
				ServerInfo serverInfoTmp = new ServerInfo(serverInfo.getId());
				SendMsgProcessor.getInstance().sendDataToClient(clientId, "e10", "AttachApmAgentHandler", POJOUtil.beanToMap(serverInfoTmp));
			}

			// The same success text is logged and returned on both paths.
			logger.info(serverInfo.getServerName() + "agent注入成功");
			return HttpResponse.createInstance(serverInfo.getServerName() + "agent注入成功");
		}
		if ("tools_testServerInfo.json".equals(operation)) {
			// Looks up servers by the fixed name "weaver-baseserver-service".
			return HttpResponse.createInstance(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-baseserver-service"));
		}
		if ("tools_getCustomKey.json".equals(operation)) {
			Object obj = SentMessage.getInstance().getCustomKey(true);
			return HttpResponse.createInstance(obj);
		}
		if ("tools_updateUpTable.json".equals(operation)) {
			String old_db_name = (String) requestBody.get("old_db_name");
			String target_db_name = (String) requestBody.get("target_db_name");
			String old_service_name = (String) requestBody.get("old_service_name");
			String target_service_name = (String) requestBody.get("target_service_name");
			// Passes the four names straight through; a missing key gives null for that argument.
			SplitServerUpgradeService.getInstance().afterUpgradeData(old_db_name, target_db_name, old_service_name, target_service_name);
			return HttpResponse.createInstance(true);
		}
		if ("tools_refreshCharSet.json".equals(operation)) {
			ServerStartScriptOpHelper.refreshCharSet();
			return HttpResponse.createInstance(true);
		}
		if ("tools_getGenDiskFree.json".equals(operation)) {
			// input must be a numeric string. Integer.parseInt throws on a missing or non-numeric
			// value before the disk check runs.
			Integer in = Integer.parseInt((String) requestBody.get("input"));
			String machineId = (String) requestBody.get("machineId");
			return HttpResponse.createInstance(GenDirDiskCheckHelper.checkGenDirDiskFree(machineId, in));
		}
		if ("tools_updateUpgradeData.json".equals(operation)) {
			// Passes the sqlexecute/ecology directory under the web app root, with the old and new
			// server and database names, to the static updateUpgradeData.
			File sqlexecuteEcologyDir = new File(RuntimeUtil.getWebAppRootPath(), "/upgradeCenter/sqlexecute/ecology");
			String beforeParentName = (String) requestBody.get("before_parent_name");
			String newServerName = (String) requestBody.get("new_server_name");
			String beforeDbName = (String) requestBody.get("before_db_name");
			String newDbName = (String) requestBody.get("new_db_name");
			RemergeServerService.updateUpgradeData(sqlexecuteEcologyDir, beforeParentName, newServerName, beforeDbName, newDbName);
			return HttpResponse.createInstance(true);
		}
		if ("tools_updateInitSql.json".equals(operation)) {
			String serverName = (String) requestBody.get("server_name");
			String afterDbName = (String) requestBody.get("after_db_name");
			// Runs the init-script rewrite against the directory at
			// InstallConstant.UP_SQLFILE_PATH for the given server and target database name.
			File initSqlDir = new File(InstallConstant.UP_SQLFILE_PATH);
			RemergeServerService.getInstance().remergeInitDBScript(initSqlDir, serverName, afterDbName);
			return HttpResponse.createInstance(true);
		}
		if ("tools_collector.json".equals(operation)) {
			String s = (String)requestBody.get("ip");
		}
		if ("tools_testAI.json".equals(operation)) {
			String input = (String)requestBody.get("input");
			// Sends only the input text, with no context parameters.
			return HttpResponse.createInstance(new AIChat("YOUR_AKARNSOLUTION_AI_ID", AIAppUniqueKey.SAAS_APPUNIQUEKEY_AKARNSOLUTION).chatSync(input));
		}
		if ("tools_networkAI.json".equals(operation)) {
			String input = (String)requestBody.get("input");
			Map<String,Object> dynamicContextParams = new HashMap<>();
			// The same input text is used both as the message and as the ipvalue context
			// parameter.
			dynamicContextParams.put("ipvalue",input);
			return HttpResponse.createInstance(new AIChat("YOUR_IPREQUEST_AI_ID", AIAppUniqueKey.SAAS_APPUNIQUEKEY_IPREQUEST).chatSync(input,dynamicContextParams));
		}
		if ("tools_diskSpaceLarge.json".equals(operation)) {
			String path = (String)requestBody.get("path");
			// threshold must be a numeric string; Long.parseLong throws otherwise. The path and
			// threshold go straight to LargeDirectoryFinder.find with true as the third argument.
			long threshold = Long.parseLong((String)requestBody.get("threshold"));
			return HttpResponse.createInstance(LargeDirectoryFinder.find(path, threshold, true));
		}
		if("tools_afterInstallOp.json".equals(operation)){
			// Calls afterInstallOp with null and an empty string as its two arguments.
			ContainerAfterInstallOpResult containerAfterInstallOpResult = ContainerAfterInstallOpService.afterInstallOp(null, "");
			return HttpResponse.createInstance(containerAfterInstallOpResult);
		}
		// Reached by any operation not matched above, and also by tools_collector.json, whose
		// branch does not return.
		return null;
	}

}
