/*
 * Gives the SystemInfo entity MyBatis-Plus's generic CRUD, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.system.SystemInfo;

public interface SystemInfoMapper extends BaseMapper<SystemInfo> {
}
