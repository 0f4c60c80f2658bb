/*
 * Probes an Elasticsearch cluster by calling its cluster health endpoint over HTTP and turning the
 * reply into a result. check opens a client and builds a GET with the configured timeouts and
 * optional basic authentication. It then maps the HTTP status and the reported cluster status to
 * healthy or unhealthy, with a message and details. Network and parsing failures are caught and
 * returned as unhealthy results rather than thrown, and every result's response time comes from
 * the base class's createResult.
 */
package weaver.monitor.rule.common.health;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Elasticsearch 深度健康检查器
 * 通过 HTTP API 检测 ES 集群的健康状态
 */
public class ElasticsearchDeepHealthChecker extends BaseDeepHealthChecker {

    /**
     * Host, port, credentials and timeout all come from this config, which is read on every check
     * and never changed here.
     */
    private final ElasticsearchConfig config;

    public ElasticsearchDeepHealthChecker(ElasticsearchConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        // This name is both the key in DeepHealthCheckService results and part of the enabled
        // setting's key, so renaming it changes which setting turns the check off.
        return "Elasticsearch";
    }

    @Override
    public DeepHealthCheckResult check() {
        // The start is stamped before the client is created, so the reported time includes client
        // setup, connection and reading the body.
        long startTime = System.currentTimeMillis();

        // The client and, below, the response are both closed by try-with-resources on every path,
        // including the early returns.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            // 使用集群健康API
            String url = String.format("http://%s:%d/_cluster/health", config.getHost(), config.getPort());

            HttpGet request = new HttpGet(url);
            request.setConfig(createRequestConfig(config.getTimeout()));
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Accept", "application/json");

            // 添加认证头(如果配置了用户名密码)
            if (config.getUsername() != null && !config.getUsername().isEmpty()) {
                String auth = config.getUsername() + ":" + config.getPassword();
                String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes("UTF-8"));
                request.addHeader("Authorization", "Basic " + encodedAuth);
            }

            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();

                // HTTP 200: 集群健康检查API正常响应(不代表集群健康,仅表示ES服务可访问)
                if (statusCode == 200) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JsonNode jsonNode = OBJECT_MAPPER.readTree(responseBody);

                    // 检查集群状态
                    String status = jsonNode.has("status") ? jsonNode.get("status").asText().toLowerCase() : "unknown";
                    String clusterName = jsonNode.has("cluster_name") ? jsonNode.get("cluster_name").asText() : "unknown";

                    Map<String, Object> details = new HashMap<>();
                    details.put("集群状态", status);
                    details.put("集群名称", clusterName);

                    // GREEN: 集群完全健康,所有主分片和副分片可用
                    if ("green".equals(status)) {
                        return createResult(true, startTime, "Elasticsearch 集群健康，状态为GREEN", details);
                    }
                    // YELLOW: 集群警告状态,主分片可用但副分片未分配,服务可用但高可用性受影响
                    else if ("yellow".equals(status)) {
                        // Yellow still counts as healthy, so from a 200 reply only red or an
                        // unrecognised status marks the cluster unhealthy.
                        return createResult(true, startTime, "Elasticsearch 集群状态为YELLOW，高可用性受影响但服务可用", details);
                    }
                    // RED: 集群异常,主分片未分配,数据可能丢失
                    else if ("red".equals(status)) {
                        return createResult(false, startTime, "Elasticsearch 集群状态为RED：主分片未分配，数据可能丢失", details);
                    }
                    // UNKNOWN: 无法确定集群状态
                    else {
                        return createResult(false, startTime,
                                String.format("Elasticsearch 集群状态未知：%s", status),
                                details);
                    }
                }
                // HTTP 401/403: 认证失败
                else if (statusCode == 401 || statusCode == 403) {
                    // 401 and 403 are reported as authentication failures, while other non-200
                    // codes such as 500 get a generic HTTP error; both carry the code in the
                    // details.
                    return createResult(false, startTime,
                            String.format("Elasticsearch 认证失败：HTTP %d", statusCode),
                            createDetails("HTTP状态码", String.valueOf(statusCode)));
                }
                // 其他HTTP错误
                else {
                    return createResult(false, startTime,
                            String.format("Elasticsearch HTTP错误：%d", statusCode),
                            createDetails("HTTP状态码", String.valueOf(statusCode)));
                }
            }
        } catch (ConnectException e) {
            // ConnectException is caught before the general handler so that a refused connection
            // names the target host and port.
            return createResult(false, startTime,
                    String.format("Elasticsearch 连接被拒绝：无法连接到 %s:%d", config.getHost(), config.getPort()),
                    createDetails("错误类型", "连接拒绝"));
        } catch (SocketTimeoutException e) {
            // A read that waits longer than the configured timeout lands here.
            return createResult(false, startTime,
                    "Elasticsearch 连接超时：网络延迟过高或服务无响应",
                    createDetails("错误类型", "连接超时"));
        } catch (Exception e) {
            // Any other failure, including unreadable JSON in a 200 body, ends here with a
            // shortened message from getSimplifiedErrorMessage.
            return createResult(false, startTime,
                    String.format("Elasticsearch 检查异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "未知异常"));
        }
    }

    /**
     * Elasticsearch 配置
     */
    @Data
    @AllArgsConstructor
    public static class ElasticsearchConfig {
        /** ES 主机地址 */
        private String host = "localhost";

        /** ES 端口 (默认 9200 - HTTP接口) */
        private int port = 9200;

        /** 用户名 (可选,用于启用安全认证的集群) */
        private String username = "";

        /** 密码 (可选,用于启用安全认证的集群) */
        private String password = "";

        /** 连接及读取超时时间(ms) */
        private int timeout = 10000;
    }
}
