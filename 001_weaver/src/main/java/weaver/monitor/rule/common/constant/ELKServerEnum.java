/*
 * Maps each ELK-stack component name to its port, its install directory and, for four of them, a
 * wait timeout. The static lookups scan values() in declaration order and match the name exactly,
 * case included. Each lookup returns null when no constant matches, which includes a null
 * argument, since no constant's serverName is null. The setters change the shared singleton, so
 * every caller in the JVM sees an update, and a changed serverName changes what the lookups match.
 */
package weaver.monitor.rule.common.constant;

public enum ELKServerEnum {
    /**
     * No port here, so getport("filebeat") returns null just as it does for an unknown name.
     * FILEBEAT and MYSQL use the three-argument constructor, so their waitTimeout stays null.
     */
    FILEBEAT("filebeat", null, "/opt/weaver/elk/filebeat"),
    ZOOKEEPER("zookeeper", 22000, "/opt/weaver/elk/zookeeper", 300),
    KAFKA("kafka", 22100, "/opt/weaver/elk/kafka", 300),
    LOGSTASH("logstash", 22200, "/opt/weaver/elk/logstash", 300),
    ELASTICSEARCH("elasticsearch", 22400, "/opt/weaver/elk/elasticsearch", 300),
    MYSQL("mysql", 22500, "/opt/weaver/elk/mysql");

	private ELKServerEnum(String serverName, Integer serverPort, String installPath) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.installPath = installPath;
	}

	private ELKServerEnum(String serverName, Integer serverPort, String installPath, Integer waitTimeout) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.installPath = installPath;
		this.waitTimeout = waitTimeout;
	}

	private String serverName;

    private Integer serverPort;

    private String installPath;

    private Integer waitTimeout;

    /**
     * Example: getAroundServer("kafka") yields KAFKA, while "Kafka" yields null.
     */
    public static ELKServerEnum getAroundServer(String serverName){
        ELKServerEnum around = null;
        for (ELKServerEnum value : values()) {
            if(value.serverName.equals(serverName)){
                around = value;
                break;
            }
        }
        return around;
    }

    /**
     * Example: getport("logstash") returns 22200.
     */
    public static Integer getport(String serverName){
        Integer port = null;
        for (ELKServerEnum value : values()) {
            if(value.serverName.equals(serverName)){
                port = value.serverPort;
                break;
            }
        }
        return port;
    }

    public static String getInstallPath(String serverName){
        String path = null;
        for (ELKServerEnum value : values()) {
            if(value.serverName.equals(serverName)){
                path = value.installPath;
                break;
            }
        }
        return path;
    }

    /**
     * Returns null for filebeat and mysql as well as for unknown names, so callers cannot tell a
     * missing timeout from a missing server.
     */
    public static Integer getTimeout(String serverName){
        Integer timeOut = null;
        for (ELKServerEnum value : values()) {
            if(value.serverName.equals(serverName)){
                timeOut = value.waitTimeout;
                break;
            }
        }
        return timeOut;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public Integer getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(Integer waitTimeout) {
        this.waitTimeout = waitTimeout;
    }
}
