/*
 * MyBatis-Plus row of monitor_log, with a builder: a task id, a type, a message and a memo, all
 * strings, and no id field declared.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_log")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorLog {
    private String taskId;

    private String type;

    private String message;

    private String memo;
}
