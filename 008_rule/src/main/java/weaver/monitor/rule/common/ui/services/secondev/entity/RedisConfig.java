package weaver.monitor.rule.common.ui.services.secondev.entity;

import lombok.Data;
import weaver.monitor.common.SystemSetting;

/**
 * Connection of the secondary-development cache: the redis of the managed system, single or
 * cluster. A new instance takes its values from the system settings "secondev.redis.*"
 * (host, port, password, database, timeout, cluster, clusterNodes and the pool sizes).
 */
@Data
public class RedisConfig {

    private static final String PREFIX = "secondev.redis.";

    private boolean cluster;

    /**
     * "host:port,host:port" of the cluster nodes.
     */
    private String clusterNodes;

    private String host;

    private int port;

    private String password;

    private int database;

    /**
     * Connect and read timeout, milliseconds.
     */
    private int timeout;

    private int maxTotal;

    private int maxIdle;

    private int minIdle;

    private long maxWaitMillis;

    private boolean testOnBorrow;

    public RedisConfig() {
        this.cluster = Boolean.parseBoolean(setting("cluster", "false"));
        this.clusterNodes = setting("clusterNodes", "");
        this.host = setting("host", "127.0.0.1");
        this.port = Integer.parseInt(setting("port", "6379"));
        this.password = setting("password", "");
        this.database = Integer.parseInt(setting("database", "0"));
        this.timeout = Integer.parseInt(setting("timeout", "5000"));
        this.maxTotal = Integer.parseInt(setting("maxTotal", "8"));
        this.maxIdle = Integer.parseInt(setting("maxIdle", "8"));
        this.minIdle = Integer.parseInt(setting("minIdle", "0"));
        this.maxWaitMillis = Long.parseLong(setting("maxWaitMillis", "5000"));
        this.testOnBorrow = Boolean.parseBoolean(setting("testOnBorrow", "true"));
    }

    private static String setting(String name, String defaultValue) {
        String value = SystemSetting.getProperty(PREFIX + name, defaultValue);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
