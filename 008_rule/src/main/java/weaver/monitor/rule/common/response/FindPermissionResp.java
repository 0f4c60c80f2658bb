package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MonitorRole;

/**
 * @description: 权限信息和服务器信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FindPermissionResp  implements Serializable {

    /**
     * 权限信息
     */
    private List<MonitorRole> monitorRoles;
    /**
     * 服务器信息
     */
    private List<String> serverList;
}
