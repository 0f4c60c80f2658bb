/*
 * Plugin entry point that decodes the request's action with the robot salt and routes the request
 * by its prefix. Actions starting with "cloud" go to CloudUpgradeController and those starting
 * with "toolupgrade_" go to ToolUpgradeController. Every other action is treated as a batch
 * upgrade by UpBatchController. The chosen controller's result map is returned with toolVersion
 * added.
 */
package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.toolupgrade.controller.ToolUpgradeController;

public class EUpgradeController implements PluginController{

    /**
     * Written into every response map, whichever controller handled the request.
     */
    public static String toolVersion = "1.0.8.8.20";

    private static Logger logger = LogManager.getLogger(EUpgradeController.class);
    private ToolUpgradeController toolUpgradeController = new ToolUpgradeController();
    private CloudUpgradeController cloudUpgradeController = new CloudUpgradeController();
    private UpBatchController upBatchController = new UpBatchController();

    public UpHelper helper = new UpHelper() ;
    @Override
    public Map<String, Object> execute(Object object) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        Map<String, Object> resultMap ;
        // The plugin argument must be a JSONObject; anything else throws ClassCastException here.
        JSONObject jsonObject = (JSONObject) object;
        // 根据传递的参数判断,进行云端升级还是菜单升级
        String action = UpHelper.getDecoderStr(jsonObject.get("action"),salt);
        // The prefix check is case-sensitive, so "Cloud..." is routed to the batch controller even
        // though the cloud controller itself ignores case for its status check.
        if(action.startsWith("cloud")){
            resultMap = cloudUpgradeController.cloudUpgradeHandle(jsonObject);
        }
        else if(action.startsWith("toolupgrade_")){
            resultMap = toolUpgradeController.toolUpgradeHandle(jsonObject);
        }else {
            //批量升级
            resultMap = upBatchController.doMethod(jsonObject);
        }
        // Each controller must return a non-null, mutable map for this put to succeed.
        resultMap.put("toolVersion",toolVersion);

        return resultMap;
    }
}
