/*
 * Dispatches app rename, removal, IP reset and machine user query actions to AppService, passing
 * the raw request body and wrapping the result in an HttpResponse.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.AppService;

public class AppControl extends BaseControl {
    @Override
    public Object doPost(String action, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestbody) {
        // Each branch builds its own AppService, so no service state carries over between calls.
        if ("rc_renameApp.json".equals(action)) {
            return HttpResponse.createInstance(new AppService().rename(requestbody));
        } else if ("rc_removeApp.json".equals(action)) {
            return HttpResponse.createInstance(new AppService().remove(requestbody));
        } else if ("resetIp.json".equals(action)) {
            return HttpResponse.createInstance(new AppService().resetIp(requestbody));
        } else if ("queryMachineUser.json".equals(action)) {
            return HttpResponse.createInstance(new AppService().queryUser(requestbody));
        }
        // Unmatched actions return null instead of a response object.
        return null;
    }
}
