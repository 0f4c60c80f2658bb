/*
 * Checks a named plugin's installation status across servers and turns the outcome into a success
 * or failure message. doPost rejects names missing from the display-name map, checkPluginStatus
 * runs the matching ScanForSystemIssues detector, formatCheckResult groups reported problems by
 * server, and any exception goes to handleCheckError for a readable message.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.ui.BaseControl;

/**
 * 插件状态检查控制器
 * 支持根据插件名称检查对应的服务器状态
 */
public class PluginStatusCheckController extends BaseControl {

    // 插件名称映射配置
    private static final Map<String, String> PLUGIN_DISPLAY_NAMES = new HashMap<String, String>() {
        {
            // Keys are the accepted request values and must match the switch cases in
            // checkPluginStatus; values appear only in messages.
            put("LibreOffice", "LibreOffice");
            put("Google-Chrome", "Google Chrome");
            put("Wkhtmltopdf", "wkhtmltopdf");
        }
    };

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) {
        if ("pluginStatusCheck.json".equals(operation)) {
            if (requestBody == null || !requestBody.containsKey("pluginName")) {
                return failed("插件名不能为空");
            }
            // String.valueOf turns a null value into "null", which fails the whitelist check below
            // instead of throwing.
            String pluginName = String.valueOf(requestBody.get("pluginName"));
            if (!PLUGIN_DISPLAY_NAMES.containsKey(pluginName)) {
                return failed("不支持的插件类型: " + pluginName);
            }
            try {
                List<ServerDetInfo> result = checkPluginStatus(pluginName);
                return formatCheckResult(result, pluginName);
            } catch (Exception e) {
                return handleCheckError(e, pluginName);
            }
        }
        return null;
    }

    /**
     * 根据插件类型调用对应的检查方法
     */
    private List<ServerDetInfo> checkPluginStatus(String pluginName) throws Exception {
        switch (pluginName) {
            case "LibreOffice":
                return ScanForSystemIssues.libreofficeDet();
            case "Google-Chrome":
                return ScanForSystemIssues.chromeDet();
            case "Wkhtmltopdf":
                return ScanForSystemIssues.pdfDet();
            // Unreachable from doPost because the whitelist check runs first; if reached,
            // handleCheckError reports this exception's message as-is.
            default:
                throw new IllegalArgumentException("不支持的插件类型");
        }
    }

    /**
     * 格式化检查结果（统一处理逻辑）
     */
    private Object formatCheckResult(List<ServerDetInfo> result, String pluginName) {
        if (result.isEmpty()) {
            return successed(String.format("检测到%s已正确安装", PLUGIN_DISPLAY_NAMES.get(pluginName)));
        }

        // 按服务器分组统计异常
        Map<String, List<ServerDetInfo>> errorsByServer = result.stream()
                .collect(Collectors.groupingBy(ServerDetInfo::getServerName));

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(String.format("检测到%s安装异常：\n", PLUGIN_DISPLAY_NAMES.get(pluginName)));

        // groupingBy collects into a hash map, so servers appear in no fixed order; for example
        // two entries for server A with ip1/m1 and ip2/m2 give the line 服务[A]: ip1(m1), ip2(m2).
        errorsByServer.forEach((serverName, errors) -> {
            String ips = errors.stream()
                    .map(info -> String.format("%s(%s)", info.getIp(), info.getMsg()))
                    .collect(Collectors.joining(", "));
            errorMsg.append(String.format("服务[%s]: %s\n", serverName, ips));
        });

        // trim drops the newline appended after the last server line.
        return failed(errorMsg.toString().trim());
    }

    /**
     * 统一异常处理
     */
    private Object handleCheckError(Exception e, String pluginName) {
        String errorMsg = String.format("检测%s状态时发生错误: %s",
                PLUGIN_DISPLAY_NAMES.get(pluginName),
                e.getMessage());
        // Later checks override the generic message: argument errors show their own text, and
        // runtime errors whose message contains the proxy-connectivity marker get a fixed network
        // hint.
        if (e instanceof IllegalArgumentException) {
            errorMsg = e.getMessage();
        } else if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains("代理连通异常")) {
            errorMsg = "检测过程中出现网络连接问题，请检查服务器连接状态";
        }
        return failed(errorMsg);
    }
}
