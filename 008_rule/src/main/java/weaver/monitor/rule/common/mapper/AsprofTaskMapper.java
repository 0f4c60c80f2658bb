/*
 * MyBatis-Plus CRUD mapper for AsprofTask entities, adding no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.AsprofTask;

public interface AsprofTaskMapper extends BaseMapper<AsprofTask> {
}
