/*
 * Maps warn_after_operation rows: per option, an enable flag held as a string, three level-named
 * operation fields, an operation name and a numeric type.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_after_operation")
@Data
@NoArgsConstructor
public class WarnAfterOperation {
    private String optionId;

    private String enable;

    private String operationHigh;

    private String operationMiddle;

    private String operationLow;

    private String operationName;

    private Integer operationType;
}
