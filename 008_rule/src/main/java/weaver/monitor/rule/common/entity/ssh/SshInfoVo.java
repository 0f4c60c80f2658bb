/*
 * Where to reach a machine over SSH: its ip, port, user and machine name.
 */
package weaver.monitor.rule.common.entity.ssh;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SshInfoVo {
    private String ip;

    private Integer port;

    private String user;

    private String machineName;
}
