/*
 * Hands front-end element configuration operations to FrontEleService and returns what the service
 * returns. Initialisation and deletion call static service methods. The other operations build a
 * new service object for each request and pass the request body when the call takes one.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.frontEle.FrontEleService;

public class FrontEleController extends BaseControl {

    private static Logger log = Logger.getLogger(FrontEleController.class);
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("frontEleConfigInit.json".equals(operation)) {
            new FrontEleService();
            return FrontEleService.frontEleConfigInit();
        } else if ("frontEleConfigList.json".equals(operation)) {
            return new FrontEleService().frontEleConfigList(requestBody);
        } else if ("updateFrontEleConfig.json".equals(operation)) {
            return new FrontEleService().updateFrontEleConfig(requestBody);
        } else if ("triggerHtmlPre.json".equals(operation)) {
            return new FrontEleService().truggerHtmlPre(requestBody);
        } else if ("queryLog.json".equals(operation)) {
            return new FrontEleService().queryLog(requestBody);
        } else if ("rollbackEleConfig.json".equals(operation)) {
            return new FrontEleService().rollbackEleConfig();
        } else if ("eleTaskList.json".equals(operation)) {
            return new FrontEleService().eleTaskList(requestBody);
        } else if("delDelConfig.json".equals(operation)) {
            // Deletion receives the raw id value from the body and then falls through to the null
            // that unknown operations also return.
            FrontEleService.delEleConfig(requestBody.get("id"));
        }
        return null;
    }
}
