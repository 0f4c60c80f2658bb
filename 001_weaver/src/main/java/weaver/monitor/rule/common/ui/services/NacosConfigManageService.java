/*
 * Reads and edits service configuration kept in two places: Nacos configuration, and "web" items
 * that ConfigManageService manages per server. `modifyValueConfig` sends a change by its `flag`. A
 * "web" change goes to ConfigManageService on the server's machine. Any other change is written
 * into the service's local properties file, which is then pushed to Nacos. `searchValueForNacos`
 * collects Nacos key/value pairs, either by dataId or by service name. In service-name mode it
 * also appends the xmx, xms and port items of the service's servers. Each result is a JSON object
 * whose `flag` names its source. Outcomes are signalled by the strings "success" and "fail", or by
 * a null array, rather than by exceptions, except in one case noted below.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

public class NacosConfigManageService {

	private static final Logger logger = Logger.getLogger(NacosConfigManageService.class);

	/**
	 * 配置项的修改功能
	 *
	 * @param map
	 * @return
	 */
	public String modifyValueConfig(Map<String, String> map) {
		// Starts as "success" and is changed to "fail" only by an explicit check; any exception in
		// the block also yields "fail".
		String res = "success";
		try {
			String serverName = map.get("serverName");
			//判断修改的是web端配置项还是Nacos配置项
			String flag = map.get("flag");
			String keyWard = map.get("keyWard");
			String serverId = map.get("serverId");
			String value = map.get("value");
			// Only the exact flag "web" takes this branch; a null or any other flag goes to the
			// Nacos branch.
			if(null !=flag && "web".equals(flag)){
				// Uses the first ServerInfo for serverId. An unknown id gives an empty list, whose
				// exception is caught below as "fail".
				String ip = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0).getMachineInfo().getIp();
				ServerInfo info = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
				String installPath = info.getInstallPath();
				Map<String,Object> responseMap =  ConfigManageService.getInstance().modifyConfigNoServer(keyWard,value,ip,installPath);
				// A null or empty response, or a status of "false", means failure. A response
				// without a "status" key throws and also ends in "fail".
				if(null ==responseMap||responseMap.size()<1 || "false".equals(responseMap.get("status").toString())){
					res = "fail";
				}
			}else{
				// The value is written into the service's local properties file first and the
				// whole file is then pushed. A failed push returns "fail", but the local file
				// keeps the new value.
				String propPath = NacosUtil.getPropPath(serverName);
				PropUtil.putSafeProperties(propPath, keyWard, value);
				if (!NacosUtil.pushConfig(serverName, propPath)) {
					res = "fail";
				}
			}
			return res;
		} catch (Exception e) {
			// The exception is logged only at info level and is not rethrown.
			logger.info("调用修改配置失败...."+e.toString());
			return "fail";
		}
	}

	/**
	 * 搜索功能--判断是否位Nacos配置信息，做兼容
	 * @param map serverName：服务名，ip：服务IP，keyWord--查询关键字（选填），dataId（选填）
	 * @return
	 */
	public static JSONArray searchValueForNacos(Map<String, String> map) {
		// Three modes: a non-empty dataId takes priority; otherwise serverName is required. Both
		// errors and "nothing found" return null, not an empty array.
		Map<String, Object> nacosMap = null;
		String serverName = map.get("serverName");
		String ipInput = map.get("ip");
		String keyWordInput = map.get("keyWord");
		String comment = map.get("comment");

		String dataId  = map.get("dataId");
		JSONArray arrayResult = new JSONArray();
		//传了dataId时按dataId查询配置
		if(null !=dataId && dataId.length()>0){
			try {
				nacosMap = NacosUtil.getAllConfigByDataIdForEnv(dataId);
			}catch (Exception e ){
				logger.info("根据服务名获取不到Nacos相关配置信息");
				// A failure in dataId mode returns null, while the same kind of failure in
				// serverName mode is rethrown below.
				return null;
			}
		}else if(null ==serverName||serverName.length()<1){
			logger.info("--搜索条件serverName不可以为空:" + serverName);
			return null;
		}else{
			//先判断是否是nacos配置的项
			try {
				nacosMap = NacosUtil.getNacosConfigByServerNameContainAlone(serverName);
			}catch (Exception e ){
				e.printStackTrace();
				logger.info("getNacosConfigByServerNameContainAlone抛出异常");
				// This is the only path in the method that throws to the caller.
				throw new RuntimeException(e);
			}
		}
		List<ServerInfo> infoList = null;
		// A null or empty Nacos map ends the search with null. Web items are then not searched
		// either, even when the service has servers.
		if (null != nacosMap && nacosMap.size() >= 1) {
			try{
				infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
			}catch (Exception e){
				logger.info("根据服务名获取ServerInfo抛出异常...");
				return null;
			}

			Set<String> keySet = nacosMap.keySet();
			for (String keyWard : keySet) {
				JSONObject object = new JSONObject();
				//密码项不展示
				if(keyWard.contains("passward") || keyWard.contains("password")){
					continue;
				}
				//搜索条件模糊查询(兼容keyWordInput为空的)
				if (null != keyWordInput && keyWordInput.length() > 0 ){
					if(keyWard.contains(keyWordInput) || nacosMap.get(keyWard).toString().contains(keyWordInput)){
						if(keyWard.contains("passward")){//密码项不展示
							logger.info("搜索条件keyWord对不上，不展示该项配置");
							continue;
						}
					}else {
						logger.info("搜索条件keyWord对不上，不展示该项配置");
						continue;
					}
				}
				// Nacos rows carry no serverId or ip. Their comment and restart fields are empty
				// strings, whereas web rows set restart to "1".
				object.put("serverName", serverName);
				object.put("keyWard", keyWard);
				object.put("flag", "nacos");
				object.put("comment", "");
				object.put("value", nacosMap.get(keyWard));
				object.put("restart", "");
				arrayResult.add(object);
			}
			//未传dataId时再获取web配置项：ip为空取所有服务，非空则按ip匹配
			if(null == dataId ||dataId.length() <1 ) {
				// With an ip, only servers whose machine ip equals it exactly contribute rows;
				// otherwise every server of the service does.
				if (null != ipInput && ipInput.length() > 0) {
					for (ServerInfo info : infoList) {
						String ip = info.getMachineInfo().getIp();
						if (null != ip && ip.equals(ipInput)) {
							String serverId = info.getId();
							List<Map<String, String>> configList = ConfigManageService.getInstance().getValueByServer(serverId);
							if (null != configList && configList.size() > 0) {
								for (Map<String, String> mapCom : configList) {
									// Appending "" turns a missing configName into the text
									// "null", which then matches none of the names below.
									String configName = mapCom.get("configName") + "";
									//搜索条件模糊查询(兼容keyWordInput为空的)
									if (null != keyWordInput && keyWordInput.length() > 0 ){
										// Same keyword rule as for Nacos keys, applied to
										// configName and the item's value.
										if(configName.contains(keyWordInput) || mapCom.get("value").contains(keyWordInput)){
											if(configName.contains("passward")){//密码项不展示
												logger.info("搜索条件keyWord对不上，不展示该项配置");
												continue;
											}
										}else {
											logger.info("搜索条件keyWord对不上，不展示该项配置");
											continue;
										}
									}
									// "xmx" is matched as a substring, while "xms" and "port" must
									// match exactly; every other item is dropped. For example,
									// "jvm.xmx" is kept but "jvm.xms" is not.
									if (configName.contains("xmx")) {
										String value = mapCom.get("value");
										JSONObject object = new JSONObject();
										object.put("serverId", serverId);
										object.put("ip", ip);
										object.put("serverName", serverName);
										object.put("keyWard", configName);
										object.put("comment", "jvm堆内存最大值");
										object.put("value", value);
										object.put("flag", "web");//数据来源
										object.put("restart", "1");
										arrayResult.add(object);
										continue;

									} else if (configName.equals("xms")) {
										String value = mapCom.get("value");
										JSONObject object = new JSONObject();
										object.put("serverId", serverId);
										object.put("ip", ip);
										object.put("serverName", serverName);
										object.put("keyWard", configName);
										object.put("flag", "web");//数据来源
										object.put("comment", "jvm堆内存初始值");
										object.put("value", value);
										object.put("restart", "1");
										arrayResult.add(object);
										continue;

									} else if (configName.equals("port")) {
										String value = mapCom.get("value");
										JSONObject object = new JSONObject();
										object.put("serverId", serverId);
										object.put("ip", ip);
										object.put("flag", "web");//数据来源
										object.put("serverName", serverName);
										object.put("keyWard", configName);
										object.put("comment", "服务访问端口");
										object.put("value", value);
										object.put("restart", "1");
										arrayResult.add(object);
									}
								}
							}
							logger.info("---抽取Tomcat中的路径信息--");
						}

					}
				} else {
					// No ip given: every server found for serverName is queried, and each row
					// takes its ip from that server's machine.
					for (ServerInfo info : infoList) {
						String serverId = info.getId();
						List<Map<String, String>> configList = ConfigManageService.getInstance().getValueByServer(serverId);
						if (null != configList && configList.size() > 0) {
							for (Map<String, String> mapCom : configList) {
								String configName = mapCom.get("configName") + "";
								//搜索条件模糊查询(兼容keyWordInput为空的)
								if (null != keyWordInput && keyWordInput.length() > 0 ){
									if(configName.contains(keyWordInput) || mapCom.get("value").contains(keyWordInput)){
										if(configName.contains("passward")){//密码项不展示
											logger.info("搜索条件keyWord对不上，不展示该项配置");
											continue;
										}
									}else {
										logger.info("搜索条件keyWord对不上，不展示该项配置");
										continue;
									}
								}
								// Same name rules as in the ip branch: substring for xmx, exact
								// for xms and port.
								if (configName.contains("xmx")) {
									String value = mapCom.get("value");
									JSONObject object = new JSONObject();
									object.put("serverId", serverId);
									object.put("ip", info.getMachineInfo().getIp());
									object.put("serverName", serverName);
									object.put("keyWard", configName);
									object.put("comment", "jvm堆内存最大值");
									object.put("flag", "web");//数据来源
									object.put("value", value);
									object.put("restart", "1");
									arrayResult.add(object);
									continue;

								} else if (configName.equals("xms")) {
									String value = mapCom.get("value");
									JSONObject object = new JSONObject();
									object.put("ip", info.getMachineInfo().getIp());
									object.put("serverId", serverId);
									object.put("serverName", serverName);
									object.put("flag", "web");//数据来源
									object.put("keyWard", configName);
									object.put("comment", "jvm堆内存初始值");
									object.put("value", value);
									object.put("restart", "1");
									arrayResult.add(object);
									continue;

								} else if (configName.equals("port")) {
									String value = mapCom.get("value");
									JSONObject object = new JSONObject();
									object.put("serverId", serverId);
									object.put("ip", info.getMachineInfo().getIp());
									object.put("serverName", serverName);
									object.put("flag", "web");//数据来源
									object.put("keyWard", configName);
									object.put("comment", "服务访问端口");
									object.put("value", value);
									object.put("restart", "1");
									arrayResult.add(object);
								}
							}
						}
						logger.info("---抽取Tomcat中的路径信息--");
					}

				}
			}
			// Nacos rows come first, followed by any web rows in server order.
			return arrayResult;
		} else {
			logger.info("根据服务名获取不到Nacos相关配置信息");
			return null;

		}
	}


}
