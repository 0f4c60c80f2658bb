/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD on server_log_manager rows, with no
 * custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.log.ServerLogManager;

public interface ServerLogManagerMapper extends BaseMapper<ServerLogManager> {
}
