/*
 * Row of table model: a dashboard model with name, showName, modelDesc, and height and width kept
 * as Strings, plus Integer enable and def fields and create and modify times.
 */
package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("model")
@Data
@NoArgsConstructor
public class Model {
    private Integer enable;

    private String showName;

    private String modelDesc;

    private Integer def;

    /**
     * MyBatis-Plus fills in a generated id at insert when this field is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String height;

    private String width;

    private Date createTime;

    private Date modifyTime;

    private String name;
}
