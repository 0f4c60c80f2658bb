/*
 * Answers the Nginx access monitor view by passing the body's startTime and endTime as text to
 * getURICountMap and wrapping the result in HttpResponse; any other operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.nginx.AccessLogMonitorService;
import weaver.monitor.rule.common.ui.BaseControl;

public class NginxAccessMonitorControl extends BaseControl {
    private static Logger log = Logger.getLogger(NginxAccessMonitorControl.class);
    private static AccessLogMonitorService accessLogMonitorService = new AccessLogMonitorService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody){
        if ("nginxAccessMonitor.json".equals(operation)){
            // A missing startTime or endTime key makes toString throw NullPointerException. The
            // values are passed on without parsing.
            String startTime = requestBody.get("startTime").toString();
            String endTime = requestBody.get("endTime").toString();
            return HttpResponse.createInstance(accessLogMonitorService.getURICountMap(startTime,endTime));
        }
        return null;
    }
}
