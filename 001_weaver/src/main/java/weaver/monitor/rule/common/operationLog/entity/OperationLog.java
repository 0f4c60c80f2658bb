package weaver.monitor.rule.common.operationLog.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operation done on the platform (operation_log): who did what on which machine.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("operation_log")
public class OperationLog {
    @TableId(type = IdType.AUTO)
    private Integer id;
    /** kind of operation (system_operation, Modified ...) */
    private String operationType;
    private String ip;
    /** the operation's key, e.g. the request name */
    private String operationName;
    /** what was done, for people */
    private String operationDetail;
    /** the details (text or JSON) */
    private String introduce;
    private String operator;
    private Date operationTime;

    public OperationLog(String operationType, String ip, String operationName, String operationDetail, String introduce, String operator) {
        this.operationType = operationType;
        this.ip = ip;
        this.operationName = operationName;
        this.operationDetail = operationDetail;
        this.introduce = introduce;
        this.operator = operator;
    }
}
