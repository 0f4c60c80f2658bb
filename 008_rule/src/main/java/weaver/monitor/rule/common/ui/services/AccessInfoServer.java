/*
 * Builds a GET request to the monitored application's access-info operation by appending each
 * non-null request parameter, URL-encoded as UTF-8, to a fixed path and query. It sends the
 * request through the shared AppHttpClient and returns the trimmed answer. One lazily created
 * instance serves all callers.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;

/**
 * Access information of the monitored application, asked from the application's own monitor page
 * (op getAccessInfo); the request parameters are passed on.
 */
public class AccessInfoServer {

    private static final Logger logger = Logger.getLogger(AccessInfoServer.class);

    private static final String ACCESS_INFO_URL = "/join/monitorXOperation.jsp?op=getAccessInfo&dataType=obj";

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * class initialization makes that creation thread-safe.
     */
    private static class Holder {
        private static final AccessInfoServer INSTANCE = new AccessInfoServer();
    }

    public static AccessInfoServer getInstance() {
        return Holder.INSTANCE;
    }

    private AccessInfoServer() {
    }

    /**
     * The application's answer (trimmed), or null when it does not answer.
     */
    public Object getAccessInfo(Map<String, Object> requestParam) {
        StringBuilder url = new StringBuilder(ACCESS_INFO_URL);
        if (requestParam != null) {
            for (Map.Entry<String, Object> entry : requestParam.entrySet()) {
                // Null values are skipped, so no key=null pair is sent; for example {a=1, b=null}
                // adds only &a=1.
                if (entry.getValue() == null) {
                    continue;
                }
                try {
                    url.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform supports, so this branch only logs
                    // the entry and lets the loop go on.
                    logger.error("encode " + entry.getKey(), e);
                }
            }
        }
        // The string is a path with a query starting at /join, not a full URL.
        String resp = AppHttpClient.getInstance().httpGet(url.toString());
        // A null answer stays null; any other answer loses its surrounding whitespace.
        return resp == null ? null : resp.trim();
    }
}
