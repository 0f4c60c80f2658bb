/*
 * Gives the ServerStartFailedInfo entity MyBatis-Plus's generic CRUD operations, with no custom
 * queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.serviceOp.ServerStartFailedInfo;

public interface ServerStartFailedInfoMapper extends BaseMapper<ServerStartFailedInfo> {
}
