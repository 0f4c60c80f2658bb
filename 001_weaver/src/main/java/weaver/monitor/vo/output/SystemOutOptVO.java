/*
 * Lombok data holder for the system overview. It holds the online and private addresses,
 * deployment flags, config path, middleware, OS type and details, and database type, address, port
 * and path for E10 and the monitor. Every field is boxed, so any may be null.
 */
package weaver.monitor.vo.output;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统概况：E10 地址、数据库、中间件与操作系统信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemOutOptVO {
    private String oaOnlineURL;
    private String oaPrivateURL;
    private Boolean isStandAlone;
    private Boolean isDocker;
    private String xcSys;
    private Boolean aroundDocker;
    private String configPath;
    private String middleType;
    private Boolean isXc;
    private String systemType;
    private Boolean isLinuxXc;
    private String systemInfo;
    private String dbType;
    /** built-in database */
    private Boolean dbN;
    private Boolean dbIsDocker;
    private String monitorDbType;
    private Boolean E10MonitorDBisStandAlone;
    private String E10DBIp;
    private String E10DBPort;
    private String E10DBPath;
    private Boolean monitorIsDocker;
}
