/*
 * Dispatches upgrade-tool requests to one UpToolsHandler owned by this controller, then decorates
 * error messages. These requests cover DB access tests, sharding management, upgrade maintenance
 * and license info. Unlike UpDockerController, there is no pre-check and no step data. The type
 * picks a handler by substring, an unmatched type gets a status-0 error, and any status-0 result
 * gets a tip appended.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpToolsHandler;

public class UpToolsController {
	protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");
	/**
	 * Created with new for each controller instance, unlike the handler that UpDockerController
	 * obtains through getInstance.
	 */
	private final UpToolsHandler upToolsHandler = new UpToolsHandler();

	// 通过type区分请求方法
	public JSONObject doMethod(HashMap<String, String> map,
			HttpServletRequest request) {
		// A request map without type throws a NullPointerException here.
		String type = map.get("type").trim();
		JSONObject resJson = null;
		// Matching is by substring in chain order, and the first key that type contains wins.
		if (type.contains("_uptools_getDBTestToolsAvailable")) {//获取DB访问测试工具权限
			resJson = upToolsHandler.getDBTestToolsAvailable(request);
		} else if (type.contains("_uptools_getDBTestResult")) {//获取DB访问测试结果
			resJson = upToolsHandler.getDBTestResult(request);
		} else if (type.contains("_uptools_closeDBTestTools")) {//关闭DB访问测试工具
			resJson = upToolsHandler.closeDBTestTools(request);
		} else if (type.contains("_uptools_getDBTestWithParams")) {//按参数进行DB访问测试
			resJson = upToolsHandler.getDBTestWithParams(request);
		} else if (type.contains("_uptools_getLicenseInfo4AI")) {//获取授权信息
			resJson = upToolsHandler.getLicenseInfo4AI(request);
            // Any status other than 1 sets the custom tip, but the tip is appended only when the
            // status is exactly 0. A response with status 2, for example, carries the field but
            // its message is left unchanged.
            if (resJson.getIntValue("status") != 1) {
                resJson.put("specialCommonTip", "【如有疑问，请联系张三处理】");
            }
		} else if (type.contains("_uptools_getShardingManagerAvailable")) {//获取分片管理工具权限
			resJson = upToolsHandler.getShardingManagerAvailable(request);
		} else if (type.contains("_uptools_getShardingInfoList")) {//获取分片信息列表
			resJson = upToolsHandler.getShardingInfoList(request);
		} else if (type.contains("_uptools_deleteShardingInfo")) {//删除分片信息
			resJson = upToolsHandler.deleteShardingInfo(request);
		} else if (type.contains("_uptools_saveShardingInfo")) {//保存分片信息
			resJson = upToolsHandler.saveShardingInfo(request);
		} else if (type.contains("_uptools_updateShardingInfo")) {//更新分片信息
			resJson = upToolsHandler.updateShardingInfo(request);
		} else if (type.contains("_uptools_closeUpShardingManagerTools")) {//关闭分片管理工具
			resJson = upToolsHandler.closeUpShardingManagerTools(request);
		} else if (type.contains("_uptools_getUpMaintenanceInfo")) {//获取升级维护信息
			resJson = upToolsHandler.getUpMaintenanceInfo(request);
		} else if (type.contains("_uptools_showUpMaintenancePage")) {//显示升级维护页面
			resJson = upToolsHandler.showUpMaintenancePage(request);
		} else if (type.contains("_uptools_saveUpMaintenanceInfo")) {//保存升级维护信息
			resJson = upToolsHandler.saveUpMaintenanceInfo(request);
		} else if (type.contains("_uptools_changeUpMaintenanceMode")) {//切换升级维护
			resJson = upToolsHandler.changeUpMaintenanceMode(request);
		} else {//未知请求类型
			resJson = new JSONObject();
			resJson.put("status", 0);
			resJson.put("message", "未知的请求类型：" + type);
		}
		
		// Same tip rule as UpDockerController: a specialCommonTip replaces TaskManager.commonTip,
		// and neither tip is appended twice. The message must not be null here.
		if(resJson.getIntValue("status") == 0) {
			String message = resJson.getString("message");
			if(!resJson.containsKey("specialCommonTip")) {
				resJson.put("message", message.contains(TaskManager.commonTip) ? message : message + TaskManager.commonTip);
			} else {
				resJson.put("message", message.contains(resJson.getString("specialCommonTip")) ? message : message + resJson.getString("specialCommonTip"));
			}
		}
		return resJson;
	}

}
