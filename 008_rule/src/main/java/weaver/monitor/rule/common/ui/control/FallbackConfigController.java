/*
 * Answers two fallback-config operations with plain fastjson objects. The list operation asks
 * ConfigProcess for configuration entries it could not match and returns each one as a JSON object
 * in the data array. The commit operation answers with a fixed success message. Any other
 * operation returns null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.entity.UnKownConfigInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.ConfigProcess;

/**
 * @Description: 配置回传控制层
 */
public class FallbackConfigController extends BaseControl {

    /**
     * Returns a bare JSONObject, not an HttpResponse wrapper.
     * status 1 marks success.
     */
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("handleFallbackConfig.json".equals(operation)) {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();

            List<UnKownConfigInfo> unknownConfigList = ConfigProcess.getUnknownConfig();

            // Fields are renamed for the client: the config name goes out as dataId and configkey
            // as configKey, and both comments are copied as they are.
            for (UnKownConfigInfo unKownConfigInfo : unknownConfigList) {
                JSONObject json = new JSONObject();
                json.put("dataId",unKownConfigInfo.getConfigName());
                json.put("configKey",unKownConfigInfo.getConfigkey());
                json.put("rawComment",unKownConfigInfo.getRawComment());
                json.put("ruleComment",unKownConfigInfo.getRuleComment());

                array.add(json);

            }

            jsonObject.put("status", 1);
            jsonObject.put("data",array);

            return jsonObject;
        } else if ("commitFallbackConfig.json".equals(operation)) {
            JSONObject jsonObject = new JSONObject();

            // The commit reply does not depend on the request body.
            jsonObject.put("status", 1);
            jsonObject.put("message","处理成功");

            return jsonObject;
        }
        return null;
    }
}
