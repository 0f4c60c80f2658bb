/*
 * Builds the JSON reply for a detection step: status 1 with the message on success, 0 on failure;
 * the throwing private constructor prevents instances.
 */
package weaver.monitor.rule.common.commondetect.response;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class DetectResponse {



    private DetectResponse() {
        throw new IllegalStateException("Utility class");
    }

    public static JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }

    public static JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }

}
