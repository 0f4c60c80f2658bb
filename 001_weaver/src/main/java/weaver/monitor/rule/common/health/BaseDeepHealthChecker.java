/*
 * Gives concrete health checkers shared helpers for building results and for talking over HTTP,
 * leaving check and getServiceName to subclasses. A subclass records a start time and probes its
 * service. It then passes that time to createResult, which measures the elapsed milliseconds and
 * tags the result with the subclass's service name. createDetails and getSimplifiedErrorMessage
 * supply the details map and the message text.
 */
package weaver.monitor.rule.common.health;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import weaver.monitor.log.Logger;

/**
 * 深度健康检查器抽象基类
 * 提供 HTTP 工具和工具方法
 */
public abstract class BaseDeepHealthChecker implements DeepHealthChecker {

    protected static final Logger log = Logger.getLogger(BaseDeepHealthChecker.class);
    /**
     * One mapper is shared by every subclass instance and thread; in this code it is used only to
     * read JSON trees.
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 创建检查结果(计算响应时间)
     *
     * @param isHealthy 是否健康
     * @param startTime 开始时间
     * @param message 消息
     * @param details 详情
     * @return 检查结果
     */
    protected DeepHealthCheckResult createResult(boolean isHealthy, long startTime, String message, Map<String, Object> details) {
        // Elapsed time runs from the caller's start stamp to now, so a caller that stamps before
        // opening its client also counts client setup and connection time.
        long responseTime = System.currentTimeMillis() - startTime;
        return new DeepHealthCheckResult(getServiceName(), isHealthy, responseTime, message, details);
    }

    /**
     * 创建详情Map
     *
     * @param keyValues 键值对数组
     * @return Map
     */
    protected Map<String, Object> createDetails(String... keyValues) {
        Map<String, Object> details = new HashMap<>();
        // Arguments are read as key, value pairs, and an odd trailing key is dropped, so ("a",
        // "1", "b") yields {a=1}.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i + 1 < keyValues.length) {
                details.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return details;
    }

    /**
     * 获取简化的错误消息
     *
     * @param e 异常
     * @return 简化消息
     */
    protected String getSimplifiedErrorMessage(Exception e) {
        // A null message falls back to the exception's simple class name. A message that matches
        // none of the phrases below is cut to 50 characters plus "...", so an 80-character message
        // becomes 53.
        String errorMsg = e.getMessage();
        if (errorMsg == null) {
            return e.getClass().getSimpleName();
        }

        // 简化常见错误消息
        String lowerError = errorMsg.toLowerCase();
        // Matching is case-insensitive, and order matters: the specific "connection timeout"
        // phrase is tested before the generic "timeout" so that it gets its own message.
        if (lowerError.contains("connection refused")) {
            return "连接被拒绝";
        }
        if (lowerError.contains("connection timeout")) {
            return "连接超时";
        }
        if (lowerError.contains("unknown host")) {
            return "未知主机";
        }
        if (lowerError.contains("authentication")) {
            return "认证失败";
        }
        if (lowerError.contains("timeout")) {
            return "操作超时";
        }

        // 如果消息过长,截取前50个字符
        return errorMsg.length() > 50 ? errorMsg.substring(0, 50) + "..." : errorMsg;
    }

    /**
     * 创建HTTP客户端
     *
     * @return HTTP客户端
     */
    protected CloseableHttpClient createHttpClient() {
        // Each call builds a new client that the caller owns and must close, as the Elasticsearch
        // checker does with try-with-resources.
        return HttpClients.createDefault();
    }

    /**
     * 创建请求配置
     *
     * @param timeout 超时时间(ms)
     * @return 请求配置
     */
    protected RequestConfig createRequestConfig(int timeout) {
        // The same millisecond value applies separately to connecting and to each wait for data;
        // the timeout for leasing a pooled connection keeps its default.
        return RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
    }
}
