/*
 * Row of table remerge_split_db_rule naming a table of a task's database to split. Its split type,
 * table type and status are kept as strings beside an Integer enable flag.
 */
package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("remerge_split_db_rule")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeSplitDbRule {
    private Integer enable;

    private String taskId;

    private String tableType;

    private String dbName;

    private String splitTable;

    private String splitType;

    private String tableStatus;
}
