/*
 * Maps a row of table_size: the size in GB of one table in a schema of a database instance, with
 * an enable flag and update time as text.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("table_size")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableSize {
    private Integer enable;

    private Double sizeGb;

    private String tableSchema;

    private String dbInstance;

    private String tableName;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String updateTime;
}
