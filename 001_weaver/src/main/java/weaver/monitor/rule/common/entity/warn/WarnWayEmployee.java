/*
 * Maps a row of warn_way_employee linking a warning way, by warnWayId, to an employee with
 * username, tenant key, mobile and job number.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_way_employee")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnWayEmployee {
    private String warnWayId;

    private Long employeeId;

    private String username;

    private String tenantKey;

    private Integer enable;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Long mobile;

    private String jobNum;
}
