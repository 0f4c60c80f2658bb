/*
 * Generic MyBatis-Plus CRUD for LoadAvgInfo entities, inherited from BaseMapper unchanged.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.collect.LoadAvgInfo;

public interface LoadAvgInfoMapper extends BaseMapper<LoadAvgInfo> {
}
