/*
 * MyBatis-Plus CRUD mapper for FusionServerTaskStep entities, adding no custom queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;

public interface FusionServerTaskStepMapper extends BaseMapper<FusionServerTaskStep> {
}
