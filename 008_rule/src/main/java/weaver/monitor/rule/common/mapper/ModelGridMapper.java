/*
 * MyBatis-Plus CRUD mapper for ModelGrid entities, adding no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.dashboard.ModelGrid;

public interface ModelGridMapper extends BaseMapper<ModelGrid> {
}
