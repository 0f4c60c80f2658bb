/*
 * One menu permission, a name paired with its permission value, carried in MonitorInfo's
 * permissions list.
 */
package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一项菜单权限
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PermissionDTO {
    private String permissionName;
    private String permission;
}
