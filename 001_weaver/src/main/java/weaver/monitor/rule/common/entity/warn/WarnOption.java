/*
 * Maps a row of warn_center_option: a named warning with category, description, linked way and
 * datasource ids, and three levels (high, middle, low), each a text value with a Long frequency,
 * plus default, deleted and time fields.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_center_option")
@Data
@NoArgsConstructor
public class WarnOption {
    private String warnName;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer category;

    private Integer enable;

    private String description;

    private String warnWayId;

    private String datasourceId;

    private String high;

    private String middle;

    private String low;

    private Long highFrequency;

    private Long middleFrequency;

    private Long lowFrequency;

    private Integer def;

    private String deleted;

    private Date modifyTime;

    private Date createTime;
}
