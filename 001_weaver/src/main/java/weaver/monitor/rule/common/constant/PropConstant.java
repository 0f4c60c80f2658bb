/*
 * Lists property file names and the configuration keys used with them, covering Elasticsearch,
 * Kafka, Redis, RabbitMQ, MongoDB, ZooKeeper, datasources and a few service switches. Almost every
 * member is a literal dotted key. DATASOURCE_URL and ENV_DOMAIN are regular expressions written as
 * Java strings, and WEAVRE_REDIS_SENTINEL_MASTER is the plain value master rather than a key. The
 * keys are exact text, so changing one character in any of them names a different property.
 * Several systems appear under more than one key family, such as Redis under redis.*, the
 * layering-cache keys and the CAS keys.
 */
package weaver.monitor.rule.common.constant;

/**
 * DATASOURCE_URL unescapes to .*\.datasource.*\.url, so with String.matches a whole key such as
 * spring.datasource.druid.url is accepted, but one with text after the final .url is not.
 * ENV_DOMAIN unescapes to env\.weaver\.dataMap\[([^\]]+)\]: for env.weaver.dataMap[test] group 1
 * is test, and empty brackets fail because the group needs at least one character other than a
 * closing bracket. REDIS_CACHE_DEPLOY, weaver.cache.redis, is a prefix of the sentinel key
 * weaver.cache.redis.sentinel.nodes, so a startsWith test on it also catches that key.
 */
public class PropConstant {
    /**
     * 环境属性对应文件名
     */
    public static final String ENV_PROP = "weaver-env.properties";

    /**
     * 环境配置前缀
     */
    public static final String ENV_PREFIX = "env.";

    /**
     * 建模Elastic地址配置
     */
    public static final String ELASTIC_HOST = "weaver.common.esearch.client.elasticsearch.hosts";
    /**
     * 建模Elastic帐号
     */
    public static final String ELASTIC_ACCOUNT = "weaver.common.esearch.client.elasticsearch.account";
    /**
     * 建模Elastic密码
     */
    public static final String ELASTIC_PASSWORD = "weaver.common.esearch.client.elasticsearch.password";
    /**
     * 系统Elastic地址
     */
    public static final String SPRING_ELASTIC_URI = "spring.elasticsearch.rest.uris";
    /**
     * 系统Elastic帐号
     */
    public static final String SPRING_ELASTIC_USERNAME = "spring.elasticsearch.rest.username";
    /**
     * 系统Elastic密码
     */
    public static final String SPRING_ELASTIC_PASSWORD = "spring.elasticsearch.rest.password";

    /**
     * 消息队列地址
     */
    public static final String KAFKA_HOST = "spring.kafka.bootstrap-servers";

    /**
     * 缓存redis地址
     */
    public static final String REDIS_CACHE_HOST = "weaver.cache.layering-cache.redis.host";
    /**
     * 缓存redis端口
     */
    public static final String REDIS_CACHE_PORT = "weaver.cache.layering-cache.redis.port";
    /**
     * 缓存redis部署方式
     */
    public static final String REDIS_CACHE_DEPLOY = "weaver.cache.redis";
    /**
     * redis地址
     */
    public static final String REDIS_HOST = "redis.host";
    /**
     * redis端口
     */
    public static final String REDIS_PORT = "redis.port";
    /**
     * redis部署方式
     */
    public static final String REDIS_DEPLOY = "redis.deploy";
    /**
     * redis集群节点
     */
    public static final String REDIS_CLUSTER_NODES = "redis.cluster.nodes";
    /**
     * weaver-cache.properties
     */
    public static final String WEAVER_CACHE_PROPERTIES = "weaver-cache.properties";

    /**
     * weaver-intunifyauth-backserver-service.properties配置文件
     */
    public static final String WEAVER_INTUNIFYAUTH_BACKSERVER_SERVICE_PROPERTIES = "weaver-intunifyauth-backserver-service.properties";
    /**
     * weaver-intunifyauth-backserver-service.properties redis配置
     */
    public static final String CAS_TICKET_REGISTRY_REDIS_HOST = "cas.ticket.registry.redis.host";
    /**
     * Port key in the same group as the host key above. All three keys in this group share the
     * cas.ticket.registry.redis prefix and are distinct from the layering-cache Redis keys, so
     * Redis settings for this service live under different names from the cache ones.
     */
    public static final String CAS_TICKET_REGISTRY_REDIS_PORT = "cas.ticket.registry.redis.port";
    /**
     * The layering-cache counterpart is WEAVRE_REDIS_PASSWORD, a different key, so the two
     * passwords are separate properties.
     */
    public static final String CAS_TICKET_REGISTRY_REDIS_PASSWORD = "cas.ticket.registry.redis.password";
    /**
     * redis-部署方式
     */
    public static final String WEAVRE_REDIS_DEPLOY = "weaver.cache.layering-cache.redis.deploy";
    /**
     * redis-集群配置
     */
    public static final String WEAVRE_REDIS_CLUSTER = "weaver.cache.layering-cache.redis.cluster";
    /**
     * redis-密码
     */
    public static final String WEAVRE_REDIS_PASSWORD = "weaver.cache.layering-cache.redis.password";

