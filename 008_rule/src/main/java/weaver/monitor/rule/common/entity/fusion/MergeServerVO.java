/*
 * A server node of a fusion tree, with child servers nested as nodes of the same type.
 */
package weaver.monitor.rule.common.entity.fusion;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MergeServerVO {
    private String id;

    private String serverName;

    private String chineseName;

    private String taskId;

    private boolean isChild;

    private List<MergeServerVO> childServer;

    public void addChildServer(MergeServerVO child) {
        // The child list starts out null and is created on the first add, so a node that never
        // gets a child keeps a null list rather than an empty one.
        if (childServer == null) {
            childServer = new ArrayList<>();
        }
        childServer.add(child);
    }
}
