/*
 * Lombok bean with builder and both constructors. slowId and executionTime are primitive longs,
 * while args, timestamp and createTime are held as text.
 */
package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One slow-log entry of a monitored redis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisSlowLogBean {
    private long id;
    private String redisName;
    private long slowId;
    private long executionTime;
    private String args;
    private String timestamp;
    private String createTime;
}
