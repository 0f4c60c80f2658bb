package weaver.monitor.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the upgrade controllers that UIController reaches by operation type: params carries the
 * operation under "type", the request carries the body fields as attributes.
 */
public abstract class BaseController {

    public abstract Object doMethod(HashMap<String, String> params, HttpServletRequest req);

    protected static JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }

    protected static JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }
}
