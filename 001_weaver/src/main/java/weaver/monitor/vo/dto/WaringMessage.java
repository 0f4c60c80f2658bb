/*
 * One warning text, with type telling whether it concerns a server or a machine.
 */
package weaver.monitor.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条告警信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaringMessage {
    /** 1: server warning, 0: machine warning */
    private Integer type;
    private String message;
}
