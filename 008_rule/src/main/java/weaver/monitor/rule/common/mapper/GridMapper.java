package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.vo.output.dashboard.GridVO;

public interface GridMapper extends BaseMapper<GridVO> {

    /** the card shown in the grid cell (card_grid) */
    @Select("select c.* from card c join card_grid cg on cg.card_id = c.id where cg.grid_id = #{gridId} limit 1")
    GridVO.Card selectCardByGridId(String gridId);

    /** the cells of the default layouts, each with its card */
    @Results(id = "gridVO", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "card", column = "id", one = @One(select = "selectCardByGridId"))
    })
    @Select("select * from grid where def = 1")
    List<GridVO> getAllDefGridVO();
}
