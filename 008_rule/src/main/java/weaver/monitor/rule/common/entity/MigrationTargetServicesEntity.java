package weaver.monitor.rule.common.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MigrationTargetServicesEntity {
    private String taskId;

    private String step;

    private Map<String,String> migrationMap;

    /** per migration task id, the target services chosen for it */
    public static final Map<String, MigrationTargetServicesEntity> migrationServiceMap = new ConcurrentHashMap<>();
}
