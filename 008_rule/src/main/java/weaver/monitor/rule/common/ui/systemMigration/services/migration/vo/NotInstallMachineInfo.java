package weaver.monitor.rule.common.ui.systemMigration.services.migration.vo;

import lombok.Data;
import lombok.ToString;

/**
 * 未安装的机器信息
 */
@ToString
@Data
public class NotInstallMachineInfo {

    /**
     * 机器ID
     */
    private String machineId ;

    /**
     * IP地址
     */
    private String ip ;

    /**
     * 机器名称
     */
    private String machineName ;


}
