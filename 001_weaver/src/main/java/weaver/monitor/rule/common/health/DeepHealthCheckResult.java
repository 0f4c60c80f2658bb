package weaver.monitor.rule.common.health;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 深度健康检查结果: the service, whether it is healthy, how long the check took (ms), a message
 * and the details of the check.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeepHealthCheckResult {
    private String serviceName;
    private boolean healthy;
    private long responseTime;
    private String message;
    private Map<String, Object> details;
}
