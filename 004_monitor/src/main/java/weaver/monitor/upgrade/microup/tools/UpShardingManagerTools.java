/*
 * Manages per-service database sharding settings: it reports whether the sharding management tool
 * is switched on, builds a per-service summary of each main database and its detected sharding
 * type, and saves, updates and deletes stored sharding records through a mapper. upShardingCheck
 * compares live sharding detection for every service against the stored records and joins all
 * mismatches into one failure result. The service list comes from UpServerInfoManager, detection
 * from WeaverShardingUpdateManager and the ds0 URL lookup from UpDBUtils. Request handlers read
 * their inputs from request attributes, not request parameters. Each instance holds its own server
 * manager and mapper, while the database and sharding helpers are static and shared by all
 * instances.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.UpShardingInfo;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.UpShardingInfoMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class UpShardingManagerTools {

	private static Logger logger=LogManager.getLogger(UpShardingManagerTools.class);
	private UpServerInfoManager  usim = new UpServerInfoManager();

	private static final UpDBUtils dbUtils = new UpDBUtils();

	private static final WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

	/**
	 * The field carries the same name as its type, so calls written as
	 * UpShardingInfoMapper.save(...) go through this instance field, not a static method.
	 */
	UpShardingInfoMapper UpShardingInfoMapper = new UpShardingInfoMapper();


	/**
	 * Returns a success result whether the tool is on or off, and callers read the
	 * "shardingManagerToolsAvailable" flag ("0" or "1") to tell which. When the tool is on, the
	 * map from getDbBaseInfos is attached under the key "dbBeseInfos", but only if that result
	 * exists and has a status of 1. A null result, which getDbBaseInfos returns when listing
	 * services throws, leaves the key out.
	 */
	public JSONObject getShardingManagerAvailable(){
		if(!UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.encryptEquals("1")){
			JSONObject result=UpHelper.successed("分库管理工具未开启");
			result.put("shardingManagerToolsAvailable","0");
			return result;
		}
		JSONObject result=UpHelper.successed("分库管理工具已开启");
		result.put("shardingManagerToolsAvailable","1");
		JSONObject beseInfoJson = getDbBaseInfos();
		if(beseInfoJson != null && beseInfoJson.getIntValue("status") == 1) {
			Map<String, JSONObject> dbBaseInfos = (Map<String, JSONObject>) beseInfoJson.get("dbBaseInfos");
			result.put("dbBeseInfos",dbBaseInfos);
		}
		return result;
	}

	/**
	 * Builds a map keyed by service name. Services are skipped when the dataId, main database or
	 * name is blank, or when the name was already added. A service whose dataId matches an entry
	 * already in the map reuses that entry rather than running sharding detection and the ds0 URL
	 * lookup again. An empty service list returns a success result without the dbBaseInfos key.
	 */
	public JSONObject getDbBaseInfos(){

		Map<String, JSONObject> map = new HashMap<String, JSONObject>();

		try {

			List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();

			if(Util.isEmpty(serverInfoList)){
				return UpHelper.successed("获取数据库基础信息失败,服务列表为空");
			}

            for(UpServerInfo usi:serverInfoList){
				String dataId = usi.getDataId();
				String dbName = usi.getMainDb();
				String serverName = usi.getServerName();
				// A failure for one service is logged and that service is left out, so the rest of
				// the map is still built.
				try {
					if(StringUtils.isAnyBlank(dataId, dbName, serverName) || map.containsKey(serverName)){
						continue;
					}
					JSONObject obj = null;
					for(String key : map.keySet()) {
						JSONObject tempObj = map.get(key);
						if(tempObj.getString("dataId").equals(dataId)) {
							obj = new JSONObject(tempObj);
							obj.put("serverName",serverName);
							break;
						}
					}
					if(obj == null) {
						obj = new JSONObject();

						int shardingType = weaverShardingUpdateManager.getShardingInfo(serverName);
						String ds0Url = "";
						// The ds0 URL is read only for types 1 and 3; every other type stores an
						// empty string.
						if(shardingType == 1 || shardingType == 3)
							ds0Url = dbUtils.getShardingConfig(usi.getServerId(),"weaver.datasource.ds0.url");

						obj.put("serverName", serverName);
						obj.put("dataId", dataId);
						obj.put("dbName", dbName);
						obj.put("shardingType", shardingType);
						obj.put("ds0Url", ds0Url);

						map.put(serverName,obj);

					}else {
						map.put(serverName,obj);
					}

				} catch (Exception e) {
					e.printStackTrace();
					logger.info("获取服务"+usi.getMainInfoMsg()+"数据库基础信息失败", e);
				}

            }

			JSONObject returnJson = UpHelper.successed("获取数据库基础信息成功");

			returnJson.put("dbBaseInfos",map);
			return returnJson;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取数据库基础信息失败", e);
		}
		return null;
	}


	/**
	 * Never returns null: an empty mapper result becomes an empty list, and query failures are
	 * rethrown, wrapped with a message.
	 */
	public List<UpShardingInfo> getShardingInfoList() throws Exception{

		try {
			List<UpShardingInfo> shardingInfoList = UpShardingInfoMapper.queryAllInEm();

			if(!Util.isEmpty(shardingInfoList)){
				return shardingInfoList;
			}else{
				return new ArrayList<UpShardingInfo>();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("获取分库设置信息异常：无法从数据库查询分库信息", e);
		}

	}


	public JSONObject closeUpShardingManagerTools(){

		// If the tool is already off, this reports success without touching the settings file.
		if(!UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.successed("分库管理工具已关闭");
		}
		try {
			// Switching off removes the key from the upgrade settings file instead of writing "0",
			// so the encrypted check above then fails.
			PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.getKey());
			return UpHelper.successed("关闭分库管理工具成功");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("关闭分库管理工具失败");
		}

	}

	/**
	 * Rejects the save when any of the five attributes is blank, when a stored record already has
	 * the same service name, or when the type is neither "1" nor "3". If reading the existing
	 * records throws, the exception is only printed, so the duplicate check is skipped and the
	 * save goes ahead.
	 */
	public JSONObject saveShardingInfo(HttpServletRequest request){

		String serverName =Util.null2String(request.getAttribute("serverName"));
		String dbName =Util.null2String(request.getAttribute("dbName"));
		String dataId =Util.null2String(request.getAttribute("dataId"));
		String shardingType =Util.null2String(request.getAttribute("shardingType"));
		String ds0Url =Util.null2String(request.getAttribute("ds0Url"));

		if(StringUtils.isAnyBlank(serverName, dbName, dataId, shardingType, ds0Url)){
			return UpHelper.failed("保存分库设置信息失败，参数不能为空。");
		}

		//判断服务是否已经分库
		try {
			List<UpShardingInfo> shardingInfoList = getShardingInfoList();
			for(UpShardingInfo shardingInfo : shardingInfoList){
				if(shardingInfo.getServerName().equals(serverName)){
					return UpHelper.failed("保存分库设置信息失败，服务"+serverName+"已存在分库设置信息，请先删除后再添加。");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//校验分库类型
		if(!shardingType.equals("1") && !shardingType.equals("3"))
			return UpHelper.failed("保存分库设置信息失败，分库类型只能为1或3。");

		UpShardingInfo shardingInfo = new UpShardingInfo();
		shardingInfo.setServerName(serverName);
		shardingInfo.setDbName(dbName);
		shardingInfo.setDataId(dataId);
		shardingInfo.setDs0Url(ds0Url);
		// parseInt cannot fail here, because only "1" or "3" get past the type check.
		shardingInfo.setShardingType(Integer.parseInt(shardingType));

		try {
			UpShardingInfoMapper.save(shardingInfo);
			return UpHelper.successed("保存分库设置信息成功");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("保存分库设置信息失败:" + e);
		}

	}

	public JSONObject deleteShardingInfo(HttpServletRequest request){

		// A missing id becomes an empty string and is passed to the mapper as it is; any mapper
		// exception is returned as a failure result.
		String id =Util.null2String(request.getAttribute("id"));

		try {
			UpShardingInfoMapper.delete(id);
			return UpHelper.successed("删除分库设置信息成功");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("删除分库设置信息失败:" + e);
		}

	}

	// 分库校验
	public JSONObject upShardingCheck(HttpServletRequest request) throws Exception{

		//获取服务列表
		List<UpServerInfo> serverInfoList;
		try {
			serverInfoList = usim.getE10ServerInfoList();

			if(Util.isEmpty(serverInfoList)){
				return UpHelper.failed("分库校验失败，服务列表为空。");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("分库校验失败，获取服务列异常："+e);
		}

		//存储分库校验结果
		List<String> errorMsgList = new ArrayList<>();

		// Stored records are keyed by service name, so a later record with the same name replaces
		// an earlier one. Each entry is removed once a live service matches it, which leaves only
		// orphaned records for the loop at the end.
		Map<String, UpShardingInfo> shardingInfoMap = new HashMap<>();

		try {
			List<UpShardingInfo> shardingInfoList = getShardingInfoList();
			if(!Util.isEmpty(shardingInfoList)) {
				for(UpShardingInfo shardingInfo : shardingInfoList) {
					shardingInfoMap.put(shardingInfo.getServerName(), shardingInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("获取分库设置信息异常：" + e.getMessage());
		}

		List<String> checkedList = new ArrayList<String>();

		for(UpServerInfo usi : serverInfoList){
			String dataId = usi.getDataId();
			String dbName = usi.getMainDb();
			String serverName = usi.getServerName();
			try {
				if(StringUtils.isAnyBlank(dataId, dbName, serverName) || checkedList.contains(serverName)){
					continue;
				}
				// 获取服务的分库类型
				int shardingType = weaverShardingUpdateManager.getShardingInfo(serverName);
				// Types 1 and 3 are treated as sharded: the stored record must exist, and its
				// ds0Url must equal the service's configured weaver.datasource.ds0.url.
				if(shardingType == 1 || shardingType == 3) {
					// 判断是否在分库配置管理页面中存在
					if (shardingInfoMap.containsKey(serverName)) {
						UpShardingInfo shardingInfo = shardingInfoMap.get(serverName);
						if (!shardingInfo.getDs0Url().equals(dbUtils.getShardingConfig(usi.getServerId(),"weaver.datasource.ds0.url")))
							errorMsgList.add("服务" + usi.getMainInfoMsg() + "分库信息中ds0Url与分库配置管理页面中不一致");
						shardingInfoMap.remove(serverName);
					} else{
						errorMsgList.add("服务" + usi.getMainInfoMsg() + "检测到分库信息，但未在分库配置管理页面中指定");
					}
				}else{
					// 判断是否在分库配置管理页面中存在
					if(shardingInfoMap.containsKey(serverName)){
						shardingInfoMap.remove(serverName);
						errorMsgList.add("服务" + usi.getMainInfoMsg() + "未开启分库，但在分库配置管理页面中指定了分库信息");
					}
				}
				// A service that appears twice in the list is checked only once. A name whose
				// check threw is not added here, so a later duplicate entry for it is tried again.
				checkedList.add(serverName);
			} catch (Exception e) {
				e.printStackTrace();
				logger.info("获取服务"+usi.getMainInfoMsg()+"数据库基础信息失败", e);
			}
		}
		// Records still left in the map matched no live service, and each one is reported with its
		// stored dataId, database name and type.
		for(String serverName : shardingInfoMap.keySet()) {
			UpShardingInfo info = shardingInfoMap.get(serverName);
			String errorMsg = "分库配置管理页面中，服务名:" + serverName + "，dataId:" + info.getDataId() + "，dbName:" + info.getDbName()+
					"，shardingType:"+info.getShardingType()+"，未找到对应的服务";
			errorMsgList.add(errorMsg);
		}
		// Every error message is joined with "; " into a single failure result, and success is
		// returned only when there are none.
		if(!Util.isEmpty(errorMsgList)) {
			return UpHelper.failed("分库校验不通过，" + StringUtils.join(errorMsgList, "; "));
		}

		return UpHelper.successed("分库校验成功");
	}

	/**
	 * Uses the same blank and type checks as saveShardingInfo and also requires an id, but it does
	 * no duplicate-name check. An update can therefore give a record a service name that another
	 * record already uses, and upShardingCheck then keeps only one of the two.
	 */
	public JSONObject updateShardingInfo(HttpServletRequest request){

		String serverName =Util.null2String(request.getAttribute("serverName"));
		String dbName =Util.null2String(request.getAttribute("dbName"));
		String dataId =Util.null2String(request.getAttribute("dataId"));
		String shardingType =Util.null2String(request.getAttribute("shardingType"));
		String ds0Url =Util.null2String(request.getAttribute("ds0Url"));
		String id =Util.null2String(request.getAttribute("id"));

		if(StringUtils.isAnyBlank(serverName, dbName, dataId, shardingType, ds0Url, id)){
			return UpHelper.failed("更新分库设置信息失败，参数不能为空。");
		}

		//校验分库类型
		if(!shardingType.equals("1") && !shardingType.equals("3"))
			return UpHelper.failed("更新分库设置信息失败，分库类型只能为1或3。");

		UpShardingInfo shardingInfo = new UpShardingInfo();
		shardingInfo.setId(id);
		shardingInfo.setServerName(serverName);
		shardingInfo.setDbName(dbName);
		shardingInfo.setDataId(dataId);
		shardingInfo.setDs0Url(ds0Url);
		shardingInfo.setShardingType(Integer.parseInt(shardingType));

		try {
			UpShardingInfoMapper.update(shardingInfo);
			return UpHelper.successed("更新分库设置信息成功");
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("更新分库设置信息失败："+e.getMessage());
		}

	}

}
