/*
 * Reads servers from server_info on top of MyBatis-Plus CRUD, each search joining machine_info so
 * that filters can use the machine's columns. The result map named serverInfo is declared on
 * getServerInfosByID and reused by name through @ResultMap. It fills each server's machineInfo by
 * calling selectMachineInfo with that row's machine_id, which costs one extra query per row. The
 * selects return only s.*, so the join narrows rows but adds no machine columns to the result.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.util.List;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoMapper extends BaseMapper<ServerInfo> {

    /**
     * Nested query of the serverInfo map: MyBatis passes the row's machine_id in as machineId, and
     * when no machine matches, the server's machineInfo stays null.
     */
    @Select("select * from machine_info where id = #{machineId}")
    MachineInfo selectMachineInfo(String machineId);

    /**
     * Declares the serverInfo result map, which the other selects reference by this id, so
     * renaming it breaks them. Lookup by id still returns a list, empty when nothing matches, and
     * each row found triggers selectMachineInfo.
     */
    @Results(id = "serverInfo", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "machineInfo", column = "machine_id", one = @One(select = "selectMachineInfo"))
    })
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.id = #{id}")
    List<ServerInfo> getServerInfosByID(String id);

    /**
     * Keeps only enabled servers: a row whose enable is null or '1' is returned, while one with
     * '0' is dropped. The result is sorted by server_name.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.enable is null or s.enable <> '0' order by s.server_name")
    List<ServerInfo> queryAll();

    /**
     * Unlike queryAll, this has no enable check and no ordering, so disabled servers of the type
     * come back too, in whatever order the database gives.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.servertype = #{type}")
    List<ServerInfo> getServerInfosByType(String type);

    /** a page of servers: every given filter applies, each keyword matches name, show name or ip */
    @ResultMap("serverInfo")
    @Select("<script>select s.* from server_info s left join machine_info m on s.machine_id = m.id<where>"
            + "<if test='type != null'> and s.servertype = #{type}</if>"
            + "<if test='status != null'> and s.serverstatus = #{status}</if>"
            + "<if test='attach != null'> and s.attach = #{attach}</if>"
            + "<if test='serverId != null'> and s.id = #{serverId}</if>"
            + "<if test='roleId != null'> and s.server_name in (select server_name from monitor_role_server where role_id = #{roleId})</if>"
            + "<if test='keywords != null'><foreach collection='keywords' item='k'> and (s.server_name like concat('%', #{k}, '%') or s.show_name like concat('%', #{k}, '%') or m.ip like concat('%', #{k}, '%'))</foreach></if>"
            + "</where> order by s.server_name</script>")
    IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page, @Param("type") String type, @Param("status") Integer status,
                                                         @Param("keywords") List<String> keywords, @Param("cold") Integer cold, @Param("attach") Integer attach,
                                                         @Param("roleId") Long roleId, @Param("serverId") String serverId);

    /**
     * Matches the name exactly, with no enable or del_time check, so deleted servers of that name
     * are returned alongside live ones.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.server_name = #{serverName}")
    List<ServerInfo> getServerInfoByName(String serverName);

    /** the servers of that name that still existed at startTime (not deleted before it) */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.server_name = #{serverName} and (s.del_time is null or s.del_time >= #{startTime})")
    List<ServerInfo> getServerInfoForServerName(@Param("serverName") String serverName, @Param("startTime") String startTime, @Param("endTime") String endTime);

    /** the servers of a machine (by machine name) deleted between startTime and endTime */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where m.machine_name = #{machineName} and s.del_time >= #{startTime} and s.del_time <= #{endTime}")
    List<ServerInfo> getServerInfosByMachineNameAndDelTime(@Param("machineName") String machineName, @Param("startTime") java.util.Date startTime, @Param("endTime") java.util.Date endTime);
}
