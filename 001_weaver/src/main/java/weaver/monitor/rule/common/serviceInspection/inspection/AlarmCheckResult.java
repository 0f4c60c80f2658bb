/*
 * Outcome of an alarm check: the server, its ip and a message; a Lombok data class.
 */
package weaver.monitor.rule.common.serviceInspection.inspection;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmCheckResult {
    private String server;
    private String msg;
    private String serverIp;
}
