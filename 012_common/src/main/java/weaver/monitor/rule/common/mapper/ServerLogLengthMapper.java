/*
 * MyBatis-Plus mapper with only the inherited BaseMapper CRUD for ServerLogLength rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.e10LogLength.ServerLogLength;

public interface ServerLogLengthMapper extends BaseMapper<ServerLogLength> {
}
