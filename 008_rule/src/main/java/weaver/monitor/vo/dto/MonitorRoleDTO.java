/*
 * Carries a role form; ids and serverList are sets, so duplicate entries collapse, and the Set
 * type promises no order.
 */
package weaver.monitor.vo.dto;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色及其菜单权限与服务
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorRoleDTO {
    private String name;
    private String remark;
    /** menu ids */
    private Set<Integer> ids;
    /** server names */
    private Set<String> serverList;
}
