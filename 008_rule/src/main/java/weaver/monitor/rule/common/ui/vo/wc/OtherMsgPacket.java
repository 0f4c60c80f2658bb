/*
 * Carries a warning's source server, level, title, text and a thread-log output flag, with
 * Lombok-generated accessors.
 */
package weaver.monitor.rule.common.ui.vo.wc;

import lombok.Data;

@Data
public class OtherMsgPacket {
    private String ip;
    private String serverName;
    private Integer warnLevel;
    private String warnTitle;
    private String warnInfo;
    private Boolean outputThreadLog;
}
