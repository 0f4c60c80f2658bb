/*
 * MyBatis-Plus CRUD mapper for SplitBeforeServerDbTemp rows of split_before_server_db_temp.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.split.SplitBeforeServerDbTemp;

public interface SplitBeforeServerDbTempMapper extends BaseMapper<SplitBeforeServerDbTemp> {
}
