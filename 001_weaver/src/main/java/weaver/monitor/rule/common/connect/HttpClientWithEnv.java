package weaver.monitor.rule.common.connect;

import java.util.List;

import weaver.monitor.k8s.BaseTools;

/**
 * HTTP calls made from inside a service's pod (Kubernetes deploy), so addresses such as
 * 127.0.0.1:&lt;container port&gt; reach the service itself. The pod is the machine name of the
 * service's MachineInfo; the call runs curl in it through kubectl exec.
 */
public class HttpClientWithEnv extends BaseTools {

    private static final HttpClientWithEnv INSTANCE = new HttpClientWithEnv();

    private HttpClientWithEnv() {
    }

    /**
     * Status code and body of a call; code -1 when no answer came.
     */
    public static class HttpResponse {
        private final int code;
        private final String content;

        public HttpResponse(int code, String content) {
            this.code = code;
            this.content = content;
        }

        public int getCode() {
            return code;
        }

        public String getContent() {
            return content;
        }

        public boolean isOk() {
            return code == 200;
        }
    }

    /**
     * POSTs the JSON body to url from inside the pod.
     */
    public static HttpResponse post(String url, String podName, String jsonBody, int timeoutMillis) {
        int seconds = Math.max(1, (timeoutMillis + 999) / 1000);
        String cmd = "curl -s -X POST -H 'Content-Type: application/json' --max-time " + seconds
                + " -w '\\n%{http_code}' -d " + quote(jsonBody) + " " + quote(url);
        List<String> lines = INSTANCE.doCommandGetLinesInPod(cmd, podName, timeoutMillis + 10000L);
        if (lines.isEmpty()) {
            return new HttpResponse(-1, "");
        }
        int code;
        try {
            code = Integer.parseInt(lines.get(lines.size() - 1).trim());
        } catch (NumberFormatException e) {
            return new HttpResponse(-1, String.join("\n", lines));
        }
        return new HttpResponse(code == 0 ? -1 : code, String.join("\n", lines.subList(0, lines.size() - 1)));
    }

    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
}
