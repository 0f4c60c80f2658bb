/*
 * MyBatis-Plus mapper for EmeInfo rows of table eme_info.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.EmeInfo;

public interface RmeInfoMapper extends BaseMapper<EmeInfo> {

    /**
     * Reads every row with no filter and no ordering.
     */
    @Select("select * from eme_info")
    List<EmeInfo> selectRmeInfo();
}
