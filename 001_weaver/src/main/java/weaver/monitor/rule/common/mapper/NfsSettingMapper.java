/*
 * Generic MyBatis-Plus CRUD for NfsSetting rows; it declares nothing of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.check.NfsSetting;

public interface NfsSettingMapper extends BaseMapper<NfsSetting> {
}
