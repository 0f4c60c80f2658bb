package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * The sharding registered for a service (a row of UP_SHARDING_INFO). shardingType: 1 databases,
 * 2 tables, 3 both, 4 none, 0 error.
 */
@Data
public class UpShardingInfo {
    private String id;
    private String serverName;
    private String dataId;
    private String dbName;
    private int shardingType;
    private String ds0Url;
    private String createTime;
    private String updateTime;
    private int deleted;
}
