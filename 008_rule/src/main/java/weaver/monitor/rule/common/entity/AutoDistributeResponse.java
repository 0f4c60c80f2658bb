/*
 * Plain value holder of four Strings with Lombok accessors; it is not mapped to a table.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AutoDistributeResponse {
    private String ip;

    private String id;

    private String serverName;

    private String serverPort;
}
