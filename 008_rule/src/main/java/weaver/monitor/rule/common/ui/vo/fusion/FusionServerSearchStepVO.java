package weaver.monitor.rule.common.ui.vo.fusion;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The fusion task and the step the screen continues at; after a failed step, the params to retry it with.
 */
@Data
@NoArgsConstructor
public class FusionServerSearchStepVO {
    private String taskId;
    private String step;
    private String params;

    public FusionServerSearchStepVO(String taskId, String step) {
        this.taskId = taskId;
        this.step = step;
    }

    public FusionServerSearchStepVO(String taskId, String step, String params) {
        this.taskId = taskId;
        this.step = step;
        this.params = params;
    }
}
