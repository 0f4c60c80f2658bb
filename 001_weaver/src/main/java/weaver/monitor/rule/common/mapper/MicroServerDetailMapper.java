package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;

public interface MicroServerDetailMapper extends BaseMapper<MicroServerDetail> {
}
