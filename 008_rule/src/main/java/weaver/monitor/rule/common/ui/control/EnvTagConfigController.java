/*
 * Serves two JSON operations for the environment tag setting: a query that returns the aggregate
 * from EnvTagConfigService, and a save that turns loose request-body values into an
 * EnvTagConfigPayload, stores it, writes a change-log entry and returns the stored config with
 * templates and the current server. Both operations turn EnvTagValidationException into a failure
 * message carrying its text, and log any other exception before returning a generic failure.
 */
package weaver.monitor.rule.common.ui.control;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.envtag.EnvTagConfigPayload;
import weaver.monitor.rule.common.envtag.EnvTagConfigService;
import weaver.monitor.rule.common.envtag.EnvTagSaveResult;
import weaver.monitor.rule.common.envtag.EnvTagTemplateProvider;
import weaver.monitor.rule.common.envtag.EnvTagValidationException;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.operationLog.entity.OperationType;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.ResponseUtil;

/**
 * 环境标签配置接口
 */
public class EnvTagConfigController extends BaseControl {

    /**
     * One service per controller instance; a single save calls saveConfig, diffToJson and
     * resolveCurrentServer on it.
     */
    private final EnvTagConfigService envTagConfigService = new EnvTagConfigService();

    public Object doPost(String operation, HttpServletRequest request, Map<String, Object> requestBody)
            throws URISyntaxException {
        if ("env-tag-query.json".equals(operation)) {
            try {
                return HttpResponse.createInstance(envTagConfigService.queryAggregate());
            } catch (EnvTagValidationException e) {
                return ResponseUtil.failMessage(e.getMessage());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "查询环境标签配置失败");
                return ResponseUtil.failMessage("查询环境标签配置失败，请查看日志");
            }
        }

        if ("env-tag-save.json".equals(operation)) {
            // 解析请求参数
            Boolean enabled = parseNullableBoolean(requestBody.get("enabled"));
            String displayName = parseNullableString(requestBody.get("displayName"));
            String code = parseNullableString(requestBody.get("code"));
            String color = parseNullableString(requestBody.get("color"));
            String host = parseNullableString(requestBody.get("host"));

            // Text fields arrive trimmed, and absent ones become empty strings, while enabled
            // stays null when absent or blank, so the payload can tell a missing flag from false.
            EnvTagConfigPayload payload = EnvTagConfigPayload.builder()
                    .enabled(enabled)
                    .displayName(displayName)
                    .code(code)
                    .color(color)
                    .host(host)
                    .build();

            try {
                EnvTagSaveResult result = envTagConfigService.saveConfig(payload);
                // The log entry is written only after saveConfig returns, so a rejected save
                // leaves no entry; a failure while logging is swallowed inside recordOperationLog
                // and does not change the response.
                recordOperationLog(request, result);
                // LinkedHashMap keeps the response keys in the order config, lastModified,
                // templates, currentServer.
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("config", result.getAfter().toMap());
                response.put("lastModified", result.getLastModified());
                response.put("templates", EnvTagTemplateProvider.list());
                response.put("currentServer", envTagConfigService.resolveCurrentServer());
                return HttpResponse.createInstance(response);
            } catch (EnvTagValidationException e) {
                return ResponseUtil.failMessage(e.getMessage());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "保存环境标签配置失败");
                return ResponseUtil.failMessage("保存环境标签配置失败，请查看日志");
            }
        }

        return null;
    }

    private void recordOperationLog(HttpServletRequest request, EnvTagSaveResult result) {
        try {
            // A non-blank x-forwarded-for header is stored in full as the IP; otherwise the
            // socket's remote address is used.
            String ip = request.getHeader("x-forwarded-for");
            if (StringUtils.isBlank(ip)) {
                ip = request.getRemoteAddr();
            }
            // The operator comes from the Spring Security context of the current thread, or is
            // "unknown" when no authentication is set.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            String operator = authentication != null ? authentication.getName() : "unknown";
            // The log body is the before/after difference rendered as JSON by the service.
            String introduce = envTagConfigService.diffToJson(result.getBefore(), result.getAfter());
            OperationLog log = new OperationLog(
                    OperationType.Modified.getType(),
                    ip,
                    "envTagConfigSave",
                    "保存环境标签配置",
                    introduce,
                    operator
            );
            OperationLogUtil.getInstance().addLog(log);
        } catch (Exception e) {
            // The error is only written to the error log, so a config that was saved is still
            // reported as saved.
            LoggerUtil.writeErrorLog(e, "记录环境标签配置操作日志失败");
        }
    }

    /**
     * Maps a request value to a three-state flag: null or a blank string gives null, a Boolean is
     * returned as is, and anything else goes through Boolean.parseBoolean on its text, so "TRUE"
     * gives true while "yes" or the number 1 gives false.
     */
    private Boolean parseNullableBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            return Boolean.parseBoolean(text);
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Never returns null: null becomes an empty string, and any other value becomes its trimmed
     * String.valueOf text, e.g. "  dev " gives "dev".
     */
    private String parseNullableString(Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "" : text;
    }
}
