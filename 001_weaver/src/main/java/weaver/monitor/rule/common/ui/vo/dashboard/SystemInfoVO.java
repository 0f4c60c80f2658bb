/*
 * Pairs a title with a set of SystemDetailInfoVO groups, deduplicated by their Lombok equals on
 * group and maps.
 */
package weaver.monitor.rule.common.ui.vo.dashboard;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SystemInfoVO {
    String title;
    private Set<SystemDetailInfoVO> sysInfo;
}
