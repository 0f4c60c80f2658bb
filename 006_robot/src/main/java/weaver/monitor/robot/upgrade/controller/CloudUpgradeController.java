/*
 * Handles cloud upgrade requests: it decodes the request fields with the robot salt, collects them
 * into a params map and dispatches on the action to CloudUpgradeService. Each service result is
 * wrapped by UpHelper.buildResult. An action outside the three known ones gets a failure result
 * that names it.
 */
package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.cloudupgrade.services.CloudUpgradeService;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.util.Util;

public class CloudUpgradeController {
    private static Logger logger = LogManager.getLogger(CloudUpgradeController.class);
    public CloudUpgradeService cloudUpgradeService = new CloudUpgradeService();

    public Map<String,Object> cloudUpgradeHandle(JSONObject jsonObject){
        logger.info("FSSSSS---cloud升级");
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        // Each field is made non-null by Util.null2String and then decoded with the configured
        // salt.
        String action = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("action")),salt);

        String serverId = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("serverId")),salt);
        Map<String ,Object> params = new HashMap<>();
        params.put("serverId",serverId);
        params.put("action", action);
        // If decoding the optional fields throws, the exception is only logged. params then keeps
        // serverId, action and any field added before the failure.
        try {
            String needbakcupdata = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("needbakcupdata")),salt);
            String serverName = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("serverName")),salt);
            String fullUpgradeFlag =UpHelper.getDecoderStr(Util.null2String(jsonObject.get("fullUpgradeFlag")),salt);
            if(null != fullUpgradeFlag){
                params.put("fullUpgradeFlag",fullUpgradeFlag);
            }
            // needbakcupdata and serverName are added only when both decode to non-null.
            // Status-check requests do not need them.
            if (null == needbakcupdata || null == serverName) {
                //仅仅检测机器人状态请求
            }
            else {
                params.put("needbakcupdata",needbakcupdata);
                params.put("serverName",serverName);
            }
        } catch (Exception e) {
            logger.info("--参数获取异常");
        }

        // Only the status check ignores case, so "CLOUDBAKFILE" falls through to the unsupported
        // result. The status check does not use params.
        if("cloudCheckRobotStatus".equalsIgnoreCase(action)){
            // 检测机器人状态接口
            CloudUpgradeLogger.info("FSSSSS---1111");
            JSONObject res = cloudUpgradeService.checkRobotStatus();
            return UpHelper.buildResult(res);
        }else if ("cloudBakFile".equals(action)){
            CloudUpgradeLogger.info("--进入云端升级文件备份逻辑:"+action);
            JSONObject res = cloudUpgradeService.bakupFile(params);
            return UpHelper.buildResult(res);
        }else if ("cloudRecoverFile".equals(action)){
            JSONObject res  = cloudUpgradeService.cloudRecoverFile(params);
            return UpHelper.buildResult(res);
        }
        return UpHelper.buildResult(UpHelper.failed("The Action : " + action + " is not supported"));
    }

}
