/*
 * Row of table card_grid that links a cardId to a gridId, with Integer enable and def fields and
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

@TableName("card_grid")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CardGrid {
    private Integer enable;

    private String gridId;

    /**
     * MyBatis-Plus generates this id at insert when it is null, so builder() callers may omit it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String cardId;

    private Integer def;

    private Date createTime;

    private Date modifyTime;
}
