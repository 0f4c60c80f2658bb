/*
 * Generic MyBatis-Plus CRUD for ProcessCpuInfo entities, inherited from BaseMapper unchanged.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.collect.ProcessCpuInfo;

public interface ProcessCpuInfoMapper extends BaseMapper<ProcessCpuInfo> {
}
