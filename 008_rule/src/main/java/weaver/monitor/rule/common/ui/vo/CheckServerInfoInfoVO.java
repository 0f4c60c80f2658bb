/*
 * Lombok-generated accessors, builder and toString hold one server's id, name, port, machine
 * details and deployment directory.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;
import weaver.monitor.bean.MachineInfo;

@Data
@Builder
@ToString
@Accessors
public class CheckServerInfoInfoVO {

    private String id;

    private String serverName;

    private String serverport;

    private MachineInfo machineInfo;

    // 部署目录
    private String installPath;

}
