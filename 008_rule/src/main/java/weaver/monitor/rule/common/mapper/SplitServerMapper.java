/*
 * MyBatis-Plus CRUD mapper whose entity is SplitServerTaskStep, table split_server_task_step.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;

public interface SplitServerMapper extends BaseMapper<SplitServerTaskStep> {
}
