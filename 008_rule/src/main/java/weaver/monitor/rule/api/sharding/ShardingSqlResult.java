/*
 * Outcome of the statement on one shard; Lombok @Data generates the accessors, equals and
 * hashCode.
 */
package weaver.monitor.rule.api.sharding;

import lombok.Data;

/**
 * 单个分片上的语句执行结果
 */
@Data
public class ShardingSqlResult {
    private boolean success;
    private String msg;
    /**
     * 在该分片上执行的语句
     */
    private String shardingSql;
    /**
     * 分片的数据源
     */
    private String dataSourceInfo;
}
