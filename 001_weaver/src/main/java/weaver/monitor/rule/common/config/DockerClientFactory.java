/*
 * Builds docker-java clients that talk to the local Docker daemon through its Unix socket, but
 * only when ContainerUtil reports a container deployment.
 */
package weaver.monitor.rule.common.config;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient;
import com.github.dockerjava.transport.DockerHttpClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Docker客户端工厂类
 */
public class DockerClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(DockerClientFactory.class);
    
    /**
     * 存储Docker客户端组，key为标识，value为客户端实例
     */
    private final Map<String, DockerClient> clientGroup = new HashMap<>();

    /**
     * 获取Docker客户端的静态方法
     * 
     * @return DockerClient实例，非容器化部署时返回null
     */
    public static DockerClient get() {
        // 检查当前是否为容器化部署
        if (!ContainerUtil.isContainerDeploy()) {
            // Outside container deployments callers receive null rather than an exception, so they
            // must check the result before use.
            return null;
        }
        
        // A new client with its own HTTP connection pool is built on every call. The pool allows
        // up to 100 connections, waits 30 s to connect and 45 s for a response.
        try {
            DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder()
                    .withDockerHost("unix:///var/run/docker.sock")
                    .build();

            DockerHttpClient httpClient = new ApacheDockerHttpClient.Builder()
                    .dockerHost(config.getDockerHost())
                    .maxConnections(100)
                    .connectionTimeout(Duration.ofSeconds(30))
                    .responseTimeout(Duration.ofSeconds(45))
                    .build();

            return DockerClientBuilder.getInstance(config)
                    .withDockerHttpClient(httpClient)
                    .build();
        } catch (Exception e) {
            // Build failures are logged and rethrown unchecked, with the original exception as the
            // cause.
            LoggerUtil.writeErrorLog(e,"Failed to create Docker client");
            throw new RuntimeException("无法创建Docker客户端", e);
        }
    }


}
