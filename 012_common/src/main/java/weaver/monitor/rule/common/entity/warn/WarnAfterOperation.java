package weaver.monitor.rule.common.entity.warn;

import lombok.Data;
import lombok.NoArgsConstructor;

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
