/*
 * Plain all-string record of a machine: id, name, type, ip, sort order and enable value. Lombok
 * adds accessors, a builder and constructors.
 */
package weaver.monitor.rule.common.upgrade.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpMachineInfo {
    private String id;
    private String machineName;
    private String machineType;
    private String ip;
    private String sortOrder;
    private String enable;
}
