/*
 * Stores server_install_info rows through MyBatis-Plus and adds two queries. One filters by any
 * mix of server, project, package and main database. The other clears the whole table.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.install.ServerInstallInfo;

public interface ServerInstallInfoMapper extends BaseMapper<ServerInstallInfo> {

    /** the rows matching every non-null field of the condition */
    @Select("<script>select * from server_install_info<where>"
            + "<if test='serverName != null'> and server_name = #{serverName}</if>"
            + "<if test='projectName != null'> and project_name = #{projectName}</if>"
            + "<if test='packageName != null'> and package_name = #{packageName}</if>"
            + "<if test='mainDb != null'> and main_db = #{mainDb}</if>"
            + "</where></script>")
    List<ServerInstallInfo> selectByCondition(ServerInstallInfo condition);

    /**
     * Removes every row with no condition at all and returns how many were deleted.
     */
    @Delete("delete from server_install_info")
    int deleteAll();
}
