/*
 * Splits a full URL into a base address and query parameters, then sends them through
 * ActionBase.doGetSecurity and returns its response text.
 */
package weaver.monitor.robot.e10.e10connect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.e10.action.ActionBase;

public class RetrieveData {
    public static String doMonitorXOperationHttp(String serverUrl) {
        String paramstring = serverUrl.contains("?") ?
                serverUrl.substring(serverUrl.indexOf("?") + 1) : "";
        serverUrl = serverUrl.contains("?") ?
                serverUrl.substring(0, serverUrl.indexOf("?")) : serverUrl;
        // Splitting an empty query gives one empty item, so the size check always passes. Items
        // without "=" are dropped, "a=b=c" gives key a with value "b=c", no decoding is done, and
        // a repeated key keeps its last value.
        List<String> params = Arrays.asList(paramstring.split("&"));
        Map<String, Object> requestParam = new HashMap<>();
        if (params.size() > 0) {
            params.forEach(item -> {
                int i = item.indexOf("=");
                if (i != -1) {
                    requestParam.put(item.substring(0, i), item.substring(i + 1));
                }
            });
        }
        return ActionBase.doGetSecurity(serverUrl, requestParam);
    }
}
