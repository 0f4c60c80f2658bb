/*
 * Row of table mq_monitor_message holding two Integer counts, queuesTotal and total, both null
 * until set.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("mq_monitor_message")
@Data
@NoArgsConstructor
public class MqMonitorMessage {
    private Integer queuesTotal;

    private Integer total;
}
