/*
 * Handles nginx POST operations in two groups. editNginxAccessLog.json turns the access log on or
 * off through the config service. The view, test and reload operations first look up the target
 * server by the id in the request body. They then read that server's configuration or run shell
 * commands under its directory. Results come back as plain strings, and a result that contains
 * "fail" becomes a failure response.
 */
package weaver.monitor.rule.common.ui.control.performance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.ui.services.performance.NginxConfigService;

/**
 * Nginx 配置控制器，现在主要用于访问日志的操作
 */
public class NginxConfigControl extends BaseControl {
    /**
     * These operations need a resolved nginx server. An operation outside this list that is not
     * the access-log edit returns null.
     */
    private static final List<String> NGINX_SERVER_OPERATIONS = Arrays.asList("viewNginxConfig.json", "nginxConfigTest.json", "nginxConfigReload.json");
    private final NginxConfigService nginxConfigService = NginxConfigService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Starts empty, so an access-log action other than open or close ends in a success
        // response with an empty string, because "" contains no "fail".
        String result = "";
        if ("editNginxAccessLog.json".equals(operation)) {
            String action = (String) requestBody.get("action");
            if ("open".equals(action)) {
                result = (String) nginxConfigService.open();
            } else if ("close".equals(action)) {
                result = (String) nginxConfigService.close();
            }
            if (result.contains("fail")) {
                //请求失败 返回失败信息
                return failed(result);
            } else {
                return HttpResponse.createInstance(result);
            }
        }
        if (!NGINX_SERVER_OPERATIONS.contains(operation)) {
            return null;
        }
        // These operations act on the nginx server that the request names by its id.
        List<ServerInfo> nginxServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("id"));
        if (nginxServers == null || nginxServers.isEmpty()) {
            return failed("检测不到nginx存在");
        }
        // Only the first server that matches the id is used; any others are ignored.
        ServerInfo nginx = nginxServers.get(0);
        // The config file path and the command paths are built by plain string concatenation onto
        // serverDir.
        String serverDir = nginx.getServerDir();
        if ("viewNginxConfig.json".equals(operation)) {
            result = (String) nginxConfigService.viewNginxConfig(nginx, serverDir + NginxConfigService.NGINX_CONFIG_PATH);
        } else if ("nginxConfigTest.json".equals(operation)) {
            result = ExecShellUtil.execShell(nginx, serverDir + NginxConfigService.NGINX_CONFIG_TEST_CMD, "sh");
            // nginx -t reports a good configuration with "test is successful", as edit() reads it.
            return result != null && result.contains("test is successful") ? HttpResponse.createInstance(result) : failed(result);
        } else if ("nginxConfigReload.json".equals(operation)) {
            // As edit(): reload only a configuration that passes the test.
            result = ExecShellUtil.execShell(nginx, serverDir + NginxConfigService.NGINX_CONFIG_TEST_CMD, "sh");
            if (result == null || !result.contains("test is successful")) {
                return failed(result);
            }
            // Reload runs only after the test above has passed. A blank reload output counts as
            // success and is replaced with a message.
            result = ExecShellUtil.execShell(nginx, serverDir + NginxConfigService.NGINX_RELOAD_CMD, "sh");
            result = StringUtils.isBlank(result) ? "nginx has been reloaded successfully." : result;
        }
        // View and reload results go through the same "fail" substring check as the access-log
        // edit.
        return result.contains("fail") ? failed(result) : HttpResponse.createInstance(result);
    }
}
