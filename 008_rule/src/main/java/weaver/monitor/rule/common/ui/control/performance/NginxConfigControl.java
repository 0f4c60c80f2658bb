package weaver.monitor.rule.common.ui.control.performance;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.performance.NginxConfigService;

/**
 * Nginx 配置控制器，现在主要用于访问日志的操作
 */
public class NginxConfigControl extends BaseControl {
    private final NginxConfigService nginxConfigService = NginxConfigService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        String result = "";
        // result starts as "", so an action other than open or close gives an empty successful
        // response instead of a failure.
        if ("editNginxAccessLog.json".equals(operation)) {
            String action = (String) requestBody.get("action");
            if ("open".equals(action)) {
                result = (String) nginxConfigService.open();
            } else if ("close".equals(action)) {
                result = (String) nginxConfigService.close();
            }
            // Failure is detected only by the text "fail" appearing anywhere in the service's
            // returned string.
            if (result.contains("fail")) {
                //请求失败 返回失败信息
                return failed(result);
            } else {
                return HttpResponse.createInstance(result);
            }
        } else if ("viewNginxConfig.json".equals(operation)) {
        } else if ("nginxConfigTest.json".equals(operation)) {
        } else if ("nginxConfigReload.json".equals(operation)) {
        }

        return null;

    }
}
