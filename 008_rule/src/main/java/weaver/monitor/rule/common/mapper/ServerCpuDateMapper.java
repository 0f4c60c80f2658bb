/*
 * MyBatis-Plus mapper for ServerCpuData that adds a read of one server's whole CPU history with no
 * row limit, so the result grows with the table.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.ServerCpuData;

public interface ServerCpuDateMapper extends BaseMapper<ServerCpuData> {

    /** the server's cpu samples, newest first */
    @Select("select * from server_cpu_data where server_id = #{serverId} order by create_time desc")
    List<ServerCpuData> selectCpu(String serverId);
}
