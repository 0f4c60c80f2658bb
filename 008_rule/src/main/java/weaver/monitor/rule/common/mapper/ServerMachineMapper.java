package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.ServerChineName;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;

public interface ServerMachineMapper extends BaseMapper<ServerMachine> {

    /** the installed servers with the module they belong to, name containing input when given */
    @Select("<script>select sm.id, sm.server_name, ms.module from server_machine sm join micro_server ms on ms.server_name = sm.server_name and ms.deleted = 0"
            + " where sm.deleted = 0 and sm.enable = 1 and sm.status = 4<if test='input != null and input != \"\"'> and sm.server_name like concat('%', #{input}, '%')</if></script>")
    List<ServerMachineModuleDTO> selectAllServerMachineModule(@Param("input") String input);

    /** the merged servers with the module they belong to */
    @Select("select sm.id, sm.server_name, ms.module from server_machine sm join micro_server ms on ms.server_name = sm.server_name and ms.deleted = 0"
            + " where sm.deleted = 0 and sm.if_merge = 1")
    List<ServerMachineModuleDTO> selectMergeServerMachineModule();

    @Select("select server_name, chinese_name from micro_server where deleted = 0")
    List<ServerChineName> selectChineseNameByMicro();

    @Select("select * from server_machine where deleted = 0")
    List<ServerMachine> selectMachineAll();

    /** Each server with the area that ScanSystemView gave its node (system_node), else its own area_id. */
    @Select("select sm.id, sm.server_name, sm.machine_id, sm.server_port, sm.install_path, sm.status, sm.server_type, sm.deleted,"
            + " sm.enable, coalesce(sn.area_id, sm.area_id) as area_id, sm.chinese_name, sm.task_id, sm.order_id from server_machine sm"
            + " left join system_node sn on sn.node_id = sm.id and sn.deleted = 0 where sm.deleted = 0 order by sm.server_name")
    List<ServerMachine> selectMachineAllForSystemView();
}
