package weaver.monitor.rule.common.entity;

import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MigrationTargetServicesEntity {
    private String taskId;

    private String step;

    private Map<String,String> migrationMap;
}
