/*
 * Entry points for the upgrade tools' side features: database connection testing, sharding info
 * management, maintenance mode and a license access key. Most methods pass the HttpServletRequest,
 * or nothing, to one of the tool objects held in fields and return that tool's JSONObject
 * unchanged. Saving, deleting and updating sharding info first require the sharding tool setting
 * to match "1", and otherwise return a failure result. getLicenseInfo4AI alone builds its result
 * here, from the environment info held on TaskManager.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.UpShardingInfo;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.tools.DBTestTools;
import weaver.monitor.upgrade.microup.tools.UpMaintenanceTools;
import weaver.monitor.upgrade.microup.tools.UpShardingManagerTools;
import weaver.monitor.util.Util;

public class UpToolsHandler {

	private static final Logger logger = LogManager.getLogger(UpToolsHandler.class);


	/**
	 * taskManager and upMaintenanceTools come from getInstance, while the DB test and sharding
	 * tools are created anew for each handler.
	 */
	public TaskManager taskManager = TaskManager.getInstance();

	public DBTestTools dbTestTools = new DBTestTools();

	public UpShardingManagerTools upShardingManagerTools = new UpShardingManagerTools();

	public UpMaintenanceTools upMaintenanceTools = UpMaintenanceTools.getInstance();

	public UpHelper helper = new UpHelper();


	/**
	 * 检查数据库连接测试工具是否开启
	 * @return
	 */
	public JSONObject getDBTestToolsAvailable(HttpServletRequest request){
		// The request parameter is ignored here and in closeDBTestTools; only getDBTestResult and
		// getDBTestWithParams pass it on.
		return dbTestTools.getDBTestToolsAvailable();
	}
	/**
	 * 获取数据库连接测试结果
	 * @return
	 */
	public JSONObject getDBTestResult(HttpServletRequest request){

		return dbTestTools.getDBTestResult(request);
	}
	/**
	 * 关闭数据库连接测试工具
	 * @return
	 */
	public JSONObject closeDBTestTools(HttpServletRequest request){
		return dbTestTools.closeDBTestTools();

	}
	/**
	 * 获取数据库测试结果
	 * @return
	 */
	public JSONObject getDBTestWithParams(HttpServletRequest request){
		return dbTestTools.getDBTestWithParams(request);
	}


	/**
	 * 获取和返回license编号
	 * @return
	 */
	public JSONObject getLicenseInfo4AI(HttpServletRequest request){

		try {
			// The returned instance is discarded; the environment info is read from the static
			// envInfo field, and a null value yields a failure result.
			TaskManager.getInstance();
			EnvInfoVO envInfoVO = TaskManager.envInfo;
			if(envInfoVO == null){
				return UpHelper.failed("获取环境信息失败");
			}

			String licenseCode = envInfoVO.getLicenseCode();
			//缓存中获取为空则调用接口
			if(StrUtil.isEmpty(licenseCode)){

				try {
					// Fallback when the cached license code is empty: null2String turns a null
					// reply into "", which the next check rejects, and a thrown error becomes a
					// failure result carrying its message.
					licenseCode = Util.null2String(new LicenseService().getLicenseCode());
					logger.info("调用getLicenseCode接口，licenseCode："+licenseCode);
				} catch (Exception e) {
					e.printStackTrace();
					return UpHelper.failed("智能问答不可用，"+e.getMessage());
				}
			}

			if(StrUtil.isEmpty(licenseCode)){
				return UpHelper.failed("未获取到licenseCode");
			}

			// customerId is required, but a missing customerName is sent as an empty string.
			String customerId = envInfoVO.getCustomerId();
			if(StrUtil.isEmpty(customerId)){
				return UpHelper.failed("未获取到customerId");
			}

			String customerName =Util.null2String(envInfoVO.getCustomerName());

			JSONObject params = new JSONObject();
			params.put("licenseCode",licenseCode);
			params.put("customerId",customerId);
			params.put("customerName",customerName);
			// The millisecond timestamp makes each payload differ, so two calls a few milliseconds
			// apart give different access keys for the same license.
			params.put("timestamp",System.currentTimeMillis());


			// The whole JSON payload of licenseCode, customerId, customerName and timestamp is
			// encrypted with SecurityHelper under a fixed key and returned as accessKey beside the
			// success message.
			String accessKey = SecurityHelper.encrypt("<ACCESS_KEY_SECRET>",params.toJSONString());

			JSONObject result = UpHelper.successed("获取license信息成功");
			result.put("accessKey",accessKey);
			return result;
		}catch (Exception e){
			e.printStackTrace();
			return UpHelper.failed("获取license信息异常："+e);
		}
	}


	/**
	 * 检查分库管理工具是否开启
	 * @return
	 */
	public JSONObject getShardingManagerAvailable(HttpServletRequest request){
		return upShardingManagerTools.getShardingManagerAvailable();
	}


    /**
     * 获取分库信息列表
     * @param request
     * @return JSONObject getShardingInfoList
     */
	public JSONObject getShardingInfoList(HttpServletRequest request){
		try {
			List<UpShardingInfo> shardingInfoList = upShardingManagerTools.getShardingInfoList();
			JSONObject result = UpHelper.successed("获取分库信息成功");
			// The list goes into the result as returned, under shardingInfoList; any exception
			// from the tool becomes a failure result instead of propagating.
			result.put("shardingInfoList",shardingInfoList);
			return result;
		}catch (Exception e){
			e.printStackTrace();
			return UpHelper.failed("获取分库信息失败："+e);
		}
	}
	/**
	 * 保存分库信息
	 * @return
	 */
	public JSONObject saveShardingInfo(HttpServletRequest request){
		// Gate shared with delete and update: unless the sharding tool setting matches "1" through
		// encryptEquals, the request is refused before it reaches the tool. Listing, availability
		// and close are not gated this way.
		if(!UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.failed("分库管理工具未开启");
		}

		return upShardingManagerTools.saveShardingInfo(request);
	}
	/**
	 * 删除分库信息
	 * @return
	 */
	public JSONObject deleteShardingInfo(HttpServletRequest request){
		if(!UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.failed("分库管理工具未开启");
		}
		return upShardingManagerTools.deleteShardingInfo(request);
	}
	/**
	 * 关闭分库管理工具
	 * @return
	 */
	public JSONObject closeUpShardingManagerTools(HttpServletRequest request){
		return upShardingManagerTools.closeUpShardingManagerTools();
	}
	/**
	 * 更新分库信息
	 * @return
	 */
	public JSONObject updateShardingInfo(HttpServletRequest request){
		if(!UpSettingEnum.SHADING_MANAGER_TOOLS_AVAILABLE.encryptEquals("1")){
			return UpHelper.failed("分库管理工具未开启");
		}
		return upShardingManagerTools.updateShardingInfo(request);
	}


	/**
	 * 获取升级工具维护模式信息
	 * @return
	 */
	public JSONObject getUpMaintenanceInfo(HttpServletRequest request){
		// The maintenance methods pass the request straight through, with no gate in this class.
		return upMaintenanceTools.getUpMaintenanceInfo(request);
	}

	/**
	 * 展示维护页面
	 * @return
	 */
	public JSONObject showUpMaintenancePage(HttpServletRequest request){
		return upMaintenanceTools.showUpMaintenancePage(request);
	}
	/**
	 * 保存维护模式信息
	 * @return
	 */
	public JSONObject saveUpMaintenanceInfo(HttpServletRequest request){
		return upMaintenanceTools.saveUpMaintenanceInfo(request);
	}

	/**
	 * 修改升级工具维护模式
	 * @return
	 */
	public JSONObject changeUpMaintenanceMode(HttpServletRequest request){
		return upMaintenanceTools.changeUpMaintenanceMode(request);
	}

}
