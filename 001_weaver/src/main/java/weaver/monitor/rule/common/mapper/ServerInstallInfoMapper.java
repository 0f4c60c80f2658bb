package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.install.ServerInstallInfo;

public interface ServerInstallInfoMapper extends BaseMapper<ServerInstallInfo> {
}
