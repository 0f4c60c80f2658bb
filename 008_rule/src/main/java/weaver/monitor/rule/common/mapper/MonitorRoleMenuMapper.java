/*
 * Besides CRUD on monitor_role_menu rows, findPermission returns the role with roleId only when at
 * least one monitor_role_menu row points to it. Otherwise the inner join leaves the list empty.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.MonitorRole;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;

public interface MonitorRoleMenuMapper extends BaseMapper<MonitorRoleMenu> {

    /** the role that holds menu permissions */
    @Select("select distinct r.* from monitor_role r join monitor_role_menu rm on rm.role_id = r.id where rm.role_id = #{roleId}")
    List<MonitorRole> findPermission(Long roleId);
}
