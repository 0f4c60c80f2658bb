package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;

public interface MonitorRoleMenuMapper extends BaseMapper<MonitorRoleMenu> {
}
