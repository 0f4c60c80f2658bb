package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志级别配置（nacos 日志级别临时调整的一条记录）: the logger (loggerName) of a service (serverName)
 * logs at level for a while; id names the record.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggingConfigVO {
    private String id;
    private String serverName;
    private String loggerName;
    private String level;
}
