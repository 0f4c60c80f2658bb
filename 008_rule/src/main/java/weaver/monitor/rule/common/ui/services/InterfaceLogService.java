/*
 * Asks the monitored application's operation page for an interface-log statistic and hands back
 * its reply. Each public method only picks an op name and passes the request map on to ask. ask
 * turns every non-null entry into a URL-encoded query parameter, sends a GET through the shared
 * AppHttpClient, and parses the trimmed reply as JSON, falling back to the plain text. No state is
 * kept between calls.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;

/**
 * 接口日志：接口调用日志的统计（总计、按月、按月汇总），像 AccessInfoServer 一样向被监控应用的
 * 监控页（/join/monitorXOperation.jsp，op 为统计名）询问，请求参数原样带上。
 */
public class InterfaceLogService {

    private static final Logger logger = Logger.getLogger(InterfaceLogService.class);

    private static final String OPERATION_URL = "/join/monitorXOperation.jsp?dataType=obj&op=";

    public Object ecology_url_log_ca(Map<String, Object> requestBody) {
        return ask("ECOLOGY_URL_LOG_CA", requestBody);
    }

    public Object ecology_url_log_ca_month(Map<String, Object> requestBody) {
        return ask("ECOLOGY_URL_LOG_CA_MONTH", requestBody);
    }

    public Object ecology_url_log_ca_month_sum(Map<String, Object> requestBody) {
        return ask("ECOLOGY_URL_LOG_CA_MONTH_SUM", requestBody);
    }

    /** the application's answer, as JSON when it is JSON; null when it does not answer */
    private Object ask(String op, Map<String, Object> requestBody) {
        // The op name comes first and each request entry follows as "&key=value"; for example
        // {"a":"x y"} adds "&a=x+y", because URLEncoder encodes a space as "+".
        StringBuilder url = new StringBuilder(OPERATION_URL).append(op);
        if (requestBody != null) {
            for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
                // An entry whose value is null is left out of the URL entirely rather than being
                // sent as the text "null".
                if (entry.getValue() == null) {
                    continue;
                }
                try {
                    url.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // An entry that can't be encoded is only logged and dropped, and the request
                    // is still sent without it.
                    logger.error("encode " + entry.getKey(), e);
                }
            }
        }
        String resp = AppHttpClient.getInstance().httpGet(url.toString());
        if (resp == null) {
            return null;
        }
        resp = resp.trim();
        try {
            // A JSON reply becomes a fastjson object, array or scalar; any reply that does not
            // parse is returned as the trimmed text.
            return JSON.parse(resp);
        } catch (Exception e) {
            return resp;
        }
    }
}
