/*
 * MyBatis-Plus CRUD mapper for MongoDBData entities, adding no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.MongoDBData;

public interface MongoDBDataMapper extends BaseMapper<MongoDBData> {
}
