/*
 * A service's address, name and status, numeric and as Chinese text, with its warning list and the
 * mqMessage text.
 */
package weaver.monitor.vo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务状态及其告警信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaringMessageDTO {
    private String ip;
    private String port;
    private String serverName;
    /** ServerState status */
    private Integer status;
    private String statusChinese;
    private List<WaringMessage> messages;
    private String mqMessage;
}
