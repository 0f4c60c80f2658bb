/*
 * Row of table split_server_task_step for one step of a split task. It links to upgrade and
 * install task ids and carries create and modify times and an Integer success flag.
 */
package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("split_server_task_step")
@Data
@NoArgsConstructor
public class SplitServerTaskStep {
    private String upgradeTaskId;

    private String taskId;

    private String operation;

    private Date modifyTime;

    private Integer enable;

    private Date createTime;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String installTaskId;

    private String stepName;

    private String params;

    private Integer success;

    /**
     * Sets only taskId and leaves every other field null, including id, which MyBatis-Plus
     * generates on insert.
     */
    public SplitServerTaskStep(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Builds a step from its name, operation, task and params. enable, success, both timestamps
     * and the related task ids are left null.
     */
    public SplitServerTaskStep(String stepName, String operation, String taskId, String params) {
        this.stepName = stepName;
        this.operation = operation;
        this.taskId = taskId;
        this.params = params;
    }
}
