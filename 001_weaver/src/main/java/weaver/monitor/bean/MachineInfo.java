package weaver.monitor.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed machine: one row of the platform table machine_info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("machine_info")
public class MachineInfo {
    @TableId("id")
    private String id;
    private String machineName;
    /** Linux / Windows */
    private String machineType;
    private String ip;
    private Integer sortOrder;
    /** "1" when the machine is in use */
    private String enable;
    /** e-monitor directory on the machine */
    private String monitorDir;
    private String jdkHome;
    /** "1" when the machine runs CentOS */
    private String isCentOs;
    /** 1 when the machine is a container deploy */
    private Integer isContainerDeploy;
    /** not a column: machine_info rows are switched off by enable (the joins with server_machine name deleted alone) */
    @TableField(exist = false)
    private Integer deleted;
    /** install planning only: the machine is the platform's own */
    @TableField(exist = false)
    private Boolean isMaster;
    /** install planning only: free memory */
    @TableField(exist = false)
    private Long freemem;

    public MachineInfo(String ip) {
        this.ip = ip;
    }

    public MachineInfo(String id, String machineName, String machineType, String ip, Integer sortOrder, String enable) {
        this.id = id;
        this.machineName = machineName;
        this.machineType = machineType;
        this.ip = ip;
        this.sortOrder = sortOrder;
        this.enable = enable;
    }
}
