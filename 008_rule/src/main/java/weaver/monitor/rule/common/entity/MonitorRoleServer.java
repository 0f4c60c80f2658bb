/*
 * Row of table monitor_role_server that pairs a serverName with a roleId; no key field is
 * declared.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_role_server")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorRoleServer {
    private String serverName;

    private Long roleId;
}
