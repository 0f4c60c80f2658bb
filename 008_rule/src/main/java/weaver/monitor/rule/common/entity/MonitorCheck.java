/*
 * Row of table monitor_check that holds only an id; MyBatis-Plus generates the id at insert when
 * it is left null.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_check")
@Data
@NoArgsConstructor
public class MonitorCheck {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
