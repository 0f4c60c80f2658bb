/*
 * Adds grid cells to the Model entity; exist=false keeps grids out of MyBatis-Plus column mapping,
 * and the generated equals and hashCode include Model's fields.
 */
package weaver.monitor.vo.output.dashboard;

import java.util.List;

import com.baomidou.mybatisplus.annotation.TableField;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.dashboard.Model;

/**
 * 仪表盘模板及其槽位：a dashboard model (table model) with its grid cells.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ModelVO extends Model {
    @TableField(exist = false)
    private List<GridVO> grids;
}
