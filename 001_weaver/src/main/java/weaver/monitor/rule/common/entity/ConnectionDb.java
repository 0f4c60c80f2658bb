package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConnectionDb {
    private String driver;

    private String url;

    private String dbType;

    private String ip;

    private Integer port;

    private String dbName;

    private String id;

    private String dbInstance;

    private String account;

    private String password;

    private String enable;

    private String defaultName;
}
