/*
 * Checks Nacos by posting the configured username and password as a form to its login URL and
 * turning the answer into a DeepHealthCheckResult. The base class supplies the request config,
 * HTTP client, result and detail builders and the error text, so check() only builds the request
 * and picks the outcome. A new client is opened and closed on each call, and the time is measured
 * from before the request is built, so failures also report how long they took.
 */
package weaver.monitor.rule.common.health;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Nacos健康检查器: signs in through the Nacos auth interface; healthy when it answers 200 with
 * an access token.
 */
public class NacosHealthChecker extends BaseDeepHealthChecker {

    /**
     * Milliseconds, passed to createRequestConfig for this checker's requests.
     */
    private static final int TIMEOUT = 5000;

    private final NacosConfig config;

    @Data
    @AllArgsConstructor
    public static class NacosConfig {
        private String host;
        private int port;
        private String username;
        private String password;
    }

    public NacosHealthChecker(NacosConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return "Nacos";
    }

    @Override
    public DeepHealthCheckResult check() {
        long startTime = System.currentTimeMillis();
        String url = String.format("http://%s:%d/nacos/v1/auth/login", config.getHost(), config.getPort());
        HttpPost post = new HttpPost(url);
        post.setConfig(createRequestConfig(TIMEOUT));
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("username", config.getUsername()));
        form.add(new BasicNameValuePair("password", config.getPassword()));
        // Try-with-resources closes the client after each check, whether it ends in a result or an
        // exception.
        try (CloseableHttpClient client = createHttpClient()) {
            // Inside the try because the form entity can throw on its charset; such a failure
            // becomes the catch result below.
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // A missing entity becomes an empty body, so the contains test below needs no null
                // check.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                // Both are needed: a 200 whose body lacks accessToken falls through to the final
                // unhealthy result.
                if (status == 200 && body.contains("accessToken")) {
                    return createResult(true, startTime, "Nacos服务可用，登录成功", createDetails("HTTP状态", String.valueOf(status)));
                }
                // Rejected credentials get their own message, apart from other statuses.
                if (status == 403 || status == 401) {
                    return createResult(false, startTime, "Nacos认证失败", createDetails("HTTP状态", String.valueOf(status)));
                }
                return createResult(false, startTime, "Nacos响应异常: " + status, createDetails("HTTP状态", String.valueOf(status)));
            }
        } catch (Exception e) {
            // Any failure, such as a refused connection or a timeout, becomes an unhealthy result
            // whose details carry the URL instead of a status.
            return createResult(false, startTime, getSimplifiedErrorMessage(e), createDetails("地址", url));
        }
    }
}
