package weaver.monitor.robot.core.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The machine a scanned service runs on.
 */
@Data
@NoArgsConstructor
public class MachineInfo {

    private String id;

    private String ip;

    public MachineInfo(String ip) {
        this.ip = ip;
    }
}
