/*
 * Row of table asprof_task. Lombok generates accessors, equals, hashCode and toString, and
 * MyBatis-Plus maps each field to a column by its name.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("asprof_task")
@Data
@NoArgsConstructor
public class AsprofTask {
    private String type;

    private String valueAsprof;

    private String value;

    private String logNum;

    private String status;

    /**
     * If id is null at insert, MyBatis-Plus fills in a generated Long id.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    private Date startTime;

    private Date endTime;

    private String freq;

    private String cpu;

    private String parameter;

    private String showValue;
}
