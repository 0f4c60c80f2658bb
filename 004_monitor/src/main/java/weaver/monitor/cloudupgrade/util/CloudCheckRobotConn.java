/*
 * Runs a connectivity check against one agent through HttpClient.doPostSecurity and turns the
 * reply into a JSON object whose status is 1 on success and 0 on any failure, with a message and
 * an uploadDirPath when a path comes back.
 */
package weaver.monitor.cloudupgrade.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.Util;

public class CloudCheckRobotConn {
    /**
     * Builds the {status, message} object used by every failure branch and by the success branch
     * below.
     */
    private static synchronized JSONObject resJsonObject(int status, String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", status);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * 测试单个agent连通性
     *
     */
    public JSONObject checkOneServerConnect(String ip, String pluginId, Map<String, Object> paramMap) {
        JSONObject resObj;

        try {
            // The last argument is 24*60*60*1000 = 86,400,000, one day in milliseconds.
            String resp = HttpClient.doPostSecurity("cloudCheckRobotStatus", pluginId, ip, paramMap, 889032704, 24 * 60 * 60 * 1000);
            if (Util.isBlank(resp)) {
                resObj = resJsonObject(0, "调用代理服务失败,请检查代理后重试!");
            } else {
                try {
                    JSONObject json = JSON.parseObject(resp);
                    // Success depends only on a non-blank uploadPackagePath in the reply, which is
                    // passed on under the key uploadDirPath.
                    if (!Util.isBlank(json.getString("uploadPackagePath"))) {
                        resObj = resJsonObject(1, "连通性测试通过!");
                        resObj.put("uploadDirPath", json.getString("uploadPackagePath"));
                    }else{
                        // Without that path the agent's own JSON is returned as it is, with
                        // uploadDirPath forced to an empty string.
                        resObj = json;
                        resObj.put("uploadDirPath","");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON is echoed back in the message so the caller
                    // can see what the agent sent.
                    resObj = resJsonObject(0, "调用代理服务失败,无法解析的结果：" + resp);
                }
            }
        } catch (Exception e) {
            resObj = resJsonObject(0, "连接代理出现异常!");
            e.printStackTrace();
        }
        return resObj;
    }


}
