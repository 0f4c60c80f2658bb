/*
 * Row of table system_node_priority that links a nodeId to an Integer areaId; no key field is
 * declared.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_node_priority")
@Data
@NoArgsConstructor
public class SystemNodePriority {
    private String nodeId;

    private Integer areaId;
}
