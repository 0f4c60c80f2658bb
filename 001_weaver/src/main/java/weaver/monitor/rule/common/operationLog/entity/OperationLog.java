package weaver.monitor.rule.common.operationLog.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationLog {
    private String operationName;
    private String ip;
    private String introduce;
    private String operationDetail;
    private String operationTime;
    private String id;
}
