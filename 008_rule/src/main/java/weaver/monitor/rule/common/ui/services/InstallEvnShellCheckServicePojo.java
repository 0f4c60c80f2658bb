package weaver.monitor.rule.common.ui.services;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One environment check script and its outcome.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InstallEvnShellCheckServicePojo {
    private String shellName;
    private String name;
    private String desc;
    private Boolean status;
    private String failReason;

    /**
     * A check not run yet: its display name, the script that runs it and what failing means.
     */
    public InstallEvnShellCheckServicePojo(String name, String shellName, String desc) {
        this.name = name;
        this.shellName = shellName;
        this.desc = desc;
    }
}
