/*
 * Holds ip, port, path, account, password and machineType for a machine, plus an Integer display;
 * it is not mapped to a table.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MachineCheckInfo {
    private String machineType;

    private String ip;

    private String port;

    private String password;

    private String path;

    private String account;

    private Integer display;
}
