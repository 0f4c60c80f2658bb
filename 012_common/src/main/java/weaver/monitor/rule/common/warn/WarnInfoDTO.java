package weaver.monitor.rule.common.warn;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;

/**
 * One warning that WarningRule built from a warn option and its data: the option and level, the
 * text, an optional stack trace, and what it is about (a server, a machine, or for options with no
 * target the ip the data source reported as otherIp).
 */
@Getter
@Builder
@ToString
public class WarnInfoDTO {
    private WarnOption warnOption;
    private WarnLevel warnLevel;
    private String warnContent;
    private String exceptionStackTrace;
    private ServerInfo serverInfo;
    private MachineInfo machineInfo;
    private String otherIp;

    /**
     * The ip the warning is about: the machine's, else the machine of the server, else otherIp.
     */
    public String getIp() {
        if (machineInfo != null) {
            return machineInfo.getIp();
        }
        if (serverInfo != null && serverInfo.getMachineInfo() != null) {
            return serverInfo.getMachineInfo().getIp();
        }
        return otherIp;
    }
}
