/*
 * MyBatis-Plus mapper with the inherited BaseMapper CRUD operations over SystemNodePriority rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.SystemNodePriority;

public interface SystemNodePriorityMapper extends BaseMapper<SystemNodePriority> {
}
