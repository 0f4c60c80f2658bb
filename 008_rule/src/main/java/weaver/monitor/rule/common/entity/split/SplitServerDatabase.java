package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table split_server_database holding one table's split settings within a task's database:
 * a split field and value, join table and fields, and a custom SQL string.
 */
@TableName("split_server_database")
@Data
@NoArgsConstructor
public class SplitServerDatabase {
    private Integer tableType;

    private Integer splitType;

    private String splitTable;

    private String splitFieldValue;

    private String taskId;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String dbName;

    /**
     * Unlike the Integer enable flags of the other entities here, this enable is a String.
     */
    private String enable;

    private String splitField;

    private String splitJoinField;

    private String splitJoinRelationField;

    private String splitJoinTable;

    private String customSql;
}
