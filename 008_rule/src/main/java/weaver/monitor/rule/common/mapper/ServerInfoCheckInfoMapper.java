/*
 * MyBatis-Plus CRUD mapper for ServerInfoCheckInfo entities, adding no custom queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.check.ServerInfoCheckInfo;

public interface ServerInfoCheckInfoMapper extends BaseMapper<ServerInfoCheckInfo> {
}
