/*
 * Row of table monitor_role_menu that pairs a menuId with a roleId; it has no id column of its
 * own.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_role_menu")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorRoleMenu {
    private Long menuId;

    private Long roleId;
}
