package weaver.monitor.rule.common.entity.install;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServerInstallInfo {
    private String serverName;

    private String projectName;

    private String packageName;

    private String mainDb;
}
