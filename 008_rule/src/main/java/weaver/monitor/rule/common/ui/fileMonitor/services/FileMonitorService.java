/*
 * Maintains a per-service table of file MD5 checksums and marks which files changed or vanished.
 * scannedByServerId is the entry point: it asks whether this machine is the master monitor and
 * whether an initial scan exists. It then either scans locally through FileMonitorUtil, or posts
 * the install path to the proxy's getFileMonitorMd5 endpoint and parses the JSON reply. For repeat
 * scans it loads the service's existing record IDs into a set, runs the scan with that set and
 * passes the same set to updateDeleteFile. ScheduleScannedAllService and upgradeEndHandler only
 * log.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.FileMonitorDetail;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.FileMonitorDetailMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * 文件监控Service类
 */
public class FileMonitorService {
	
	private static boolean scannedFlag = true;
	
	/**
	 * 已不再使用MD5扫描逻辑，仅打印日志
	 */
	public void ScheduleScannedAllService() {
		ToolUpgradeLogger.info("不再使用MD5扫描逻辑");
	}
	
	/**
	 * 针对当前机器各服务，分别进行文件Md5的扫描
	 * @param info
	 */
	public boolean scannedByServerId(ServerInfo info) {
		//判断是否是第一次
		String serverId = info.getId();
		// Master status is looked up by the id of the service's host machine, not by the service
		// itself.
		boolean masterNode = MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId());
		//各服务的扫描路径: 服务路径 + /webapps
		String webapp_md5Path =  info.getInstallPath() + File.separator + "webapps";
		
