package weaver.monitor.rule.common.entity.split;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SplitBeforeServerDbTemp {
    private String taskId;

    private String driver;

    private String url;

    private String username;

    private String password;

    private String datasourceName;

    private String serverName;
}
