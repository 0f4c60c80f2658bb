/*
 * Generic MyBatis-Plus CRUD for OperationLog entities, inherited from BaseMapper unchanged.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;

public interface OperationLogMapper extends BaseMapper<OperationLog> {
}
