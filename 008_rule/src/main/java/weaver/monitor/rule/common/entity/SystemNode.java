/*
 * Row of table system_node: a node with an Integer areaId, a nodeType and an Integer deleted.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_node")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemNode {
    /**
     * With IdType.INPUT, MyBatis-Plus generates nothing, so nodeId must be set before insert.
     */
    @TableId(type = IdType.INPUT)
    private String nodeId;

    private Integer deleted;

    private Integer areaId;

    private String nodeType;
}