    /**
     * redis-哨兵地址
     */
    public static final String WEAVRE_REDIS_SENTINEL = "weaver.cache.redis.sentinel.nodes";

    /**
     * redis-哨兵model名
     */
    public static final String WEAVRE_REDIS_SENTINEL_MASTER = "master";

    /**
     * 消息队列rabbitmq地址
     */
    public static final String RABBITMQ_HOST = "spring.rabbitmq.host";
    /**
     * 消息队列rabbitmq的端口
     */
    public static final String RABBITMQ_PORT = "spring.rabbitmq.port";
    /**
     * 消息队列rabbitmq的用户名
     */
    public static final String RABBITMQ_USER = "spring.rabbitmq.username";
    /**
     * 消息队列rabbitmq的密码
     */
    public static final String RABBITMQ_PASSWORD = "spring.rabbitmq.password";
    /**
     * mongodb的ip
     */
    public static final String MONGODB_HOST = "spring.data.mongodb.host";
    /**
     * mongodb的端口
     */
    public static final String MONGODB_PORT = "spring.data.mongodb.port";
    /**
     * mongodb的用户名
     */
    public static final String MONGODB_USER = "spring.data.mongodb.username";
    /**
     * mongodb的密码
     */
    public static final String MONGODB_PASSWORD = "spring.data.mongodb.password";
    /**
     * zookeeper的地址
     */
    public static final String ZOOKEEPER_HOST = "fs.zookeeperUrl";

    /**
     * 数据源url
     */
    public static final String DATASOURCE_URL = ".*\\.datasource.*\\.url";

    /**
     * 前端ES ip
     */
    public static final String FRONT_ES_HOST = "weaver.performance.es.server.ip";

    /**
     * 前端ES 端口
     */
    public static final String FRONT_ES_PORT = "weaver.performance.es.server.port";

    /**
     * 前端ES 用户
     */
    public static final String FRONT_ES_USER = "weaver.performance.es.server.username";

    /**
     * 前端ES 密码
     */
    public static final String FRONT_ES_PASSWORD = "weaver.performance.es.server.password";

    /**
     * 监控ES ip
     */
    public static final String MONITOR_ES_HOST = "weaver.front.monitor.es.server.ip";

    /**
     * 监控ES 端口
     */
    public static final String MONITOR_ES_PORT = "weaver.front.monitor.es.server.port";

    /**
     * 监控ES 用户
     */
    public static final String MONITOR_ES_USER = "weaver.front.monitor.es.server.username";

    /**
     * 监控ES 密码
     */
    public static final String MONITOR_ES_PASSWORD = "weaver.front.monitor.es.server.password";

    /**
     * 中台ES ip
     */
    public static final String ARCH_ES_HOST = "weaver.architecture.es.server.ip";

    /**
     * 中台ES 端口
     */
    public static final String ARCH_ES_PORT = "weaver.architecture.es.server.port";

    /**
     * 中台ES 用户
     */
    public static final String ARCH_ES_USER = "weaver.architecture.es.server.username";

    /**
     * 中台ES 密码
     */
    public static final String ARCH_ES_PASSWORD = "weaver.architecture.es.server.password";

    /**
     * rabbitmq的ip
     */
    public static final String MONITOR_RABBITMQ_HOST = "monitor.rabbitmq.host";

    /**
     * 统一认证服务支持普通登录
     */
    public static final String WEAVER_CAS_CLIENT_ENABLE = "weaver.cas.client.enable";

    /**
     * feign.hystrix.enabled
     */
    public static final String FEIGN_HYSTRIX_ENABLED = "feign.hystrix.enabled";

    /**
     * 正则获取m2新增域名 例 env.weaver.dataMap[test]
     */
    public static final String ENV_DOMAIN = "env\\.weaver\\.dataMap\\[([^\\]]+)\\]";
}
