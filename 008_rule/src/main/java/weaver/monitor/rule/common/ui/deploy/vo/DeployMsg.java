/*
 * Result of a deploy step: a success flag and the text shown to the user, which names the failed
 * IPs when a step lists them.
 */
package weaver.monitor.rule.common.ui.deploy.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a deploy step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeployMsg {
    private boolean success;
    private String msg;
}
