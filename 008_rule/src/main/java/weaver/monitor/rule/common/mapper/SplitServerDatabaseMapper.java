/*
 * MyBatis-Plus CRUD mapper for SplitServerDatabase rows of table split_server_database.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.split.SplitServerDatabase;

public interface SplitServerDatabaseMapper extends BaseMapper<SplitServerDatabase> {
}
