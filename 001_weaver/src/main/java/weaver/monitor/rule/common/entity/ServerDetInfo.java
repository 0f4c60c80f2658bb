/*
 * Lombok value holder pairing a message with the ip and name of a server, filled through its
 * builder or constructors.
 */
package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDetInfo {
    private String msg;

    private String ip;

    private String serverName;
}
