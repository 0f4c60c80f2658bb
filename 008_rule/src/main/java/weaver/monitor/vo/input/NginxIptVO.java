/*
 * Has the same three fields as EsIptVO, here for nginx data; both times stay unparsed strings.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 按 ip 和时间段查询 nginx 监控数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NginxIptVO {
    private String ip;
    private String startTime;
    private String endTime;
}
