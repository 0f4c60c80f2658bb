/*
 * Routes three interface-log query operations, matched by exact name, to a new
 * InterfaceLogService. Each call passes the whole request body, and the result is wrapped in an
 * HttpResponse. Any other operation name returns null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InterfaceLogService;

/**
 * 接口日志
 */
public class InterfaceLogControl extends BaseControl {
    /**
     * Each call creates a fresh service instance, so no state is kept between requests in this
     * controller.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("ECOLOGY_URL_LOG_CA.json".equals(operation)) {
            return HttpResponse.createInstance(new InterfaceLogService().ecology_url_log_ca(requestBody));
        } else if ("ECOLOGY_URL_LOG_CA_MONTH.json".equals(operation)) {
            return HttpResponse.createInstance(new InterfaceLogService().ecology_url_log_ca_month(requestBody));
        } else if ("ECOLOGY_URL_LOG_CA_MONTH_SUM.json".equals(operation)) {
            return HttpResponse.createInstance(new InterfaceLogService().ecology_url_log_ca_month_sum(requestBody));
        }
        return null;
    }


}
