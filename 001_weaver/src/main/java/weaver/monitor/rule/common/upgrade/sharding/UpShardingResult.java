package weaver.monitor.rule.common.upgrade.sharding;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of a statement run through the sharding update (shard results: UpShardingSqlResult), copied property by property from the
 * sharding library's result: whether it succeeded and the result of each shard.
 */
@Data
@NoArgsConstructor
public class UpShardingResult {
    private boolean success;
    private String msg;
    @SuppressWarnings("rawtypes")
    private List shardingSqlResultList;
}
