package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * Which database a service uses (a row of UP_DBINFORELATION): the service, the database name, host
 * and url, and the nacos data id that names it.
 */
@Data
public class DbInfoRelation {
    private String id;
    private String serverId;
    private String serverName;
    private String ip;
    private String dbIp;
    private String dbName;
    private String dbUrl;
    private String dataId;
}
