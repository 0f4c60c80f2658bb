/*
 * MyBatis-Plus row of monitor_user_role linking one user id to one role id, both Long, with a
 * builder and constructors.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_user_role")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorUserRole {
    private Long roleId;

    private Long userId;
}
