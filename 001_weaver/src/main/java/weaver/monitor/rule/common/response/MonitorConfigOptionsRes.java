package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One variable of the platform's or a robot's start script (catalina.sh): its row, name and value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorConfigOptionsRes {
    private Integer id;
    private String configName;
    private String configValue;
}
