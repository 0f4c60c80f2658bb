/*
 * A server node of a remerge tree, shaped like the fusion node but also carrying a database host
 * and name, with children nested as the same type.
 */
package weaver.monitor.rule.common.entity.remerge;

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
    private List<MergeServerVO> childServer;

    private String serverName;

    private String taskId;

    private String dbHost;

    private String dbName;

    private String id;

    private String chineseName;

    private boolean isChild;

    public void addChildServer(MergeServerVO child) {
        // The list is created lazily here, so a node with no children keeps childServer null.
        if (childServer == null) {
            childServer = new ArrayList<>();
        }
        childServer.add(child);
    }
}
