/*
 * Gives the WarnWayInfo entity MyBatis-Plus's generic CRUD, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

public interface WarnWayMapper extends BaseMapper<WarnWayInfo> {
}
