package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.EmeInfo;

public interface RmeInfoMapper extends BaseMapper<EmeInfo> {

    /** each machine's latest memory sample (MEM_INFO), highest use first */
    @Select("select * from MEM_INFO where ID in (select max(ID) from MEM_INFO group by IP) order by MEMUSAGE desc")
    List<EmeInfo> selectRmeInfo();
}
