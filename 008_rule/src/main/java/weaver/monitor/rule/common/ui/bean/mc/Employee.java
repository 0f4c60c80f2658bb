package weaver.monitor.rule.common.ui.bean.mc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An employee of the managed system, as found by HrmHelper.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Employee {
    private String id;
    private String employeeId;
    private String username;
    private Long mobile;
    private String tenantKey;
    private String jobNum;
}
