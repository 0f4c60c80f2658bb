/*
 * Holds read and write values as Doubles that are null until set.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IOInfo {
    private Double read;

    private Double write;
}
