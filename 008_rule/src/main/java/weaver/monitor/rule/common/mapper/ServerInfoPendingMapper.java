/*
 * Loads server_info_pending rows together with their machine. Each row's machine_id is passed to
 * selectMachineInfo, and the matching machine_info row fills the machineInfo property.
 * getServerInfoPendingsByID and queryAll share that mapping, the second by its id
 * serverInfoPending.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.check.ServerInfoPending;

public interface ServerInfoPendingMapper extends BaseMapper<ServerInfoPending> {

    /**
     * Returns null when no machine_info row has this id, which leaves machineInfo unset.
     */
    @Select("select * from machine_info where id = #{machineId}")
    MachineInfo selectMachineInfo(String machineId);

    /**
     * id is listed so that it stays filled, because explicitly mapped columns are excluded from
     * auto-mapping. For the same reason machine_id goes only to the nested select.
     */
    @Results(id = "serverInfoPending", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "machineInfo", column = "machine_id", one = @One(select = "selectMachineInfo"))
    })
    @Select("select * from server_info_pending where id = #{id}")
    List<ServerInfoPending> getServerInfoPendingsByID(String id);

    /**
     * Each row returned triggers one more select for its machine, so N rows cost N+1 queries.
     */
    @ResultMap("serverInfoPending")
    @Select("select * from server_info_pending")
    List<ServerInfoPending> queryAll();
}
