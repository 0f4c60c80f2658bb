package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.check.ServerInfoPending;

public interface ServerInfoPendingMapper extends BaseMapper<ServerInfoPending> {
}
