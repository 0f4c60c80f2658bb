/*
 * One edge of the system view linking nodeId to nextNode, with nextMemo as free text on the link.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统视图中节点之间的关系
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemRelationIptVO {
    private String id;
    private String nodeId;
    private String nextNode;
    private String nextMemo;
}
