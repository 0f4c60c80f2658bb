package weaver.monitor.vo.output;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 Redis 在各时刻的 QPS
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisTopOptVO {
    private String redisName;
    /** time of day -> qps */
    private Map<String, String> interval_avg_time;
}
