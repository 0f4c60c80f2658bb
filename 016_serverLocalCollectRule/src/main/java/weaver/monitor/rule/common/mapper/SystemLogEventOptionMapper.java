/*
 * MyBatis-Plus mapper for SystemLogEventOption; every query it offers comes from BaseMapper.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;

public interface SystemLogEventOptionMapper extends BaseMapper<SystemLogEventOption> {
}
