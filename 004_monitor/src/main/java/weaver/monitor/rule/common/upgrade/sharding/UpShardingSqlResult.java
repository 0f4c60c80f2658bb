package weaver.monitor.rule.common.upgrade.sharding;

import lombok.Data;

/**
 * The result of one shard of a statement run through the sharding update: whether it ran, the
 * message, the statement as sent to the shard and the data source it went to.
 */
@Data
public class UpShardingSqlResult {
    private boolean success;
    private String msg;
    private String shardingSql;
    private String dataSourceInfo;
}
