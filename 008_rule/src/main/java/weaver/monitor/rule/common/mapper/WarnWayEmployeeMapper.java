/*
 * MyBatis-Plus mapper with the inherited BaseMapper CRUD operations over WarnWayEmployee rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;

public interface WarnWayEmployeeMapper extends BaseMapper<WarnWayEmployee> {
}
