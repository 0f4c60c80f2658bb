/*
 * Three strings: a version, a service name and an update time. Lombok supplies accessors, equals,
 * a builder and both constructors.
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
public class SubServerVersionExportDTO {
    private String version;
    private String serverName;
    private String updateTime;
}
