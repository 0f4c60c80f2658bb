/*
 * Overall outcome of a sharded statement: a success flag, a message, and one entry per shard in a
 * list that starts empty.
 */
package weaver.monitor.rule.api.sharding;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分库分表语句执行结果；属性与组件包的 ShardingResult 同名，由 ShardingManager 逐项拷贝
 */
@Data
public class ShardingResult {
    private boolean success;
    private String msg;
    private List<ShardingSqlResult> shardingSqlResultList = new ArrayList<>();
}
