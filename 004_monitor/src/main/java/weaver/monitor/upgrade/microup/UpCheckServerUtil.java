/*
 * Runs pre-upgrade checks on servers and returns the results as JSON or as an error map. Each
 * server is looked up by id or in the full list. Machines that are the master monitor are checked
 * locally or skipped. Other machines are queried through the proxy plugin over
 * HttpClient.doPostSecurity, and the reply is parsed with fastjson. The five checks are proxy
 * reachability, service status, free disk space, an existing PostgreSQL install, and whether the
 * IM database URL matches the main datasource URL. Results are built with UpHelper's
 * successed/failed objects, and extra keys are added to them.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.GenDirDiskCheckHelper;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class UpCheckServerUtil {
	
	/**
	 * Builds the success and failure JSON objects that every check except the disk and PostgreSQL
	 * checks returns.
	 */
	private UpHelper helper = new UpHelper();
	private UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
	private UpMachineInfoManager upMachineInfoManager = new UpMachineInfoManager();
	/**
	 * Shared ServerAction singleton; checkOneServerStatus asks it for the live status of a service
	 * by id.
	 */
	public ServerAction action = ServerAction.getInstance();
	
	private static Logger logger = LogManager.getLogger(UpCheckServerUtil.class);
	private UpgradeLogger uplogger = new UpgradeLogger();

	/**
	 * 测试代理接口的连通性
	 * @param serverId
	 * @param pluginId
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public JSONObject checkOneServerConnect(String serverId, String pluginId,Map<String, Object> params) throws Exception {
		// The lookup is outside any try, so if no server matches the id, get(0) throws straight to
		// the caller. The caller's params map is changed: it gains the server's JSON before being
		// sent to the proxy.
		UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
		params.put("upServerInfo", usi.toJSONObject());

		String ip = usi.getMachineInfo().getIp();
		int isMonitorMaster = upMachineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())? 1:0;
		JSONObject resObj;
		String toolVersion = "";
		try {
			// The master node is never contacted over HTTP. It reports success with the local
			// upload directory and the local tool version.
			if (isMonitorMaster == 1) {
				resObj = helper.successed("主节点无需测试！");
				resObj.put("uploadDirPath", GCONSTUClient.uploadPackage_master+File.separatorChar);//主节点上传临时目录
				toolVersion = TaskManager.toolVersion;
			} else {
				String resp = HttpClient.doPostSecurity("checkRobotStatus", pluginId, ip, params, 5000, 5000);
				if (Util.isBlank(resp)) {
					resObj = helper.failed("调用代理服务失败,请检查代理后重试！");
				} else {
					// 处理接口返回
					try {
						JSONObject json = JSON.parseObject(resp);
						// A non-blank uploadPackagePath is the only sign of success. Otherwise the
						// proxy's message is used, or a default text, and uploadDirPath is set to
						// empty.
						if(!Util.isBlank(json.getString("uploadPackagePath"))) {
							resObj = helper.successed("连通性测试通过！");
							resObj.put("uploadDirPath", json.getString("uploadPackagePath"));// 代理服务上传临时目录路径
						}else {
							String errorMsg = json.getString("message");
							if(Util.isBlank(errorMsg)) {errorMsg="调用代理服务失败,代理目录路获取失败！";}
							resObj = helper.failed(errorMsg);
							resObj.put("uploadDirPath","");
							
						}
						// toolVersion is read whether or not the check passed, so a failing proxy
						// can still report its version.
						toolVersion = Util.null2String(json.getString("toolVersion"));
					} catch (Exception e) {
						e.printStackTrace();
						String errorMsg = "调用代理服务[" + ip + "]失败,无法解析的结果：" + resp + "，异常信息：" + e;
						logger.info(errorMsg);
						resObj = helper.failed("调用代理服务失败,无法解析的结果：" + resp);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(e);
			resObj = helper.failed("连接代理出现异常！");
		}
		// These two keys are added on every path, including the outer exception path. There,
		// toolVersion stays empty.
		resObj.put("toolVersion", toolVersion);//设置升级工具的版本号
		resObj.put("isMonitorMaster", isMonitorMaster);//设置标识
		return resObj;
	}

	/**
	 * 检测一台服务器当前状态
	 * 
	 * @param serverId
	 * @return
	 */
	public JSONObject checkOneServerStatus(String serverId) throws  Exception{
		JSONObject resJson = new JSONObject();

		// As in checkOneServerConnect, an unknown id makes get(0) throw before the try.
		UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);

		String message = "";
		String tips = "";
		int serverStatus = 0;
		String startFailedReason = "";
		try {
			try {
				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("id", serverId);
				
				//特殊处理：对于e10的前端静态资源，检测的状态写死为正常的。
				if("e10-front".equalsIgnoreCase(upServerInfo.getServerName())) {
					serverStatus = 6;
				}else if(upServerInfo.isSpecial()) {//特例: 针对不能检测服务状态的，写死为正常（6）；
					serverStatus = 6;
				}else {
					ServerInfo si = action.getStatus(requestMap);
					serverStatus = si.getServerstatus();
					startFailedReason = si.getStartFailedReason();//启动失败原因直接用检测到的原因
				}
			} catch (Exception e) {
				e.printStackTrace();
				serverStatus = 6;
				tips = "（暂不支持该类型检测，默认正常）";
			}

			// Maps the status code to a message. For example, 5 means the process exists but
			// cannot be reached, and 7 means startup failed. Any other value, such as the initial
			// 0, falls to the default "status unavailable" text.
			switch (serverStatus) {
			case -1:
				message = "正在检测状态！";
				break;
			case 1:
				message = "服务未启动，应用无法访问！";
				break;
			case 2:
				message = "服务停止中！";
				break;
			case 3:
				message = "服务启动中！";
				break;
			case 4:
				message = "服务启动成功，正在检查状态！";
				break;
			case 5:
				message = "进程已存在，但无法访问！";
				break;
			case 6:
				message = "服务正常！";
				break;
			case 7:
				message = "服务启动失败！";
				break;
			default:
				message = "服务异常,无法获取到服务状态！";
			}
			
			// Only status 6 counts as success; every other code, including 3 (starting), is
			// returned as a failure.
			if (6 != serverStatus) {
				resJson = helper.failed(message+tips);
			} else {
				resJson = helper.successed(message+tips);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("检测服务状态出现异常！"+e);
			resJson = helper.failed("检测服务状态出现异常！");
		}
		// serverStatus and startFailedReason are always added, so the caller can read the raw code
		// even when the check fails.
		resJson.put("serverStatus", serverStatus);
		resJson.put("startFailedReason", startFailedReason);

		return resJson;
	}

	/**
	 * 检测所有服务器等磁盘空间
	 * @return
	 */
	public Map<String,String> checkDiskInfo()  throws Exception{
		//每台服务器至少剩余空间（G）
		Double minDiskSpace = 20d;
        // When the DONT_CHECK_DISKSPACE setting equals "1", the method returns null instead of an
        // empty map, so callers must handle null.
        boolean dontCheckDiskSpace = UpSettingEnum.DONT_CHECK_DISKSPACE.encryptEquals("1");
        if(dontCheckDiskSpace) return null;
        
		// Keyed by IP, with at most one message per IP. Each later check on a server is guarded by
		// !containsKey(ip), so the first failure wins. Once one server on a machine fails, later
		// servers on the same IP skip their checks.
		Map<String,String> map = new HashMap<String,String>();

		List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
		for(UpServerInfo upServerInfo:serverInfos){
			String machineId = upServerInfo.getMachineInfo().getId();
			String ip = upServerInfo.getMachineInfo().getIp();
			Double freeDisk = null;
			Double freeDiskSpace_emonitor = null;
			String path_emonitor = "";
			String path = upServerInfo.getServerDir();
			// The threshold depends on server type. E10_MICRO needs 20 GB and others need 5 GB.
			// For example, 12 GB free fails on an E10_MICRO server but passes on any other type.
			minDiskSpace = upServerInfo.getServerType().equalsIgnoreCase("E10_MICRO")?20d:5d;
			//本地判断，代理时由代理判断
			if(MachineInfoManager.getInstance().isMasterMonitor(upServerInfo.getMachineInfo().getId())){
				path_emonitor =GCONSTUClient.emonitorRootPath ;
				freeDisk = DiskUtil.getFreeDiskSpace(path);
				freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(path_emonitor);
			}else{
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("path", path);
				// Remote machines measure the disk themselves through the proxy. A blank reply is
				// only logged and adds no map entry, so that server is not reported.
				String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);

				if(!Util.isBlank(resp)){
					// 处理接口返回
					try {
						JSONObject json = JSON.parseObject(resp);
						// getDoubleValue yields 0 when the key is absent. The freeDisk check below
						// ignores values that are not above 0.
						freeDisk  = json.getDoubleValue("freeDiskSpace");
						freeDiskSpace_emonitor  = json.getDoubleValue("freeDiskSpace_emonitor");
						path_emonitor = Util.null2String(json.getString("path_emonitor"));
					} catch (Exception e) {
						e.printStackTrace();
						String errorMsg = "调用代理服务["+ip+"]失败,无法解析的结果："+resp+"，异常信息："+e;
						logger.info("检查服务器"+upServerInfo.getMainInfoMsg()+"路径path："+path+" 磁盘空间出现异常："+ e.getMessage()+",代理返回的结果为【"+resp+"】");
						map.put(ip, errorMsg);
					}
				}else{
					logger.info("检查服务器"+upServerInfo.getMainInfoMsg()+"路径path："+path+" 磁盘空间出现异常：未获取到服务器响应！");
				}
			}

			// Service directory check. A value of 0 or null is skipped, and only a positive value
			// below the threshold is reported. For example, 3.5 GB on a 5 GB threshold is
			// reported.
			if(!map.containsKey(ip) && freeDisk != null && freeDisk<minDiskSpace && freeDisk>0d){
				String errorMsg = "请检查服务器["+upServerInfo.getMachineInfo().getIp()+"]服务:"+upServerInfo.getServerName()+"] 所在路径："+upServerInfo.getServerDir()+" 磁盘空间是否充足，检测到剩余空间为:"+freeDisk+"G，确保剩余空间大于"+minDiskSpace+"G !";
				logger.info(errorMsg);
				map.put(ip, errorMsg);
			}
			// Check of the monitoring platform directory on the same machine, using the same
			// threshold as the service.
			if(!map.containsKey(ip) && freeDiskSpace_emonitor != null && freeDiskSpace_emonitor<minDiskSpace){
				String errorMsg = "请检查服务器["+upServerInfo.getMachineInfo().getIp()+"]运维平台路径:"+path_emonitor+" 磁盘空间是否充足，检测到剩余空间为:"+freeDiskSpace_emonitor+"G，确保剩余空间大于"+minDiskSpace+"G !";
				logger.info(errorMsg);
				map.put(ip, errorMsg);
			}
			//根目录空间检查
			if(!map.containsKey(ip) && !UpSettingEnum.DONT_CHECK_GENDIR_DISK_SPACE.encryptEquals("1") ){
				// The threshold in GB comes from the CHECK_GENDIR_SPACE_GT_INT_GB setting, default
				// "3". If the value can't be parsed, the fallback is 3. GenDirDiskCheckHelper
				// returns a non-blank text only when the check fails.
				int checkGendirSpaceGtIntGb = 3;
				try {
					checkGendirSpaceGtIntGb = Integer.parseInt(UpSettingEnum.CHECK_GENDIR_SPACE_GT_INT_GB.getPropVal("3"));
				}catch (Exception e) {
					e.printStackTrace();
				}
				String rootCheckResult = GenDirDiskCheckHelper.checkGenDirDiskFree(machineId, checkGendirSpaceGtIntGb);
				if(!Util.isBlank(rootCheckResult)){//检测不通过时结果不为空！
					String errorMsg = "服务器["+upServerInfo.getMachineInfo().getIp()+"]根目录磁盘空间检测不通过(阈值:"+checkGendirSpaceGtIntGb+"GB)，"+rootCheckResult;
					logger.info(errorMsg);
					map.put(ip, errorMsg);
				}
			}
		}
		try {
			//运维平台本机检测磁盘空间
			String emonitorMasterIp = upMachineInfoManager.getLocalMachine().getIp();
			// After the per-server loop, the local monitoring platform path is checked once
			// against a fixed 20 GB. This runs only if the local IP has no message yet. Errors
			// here are printed and the map built so far is still returned.
			minDiskSpace = 20d;
			if(!map.containsKey(emonitorMasterIp)) {
				Double emonitorMasterDiskSpace = DiskUtil.getFreeDiskSpace(GCONSTUClient.emonitorRootPath);
				if(emonitorMasterDiskSpace != null && emonitorMasterDiskSpace<minDiskSpace && emonitorMasterDiskSpace>0d ){
					String errorMsg = "请检查服务器["+emonitorMasterIp+"]运维平台路径:"+GCONSTUClient.emonitorRootPath+" 磁盘空间是否充足，检测到剩余空间为:"+emonitorMasterDiskSpace+"G，确保剩余空间大于"+minDiskSpace+"G !";
					logger.info(errorMsg);
					map.put(emonitorMasterIp, errorMsg);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 检查服务器上是否已经存在postgresql，由代理判断
	 * @param serverId
	 * @param pluginId
	 * @param params2
	 * @return
	 * @throws Exception 
	 */
	public boolean checkPgAlreadyExsit(String serverId, String pluginId, Map<String, Object> params2) throws Exception {
		// As above, an unknown id throws before the try.
		UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);

		String ip = usi.getMachineInfo().getIp();
		try {
			// Returns true only when a non-master machine's proxy replies with pgExsit equal to
			// "1". A master node, a blank reply, a parse error or any exception all return false.
			int isMonitorMaster = upMachineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())? 1:0;
			if(isMonitorMaster == 1){//主节点服务器不检查
				return false;
			}
			String resp = HttpClient.doPostSecurity("checkPgExsit", pluginId, ip, params2, 889032704, 86400000);
			if (Util.isBlank(resp)) {
				return false;
			}

			JSONObject json = JSON.parseObject(resp);
			if(!Util.null2String(json.getString("pgExsit")).equals("1")) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("checkPgAlreadyExsit error:" + e);
			return false;
		}

		return true;
	}
	
	/**
	 * 升级前检查nacos中的配置： spring.datasource.url和weaver.im.driver.url中的连接是否一致
	 * @param usi
	 * @return
	 * @throws Exception 
	 */
	public JSONObject compareImDbMsg(UpServerInfo usi) throws Exception {
		new UpDBUtils();
		boolean checkIpPortPass = true;
		// Reads the service's datasource config by server id. A missing dataId fails the check by
		// throwing, not by returning a failed result.
		Map<String, String> connectionInfo = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", usi.getServerId()));
		String dataId = connectionInfo.get("dataId");
		if(Util.isBlank(dataId)) {
			throw new Exception("未找到"+usi.getServerName()+"的dataId配置！");
		}
		String imUrl = Util.null2String(UpDBUtils.getSingleConfigByDataId_Upgrade(dataId, "weaver.im.driver.url"));
		String emUrl = Util.null2String(connectionInfo.get("url"));
		
		uplogger.info("根据"+dataId+"中spring.datasource.url配置："+emUrl+"，weaver.im.driver.url配置："+imUrl+"进行数据库连接信息校验。");
		Set<String> ipList_im = new HashSet<String>();
		Set<String> ipPortList_im = new HashSet<String>();
		Set<String> ipPortList_em = new HashSet<String>();
		
		// Collects every IPv4:port pair found in spring.datasource.url. The comparison below runs
		// only when exactly one distinct pair is found. Otherwise it is logged and skipped, and
		// checkIpPortPass stays true.
		Pattern ipPortPattern = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}:\\d{1,5}\\b");
		Matcher matcherEm = ipPortPattern.matcher(emUrl);
		while (matcherEm.find()) {
			ipPortList_em.add(matcherEm.group());
		}
		
		if(ipPortList_em.size() ==1) {
			String waitCheckIpPort = ipPortList_em.iterator().next();
			String regex = "\\b(\\d{1,3}\\.){3}\\d{1,3}\\b";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcherIp_Im = pattern.matcher(imUrl);
			while (matcherIp_Im.find()) {
				ipList_im.add(matcherIp_Im.group());
			}
			if(ipList_im.size() ==1) {
				String imIp = ipList_im.iterator().next();
				String urltmp = imUrl.replaceAll(regex, "");
			    // 匹配端口号
		        pattern = Pattern.compile("(=|:)\\d+");
		        Matcher matcherPort_Im = pattern.matcher(urltmp);
		        while (matcherPort_Im.find()) {
		        	String port = matcherPort_Im.group();
		        	ipPortList_im.add(imIp+port.replace("=", ":"));
		        }

		        // Passes if any IM IP:port equals the datasource pair. If the IM URL has no port
		        // at all, only the IP parts are compared.
		        if(!Util.isEmpty(ipPortList_im)) {
		        	checkIpPortPass = ipPortList_im.contains(waitCheckIpPort);
		        }else {
		        	checkIpPortPass = imIp.equals(waitCheckIpPort.split(":")[0]);
		        }
			}else {
				uplogger.info("根据"+dataId+"中weaver.im.driver.url配置："+imUrl+"，未解析出ip的数量为"+ipList_im.size()+"，不做校验！");
			}
		}else {
			uplogger.info("根据"+dataId+"中spring.datasource.url配置："+emUrl+"，未解析出ip/port的数量为"+ipPortList_em.size()+"，不做校验！");
		}

		// A blank IM or datasource URL fails even when the IP/port comparison was skipped. So a
		// skipped comparison passes only when both URLs are non-blank.
		if(!checkIpPortPass || Util.isBlank(imUrl) || Util.isBlank(emUrl)) {
			String errorMsg = "连接E10数据库失败，检测到im数据库配置中的ip、端口号不一致！【weaver.im.driver.url配置信息为："+(Util.isBlank(imUrl)? "空的":imUrl)+"】，【spring.datasource.url配置信息为："+(Util.isBlank(emUrl)? "空的":emUrl)+"】，请检查数据库配置是否正常！";
			uplogger.info(errorMsg);
			return helper.failed(errorMsg);
		}
		
		return helper.successed("检测通过！");
	}
	
	
}
