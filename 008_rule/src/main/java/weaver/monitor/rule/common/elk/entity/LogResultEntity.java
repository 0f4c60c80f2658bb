package weaver.monitor.rule.common.elk.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One log line found in Elasticsearch (filebeat-* indices).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogResultEntity {
    /** document id */
    private String id;
    /** index the line is stored in */
    private String index;
    /** @timestamp, epoch millis */
    private Long timestamp;
    /** app_name */
    private String serverName;
    private String ip;
    /** log_type */
    private String logType;
    private String message;
    private String wid;
    private String employeeId;
    private String tenantKey;
}
