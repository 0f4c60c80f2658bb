/*
 * Maps the micro_server_detail table. BaseMapper supplies generic CRUD, and the annotated
 * statements add a filtered select, deletes by server id, name, or parent and task, and two
 * updates that move the id or server_id of a row. The default methods only forward to insert and
 * updateById.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;

public interface MicroServerDetailMapper extends BaseMapper<MicroServerDetail> {

    /** the rows matching every non-null field of the condition */
    @Select("<script>select * from micro_server_detail<where>"
            + "<if test='id != null'> and id = #{id}</if>"
            + "<if test='serverId != null'> and server_id = #{serverId}</if>"
            + "<if test='serverName != null'> and server_name = #{serverName}</if>"
            + "<if test='groupName != null'> and group_name = #{groupName}</if>"
            + "<if test='mainDb != null'> and main_db = #{mainDb}</if>"
            + "<if test='taskId != null'> and task_id = #{taskId}</if>"
            + "<if test='dataId != null'> and data_id = #{dataId}</if>"
            + "<if test='serverNameParent != null'> and server_name_parent = #{serverNameParent}</if>"
            + "</where></script>")
    List<MicroServerDetail> selectByCondition(MicroServerDetail condition);

    default int saveDetail(MicroServerDetail microServerDetail) {
        return insert(microServerDetail);
    }

    /** the group of the most recently updated row */
    @Select("select group_name from micro_server_detail order by update_time desc limit 1")
    String queryLastGroup();

    /**
     * Removes every detail row of that server id and returns how many went, zero when none
     * matched.
     */
    @Delete("delete from micro_server_detail where server_id = #{serverId}")
    int deleteDetail(String serverId);

    /**
     * Matches server_name exactly, so rows whose name only contains it stay.
     */
    @Delete("delete from micro_server_detail where server_name = #{serverName}")
    int deleteDetailBySname(String serverName);

    /**
     * Parent name and task id must both match, so rows of the same parent from other tasks are
     * kept.
     */
    @Delete("delete from micro_server_detail where server_name_parent = #{parentName} and task_id = #{taskId}")
    int deletedByParentName(@Param("parentName") String parentName, @Param("taskId") String taskId);

    /**
     * Changes the primary key of the rows found by server_id; only id and serverId of the argument
     * are read.
     */
    @Update("update micro_server_detail set id = #{id} where server_id = #{serverId}")
    int updateDetailId(MicroServerDetail microServerDetail);

    /**
     * The reverse of updateDetailId: it finds the row by id and sets its server_id.
     */
    @Update("update micro_server_detail set server_id = #{serverId} where id = #{id}")
    int updateDetailServerId(MicroServerDetail microServerDetail);

    /**
     * Updates by primary key through the inherited updateById and returns the affected row count.
     */
    default int updateDetail(MicroServerDetail microServerDetail) {
        return updateById(microServerDetail);
    }
}
