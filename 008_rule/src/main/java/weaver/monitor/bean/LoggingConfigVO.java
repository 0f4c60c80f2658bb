package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志级别配置（nacos 日志级别临时调整的一条记录）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggingConfigVO {
    private String id;
}
