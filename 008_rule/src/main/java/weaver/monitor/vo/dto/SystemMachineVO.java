/*
 * Pairs one machine's details with the ServerMachine entries placed on it for the system view,
 * carrying uuid alongside as a plain string.
 */
package weaver.monitor.vo.dto;

import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerMachine;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统视图：一台服务器及其上的服务
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMachineVO {
    private MachineInfo machineInfo;
    private List<ServerMachine> serverMachineList;
    private String uuid;
}
