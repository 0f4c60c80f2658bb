package weaver.monitor.es;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.ELKServerEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Clients of the log platform's Elasticsearch (the E10_ELK server named elasticsearch). Clients are
 * handed out and taken back for reuse; at most MAX_IDLE idle clients are kept, others are closed.
 */
public class ElasticSearchPoolUtil {

    private static final Logger logger = Logger.getLogger(ElasticSearchPoolUtil.class);

    private static final int MAX_IDLE = 10;

    private static final BlockingQueue<RestHighLevelClient> IDLE = new LinkedBlockingQueue<>(MAX_IDLE);

    /** The address the pooled clients were made for, so a moved server gets fresh clients. */
    private static volatile HttpHost pooledHost;

    private ElasticSearchPoolUtil() {
    }

    private static HttpHost currentHost() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType(InstallConstant.E10_ELK);
        for (ServerInfo server : servers) {
            if (ELKServerEnum.ELASTICSEARCH.getServerName().equals(server.getServerName()) && server.getMachineInfo() != null) {
                int port = ELKServerEnum.ELASTICSEARCH.getServerPort();
                if (server.getServerport() != null && server.getServerport().trim().matches("\\d+")) {
                    port = Integer.parseInt(server.getServerport().trim());
                }
                return new HttpHost(server.getMachineInfo().getIp(), port, "http");
            }
        }
        throw new IllegalStateException("未找到日志平台的elasticsearch服务");
    }

    /** A client of the current Elasticsearch; give it back with returnClient. */
    public static synchronized RestHighLevelClient getClient() {
        HttpHost host = currentHost();
        if (!host.equals(pooledHost)) {
            RestHighLevelClient stale;
            while ((stale = IDLE.poll()) != null) {
                close(stale);
            }
            pooledHost = host;
        }
        RestHighLevelClient client = IDLE.poll();
        return client != null ? client : new RestHighLevelClient(RestClient.builder(host));
    }

    /** Takes a client back; null is ignored. */
    public static void returnClient(RestHighLevelClient client) {
        if (client != null && !IDLE.offer(client)) {
            close(client);
        }
    }

    private static void close(RestHighLevelClient client) {
        try {
            client.close();
        } catch (IOException e) {
            logger.warn("close elasticsearch client failed: {}", e.getMessage());
        }
    }
}
