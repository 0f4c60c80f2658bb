/*
 * Row of table model_grid that links a modelId to a gridId, with Integer enable and def fields and
 * create and modify times.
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

@TableName("model_grid")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelGrid {
    private Integer enable;

    private String modelId;

    /**
     * If id is left null it is generated at insert, so builder() callers need not set it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String gridId;

    private Date createTime;

    private Date modifyTime;

    private Integer def;
}
