/*
 * Row of table monitor_ip_req that pairs an ip with a status; the all-args constructor takes
 * (status, ip) in that order.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_ip_req")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorIpReq {
    private String status;

    private String ip;
}
