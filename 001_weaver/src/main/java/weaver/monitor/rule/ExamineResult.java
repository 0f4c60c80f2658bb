package weaver.monitor.rule;

import java.util.List;

import lombok.Data;

import weaver.monitor.common.RepairActionType;

/**
 * Outcome of one examine rule run: whether it found a problem, the description shown with it, the
 * kind of repair offered and the rows it found.
 */
@Data
public class ExamineResult {
    private boolean warning;
    private String description;
    private RepairActionType repairActionType;
    private List<?> data;
}
