/*
 * One server_machine placement held as strings. MicroServerManager fills it through
 * BeanPropertyRowMapper, which matches columns such as machine_id to machineId and needs the
 * no-arg constructor and setters that Lombok generates.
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
public class ServerMachine {
    private String machineId;
    private String installPath;
    private String serverName;
    private String serverPort;
    private String status;
    private String id;
    private String serverType;
    private String taskId;
    private String productName;
}
