/*
 * Holds a Boolean show flag and its text; unlike the request classes, has no builder.
 */
package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreInstallCheckResult {
    private Boolean show;
    private String showText;
}
