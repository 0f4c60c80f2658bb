/*
 * Generic MyBatis-Plus CRUD for LargeDirectoryInfo entities; every method comes from BaseMapper.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.collect.LargeDirectoryInfo;

public interface LargeDirectoryInfoMapper extends BaseMapper<LargeDirectoryInfo> {
}
