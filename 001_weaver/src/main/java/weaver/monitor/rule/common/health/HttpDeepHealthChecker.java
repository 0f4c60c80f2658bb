/*
 * Probes an HTTP endpoint over a plain TCP socket with a hand-written GET request and judges the
 * service by the first response line alone. check() connects, sends, reads that one line and maps
 * it, or the exception raised on the way, to a result through the inherited createResult and
 * createDetails helpers; host, port, path and timeout come from the HttpServiceConfig given to the
 * constructor.
 */
package weaver.monitor.rule.common.health;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 通用HTTP服务健康检查器，基于原始Socket进行HTTP交互。
 */
public class HttpDeepHealthChecker extends BaseDeepHealthChecker {
    private final HttpServiceConfig config;
    private final String serviceName;

    /**
     * HTTP服务配置。
     */
    @Data
    @AllArgsConstructor
    public static class HttpServiceConfig {
        private String host = "localhost";
        private int port = 80;
        private String path = "/";
        private int timeout = 5000;
    }

    public HttpDeepHealthChecker(String serviceName, HttpServiceConfig config) {
        this.serviceName = serviceName;
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public DeepHealthCheckResult check() {
        final long startTime = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // 使用原始Socket手动发送HTTP请求，校验服务有效性
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getTimeout());
            // The same timeout bounds both the connect above and each blocking read below, so with
            // 5000 a check can wait about 5 s to connect and about 5 s more for the status line.
            socket.setSoTimeout(config.getTimeout());

            // Connection: close asks the server to end the connection after its response; the Host
            // header carries only the host name, not the port.
            String request = String.format("GET %s HTTP/1.1\r\nHost: %s\r\nConnection: close\r\n\r\n",
                                           config.getPath(), config.getHost());
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes());
            out.flush();

            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String firstLine = reader.readLine();

            if (firstLine == null) {
                return createResult(false, startTime, "服务无响应：可能未启动或配置错误", createDetails("错误类型", "无响应"));
            } else if (firstLine.contains("200") || firstLine.contains("301") || firstLine.contains("302")) {
                return createResult(true, startTime, "HTTP服务可用，响应正常", createDetails("HTTP状态", firstLine));
            } else if (firstLine.contains("404")) {
                return createResult(false, startTime, "服务运行但页面未找到", createDetails("HTTP状态", firstLine));
            } else {
                return createResult(false, startTime, String.format("HTTP响应异常: %s", firstLine), createDetails("原始响应", firstLine));
            }
        } catch (ConnectException e) {
            return createResult(false, startTime, String.format("连接被拒绝：无法连接到 %s:%d", config.getHost(), config.getPort()), createDetails("错误类型", "连接拒绝"));
        } catch (SocketTimeoutException e) {
            return createResult(false, startTime, "连接超时：网络延迟过高或服务无响应", createDetails("错误类型", "连接超时"));
        } catch (Exception e) {
            // Any other failure lands here, for instance an unresolvable host name, which
            // Socket.connect raises as an UnknownHostException.
            return createResult(false, startTime, String.format("网络通信异常：%s", getSimplifiedErrorMessage(e)), createDetails("错误类型", "IO异常"));
        }
    }
}
