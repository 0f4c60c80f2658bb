/*
 * Generic MyBatis-Plus CRUD for ServerDbConfig entities, inherited from BaseMapper unchanged.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.check.ServerDbConfig;

public interface ServerDbConfigMapper extends BaseMapper<ServerDbConfig> {
}
