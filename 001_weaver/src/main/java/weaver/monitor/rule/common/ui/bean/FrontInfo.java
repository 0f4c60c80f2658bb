/*
 * Lombok @Data generates accessors, equals, hashCode and toString for this node's fields.
 */
package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

@Data
public class FrontInfo {

    private String serverId;

    private String machineId;

    private String ip;

    private String buildPath;
    private String installPath;
    private String podName;
}
