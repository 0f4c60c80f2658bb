/*
 * Row of table fusion_server_task_step: one named step with an operation and params under a
 * taskId. It also carries upgradeTaskId and installTaskId, Integer success and enable fields, and
 * create and modify times.
 */
package weaver.monitor.rule.common.entity.fusion;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("fusion_server_task_step")
@Data
@NoArgsConstructor
public class FusionServerTaskStep {
    private String taskId;

    private String upgradeTaskId;

    private String params;

    private Integer success;

    private String operation;

    private Integer enable;

    private Date modifyTime;

    private Date createTime;

    /**
     * MyBatis-Plus generates this id at insert when it is null; neither constructor sets it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String installTaskId;

    private String stepName;

    /**
     * Sets only stepName, operation, taskId and params. success, enable, upgradeTaskId,
     * installTaskId and both times stay null until they are set.
     */
    public FusionServerTaskStep(String stepName, String operation, String taskId, String params) {
        this.stepName = stepName;
        this.operation = operation;
        this.taskId = taskId;
        this.params = params;
    }
}
