/*
 * Carries one server check result: machine and pending server info, a message, check type and
 * processing status, built with Lombok's builder.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ServerInfoCheckInfoVO {

    private String id;

    private CheckServerInfoInfoVO serverMachine;

    private CheckServerInfoInfoVO serverInfoPending;

    private String msg;

    private Integer checkType;

    private Integer processingStatus;
}
