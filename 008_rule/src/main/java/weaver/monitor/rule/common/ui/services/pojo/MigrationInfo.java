/*
 * Holds eight fields describing one service instance on a machine, with Lombok-generated getters,
 * setters, equals, hashCode, toString and a builder.
 */
package weaver.monitor.rule.common.ui.services.pojo;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
@Builder
public class MigrationInfo {
    private String machineId;
    private String ip;
    private String serverName;
    private String warName;
    private String installPath;
    private String versionPath;
    private Integer port;
    private Long xmx;

    /**
     * Lombok's builder calls this constructor with every field in declaration order, so its
     * parameter order must stay in step with the fields.
     */
    MigrationInfo(String machineId, String ip, String serverName, String warName, String installPath, String versionPath, Integer port, Long xmx) {
        this.machineId = machineId;
        this.ip = ip;
        this.serverName = serverName;
        this.warName = warName;
        this.installPath = installPath;
        this.versionPath = versionPath;
        this.port = port;
        this.xmx = xmx;
    }

}
