/*
 * MyBatis-Plus CRUD mapper bound to the ServerInfoLog entity, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.ServerInfoLog;

public interface E10druidpoolinfoMapper extends BaseMapper<ServerInfoLog> {
}
