package weaver.monitor.rule.secondev.manager.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom warn way found in a jar: its class, the name it is shown under, and the warn options
 * (by warn name) it is added to when first found, or all options when allDefaultWarnOption is set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecondevJarParseResult {
    private Class<?> mainClasses;
    private String warnWayName;
    private List<String> cusDefaultWarnOption;
    private boolean allDefaultWarnOption;
}
