/*
 * Row of table model_grid_card that joins a modelGridId to a cardGridId, with Integer enable and
 * def fields and create and modify times.
 */
package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("model_grid_card")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelGridCard {
    /**
     * MyBatis-Plus generates this id at insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String cardGridId;

    private String modelGridId;

    private Date createTime;

    private Date modifyTime;

    private Integer def;

    private Integer enable;
}
