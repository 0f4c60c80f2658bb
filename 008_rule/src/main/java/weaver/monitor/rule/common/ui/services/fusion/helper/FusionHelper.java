/*
 * Builds the status/message JSON replies used by fusion code, with status 1 for success and 0 for
 * failure. It also cuts the query string off a URL and reports bad input as BaseException code
 * 19030.
 */
package weaver.monitor.rule.common.ui.services.fusion.helper;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.model.BaseException;

public class FusionHelper {


    public static JSONObject success(String message){
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }

    public static JSONObject failed(String message){
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * 解析URL，去掉查询参数部分
     * @param url URL
     * @return 不含查询参数的URL
     */
    public static String parseHost(String url){
        String rs = null;
        try {
            // Only the part before the first '?' is kept, so "a/b?x=1" gives "a/b", and input
            // without '?' comes back trimmed. Null input, or input of only '?' (whose split yields
            // an empty array), throws here and is rethrown as BaseException.
            rs = url.trim().split("\\?")[0];
        }catch (Exception e){
            throw new BaseException("19030","错误的url格式:" + url);
        }
        return rs;
    }
}
