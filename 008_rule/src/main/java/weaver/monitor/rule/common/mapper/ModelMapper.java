package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Many;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.dashboard.Model;
import weaver.monitor.vo.output.dashboard.GridVO;
import weaver.monitor.vo.output.dashboard.ModelVO;

public interface ModelMapper extends BaseMapper<Model> {

    /** the card shown in the grid cell (card_grid) */
    @Select("select c.* from card c join card_grid cg on cg.card_id = c.id where cg.grid_id = #{gridId} and cg.enable = 1 limit 1")
    GridVO.Card selectCardByGridId(String gridId);

    @Results(id = "modelGridVO", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "card", column = "id", one = @One(select = "selectCardByGridId"))
    })
    @Select("select g.* from grid g join model_grid mg on mg.grid_id = g.id where mg.model_id = #{modelId} and mg.enable = 1")
    List<GridVO> selectGridVOByModelId(String modelId);

    /** the model with its grid cells and their cards */
    @Results({
            @Result(property = "id", column = "id", id = true),
            @Result(property = "grids", column = "id", many = @Many(select = "selectGridVOByModelId"))
    })
    @Select("select * from model where id = #{id}")
    ModelVO getModelVOByMId(String id);
}
