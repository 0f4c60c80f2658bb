package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 版本监控日志入参
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class MonitorVersionLogsReq implements Serializable {

    /**
     * 监控项类型
     */
    private String monitorLogType;
}
