/*
 * Holds configuration key strings, not values: each constant names a property (Nacos-managed per
 * the class comment) under which a host, port, path, switch or URL is looked up for middleware
 * such as Elasticsearch, Kafka, Redis, MongoDB, RabbitMQ and ZooKeeper. The datasource URL key is
 * written with regular-expression wildcards rather than as a literal key, so it reads as a pattern
 * over any datasource URL property.
 */
package weaver.monitor.rule.common.ui.imservice.common.constant;

/**
 * Nacos 配置常量
 *
 */
public class PropConstant {
    /**
     * es服务地址
     */
    public static final String ELASTIC_HOST = "weaver.common.esearch.client.elasticsearch.hosts";

    /**
     * kafka 服务地址
     */
    public static final String KAFKA_HOST = "spring.kafka.bootstrap-servers";

    /**
     * 缓存配置 redis 部署方式
     */
    public static final String WEAVRE_REDIS_DEPLOY = "weaver.cache.layering-cache.redis.deploy";

    /**
     * 缓存配置 redis 集群地址
     */
    public static final String WEAVRE_REDIS_CLUSTER = "weaver.cache.layering-cache.redis.cluster";

    /**
     * 缓存配置 redis 地址
     */
    public static final String REDIS_CACHE_HOST = "weaver.cache.layering-cache.redis.host";

    /**
     * 缓存配置 redis 连接端口
     */
    public static final String REDIS_CACHE_PORT = "weaver.cache.layering-cache.redis.port";

    /**
     * Mongodb 地址
     */
    public static final String MONGODB_HOST = "spring.data.mongodb.host";

    /**
     * Mongodb 端口
     */
    public static final String MONGODB_PORT = "spring.data.mongodb.port";

    /**
     * rabbitmq 地址
     */
    public static final String RABBITMQ_HOST = "spring.rabbitmq.host";

    /**
     * rabbitmq 端口
     */
    public static final String RABBITMQ_PORT = "spring.rabbitmq.port";

    /**
     * zookeeper
     */
    public static final String ZOOKEEPER_HOST = "fs.zookeeperUrl";
    /**
     * cas 客户端开关
     */
    public static final String WEAVER_CAS_CLIENT_ENABLE = "weaver.cas.client.enable";
    /**
     * feign hystrix
     */
    public static final String FEIGN_HYSTRIX_ENABLED = "feign.hystrix.enabled";
    /**
     * 数据库连接
     */
    public static final String DATASOURCE_URL = ".*.datasource.*.url";
    /**
     * nfs 挂载路径
     */
    public static final String NFS_LOCAL_PATH = "local.rootPath";

    /**
     * Host key for the performance Elasticsearch server; paired with the port key below and kept
     * separate from the general ELASTIC_HOST key.
     */
    public static final String FRONT_ES_HOST="weaver.performance.es.server.ip";
    public static final String FRONT_ES_PORT="weaver.performance.es.server.port";
    /**
     * Host and port keys for the architecture Elasticsearch server, following the same ip/port
     * split as the performance pair.
     */
    public static final String ARCH_ES_HOST="weaver.architecture.es.server.ip";
    public static final String ARCH_ES_PORT="weaver.architecture.es.server.port";

}
