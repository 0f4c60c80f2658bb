/*
 * Lombok data holder for one configuration entry, a key and its value plus two string identifiers,
 * built by builder or constructors.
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
public class ConfigRecord {
    private String dataId;

    private String configKey;

    private String configValue;

    private String id;
}
