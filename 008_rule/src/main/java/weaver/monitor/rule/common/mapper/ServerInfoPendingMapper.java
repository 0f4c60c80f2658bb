package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.check.ServerInfoPending;

public interface ServerInfoPendingMapper extends BaseMapper<ServerInfoPending> {

    @Select("select * from server_info_pending where id = #{id}")
    List<ServerInfoPending> getServerInfoPendingsByID(String id);

    @Select("select * from server_info_pending")
    List<ServerInfoPending> queryAll();
}
