package weaver.monitor.rule.common.ui.vo.split;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The split task and the step the screen continues at.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SplitServerSearchStepVO {
    private String taskId;
    private String step;
}
