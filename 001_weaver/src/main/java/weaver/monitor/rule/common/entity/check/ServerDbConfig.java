package weaver.monitor.rule.common.entity.check;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServerDbConfig {
    private String serverName;

    private String dbName;

    private String url;

    private String password;

    private String userName;

    private String driver;

    private String dbType;
}
