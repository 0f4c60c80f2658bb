/*
 * MyBatis-Plus CRUD mapper bound to the FusionServerDb entity, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.fusion.FusionServerDb;

public interface FusionBeforeServerDbTempMapper extends BaseMapper<FusionServerDb> {
}
