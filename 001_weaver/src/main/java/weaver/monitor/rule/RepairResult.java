package weaver.monitor.rule;

import lombok.Data;

/**
 * Outcome of an examine rule's repair or rollback.
 */
@Data
public class RepairResult {
    private String repairDesc;
}
