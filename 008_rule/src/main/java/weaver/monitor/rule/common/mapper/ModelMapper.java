package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.dashboard.Model;

public interface ModelMapper extends BaseMapper<Model> {
}
