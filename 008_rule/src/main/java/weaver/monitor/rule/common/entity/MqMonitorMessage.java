package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MqMonitorMessage {
    private Integer queuesTotal;

    private Integer total;
}
