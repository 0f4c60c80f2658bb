/*
 * Pairs a list of version log entries with a cloud flag in one serializable object, built through
 * Lombok's builder or constructors.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;

/**
 * 获取版本信息
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class MonitorVersionLogsRes implements Serializable {
    private List<MonitorVersionLogs> monitorVersionLogs;
    /**
     * Lombok names this getter getIsCloud, and the field is null unless set.
     */
    private Boolean isCloud;

}
