package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Update;
import weaver.monitor.bean.MachineInfo;

public interface MachineInfoMapper extends BaseMapper<MachineInfo> {

    /** marks the machine at that ip as reachable again */
    @Update("update machine_info set enable = 1 where ip = #{ip}")
    int updateByIp(String ip);
}
