package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Nacos property changed by the platform (nacos_prop): the property file, key, service and the
 * value before and after.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NacosProp {
    private String propName;
    private String propKey;
    private String serverName;
    private String oldValue;
    private String newValue;
}
