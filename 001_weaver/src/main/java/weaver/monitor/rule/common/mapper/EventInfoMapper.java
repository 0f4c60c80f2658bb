/*
 * Generic MyBatis-Plus CRUD for ServerEvent, the same entity that ServerEventMapper maps.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.event.ServerEvent;

public interface EventInfoMapper extends BaseMapper<ServerEvent> {
}
