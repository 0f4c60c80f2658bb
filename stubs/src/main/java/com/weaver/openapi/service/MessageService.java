/*
 * Stand-in for outside code that no registry serves: the open-API message helper of the platform's
 * maker. Written here from its callers only; it does the local work they rely on, reading an open-API
 * JSON answer.
 */
package com.weaver.openapi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weaver.openapi.pojo.ApiResult;

public final class MessageService {

    private MessageService() {
    }

    /**
     * Reads {"code":..,"msg":..,"data":..} ("message" is read when "msg" is missing). The data comes
     * back as text: a string as it is, an object or array as its JSON, a missing data as null. Text
     * that is not a JSON object gives code "500" with the text as the message.
     */
    public static ApiResult<String> transferResult(String json) {
        JSONObject obj;
        try {
            obj = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return new ApiResult<>("500", json, null);
        }
        if (obj == null) {
            return new ApiResult<>("500", json, null);
        }
        Object data = obj.get("data");
        String msg = obj.containsKey("msg") ? obj.getString("msg") : obj.getString("message");
        return new ApiResult<>(obj.getString("code"), msg,
                data == null ? null : data instanceof String ? (String) data : JSON.toJSONString(data));
    }
}
