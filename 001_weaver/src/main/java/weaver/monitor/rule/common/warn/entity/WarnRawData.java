package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.warn.WarnLevel;

/**
 * One value a warning check collected: the value (data), what it is about (key, ip, detail), an
 * optional stack trace and a level that overrides the option's own.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRawData {
    private Object data;
    private String key;
    private String ip;
    private String detail;
    private String stackTrace;
    private WarnLevel warnLevel;
}
