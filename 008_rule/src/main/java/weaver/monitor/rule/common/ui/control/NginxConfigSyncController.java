/*
 * Checks the deployment and the request, then hands the Nginx configuration text to
 * NginxConfigSynchronizer.syncNginxConfig. It answers with a JSON object holding a code and a
 * message, built by this class's own helpers.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.NginxConfigSynchronizer;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * nginx 配置同步入口,
 * 用于接收nginx配置文件的内容并同步
 */
public class NginxConfigSyncController extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("syncNginxStaticFiles.json".equals(operation)) {

            // k8s 容器环境下不允许自动修改 nginx 配置
            if(ContainerUtil.isContainerDeploy()) {
                return failed("k8s 环境下 Nginx 配置无法自动修改，必须手动修改");
            }

            try {
                if(requestBody == null || !requestBody.containsKey("nginxConfig")) {
                    return failed("nginx 配置内容不能为空");
                }

                String nginxConfig = String.valueOf(requestBody.get("nginxConfig"));
                // isBlank also rejects text made only of whitespace, such as "  ".
                if(StringUtils.isBlank(nginxConfig)) {
                    return failed("nginx 配置内容不能为空");
                }

                NginxConfigSynchronizer.syncNginxConfig(nginxConfig);

                return successed("nginx 配置同步成功");
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "nginx 配置同步失败");

                return failed("nginx 配置同步失败: " + e.getMessage());
            }

        }

        return null;
    }

    /**
     * Success replies carry code 200 with the given message.
     */
    private JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("code", 200);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * Failure replies carry code 0, with the reason as the message.
     */
    private JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("code", 0);
        resObj.put("message", message);
        return resObj;
    }
}
