/*
 * MyBatis-Plus CRUD mapper bound to the SystenArea entity, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.SystenArea;

public interface SystemAreaMapper extends BaseMapper<SystenArea> {
}
