/*
 * Plain value pairing a log path with its length; it carries no table mapping.
 */
package weaver.monitor.rule.common.entity.e10LogLength;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LogLength {
    private Long logLength;

    private String logPath;
}
