package weaver.monitor.upgrade.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The operating system of a machine, as cached in upOsInfo.json by machine id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpOsInfo {
    private String machineId;
    private String osName;
    private String osArch;
    private String ip;
}
