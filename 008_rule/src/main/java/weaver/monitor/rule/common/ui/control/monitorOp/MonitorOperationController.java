/*
 * Handles one POST operation, getMonitorOperationLogs.json, by passing the request body to the
 * operation-log service and wrapping what it returns in an HttpResponse.
 */
package weaver.monitor.rule.common.ui.control.monitorOp;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.monitorOp.MonitorOperationLogService;

public class MonitorOperationController extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
        Map<String, Object> requestBody) {

        if (operation.equals("getMonitorOperationLogs.json")) {
            return HttpResponse
                .createInstance(MonitorOperationLogService.getInstance().getMonitorOperationLogs(requestBody));
        }
        // Any other operation name returns null instead of an error response.
        return null;
    }

}