		String serverName = info.getServerName();
		// A true result sends the service down the repeat-scan branch, false down the first-scan
		// branch, on both master and proxy nodes.
		boolean normalFlag = detailMapper.checkScannedInitOrNot(serverId);
		if (masterNode) {
			//当前节点为master节点，由master节点处理扫描
			if (normalFlag) {
				//第二次及以后的文件扫描
				Set<String> deleteIdSet = detailMapper.acqureiIdSet(serverId);
				if (normalScanned(info, serverId, webapp_md5Path, serverName, deleteIdSet)) {
					// Reached only when the local scan finished; the result of the delete update
					// becomes the method's result.
					return detailMapper.updateDeleteFile(serverId, deleteIdSet);
				} else {
					return false;
				}
			} else {
				return firstScanned(info, serverId, webapp_md5Path, serverName);
			}
		} else {
			//当前节点为代理节点：调用代理接口获取Md5
			ToolUpgradeLogger.info("代理节点：开始对" + serverName + "服务下的" + webapp_md5Path + "路径获取md5码并入库");
			String ip = info.getMachineInfo().getIp();
			long start = System.currentTimeMillis();
			String installPath = info.getInstallPath();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("installPath", installPath);
			String respon = null;
			try {
				ToolUpgradeLogger.info("开始对代理节点服务" + serverName + "获取md5码并入库");
				// The request carries only installPath; the proxy returns the checksums, and any
				// exception from the call ends the method with false.
				respon = HttpClient.doPostSecurity("getFileMonitorMd5", "e-monitor-robot-e10", ip, map);
			} catch (Exception e) {
				e.printStackTrace();
				ToolUpgradeLogger.info("调用代理节点扫描获取Md5失败，请检查代理是否失联或者查看代理日志:" + e.toString());
				return false;
			}
			
			if (null == respon) {
				ToolUpgradeLogger.info("代理节点返回的扫描信息为空:");
				return false;
			}
			
			//解析响应信息，更新第二次扫描结果
			if (normalFlag) {
				
				//第二次及以后扫描与封装结果在robotNormalScanned内部处理
				Set<String> deleteIdSet = detailMapper.acqureiIdSet(serverId);
				// Here records are updated directly from the JSON, and each file found is removed
				// from deleteIdSet as the loop goes.
				robotNormalScanned(info, serverId, respon, deleteIdSet);
				
				// The compare-flag update has to succeed before leftover IDs are marked deleted;
				// otherwise the method returns false and the delete step is skipped.
				if (detailMapper.updateCompareFlag(serverId)) {
					return detailMapper.updateDeleteFile(serverId, deleteIdSet);
				}
				return false;
			}else {
				robotFirstScanned(info, serverId, serverName, respon);
				// The first proxy scan reports success whenever a non-null response arrived,
				// whatever the insert calls did.
				return true;
			}
		}
	}
	
	/**
	 * 方法作用：解析代理节点返回的扫描信息，生成第二次及以后扫描的文件信息比较，最后入库
	 * @param info
	 * @param serverId
	 * @param respon
	 * @param deleteIdSet
	 */
	private void robotNormalScanned(ServerInfo info, String serverId, String respon, Set<String> deleteIdSet) {
		
		JSONObject result = JSON.parseObject(respon);
		Object robotData = result.get("data");
		// The reply is expected as an object whose data field is an array of objects with
		// fileName, filePath and nowFileMd5.
		JSONArray arrayRes = (JSONArray) robotData;
		
		for (int i = 0; i < arrayRes.size(); i++) {
			JSONObject object = arrayRes.getJSONObject(i);
			FileMonitorDetail detail = new FileMonitorDetail();
			
			String md5Str = object.getString("nowFileMd5");
			String filePath = object.getString("filePath");
			
			// Entries with a null or empty checksum are logged and skipped, so they neither update
			// a record nor leave deleteIdSet.
			if (null != md5Str && md5Str.length() >= 1) {
				//查询历史md5记录是否已经存在，存在则比较md5并更新状态，否则插入新数据
				FileMonitorDetail historyDetail = detailMapper.queryDetailByFilePathAndServerId(serverId, filePath);
				
				// A stored record with an empty MD5 is handled like a missing one, so a new row is
				// inserted for that path.
				if (null != historyDetail && historyDetail.getMd5().length() >0) {
					// Example: stored IDs {a, b, c} and a reply listing the files of a and c leave
					// {b}, which updateDeleteFile then receives.
					if(deleteIdSet.contains(historyDetail.getId())) {
						//第二次扫描的结果集合里正好有此文件，在集合中清除该项，剩下的默认需要update为删除状态
						deleteIdSet.remove(historyDetail.getId());
					} else {
						ToolUpgradeLogger.info("代理节点比较严重问题，查询的总ID对应集合里没有该文件的///ID:" + historyDetail.getId());
					}
					String hisMd5 = historyDetail.getMd5();
					// Differing checksums go to updateRecordNotFoundById, equal ones to
					// updateRecordNoChangeById; both address the row by its ID.
					if (!md5Str.equals(hisMd5)) {
						//md5码不一样：被修改过，则更新不存在标识
						detailMapper.updateRecordNotFoundById(historyDetail.getId());
					}else {
						//未修改过，更新正常文件标识
						detailMapper.updateRecordNoChangeById(historyDetail.getId());
					}
					
				} else {
					//没有历史记录，则直接插入一条数据
					detail.setFileName(object.getString("fileName"));
					detail.setMd5(md5Str);
					detail.setCheckData(TimeUtil.getCurrentTimeString());
					detail.setFilePath(filePath);
					detail.setServerName(info.getServerName());
					detail.setServerId(serverId);
					// Files first seen on a repeat scan get status 3 and flags 1, while rows from
					// robotFirstScanned get status 0 and flags 0.
					detail.setStatus("3");
					detail.setCompareFlag("1");
					detail.setBakField1("1");
					detailMapper.insertData(detail);
				}
			} else {
				ToolUpgradeLogger.info("严重异常,慎重排查,代理节点获取到的Md5为空，filePath:" + filePath);
			}
		}
	}

	/**
	 * 方法作用：解析代理返回的响应信息，规整后插入第一次扫描结果
	 * @param info
	 * @param serverId
	 * @param serverName
	 * @param respon
	 */
	private void robotFirstScanned(ServerInfo info, String serverId, String serverName, String respon) {
		JSONObject result = JSON.parseObject(respon);
		Object robotData = result.get("data");
		JSONArray arrayRes = (JSONArray) robotData;
		
		for (int i = 0; i < arrayRes.size(); i++) {
			JSONObject object = arrayRes.getJSONObject(i);
			FileMonitorDetail detail = new FileMonitorDetail();
			
			detail.setFileName(object.getString("fileName"));
			// No checksum check here: one row is inserted per array entry, with whatever
			// nowFileMd5 value it carries.
			detail.setMd5(object.getString("nowFileMd5"));
			detail.setCheckData(TimeUtil.getCurrentTimeString());
			detail.setFilePath(object.getString("filePath"));
			detail.setServerName(info.getServerName());
			detail.setServerId(serverId);
			detail.setStatus("0");
			detail.setCompareFlag("0");
			detail.setBakField1("0");
			detailMapper.insertData(detail);
		}
	}
	
	/**
	 * 查询文件发生变化的信息
	 * @param serverId
	 * @param queryTimes
	 * @return
	 */
	public Map<String, Object> getFileChangeMessage(String serverId, String queryTimes) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		ToolUpgradeLogger.info("getFileChangeMessage--->" + "queryTimes:" + queryTimes);
		// The mapper fills resultMap in place; queryTimes is passed through unchanged and only the
		// msg entry is logged here.
		detailMapper.acquireChangeFileMsgByRuntime(serverId, resultMap, queryTimes);
		ToolUpgradeLogger.info("获取文件变动信息:" + resultMap.get("msg"));
		return resultMap;
	}
	
	/**
	 * 已不再使用Md5扫描流程，仅打印日志并返回true
	 * @param serverId: 机器id
	 */
	public boolean upgradeEndHandler(String serverId) {
		ToolUpgradeLogger.info("不再使用MD5扫描逻辑，全部采用common-io和JNotify方式");
		return true;
	}
	
	/**
	 * Instance field used by the instance methods; the static firstScanned does not touch it.
	 */
	private FileMonitorDetailMapper detailMapper = new FileMonitorDetailMapper();
	

	/**
	 * 方法作用：当前节点为master节点的情况下，直接调用FileMonitorUtil扫描出当前服务Md5的文件
	 * @param info
	 * @param serverId
	 * @param webapp_md5Path
	 * @param serverName
	 * @param deleteIdList 
	 * @return
	 */
	private boolean normalScanned(ServerInfo info, String serverId, String webapp_md5Path, 
			String serverName, Set<String> deleteIdList) {
		boolean scannedSuccessFlag = false;
		//第二次及以后，读取历史记录，与新获取到的文件ID比较
		if (serverName.contains("gateway")) {
			try {
				FileMonitorUtil.normalScannedGatWayFileMd5(info.getInstallPath(), serverId, serverName, deleteIdList);
				scannedSuccessFlag = true;
			} catch (IOException e) {
				e.printStackTrace();
				ToolUpgradeLogger.info("扫描网关服务Md5失败异常:" + e.toString());
				return false;
			}
		}else {
			// 普通扫描流程
			try {
				FileMonitorUtil.normalScannedMd5(webapp_md5Path, info.getId(), serverName, deleteIdList);
				scannedSuccessFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
				ToolUpgradeLogger.info("扫描" + serverName + "服务Md5失败异常:" + e.toString());
				return false;
			}
		}
		// Failures return early, so this runs after every successful scan; the compare-flag result
		// is only logged and true is returned either way.
		if (scannedSuccessFlag) {
			boolean executeSqlFlag = detailMapper.updateCompareFlag(serverId);
			ToolUpgradeLogger.info("更新" + serverName + "对应CompareFlag字段值是否成功:" + executeSqlFlag);
		}
		return true;
	}

	/**
	 * Static and stateless: it only chooses the gateway or webapps scan and turns an IOException
	 * into false.
	 */
	private static boolean firstScanned(ServerInfo info, String serverId, String webapp_md5Path, String serverName) {
		if (serverName.contains("gateway")) {
			// 第一次网关服务扫描Md5
			try {
				FileMonitorUtil.firstScannedGatWayFileMd5(info.getInstallPath(), serverId, serverName);
			} catch (IOException e) {
				e.printStackTrace();
				ToolUpgradeLogger.info("扫描网关服务Md5失败异常:" + e.toString());
				return false;
			}
		} else {

			// 第一次普通扫描流程
			try {
				FileMonitorUtil.firstScannedMd5(webapp_md5Path, info.getId(), serverName);
			} catch (IOException e) {
				e.printStackTrace();
				ToolUpgradeLogger.info("扫描" + serverName + "服务Md5失败异常:" + e.toString());
				return false;
			}
		}
		return true;
	}

}
