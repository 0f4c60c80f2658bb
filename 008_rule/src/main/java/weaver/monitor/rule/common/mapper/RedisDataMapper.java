/*
 * MyBatis-Plus CRUD mapper for RedisData that adds one time-range read.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.RedisData;

public interface RedisDataMapper extends BaseMapper<RedisData> {

    /**
     * Both bounds are passed as strings and are inclusive, and rows come back in ascending order
     * of times. A null bound matches no rows, because a comparison with null is never true.
     */
    @Select("select * from redis_data where times >= #{startTime} and times <= #{endTime} order by times")
    List<RedisData> selectRedisData(@Param("startTime") String startTime, @Param("endTime") String endTime);
}
