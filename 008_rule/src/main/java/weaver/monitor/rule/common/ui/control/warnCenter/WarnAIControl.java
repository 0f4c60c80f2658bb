/*
 * Routes two warning AI operations: one runs an analysis for a message and a target, the other
 * gets the analysis name for a message through the service's download call. Each result is wrapped
 * in an HttpResponse, and any other operation returns null.
 */
package weaver.monitor.rule.common.ui.control.warnCenter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.warn.WarnAIService;

public class WarnAIControl extends BaseControl {
    private WarnAIService warnAIService = WarnAIService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        /**
         * 预警AI分析
         */
        if ("wc_AIAnalyse.json".equals(operation)) {
            // Both ids are cast straight from the body, so a value that is not a String throws
            // ClassCastException, and a missing key passes null on.
            String warnMessageId = (String) requestBody.get("messageId");
            String targetId = (String) requestBody.get("targetId");
            return HttpResponse.createInstance(warnAIService.warnAiAnalyse(warnMessageId, targetId));
        }
        if ("wc_getAnalyseName.json".equals(operation)) {
            String warnMessageId = (String) requestBody.get("messageId");

            return HttpResponse.createInstance(warnAIService.download(warnMessageId));
        }


        return null;
    }
}
