/*
 * A server entry with its display name, type, address, login, task and machine ids, and install
 * type and folder; Lombok generates the accessors, builder and constructors.
 */
package weaver.monitor.rule.common.ui.bean;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AroundServer {
    private String id;
    private String showName;
    private String type;
    private String ip;
    private String port;
    private String username;
    private String password;
    private String taskId;
    private String machineId;
    private String installType;
    private String installDir;
}
