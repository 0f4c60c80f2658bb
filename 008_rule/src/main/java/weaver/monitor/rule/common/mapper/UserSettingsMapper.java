/*
 * MyBatis-Plus mapper with the inherited BaseMapper CRUD operations over UserSettings rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.user.UserSettings;

public interface UserSettingsMapper extends BaseMapper<UserSettings> {
}
