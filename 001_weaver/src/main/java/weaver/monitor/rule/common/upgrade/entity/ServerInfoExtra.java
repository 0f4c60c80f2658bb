/*
 * Plain record of twelve string fields about a server: type, folders, name, port, machine id,
 * source server id, package and project type. Lombok adds accessors, a builder and both
 * constructors.
 */
package weaver.monitor.rule.common.upgrade.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoExtra {
    private String serverType;
    private String serverDir;
    private String serverName;
    private String machineId;
    private String serverPort;
    private String id;
    private String fromServerId;
    private String installPath;
    private String rootDir;
    private String showName;
    private String packageName;
    private String projectType;
}
