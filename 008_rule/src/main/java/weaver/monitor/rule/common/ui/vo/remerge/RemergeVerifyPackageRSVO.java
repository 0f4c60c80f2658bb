package weaver.monitor.rule.common.ui.vo.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of verifying an uploaded remerge package.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeVerifyPackageRSVO {
    private boolean success;
    private String msg;
}
