/*
 * Service facade for the cloud upgrade endpoints: a status check that also reports the upload
 * package path, and backup and recover calls that pass their parameter map to new CloudBakFile and
 * CloudRecover instances and return their JSON unchanged.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import weaver.monitor.robot.upgrade.cloudupgrade.constant.CloudConstant;
import weaver.monitor.robot.upgrade.cloudupgrade.handle.CloudBakFile;
import weaver.monitor.robot.upgrade.cloudupgrade.handle.CloudRecover;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;

public class CloudUpgradeService {
	
	public JSONObject checkRobotStatus(){
		CloudUpgradeLogger.info("检查联通性成功");
		JSONObject resObj = successed("连接正常"); 
		resObj.put("uploadPackagePath", CloudConstant.uploadPackagePath);
		return resObj;
	}
	
	/**
	 * Builds the shared success shape, status 1 plus message, that checkRobotStatus extends.
	 */
	public static synchronized JSONObject successed(String message){
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", message);
		return resObj;
	}
	
	public JSONObject bakupFile(Map<String, Object> params){
		JSONObject object = new CloudBakFile().bakFiles(params);
		return object;
	}
	
	public JSONObject cloudRecoverFile(Map<String,Object> params){
		JSONObject object = new CloudRecover().recoverFileToServer(params);
		return object;
	}

}
