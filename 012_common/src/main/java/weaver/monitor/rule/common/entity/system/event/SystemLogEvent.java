/*
 * Maps system_log_event rows linking a machine and an option id to log text; updateTime is kept as
 * a string, not a Date.
 */
package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_log_event")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemLogEvent {
    private String updateTime;

    private String machineId;

    private String optionId;

    private String logDetail;
}
