package weaver.monitor.rule.common.ui.vo.logsearch;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @ClassName LogSearchTypeVO
 **/
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogSearchTypeVO {

    /**
     * 日志文件key
     */
    private String logName;
    /**
     * 日志文件展示名称
     */
    private String showName;
}
