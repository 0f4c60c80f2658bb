/*
 * Row of table monitor_role with a name, an Integer status and a remark. It can be created through
 * the builder or the all-args constructor.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_role")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorRole {
    private String name;

    /**
     * MyBatis-Plus generates this Long id at insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    private Integer status;

    private String remark;
}
