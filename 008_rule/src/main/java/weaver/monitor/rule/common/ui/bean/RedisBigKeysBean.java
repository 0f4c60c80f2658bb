/*
 * Lombok bean with builder and both constructors. keySize and createTime are held as text, while
 * id and redisId are primitive longs that default to zero.
 */
package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One big key found in a monitored redis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisBigKeysBean {
    private long id;
    private String redisName;
    private long redisId;
    private String rediskey;
    private String type;
    private String keySize;
    private String createTime;
}
