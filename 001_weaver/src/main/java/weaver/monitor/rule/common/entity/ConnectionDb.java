/*
 * Lombok data holder describing one database connection: its address, driver and url, credentials,
 * type, instance and an enable flag.
 */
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

    /**
     * Sets every field except defaultName, which stays null until its setter is called. The
     * argument order differs from the field order, so callers must pass id, ip, port, url and
     * driver first.
     */
    public ConnectionDb(String id, String ip, Integer port, String url, String driver, String dbInstance, String dbName,
                        String account, String password, String dbType, String enable) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.url = url;
        this.driver = driver;
        this.dbInstance = dbInstance;
        this.dbName = dbName;
        this.account = account;
        this.password = password;
        this.dbType = dbType;
        this.enable = enable;
    }
}
