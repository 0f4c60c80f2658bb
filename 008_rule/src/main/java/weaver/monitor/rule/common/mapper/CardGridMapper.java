/*
 * MyBatis-Plus CRUD mapper for CardGrid entities, adding no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.dashboard.CardGrid;

public interface CardGridMapper extends BaseMapper<CardGrid> {
}
