/*
 * Hands custom POST operations to the highest-priority UI rule that RuleUtil returns and converts
 * that rule's result into a fastjson JSONObject, through one shared lazily created instance.
 */
package weaver.monitor.rule.common.ui.services.remerge.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;

public class OtherHelper {
    private OtherHelper() {}

    /**
     * The JVM builds this holder class only on the first getInstance call, so the single instance
     * is created lazily and thread-safely without locking.
     */
    private static class OtherHelperHolder {
        private static final OtherHelper HOLDER = new OtherHelper();
    }

    public static OtherHelper getInstance() {
        return OtherHelper.OtherHelperHolder.HOLDER;
    }


    /**
     * 交给优先级最高的UI规则处理自定义请求
     */
    public JSONObject invokeOtherPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
		UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        // The cast holds only when JSON.toJSON produces a JSONObject, such as for a map or bean; a
        // collection or scalar result throws ClassCastException.
        return (JSONObject) JSON.toJSON(uiRule.customPost(operation, request, response, requestBody));
    }

}
