/*
 * MyBatis-Plus CRUD mapper for ArthasPort rows, with no queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.arthas.ArthasPort;

public interface ArthasPortMapper extends BaseMapper<ArthasPort> {
}
