package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a merge rule passes, and why not.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MergeServerVerify {
    private Boolean status;
    private String msg;
}
