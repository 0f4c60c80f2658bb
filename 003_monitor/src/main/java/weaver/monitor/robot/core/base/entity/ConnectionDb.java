package weaver.monitor.robot.core.base.entity;

import lombok.Data;

/**
 * A database connection found in a scanned service's configuration.
 */
@Data
public class ConnectionDb {

    private String driver;

    private String url;

    private String account;

    private String password;

    /**
     * "1" when the connection is in use
     */
    private String enable;
}
