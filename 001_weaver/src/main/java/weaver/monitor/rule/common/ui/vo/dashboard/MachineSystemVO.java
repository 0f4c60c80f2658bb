/*
 * Adds a private detail string to the fields inherited from MachineInfo.
 */
package weaver.monitor.rule.common.ui.vo.dashboard;

import weaver.monitor.bean.MachineInfo;

/**
 * 机器和操作系统信息
 */
public class MachineSystemVO extends MachineInfo {
    private String detail;
}
