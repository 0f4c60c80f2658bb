/*
 * Loads server_info rows through annotated MyBatis statements, each row with its machine_info row
 * attached. The result map declared on getServerInfosByID is reused by name in the other selects.
 * It keys rows by id and fills machineInfo by running selectMachineInfo with the row's machine_id,
 * so each server loaded costs one more query. The selects take only s.*; the left join serves the
 * filters on machine columns such as ip and machine name. Rows are written through the inherited
 * insert and updateById, and add and updateByServerId then store the machine link with
 * updateMachineId.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.util.List;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoContainerMapper extends BaseMapper<ServerInfo> {

    /**
     * Target of the nested select in the result map; it receives the server row's machine_id as
     * its only parameter.
     */
    @Select("select * from machine_info where id = #{machineId}")
    MachineInfo selectMachineInfo(String machineId);

    @Results(id = "serverInfo", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "machineInfo", column = "machine_id", one = @One(select = "selectMachineInfo"))
    })
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.id = #{id}")
    List<ServerInfo> getServerInfosByID(String id);

    /**
     * A null enable counts as enabled; only rows whose enable differs from '0' are kept, sorted by
     * name.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.enable is null or s.enable <> '0' order by s.server_name")
    List<ServerInfo> queryAll();

    /**
     * Exact match on servertype; the list is unsorted.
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
     * The same statement as getServerInfosByID, through the shared result map.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.id = #{id}")
    List<ServerInfo> getByID(String id);

    /**
     * Exact ip match on the joined machine; a server with no machine row never matches, since m.ip
     * is then null.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where m.ip = #{ip}")
    List<ServerInfo> getServerInfosByIp(String ip);

    /**
     * Filters on server_info's own machine_id column, so no machine row is needed for a match.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.machine_id = #{machineId}")
    List<ServerInfo> getServerInfosByMachineId(String machineId);

    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where m.machine_name = #{machineName}")
    List<ServerInfo> getServerInfosByMachineName(String machineName);

    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where m.ip like concat('%', #{ip}, '%')")
    List<ServerInfo> getServerInfosLikeIp(String ip);

    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.server_name = #{serverName}")
    List<ServerInfo> getServerInfosByServerName(String serverName);

    /**
     * Substring match on the name, so "web" also finds "web2" and "myweb".
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.server_name like concat('%', #{serverName}, '%')")
    List<ServerInfo> getServerInfosLikeServerName(String serverName);

    /**
     * Ip, port and name must all match; the port is compared with the string given.
     */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where m.ip = #{ip} and s.serverport = #{port} and s.server_name = #{serverName}")
    List<ServerInfo> getServerInfosByIpPortServerName(@Param("ip") String ip, @Param("port") String port, @Param("serverName") String serverName);

    /** the server of that name, or the merged servers whose module list includes it */
    @ResultMap("serverInfo")
    @Select("select s.* from server_info s left join machine_info m on s.machine_id = m.id where s.server_name = #{serverName} or s.server_name in (select service_name from merge_module where service_include like concat('%', #{serverName}, '%'))")
    List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName);

    /**
     * Each keyword must appear in the name, the show name or the machine ip, and a null status or
     * keyword list drops that filter. Rows are ordered by name and paged by the Page argument.
     */
    @ResultMap("serverInfo")
    @Select("<script>select s.* from server_info s left join machine_info m on s.machine_id = m.id<where>"
            + "<if test='status != null'> and s.serverstatus = #{status}</if>"
            + "<if test='keywords != null'><foreach collection='keywords' item='k'> and (s.server_name like concat('%', #{k}, '%') or s.show_name like concat('%', #{k}, '%') or m.ip like concat('%', #{k}, '%'))</foreach></if>"
            + "</where> order by s.server_name</script>")
    IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page, @Param("status") Integer status, @Param("keywords") List<String> keywords);

    /**
     * Writes machine_id on its own, after add and updateByServerId have written the row.
     */
    @Update("update server_info set machine_id = #{machineId} where id = #{id}")
    int updateMachineId(@Param("id") String id, @Param("machineId") String machineId);

    /** inserts the server with the id of its machine */
    default int add(ServerInfo serverInfo) {
        // The insert runs first, so the row with this id exists when machine_id is set below.
        int count = insert(serverInfo);
        // Without machineInfo, the machine link is left as the insert wrote it.
        if (serverInfo.getMachineInfo() != null) {
            updateMachineId(serverInfo.getId(), serverInfo.getMachineInfo().getId());
        }
        return count;
    }

    /** updates the server's columns (non-null fields) and the id of its machine */
    default int updateByServerId(ServerInfo serverInfo) {
        // The inherited updateById writes the row first; machine_id is then set separately.
        int count = updateById(serverInfo);
        if (serverInfo.getMachineInfo() != null) {
            // A null machineInfo leaves the stored machine link unchanged.
            updateMachineId(serverInfo.getId(), serverInfo.getMachineInfo().getId());
        }
        return count;
    }

    /**
     * A null port writes NULL into serverport.
     */
    @Update("update server_info set serverport = #{port} where id = #{id}")
    int updateServerPortById(@Param("port") Integer port, @Param("id") String id);

    /**
     * Status and pid are written together, so a null pid clears the stored one.
     */
    @Update("update server_info set serverstatus = #{serverstatus}, pid = #{pid} where id = #{id}")
    int updateServerStatus(ServerInfo serverInfo);

    /**
     * Only is_installed changes; id selects the row.
     */
    @Update("update server_info set is_installed = #{isInstalled} where id = #{id}")
    int updateInstallStatus(ServerInfo serverInfo);

    @Delete("delete from server_info where id = #{id}")
    int removeServerInfoByID(String id);

    /**
     * Removes the servers of every machine with that ip; the machine rows stay.
     */
    @Delete("delete from server_info where machine_id in (select id from machine_info where ip = #{ip})")
    int removeServerInfosByIp(String ip);

    /**
     * Empties server_info with no filter; returns the number of rows removed.
     */
    @Delete("delete from server_info")
    int clearAll();

    /*
     * The database triggers that the manager installs at start. No statement is bound to them, so
     * each call fails with a BindingException, which the manager ignores.
     */
    void createUpdateTrigger();

    void createInsertTrigger();

    void createUpdateContainerTrigger();

    void createInsertContainerTrigger();

    void dropServerInfoTrigger();

    void createUpdateServerInfoTrigger();
}
