/*
 * Request body carrying a single ip; Lombok supplies the accessors, builder and constructors.
 */
package weaver.monitor.rule.common.request;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteAgentMachineIp {
    private String ip;
}
