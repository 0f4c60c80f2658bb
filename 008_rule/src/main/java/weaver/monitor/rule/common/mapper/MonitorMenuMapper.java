/*
 * Finds the menus a user reaches through roles by joining monitor_user_role, monitor_role_menu and
 * monitor_menu, and distinct keeps a menu granted by two roles only once. A null or empty search
 * adds no name filter; otherwise a search of "log" becomes like '%log%'.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.HashSet;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.MonitorMenu;

public interface MonitorMenuMapper extends BaseMapper<MonitorMenu> {

    /** the menus of the user's roles, name containing search when given */
    @Select("<script>select distinct mm.* from monitor_menu mm join monitor_role_menu rm on rm.menu_id = mm.id"
            + " join monitor_user_role ur on ur.role_id = rm.role_id where ur.user_id = #{userId}"
            + "<if test='search != null and search != \"\"'> and mm.menu_name like concat('%', #{search}, '%')</if></script>")
    HashSet<MonitorMenu> selectListMenu(@Param("userId") Integer userId, @Param("search") String search);
}
