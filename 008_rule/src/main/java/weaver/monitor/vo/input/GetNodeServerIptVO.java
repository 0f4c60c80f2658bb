/*
 * Query for node services by server name and time span, with both times kept as unparsed strings.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点服务查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetNodeServerIptVO {
    private String serverName;
    private String startTime;
    private String endTime;
}
