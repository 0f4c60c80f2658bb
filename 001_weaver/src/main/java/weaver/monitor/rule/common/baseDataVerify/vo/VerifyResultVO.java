package weaver.monitor.rule.common.baseDataVerify.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One finding of a base-data verification: whether it passed, what failed, in which table and on
 * which data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifyResultVO {
    private boolean verifyPassed;
    private String verifyMessage;
    private String tableName;
    private String data;
}
