package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SystemNodePriority {
    private Integer nodeId;

    private String areaId;
}
