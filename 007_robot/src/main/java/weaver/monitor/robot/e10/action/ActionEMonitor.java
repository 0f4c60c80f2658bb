/*
 * Single shared action that serves log collection requests. collect decrypts four request fields
 * with the configured salt and passes them to ActionEMonitorLog. collectLoad hands a file name
 * straight to ActionEMonitorLog. collectLoadForCopy checks that the file exists before reporting
 * it as ready to download. Results use the status/msg/data map shape from ActionEMonitor's parent
 * class.
 */
package weaver.monitor.robot.e10.action;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.action.log.ActionEMonitorLog;

/**
 * 收集日志等
 */
public class ActionEMonitor extends ActionBase {

    /**
     * The holder class is loaded the first time getInstance runs, so the one instance is built at
     * that point, under the JVM's class initialisation lock.
     */
    private static class ActionEMonitorHolder {
        private static final ActionEMonitor actionEMonitor = new ActionEMonitor();
    }

    public static ActionEMonitor getInstance() {
        return ActionEMonitorHolder.actionEMonitor;
    }

    private ActionEMonitor() {
    }

    private static Logger logger = LogManager.getLogger(ActionEMonitor.class.getName());

    /**
     * 收集log日志
     */
    public Map<String, Object> collect(JSONObject jsonObject) {
        // Every field must be AES-encrypted with the same salt. A decryption failure, or any
        // exception thrown by ActionEMonitorLog.collect, is reported the same way: status 0 with
        // the decrypt error message.
        String startDate = jsonObject.getString("startDate");
        String endDate = jsonObject.getString("endDate");
        String ipStr = jsonObject.getString("ipStr");
        String uuid = jsonObject.getString("uuid");
        try {
            startDate = AESCoder.decrypt(startDate, getSalt());
            endDate = AESCoder.decrypt(endDate, getSalt());
            ipStr = AESCoder.decrypt(ipStr, getSalt());
            uuid = AESCoder.decrypt(uuid, getSalt());
            return ActionEMonitorLog.getInstance().collect(startDate, endDate, ipStr, uuid);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt COLLECTSELF params error ", e);
            return buildResult(0, "decrypt COLLECTSELF params error", null);
        }
    }


    /**
     * 加载log日志
     */

    public Map<String, Object> collectLoad(String fileName) {
        return ActionEMonitorLog.getInstance().collectLoad(fileName);
    }


    public Map<String, Object> collectLoadForCopy(String fileName) {
        //验证
        if (!new File(fileName).exists()) {
            return buildResult(0, "download ecology log failed : downLog is not exists", null);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("isDownload", "true");
        result.put("status", 1);
        result.put("msg", "dumpload success");
        result.put("path", fileName);
        return result;
    }



    /**
     * Reads the property on every call, so one collect call looks it up four times. The cast
     * assumes the stored value is a String.
     */
    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }
}
