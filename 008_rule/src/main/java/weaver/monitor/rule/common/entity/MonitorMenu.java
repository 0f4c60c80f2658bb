/*
 * Row of table monitor_menu: a menu entry with menuName, perms, component, type and an Integer
 * parentId.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_menu")
@Data
@NoArgsConstructor
public class MonitorMenu {
    private String perms;

    private String menuName;

    private Integer parentId;

    /**
     * If id is left null, MyBatis-Plus fills it with a generated Long at insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    private String component;

    private String type;
}
