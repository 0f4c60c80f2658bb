/*
 * Generic MyBatis-Plus CRUD for DatabaseServerInfo entities, inherited from BaseMapper with
 * nothing added.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;

public interface DatabaseServerInfoMapper extends BaseMapper<DatabaseServerInfo> {
}
