/*
 * Request data with an ip and a cookie value, plus a config row given by id, name and value;
 * Lombok generates the accessors, builder and constructors.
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
public class MonitorConfigOptionsDTO {
    private String ip;
    private String cookieValue;
    private Integer id;
    private String configValue;
    private String configName;
}
