package weaver.monitor.rule.common.ui.vo.warn;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of an AI analysis of a warning: still generating (sent over the websocket), or the stored
 * result.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnAIAnalyseResultVO {
    private boolean generating;
    private String result;
}
