/*
 * Pairs a machine with the servers on it that connect to the database, named in one
 * comma-separated string.
 */
package weaver.monitor.vo.output.check;

import weaver.monitor.bean.MachineInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一台服务器及其连接该数据库的服务
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineConnectDbStatus {
    private MachineInfo machineInfo;
    /** server names, comma separated */
    private String servers;
}
