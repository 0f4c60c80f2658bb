/*
 * Builds the JSON reply shape used by these services: "status" and "msg", plus "data" on success,
 * where "msg" is always "success".
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import com.alibaba.fastjson.JSONObject;

public class SecondevResult {

    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", false);
        jsonObject.put("msg", msg);
        return jsonObject;
    }

    public static JSONObject success(Object data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", "success");
        jsonObject.put("data", data);
        return jsonObject;
    }
}
