/*
 * Record of fixing one config item: group, project, StaticConfig, the recommended value and the
 * result text; a Lombok data class.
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
public class ConfigFixHistory {
    private String group;
    private String project;
    private StaticConfig staticConfig;
    private String recommendedValue;
    private String result;
}
