/*
 * Plain holder for an install task's id, status, type, deploy value and container flag.
 */
package weaver.monitor.rule.common.entity.install;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServerInstallTask {
    private Integer status;

    private String taskId;

    private String installType;

    private String deploy;

    private Integer container;
}
