/*
 * Row of table system_relation that links a nodeId to a nextNode and carries a nextMemo text.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_relation")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemRelation {
    /**
     * MyBatis-Plus generates this id at insert when it is null, so callers need not supply one.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String nextMemo;

    private String nodeId;

    private String nextNode;
}
